/*
 * Tests the app's home-screen widgets under Robolectric. Before each test, five overview rows are
 * written to the app database. A widget is then added the way the launcher does it: an id is
 * bound, the configure activity opens, and its buttons are pressed. After OK, each test checks
 * what the shadow widget view draws, the refresh alarm that gets scheduled, and the rows kept in
 * the database. The add, click, ok and configured2x1 helpers are shared, and ok must come last in
 * a configuration because it drains the main looper before reading the result.
 */
package rs.in.zoltanf.info01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import rs.in.zoltanf.info01.lib.DBAdapter;
import rs.in.zoltanf.info01.lib.Widget2x1;
import rs.in.zoltanf.info01.lib.Widget4x1;
import rs.in.zoltanf.info01.lib.WidgetConfiguration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Lets the tests read the next scheduled alarm, or see that none is left, without firing it.
	 */
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * The configure screens choose among these rows, so their order and values decide what each
	 * test asserts: configured2x1 expects its first cell to start at the debt row, not at the user
	 * row written first.
	 */
	@Before
	public void rows() {
		Host.installed();
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertOverviewInfo("USR", "marko", 1, "USR", "");
		db.insertOverviewInfo("Trenutno zaduženje", "1234.56 din.", 2, "Trenutno zaduženje", "ZAD", "", 2);
		db.insertOverviewInfo("MINUTI u Telenor mreži", "1.250 min.", 3, "MINUTI u Telenor mreži", "", "", 3);
		db.insertOverviewInfo("SMS poruke", "250", 4, "SMS poruke", "", "", 4);
		db.insertOverviewInfo("Internet", "512.5 MB", 5, "Internet", "", "", 5);
		db.close();
	}

	/**
	 * Adds a widget as the launcher and the widget service do: binds an id to the provider, reads
	 * the provider's XML and opens its configure activity for that id.
	 */
	WidgetConfiguration add(Class<? extends AppWidgetProvider> provider) throws Exception {
		ComponentName component = new ComponentName(app, provider);
		// The provider's metadata XML is read from the receiver entry, as the widget service reads
		// it.
		XmlResourceParser xml = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
				.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the root element whose attributes hold configure and
		// initialLayout.
		while (xml.next() != XmlPullParser.START_TAG)
			;
		// The attributes are namespaced, so both lookups need the android namespace URI.
		String android = "http://schemas.android.com/apk/res/android";
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		info.configure = new ComponentName(app.getPackageName(), xml.getAttributeValue(android, "configure"));
		// A missing initialLayout falls back to 0.
		int id = widgets.createWidget(provider, xml.getAttributeResourceValue(android, "initialLayout", 0));
		// Stores the info so the framework can report this provider and configure activity for the
		// id.
		widgets.putWidgetInfo(id, info);
		// Carries the id the same way the launcher's configure request does, so the activity reads
		// it from its intent.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return (WidgetConfiguration) Robolectric.buildActivity(
				Class.forName(info.configure.getClassName()).asSubclass(Activity.class), configure).setup().get();
	}

	/**
	 * Each press is a separate click, so a count such as 62 steps a value 62 times.
	 */
	static void click(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++)
			activity.findViewById(id).performClick();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Confirms a configuration and returns its widget id.
	 */
	int ok(WidgetConfiguration configuration) {
		int id = configuration.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		configuration.findViewById(R.id.btnOk).performClick();
		// Idling runs the work the OK click posted before the result code and result intent are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
		// The result intent must echo the same widget id that the activity was started with.
		assertEquals(id, shadowOf(configuration).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return id;
	}

	/** Minutes (1000 max) and SMS (500 max) at 80% transparency, with the minutes renamed. */
	WidgetConfiguration configured2x1(String minutesName) throws Exception {
		WidgetConfiguration c = add(Widget2x1.class);
		assertEquals("Trenutno zaduženje", text(c.getWindow().getDecorView(), R.id.txtC1Name));
		assertFalse(c.findViewById(R.id.btnC1Previus).isEnabled());
		click(c, R.id.btnC1Next, 1);
		assertEquals("Min. T.", text(c.getWindow().getDecorView(), R.id.edtC1Name));
		((EditText) c.findViewById(R.id.edtC1Name)).setText(minutesName);
		// 62 presses bring the minutes maximum to 1000, the value that reconfiguring later reads
		// back.
		click(c, R.id.btnC1MaxValuePlus, 62);
		// Two Next presses move cell 2 on to the SMS row.
		click(c, R.id.btnC2Next, 2);
		click(c, R.id.btnC2MaxValuePlus, 52);
		assertEquals("500", text(c.getWindow().getDecorView(), R.id.txtC2MaxValue));
		click(c, R.id.btnTransparencyValuePlus, 8);
		assertEquals("80%", text(c.getWindow().getDecorView(), R.id.txtTransparencyValue));
		return c;
	}

	@Test
	public void a2x1WidgetIsConfiguredDrawnAndOpensTheOverview() throws Exception {
		int id = ok(configured2x1("Minuti"));
		// Confirming a widget schedules the refresh alarm.
		assertNotNull(alarms.peekNextScheduledAlarm());

		View widget = widgets.getViewFor(id);
		assertEquals("Minuti", text(widget, R.id.txtTitle1));
		// The stored "1.250 min." is shown as 1250.
		assertEquals("1250", text(widget, R.id.txtValue1));
		// 1250 against a maximum of 1000 would be 125%, but a ProgressBar clamps its progress to
		// its maximum, giving 100.
		assertEquals(100, ((ProgressBar) widget.findViewById(R.id.progress1)).getProgress());
		assertEquals("SMS", text(widget, R.id.txtTitle2));
		assertEquals("250", text(widget, R.id.txtValue2));
		// 250 against a maximum of 500 is 50.
		assertEquals(50, ((ProgressBar) widget.findViewById(R.id.progress2)).getProgress());
		// At 80% the separator is gone, while at 70% it shows (see the reconfiguring test).
		assertEquals(View.GONE, widget.findViewById(R.id.laySeparator).getVisibility());
		// 80% transparency leaves 20% of 255, which is 51.
		assertEquals(51, ((ImageView) widget.findViewById(R.id.imgBackground)).getImageAlpha());

		// A tap on the widget opens the overview, with extras marking the widget and its id.
		widget.findViewById(R.id.layWidget).performClick();
		Intent overview = shadowOf(app).getNextStartedActivity();
		assertEquals(OverviewActivity.class.getName(), overview.getComponent().getClassName());
		assertTrue(overview.getBooleanExtra("invokedByWidget", false));
		assertEquals(id, overview.getIntExtra("invokedByWidgetId", 0));
	}

	@Test
	public void a4x1WidgetDrawsItsFourCells() throws Exception {
		WidgetConfiguration c = add(Widget4x1.class);
		assertEquals("Widget 4x1", c.getActionBarSubTitle());
		// Cell 1 keeps the debt row, and the Next presses on cells 2 to 4 pick minutes, SMS and
		// Internet, matching the joined text below.
		click(c, R.id.btnC1MaxValuePlus, 1);
		click(c, R.id.btnC2Next, 1);
		click(c, R.id.btnC3Next, 2);
		click(c, R.id.btnC4Next, 3);
		// Cell 4 has reached the last row, so its Next button is disabled.
		assertFalse(c.findViewById(R.id.btnC4Next).isEnabled());
		click(c, R.id.btnTransparencyValuePlus, 7);
		View widget = widgets.getViewFor(ok(c));

		// The values shown are cut to whole numbers: "1234.56 din." becomes 1234 and "512.5 MB"
		// becomes 512.
		assertEquals("Zaduž. 1234 Min. T. 1250 SMS 250 Internet 512", text(widget, R.id.txtTitle1) + " "
				+ text(widget, R.id.txtValue1) + " " + text(widget, R.id.txtTitle2) + " " + text(widget, R.id.txtValue2)
				+ " " + text(widget, R.id.txtTitle3) + " " + text(widget, R.id.txtValue3) + " "
				+ text(widget, R.id.txtTitle4) + " " + text(widget, R.id.txtValue4));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.layProgress1).getVisibility());
		assertEquals(100, ((ProgressBar) widget.findViewById(R.id.progress1)).getProgress());
		// Cell 2's maximum was never raised, and its progress area is hidden rather than removed.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.layProgress2).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.laySeparator3).getVisibility());
	}

	@Test
	public void reconfiguringStartsFromTheStoredSettings() throws Exception {
		int id = ok(configured2x1("Moji minuti"));
		widgets.getViewFor(id).findViewById(R.id.layWidget).performClick();
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf(overview).clickMenuItem(OverviewActivity.MENU_WIDGET));
		WidgetConfiguration c = Robolectric.buildActivity(WidgetConfiguration.class,
				shadowOf(overview).getNextStartedActivity()).setup().get();
		View root = c.getWindow().getDecorView();
		assertEquals("Moji minuti", text(root, R.id.edtC1Name));
		assertEquals("MINUTI u Telenor mreži", text(root, R.id.txtC1Name));
		assertEquals("1000", text(root, R.id.txtC1MaxValue));
		assertEquals("SMS poruke", text(root, R.id.txtC2Name));
		assertEquals("80%", text(root, R.id.txtTransparencyValue));

		// One minus press goes from 80% to 70%, which shows the separator again.
		click(c, R.id.btnTransparencyValueMinus, 1);
		ok(c);
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.laySeparator).getVisibility());
		// Confirming the same id a second time updates its row, leaving one active widget rather
		// than two.
		assertEquals(1, new DBAdapter(app).open().getActiveWidgetCount().intValue());
	}

	@Test
	public void withAWidgetActiveTheSettingsRescheduleOrRemoveTheAlarm() throws Exception {
		ok(add(Widget4x1.class));
		// With a widget active, the alarm repeats every 3 hours until the settings change it.
		assertEquals(3 * 3600 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("BackgroundDataRefreshFreq")).setValue("6");
		assertEquals(6 * 3600 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		((CheckBoxPreference) settings.findPreference("BackgroundDataRefresh")).setChecked(false);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void deletingTheLastWidgetRemovesItsRowAndTheAlarm() throws Exception {
		int id = ok(configured2x1("Minuti"));
		AppWidgetProvider provider = new Widget2x1();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(new DBAdapter(app).open().existsWidget(id));
		// Deleting a widget removes its row but keeps the alarm; only the disabled broadcast, sent
		// when the last widget is gone, cancels it.
		assertNotNull(alarms.peekNextScheduledAlarm());
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void withFewerThanTwoRowsTheDisabledScreenShowsAndOkCloses() throws Exception {
		// With every overview row deleted, too few rows are left to fill the cells.
		new DBAdapter(app).open().deleteOverviewInfoList();
		WidgetConfiguration c = add(Widget4x1.class);
		// The disabled screen has no cell views, so the lookup returns null.
		assertNull(c.findViewById(R.id.txtC1Name));
		c.findViewById(R.id.btnOk).performClick();
		assertTrue(c.isFinishing());
		// OK then closes the screen with RESULT_CANCELED instead of saving a widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}
}
