package rs.in.zoltanf.info01;

import android.app.Application;

import rs.in.zoltanf.info01.lib.AppSettings;

/**
 * Sets the app kind and the overview screen before any component runs, so that a widget
 * broadcast in a fresh process has them too.
 */
public class Info01Application extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.appKind = AppSettings.APP_INFO01;
		AppSettings.overviewActivityClass = OverviewActivity.class;
	}
}
