package rs.in.zoltanf.info01;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

/**
 * The app's start under Robolectric, its host here: resolves the manifest's launcher intent as
 * Android does, starts that activity and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				launcher).setup().get();
		print(activity);
	}

	static void print(Activity activity) {
		OverviewActivity overview = (OverviewActivity) activity;
		System.out.println("== " + overview.getActionBarTitle() + " | " + overview.getActionBarSubTitle());
		ListView list = (ListView) activity.findViewById(R.id.lstOverview);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			System.out.println(texts(adapter.getView(i, null, list)));
	}

	/** The texts that a row shows, joined with " | ". */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (!(view instanceof ViewGroup))
			return "";
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			String text = texts(group.getChildAt(i));
			if (text.length() > 0)
				sb.append(sb.length() > 0 ? " | " : "").append(text);
		}
		return sb.toString();
	}
}
