/*
 * Robolectric tests for the overview screen and the settings screen. They fill the database, build
 * the activity with a chosen intent, and compare the list text, the action bar texts, the menu
 * entries, the started intents and the release notes dialog. Start.rows gives the list text that
 * is compared, and the menu helper calls onCreateOptionsMenu directly so the entries can be
 * counted.
 */
package rs.in.zoltanf.info01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.in.zoltanf.info01.lib.AppSettings;
import rs.in.zoltanf.info01.lib.ContactActivity;
import rs.in.zoltanf.info01.lib.CreditActivity;
import rs.in.zoltanf.info01.lib.DBAdapter;
import rs.in.zoltanf.info01.lib.InfoActivity;
import rs.in.zoltanf.info01.lib.RefreshService;
import rs.in.zoltanf.info01.lib.WidgetConfiguration;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	/**
	 * Stores one user row, which only feeds the subtitle, one TAR row, one CAT section row and two
	 * plain rows, in that order.
	 */
	static void storeRows() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insertOverviewInfo("USR", "marko", 1, "USR", "");
		db.insertOverviewInfo("Tarifni paket", "Prijatelji 500", 2, "Tarifni paket", "TAR", "", 2);
		db.insertOverviewInfo("TRENUTNO STANJE NA VAŠEM BROJU", "", 3, "", "CAT", "", 3);
		db.insertOverviewInfo("SMS poruke", "120", 4, "SMS poruke", "", "", 4);
		db.insertOverviewInfo("Internet", "512 MB", 5, "Internet", "", "", 5);
		db.close();
	}

	static OverviewActivity overview(Intent intent) {
		return Robolectric.buildActivity(OverviewActivity.class, intent).setup().get();
	}

	@Test
	public void theLauncherOpensTheOverviewWithTheStoredSectionsAndTheUser() throws Exception {
		storeRows();
		assertSame(OverviewActivity.class, AppSettings.overviewActivityClass);
		assertEquals(AppSettings.APP_INFO01, AppSettings.appKind);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("rs.in.zoltanf.info01");
		assertEquals(OverviewActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		OverviewActivity activity = overview(launcher);
		assertEquals("Info 01", activity.getActionBarTitle());
		assertEquals("marko", activity.getActionBarSubTitle());

		// The opening heading is not among the stored rows, so the list adds it itself, and the
		// user row does not show.
		assertEquals("PODACI O PAKETU\nTarifni paket | Prijatelji 500\nTRENUTNO STANJE NA VAŠEM BROJU\n"
				+ "SMS poruke | 120\nInternet | 512 MB\n", Start.rows(activity));
		// Position 0 is that heading, 1 is the tariff row and 2 is the CAT section row, which must
		// not be clickable.
		assertFalse(((ListView) activity.findViewById(R.id.lstOverview)).getAdapter().isEnabled(2));
	}

	@Test
	public void aListThatBeginsWithASectionShowsItAfterADatabaseOfVersion3IsUpgraded() {
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("infot.db", 0, null);
		old.execSQL("CREATE TABLE overviewinfo (_id integer primary key autoincrement, field1 text not null)");
		old.setVersion(3);
		old.close();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.insertOverviewInfo("TRENUTNO STANJE NA VAŠEM BROJU", "", 1, "", "CAT", "", 1);
		db.insertOverviewInfo("SMS poruke", "120", 2, "SMS poruke", "", "", 2);
		db.close();
		// When the first row is already a section, no extra heading comes before it.
		assertEquals("TRENUTNO STANJE NA VAŠEM BROJU\nSMS poruke | 120\n", Start.rows(overview(new Intent())));
	}

	@Test
	public void theReleaseNotesShowOnceAfterAnUpdate() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("VersionNewsShown", 118).commit();
		overview(new Intent());
		String news = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(news.contains("v3.2.3") && news.contains("v3.2.2"));
		assertFalse(news.contains("v3.2.1"));

		// Clears the last dialog, so a null below means the second start showed none.
		ShadowAlertDialog.reset();
		overview(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Clicks one entry and returns the class of the activity it started; each call uses up that
	 * started intent.
	 */
	private static String started(OverviewActivity activity, int menuId) {
		assertTrue(shadowOf(activity).clickMenuItem(menuId));
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		OverviewActivity activity = overview(new Intent());
		assertEquals(SettingsActivity.class.getName(), started(activity, OverviewActivity.MENU_SETTINGS));
		assertEquals(CreditActivity.class.getName(), started(activity, OverviewActivity.MENU_CREDIT));
		assertEquals(ContactActivity.class.getName(), started(activity, OverviewActivity.MENU_CONTACT));
		assertEquals(InfoActivity.class.getName(), started(activity, OverviewActivity.MENU_INFO));

		// The refresh entry starts a service, not an activity, so it is checked through the
		// started services.
		assertTrue(shadowOf(activity).clickMenuItem(OverviewActivity.MENU_REFRESH));
		Intent refresh = shadowOf(activity).getNextStartedService();
		assertEquals(RefreshService.class.getName(), refresh.getComponent().getClassName());
		assertEquals(AppSettings.APP_INFO01, refresh.getIntExtra("appKind", 0));
		assertEquals("OverviewActivity", refresh.getStringExtra("requestFrom"));

		// Without a widget launch there are five entries, and no widget entry.
		assertEquals(5, menu(activity).size());
		assertNull(menu(activity).findItem(OverviewActivity.MENU_WIDGET));
	}

	/**
	 * A fresh menu for each call, so its items reflect only the activity's current widget id.
	 */
	private static MenuBuilder menu(OverviewActivity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void widgetParametersAppearOnlyWhenAWidgetOpenedTheOverview() {
		// Id 7 from the launch intent has to come back under the platform's widget id key.
		OverviewActivity activity = overview(new Intent().putExtra("invokedByWidget", true).putExtra("invokedByWidgetId", 7));
		assertEquals("Parametri vidžeta", menu(activity).findItem(OverviewActivity.MENU_WIDGET).getTitle());
		assertTrue(shadowOf(activity).clickMenuItem(OverviewActivity.MENU_WIDGET));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WidgetConfiguration.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void settingsHoldThePrefsAndOpenRegisterAndChange() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Podešavanja", activity.getActionBarTitle());
		// Every key that the refresh, the credit screen and the background alarm read must exist
		// on the screen.
		for (String key : new String[] { "Username", "Password", "UseSSL", "SubscriptionType", "BackgroundDataRefresh",
				"BackgroundDataRefreshFreq", "BackgroundDataRefreshWakeupDevice" })
			assertNotNull(key, activity.findPreference(key));

		// Each pair is a preference key and the function extra its click must send.
		String[][] entries = { { "RegisterPassword", "register" }, { "ChangePassword", "change" } };
		for (String[] entry : entries) {
			Preference preference = activity.findPreference(entry[0]);
			preference.performClick(activity.getPreferenceScreen());
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(SettingsRegisterPasswordActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(entry[1], intent.getStringExtra("function"));
		}
	}
}
