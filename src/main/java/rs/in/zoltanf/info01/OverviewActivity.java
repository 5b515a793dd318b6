/*
 * Loads the overview rows from the database into a sectioned list and sets the user row's value as
 * the action bar subtitle. It does this in onCreate and again for each successful refresh
 * broadcast that arrives while the screen is resumed. The refresh entry starts RefreshService. Its
 * result broadcast comes back to dataRefreshedReceiver, and an error shows as a toast and leaves
 * the list as it is. When a widget opened the screen, the widget's id is kept and an extra menu
 * entry opens that widget's configuration. After an update, the release notes show once, tracked
 * by a version number in the default preferences.
 */
package rs.in.zoltanf.info01;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import rs.in.zoltanf.info01.lib.AppSettings;
import rs.in.zoltanf.info01.lib.ContactActivity;
import rs.in.zoltanf.info01.lib.CreditActivity;
import rs.in.zoltanf.info01.lib.DBAdapter;
import rs.in.zoltanf.info01.lib.InfoActivity;
import rs.in.zoltanf.info01.lib.InfoSeparatedListAdapter;
import rs.in.zoltanf.info01.lib.RefreshService;
import rs.in.zoltanf.info01.lib.WidgetConfiguration;
import rs.in.zoltanf.info01.lib.base.BaseFragmentActivity;

/**
 * Start screen: the stored overview rows in sections, the user under the title, and a menu to
 * refresh the data and to open the other screens.
 */
public class OverviewActivity extends BaseFragmentActivity {

	/**
	 * Ids of the options menu items, each also used as the item's order; tests click them by these
	 * ids.
	 */
	static final int MENU_REFRESH = 1, MENU_SETTINGS = 2, MENU_CREDIT = 3, MENU_CONTACT = 4, MENU_INFO = 5,
			MENU_WIDGET = 6;

	ListView lstOverview;
	/**
	 * Counts the refreshes this instance has asked for; it is pre-incremented, so the first
	 * request sends 1, and a new instance starts again from 0.
	 */
	int requestId = 0;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent marks a widget launch; while it is invalid the
	 * widget entry is left out of the menu.
	 */
	int invokedByWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Receives only between onResume and onPause, so a refresh that ends while the screen is
	 * paused does not reach it.
	 */
	BroadcastReceiver dataRefreshedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without resultError counts as a success and reloads the list from the
			// database.
			if (intent.getBooleanExtra("resultError", false))
				Toast.makeText(OverviewActivity.this, "Osvežavanje nije uspelo: " + intent.getStringExtra("resultMessage"),
						Toast.LENGTH_LONG).show();
			else
				fillOverview();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview);
		lstOverview = (ListView) findViewById(R.id.lstOverview);

		// Both extras are needed: the flag selects the widget case, and a missing id still leaves
		// the invalid default.
		if (getIntent().getBooleanExtra("invokedByWidget", false))
			invokedByWidgetId = getIntent().getIntExtra("invokedByWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

		fillOverview();
		showVersionNews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(dataRefreshedReceiver, new IntentFilter(RefreshService.DATA_REFRESHED_INFO01));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(dataRefreshedReceiver);
		super.onPause();
	}

	/**
	 * Reads the database on every call. The cursor is closed right after the adapter is made, so
	 * the adapter has to take its rows while it is built.
	 */
	void fillOverview() {
		DBAdapter db = new DBAdapter(this);
		db.open();
		Cursor c = db.getOverviewInfoList();
		lstOverview.setAdapter(new InfoSeparatedListAdapter(this, c));
		c.close();

		Cursor user = db.getOverviewInfo_ForType("USR");
		// With no user row the subtitle is empty instead of failing.
		String userStr = user.getCount() > 0 ? user.getString(user.getColumnIndex(DBAdapter.KEY_OVERVIEWINFO_FIELD2)) : "";
		user.close();
		db.close();
		setActionBarTitle("Info 01", userStr);
	}

	/**
	 * Shows the release notes once after an update, and keeps the version they were shown for.
	 */
	void showVersionNews() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int lastVersion = sp.getInt("VersionNewsShown", 0);
		int currentVersion = VersionNews.getCurrentVersion(this);
		// A first start reads 0 and so gets every note up to the current version; an equal or
		// lower current version returns and keeps the stored value.
		if (currentVersion <= lastVersion)
			return;

		// Example: with 118 stored and 120 current, the text holds the notes of the versions after
		// 118 up to 120.
		String news = VersionNews.getAllVersionNews(lastVersion, currentVersion);
		if (news.length() > 0)
			new AlertDialog.Builder(this).setTitle("Info 01 - novosti").setMessage(news).setPositiveButton("OK", null).show();
		// Written even when there was no text to show, so the next start returns early until the
		// version code rises again.
		sp.edit().putInt("VersionNewsShown", currentVersion).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, 1, "Osveži").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SETTINGS, 2, "Podešavanja");
		menu.add(Menu.NONE, MENU_CREDIT, 3, "Pošalji dopunu");
		menu.add(Menu.NONE, MENU_CONTACT, 4, "Kontakt");
		menu.add(Menu.NONE, MENU_INFO, 5, "Info");
		// Only a widget launch adds the sixth entry; otherwise the menu has five items.
		if (invokedByWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
			menu.add(Menu.NONE, MENU_WIDGET, 6, "Parametri vidžeta");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			Intent refresh = new Intent(this, RefreshService.class);
			refresh.putExtra("requestFrom", "OverviewActivity");
			// requestFrom and requestId come back in the result broadcast, so the reply can be
			// matched to this request.
			refresh.putExtra("requestId", ++requestId);
			refresh.putExtra("appKind", AppSettings.APP_INFO01);
			startService(refresh);
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_CREDIT:
			startActivity(new Intent(this, CreditActivity.class));
			return true;
		case MENU_CONTACT:
			startActivity(new Intent(this, ContactActivity.class));
			return true;
		case MENU_INFO:
			startActivity(new Intent(this, InfoActivity.class));
			return true;
		case MENU_WIDGET:
			// Passes the kept widget id under the platform's widget id key, which the
			// configuration screen reads.
			startActivity(new Intent(this, WidgetConfiguration.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					invokedByWidgetId));
			return true;
		}
		// Ids not handled above go to the base activity.
		return super.onOptionsItemSelected(item);
	}
}
