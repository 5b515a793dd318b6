/*
 * Robolectric tests for the contact and info screens, the USSD dialer and the analytics helper.
 * Each test drives a screen or helper and checks the intents it starts, the text it shows, or the
 * log lines it writes.
 */
package rs.in.zoltanf.info01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import rs.in.zoltanf.info01.lib.ContactActivity;
import rs.in.zoltanf.info01.lib.InfoActivity;
import rs.in.zoltanf.info01.lib.helpers.FlurryAnalytics;
import rs.in.zoltanf.info01.lib.helpers.USSDHelper;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/**
	 * The two buttons are pressed in turn, and each getNextStartedActivity takes the intent that
	 * the press just started.
	 */
	@Test
	public void contactCallsTheOperatorAndOpensItsSite() {
		// granted at install, as Android does for this target SDK
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
		activity.findViewById(R.id.btnCallCenter).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// A call intent carries the number as a tel: URI, which getDataString returns whole.
		assertEquals("tel:0639000", call.getDataString());
		activity.findViewById(R.id.btnWebSite).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.telenor.rs", web.getDataString());
	}

	@Test
	public void infoShowsPackageVersionAndVersionCode() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// The text is the package name, a line break, the version name and then ", VC: " with the
		// version code; the same code 120 is the current version in the release notes test.
		assertEquals("rs.in.zoltanf.info01\n3.2.3, VC: 120",
				((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
		assertEquals("VERZIJA PROGRAMA", ((TextView) activity.findViewById(R.id.txtAppVersionTitle)).getText().toString());
		// the theme's action bar shows the custom title view that the base activity sets
		assertEquals("Informacije o programu", activity.getActionBarSubTitle());
		// The custom view flag has to be set in the display options for the title view to appear.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
	}

	@Test
	public void ussdDialsACodeWithStarAndHashAndIgnoresAnyOther() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A code missing the leading star or the trailing hash starts nothing, so the check below
		// finds no intent from these two calls.
		USSDHelper.SendUSSDCall(activity, "100#");
		USSDHelper.SendUSSDCall(activity, "*100");
		assertNull(shadowOf(activity).getNextStartedActivity());
		USSDHelper.SendUSSDCall(activity, "*100#");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the hash is percent-encoded in the URI, so "*100#" becomes "*100%23".
		assertEquals("tel:*100%23", call.getDataString());
	}

	@Test
	public void aScreenReachesFlurryAndAnOddPairListLogsTheEventAlone() {
		// Running the screen through setup, pause and stop makes it log both the session start and
		// the session end.
		Robolectric.buildActivity(ContactActivity.class).setup().pause().stop();
		FlurryAnalytics.logEvent("Send Credit", new String[] { "Amount RSD", "500" });
		FlurryAnalytics.logEvent("Odd", new String[] { "a", "1", "b" });
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			logged.add(item.msg);
		// Keys and values are read in pairs, so "Amount RSD","500" becomes {Amount RSD=500}. With
		// the three-item array, the event is logged with no parameters at all.
		assertEquals(Arrays.asList("onStartSession ContactActivity", "logEvent Contact Activity",
				"onEndSession ContactActivity", "logEvent Send Credit {Amount RSD=500}", "logEvent Odd"), logged);
	}
}
