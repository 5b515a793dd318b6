/*
 * Robolectric tests for the data refresh. The account data is served from a file, and Host runs
 * each started service and returns its result broadcast. The tests cover the refresh from the menu
 * over both protocols, a second request while one runs, a refused login, the lite refresh from the
 * alarm, error reports, the two poolers called directly and the background alarm scheduling.
 */
package rs.in.zoltanf.info01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import rs.in.zoltanf.info01.lib.AppSettings;
import rs.in.zoltanf.info01.lib.DBAdapter;
import rs.in.zoltanf.info01.lib.RefreshService;
import rs.in.zoltanf.info01.lib.WidgetRefreshAlarmReceiver;
import rs.in.zoltanf.info01.lib.comm.TelenorPortalInfoPooler;
import rs.in.zoltanf.info01.lib.commlite.TelenorApiInfoPooler;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void portal() throws Exception {
		// Each test starts from the accounts in this resource file; a test may serve another file
		// with Host.portal.
		Host.portal("src/test/resources/accounts.txt");
	}

	/**
	 * Writes the three preferences that the refresh reads for logging in.
	 */
	void credentials(String user, String password, boolean ssl) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Username", user)
				.putString("Password", password).putBoolean("UseSSL", ssl).commit();
	}

	/**
	 * Returns the first result broadcast, or null if none came within Host's wait.
	 */
	static Intent refresh(OverviewActivity activity) throws Exception {
		assertTrue(shadowOf(activity).clickMenuItem(OverviewActivity.MENU_REFRESH));
		return Host.runStartedService(RefreshService.DATA_REFRESHED_INFO01);
	}

	/**
	 * One line per stored row, in list order, as type:field1=field2, so a test can compare all
	 * stored values at once.
	 */
	String storedRows() {
		DBAdapter db = new DBAdapter(app);
		db.open();
		StringBuilder sb = new StringBuilder();
		Cursor c = db.getOverviewInfoList();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			sb.append(c.getString(c.getColumnIndex("type"))).append(':').append(c.getString(c.getColumnIndex("field1")))
					.append('=').append(c.getString(c.getColumnIndex("field2"))).append('\n');
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void refreshFromTheOverviewListsTheAccountOverHttpsAndHttp() throws Exception {
		String expected = "PODACI O PAKETU\nTarifni paket | Biznis 1000\nTrenutno zaduženje | 2.100,50 din.\n"
				+ "TRENUTNO STANJE NA VAŠEM BROJU\nSMS poruke | 250\nInternet MB | 1024 MB\n"
				+ "MINUTI u nac. saobraćaju MIN. | 30 min.\n";
		// The rows are deleted before each pass, so the plain HTTP pass cannot succeed on the rows
		// left by the HTTPS pass.
		for (boolean ssl : new boolean[] { true, false }) {
			new DBAdapter(app).open().deleteOverviewInfoList();
			credentials("jelena@example.rs", "tajna7", ssl);
			OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
			Intent result = refresh(activity);
			assertTrue(result.getBooleanExtra("resultOk", false));
			assertEquals("OverviewActivity", result.getStringExtra("requestFrom"));
			assertEquals(expected, Start.rows(activity));
			// The subtitle is the part of the username before the @.
			assertEquals("jelena", activity.getActionBarSubTitle());
		}
	}

	@Test
	public void aSecondRefreshWhileTheFirstRunsLeavesTheFirstReplyItsRequestId() throws Exception {
		credentials("jelena@example.rs", "tajna7", true);
		OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		// This first click queues one start, and the click inside refresh queues a second; both
		// reach one service, and the first broadcast must still carry id 1.
		assertTrue(shadowOf(activity).clickMenuItem(OverviewActivity.MENU_REFRESH));
		assertEquals(1, refresh(activity).getIntExtra("requestId", 0));
	}

	@Test
	public void aRefusedLoginReachesTheUserAndKeepsTheStoredRows() throws Exception {
		OverviewTest.storeRows();
		String before = storedRows();
		credentials("jelena@example.rs", "pogresna", true);
		OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		Intent result = refresh(activity);
		assertTrue(result.getBooleanExtra("resultError", false));
		// The toast text includes the error code, and the stored rows and the subtitle from the
		// user row stay as they were.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("[TPIPE1003]"));
		assertEquals(before, storedRows());
		assertEquals("marko", activity.getActionBarSubTitle());

		// An empty username gives a different code than a wrong password.
		credentials("", "tajna7", true);
		refresh(activity);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("[TPIPE1001]"));
	}

	/**
	 * The main looper is idled so the alarm receiver runs and starts the lite service before Host
	 * looks for started services.
	 */
	Intent liteAlarm() throws Exception {
		app.sendBroadcast(new Intent(WidgetRefreshAlarmReceiver.ACTION_REFRESH_DATA_ALARM_LITE));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return Host.runStartedService(RefreshService.DATA_REFRESHED_INFOLITE01);
	}

	/**
	 * Joins the given tab-separated lines with line breaks into a temporary accounts file and
	 * returns its path.
	 */
	static String data(String... lines) throws Exception {
		File file = File.createTempFile("accounts", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void theLiteAlarmRefreshesThroughTheApi() throws Exception {
		Intent result = liteAlarm();
		assertTrue(result.getBooleanExtra("resultOk", false));
		assertEquals("SystemAlarm", result.getStringExtra("requestFrom"));
		// The lite refresh stores the API's own labels and values, which differ from those of the
		// portal refresh in the test above.
		assertEquals(":Tarifni paket=Biznis 1000\n"
				+ "CAT:TRENUTNO STANJE NA VAŠEM BROJU=\n:SMS poruke ka svim domaćim mrežama=250 MSG. (preostalo)\n"
				+ ":Internet u domaćem saobraćaju=1024 MBYTE. \n:Stanje=300,00 din.\n"
				+ "CAT:DODATNI SAOBRAĆAJ=\n:MINUTI u nacionalnom sabraćaju=30 MIN. (preneto )\n"
				+ "CAT:POSLEDNJI RAČUN=\n:Poslednji račun=1.999,00 din.\n", storedRows());
	}

	@Test
	public void aLiteRefreshRefusedByTheApiSendsNoReportAndAnUnexpectedErrorDoes() throws Exception {
		// The sender records reports instead of sending them, and the list can be written from
		// another thread.
		final List<CrashReportData> reports = new CopyOnWriteArrayList<>();
		ACRA.getErrorReporter().setReportSender(new ReportSender() {
			@Override
			public void send(CrashReportData report) {
				reports.add(report);
			}
		});
		Host.portal(data("account\tpera@example.rs\tpera99\t0609998887\tPera Perić"));
		// A refused account ends with an error code in the message, and no report should be made
		// for it.
		assertTrue(liteAlarm().getStringExtra("resultMessage").contains("[TAIPE1003]"));

		// a parameter without a name breaks the parser
		Host.portal(data("account\tana@example.rs\tana1\t0651112223\tAna", "line", "param\tbalance\t\t300,00 din."));
		assertTrue(liteAlarm().getBooleanExtra("resultError", false));
		// Waits at most 500 × 20 ms = 10 s, since the report can come after the result broadcast.
		for (int i = 0; i < 500 && reports.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).get(ReportField.STACK_TRACE).contains("StringIndexOutOfBoundsException"));
	}

	@Test
	public void thePortalPoolerStoresTheBillAndRefusesAWrongPassword() throws Exception {
		// Calls the portal pooler directly, without the service; it writes its rows straight to
		// the database.
		TelenorPortalInfoPooler pooler = new TelenorPortalInfoPooler();
		pooler.context = app;
		pooler.authPhoneNumber = "0641112223";
		pooler.authPassword = "tajna7";
		pooler.DownloadInfo();
		assertEquals("TAR:Tarifni paket=Biznis 1000\n:Trenutno zaduženje=2.100,50 din.\nCAT:Stanje na vašem broju=\n"
				+ ":SMS=250 MSG.\n:MB=1024 MBYTE.\n:MIN=30 MIN.\nCAT:Račun=\n:stanje=300,00 din.\n:poslednji račun=1.999,00 din.\n",
				storedRows());

		pooler.authPassword = "pogresna";
		try {
			pooler.DownloadInfo();
			fail();
		} catch (Exception e) {
			// A wrong password throws, and the message is just the error code.
			assertEquals("[TPIPE1003]", e.getMessage());
		}
	}

	@Test
	public void theApiPoolerLogsNoAccountDataUnlessDebugging() throws Exception {
		// No credentials are set; the test looks only at what the pooler logs, and a '<' in a line
		// would mean reply markup reached the log.
		TelenorApiInfoPooler pooler = new TelenorApiInfoPooler();
		pooler.context = app;
		pooler.DownloadInfo();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InfoLite01"))
			assertFalse(item.msg, item.msg.contains("<"));
	}

	@Test
	public void theBackgroundAlarmFollowsThePrefsAndStartsTheRefresh() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// A frequency of "6" hours becomes an interval of 6 × 3600 × 1000 = 21,600,000 ms, and the
		// wake-up flag selects ELAPSED_REALTIME_WAKEUP.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BackgroundDataRefreshFreq", "6")
				.putBoolean("BackgroundDataRefreshWakeupDevice", true).commit();
		// BackgroundDataRefresh is not stored at this point, and the alarm is still expected to be
		// scheduled.
		RefreshService.setAlarm(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(6 * 3600 * 1000L, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

		// Firing the alarm and idling the looper lets the receiver start the full app's refresh
		// service.
		alarms.fireAlarm(alarm);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), service.getComponent().getClassName());
		assertEquals(AppSettings.APP_INFO01, service.getIntExtra("appKind", 0));

		RefreshService.cancelAlarm(app);
		assertNull(alarms.peekNextScheduledAlarm());

		// With background refresh turned off, setAlarm schedules nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BackgroundDataRefresh", false).commit();
		RefreshService.setAlarm(app);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
