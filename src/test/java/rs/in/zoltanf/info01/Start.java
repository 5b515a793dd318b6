package rs.in.zoltanf.info01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.in.zoltanf.info01.lib.RefreshService;

/**
 * The app's start under Robolectric, its host here, with the stand-in portal serving its sample
 * account: resolves the manifest's launcher intent as Android does, starts that activity and prints
 * what the screen shows. Given -Dusername and -Dpassword, it enters them in the settings, as a user
 * does, and refreshes the data first.
 * Run it with: mvn -B test -Dtest=Start -Dusername=marko@example.rs -Dpassword=abc12
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.portal("stubs/portal/accounts.txt");
		// The package limits resolution to this app's own launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		// The activity gets the launcher intent, as it would when started from the home screen.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				launcher).setup().get();
		// Only a username starts the login and refresh. A missing password is entered as empty.
		if (System.getProperty("username") != null) {
			// The click only records the intent it would start, so the settings activity is built
			// from that intent by hand.
			shadowOf(activity).clickMenuItem(OverviewActivity.MENU_SETTINGS);
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
					shadowOf(activity).getNextStartedActivity()).setup().get();
			((EditTextPreference) settings.findPreference("Username")).setText(System.getProperty("username"));
			((EditTextPreference) settings.findPreference("Password")).setText(System.getProperty("password", ""));
			settings.finish();
			shadowOf(activity).clickMenuItem(OverviewActivity.MENU_REFRESH);
			// The refresh counts as failed unless the result carries resultOk set to true.
			Intent result = Host.runStartedService(RefreshService.DATA_REFRESHED_INFO01);
			System.out.println("Osveži: " + (result.getBooleanExtra("resultOk", false) ? "OK"
					: "greška " + result.getStringExtra("resultMessage")));
		}
		print(activity);
	}

	static void print(Activity activity) {
		// This cast throws ClassCastException unless the launcher activity is OverviewActivity.
		OverviewActivity overview = (OverviewActivity) activity;
		System.out.println("== " + overview.getActionBarTitle() + " | " + overview.getActionBarSubTitle());
		System.out.print(rows(activity));
	}

	/** The overview's list rows, one a line. */
	static String rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.lstOverview);
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		// A null convertView makes the adapter build every row afresh, so rows need not be laid
		// out on screen.
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(texts(adapter.getView(i, null, list))).append('\n');
		return sb.toString();
	}

	/** The texts that a row shows, joined with " | ". */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		// Views that neither show text nor hold children add nothing.
		if (!(view instanceof ViewGroup))
			return "";
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			String text = texts(group.getChildAt(i));
			// Empty children are skipped, so no separator is doubled or left dangling.
			if (text.length() > 0)
				sb.append(sb.length() > 0 ? " | " : "").append(text);
		}
		return sb.toString();
	}
}
