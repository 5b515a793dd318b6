package rs.in.zoltanf.info01;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import rs.in.zoltanf.info01.lib.AppSettings;
import rs.in.zoltanf.info01.lib.helpers.FlurryAnalytics;

/**
 * Sets the app kind and the overview screen before any component runs, so that a widget
 * broadcast in a fresh process has them too. It also starts ACRA, which has no form key and so
 * no sender, and switches analytics on.
 */
@ReportsCrashes(formKey = "")
public class Info01Application extends Application {

	@Override
	public void onCreate() {
		// ACRA starts before super.onCreate and the settings below, so a crash in the rest of
		// startup is already caught.
		ACRA.init(this);
		super.onCreate();
		AppSettings.appKind = AppSettings.APP_INFO01;
		AppSettings.overviewActivityClass = OverviewActivity.class;
		FlurryAnalytics.enabled = true;
	}
}
