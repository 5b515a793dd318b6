package rs.in.zoltanf.info01;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import rs.in.zoltanf.info01.lib.DBAdapter;
import rs.in.zoltanf.info01.lib.RefreshService;
import rs.in.zoltanf.info01.lib.base.BasePreferenceActivity;

/**
 * The preferences that the refresh, the credit transfer and the background alarm read. A change
 * of the background refresh reaches the alarm that an active widget keeps.
 */
public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// BackgroundDataRefresh, BackgroundDataRefreshFreq and BackgroundDataRefreshWakeupDevice
		if (key.startsWith("BackgroundDataRefresh")) {
			DBAdapter db = new DBAdapter(this);
			db.open();
			// Only an active widget keeps an alarm. Cancel comes before set, so a new interval or
			// wakeup flag replaces the old alarm instead of adding a second one.
			if (db.getActiveWidgetCount() > 0) {
				RefreshService.cancelAlarm(this);
				RefreshService.setAlarm(this);
			}
			db.close();
		}
	}
}
