package rs.in.zoltanf.info01;

import android.os.Bundle;

import rs.in.zoltanf.info01.lib.base.BasePreferenceActivity;

/**
 * The preferences that the refresh, the credit transfer and the background alarm read.
 */
public class SettingsActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
