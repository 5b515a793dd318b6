/*
 * Refreshes data in the background for two app kinds. setAlarm and cancelAlarm manage a repeating
 * system alarm that broadcasts a per-package action. onStart picks the app kind, runs one download
 * on an AsyncTask and then stops the service. The full app's task logs in through
 * DobreStvariInfoPooler with stored credentials, while the lite task's pooler gets none. Each task
 * saves the refresh time on success and broadcasts a result intent echoing the requestId and
 * requestFrom it reads from this service's fields.
 */
package rs.in.zoltanf.info01.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

import junit.framework.Assert;

import org.acra.ACRA;

import rs.in.zoltanf.info01.lib.comm.DobreStvariInfoPooler;
import rs.in.zoltanf.info01.lib.commlite.TelenorApiInfoPooler;
import rs.in.zoltanf.info01.lib.helpers.DebugCheck;

public class RefreshService extends Service {

	/**
	 * Log tags chosen by app kind; the fallback tag "Info ? 01" is used while the kind is unknown.
	 */
	public static String tag = "Info 01";
	public static String tag_lite = "Info Lite 01";

	SharedPreferences sp;
	/**
	 * Defaults kept when the start intent has no extras: requestId -1 and a source label for
	 * alarm-driven starts. Both are echoed back in the result broadcast.
	 */
	Integer requestId = -1;
	String requestFrom = "SystemAlarm";
	public int myAppKind = AppSettings.APP_UNDEFINED;

	/**
	 * Result broadcast actions, one per app kind. Receivers read resultOk, resultError,
	 * resultMessage, requestId and requestFrom from the extras.
	 */
	public static String DATA_REFRESHED_INFO01		= "rs.in.zoltanf.info01.DATA_REFRESHED";
	public static String DATA_REFRESHED_INFOLITE01	= "rs.in.zoltanf.infolite01.DATA_REFRESHED";

	/**
	 * The default onStartCommand calls this method, so it runs on every start request, including
	 * repeated ones.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String str;

		Log.i("Info ? 01", "WidgetRefreshService::onStart - startId:" + startId);

		// Later starts, while the first refresh runs, request a stop and launch no other task.
		if (startId != 1) {
			Log.d("Info ? 01", "WidgetRefreshService::onStart - startId is not 1, stoping the service...");
			this.stopSelf();
			return;
		}

		Bundle extras = null;
		// A null intent is tolerated; requestId, requestFrom and the app kind then keep their
		// defaults.
		if (intent != null) {
			extras = intent.getExtras();
		}

		if (extras != null) {
			requestId = extras.getInt("requestId", -1);
			str = extras.getString("requestFrom");
			myAppKind = extras.getInt("appKind", AppSettings.APP_UNDEFINED);
			if (str != null)
				requestFrom = str;
		}

		// Without an appKind extra, the kind is derived from this package's name. A package
		// matching neither name leaves it undefined, and the assertion below then throws.
		if (myAppKind == AppSettings.APP_UNDEFINED) {
			if (this.getPackageName().equalsIgnoreCase("rs.in.zoltanf.info01"))
				myAppKind = AppSettings.APP_INFO01;
			else if (this.getPackageName().equalsIgnoreCase("rs.in.zoltanf.infolite01"))
				myAppKind = AppSettings.APP_INFOLITE01;
		}

		str = "Info ? 01";
		if (myAppKind == AppSettings.APP_INFO01)
			str = tag;
		if (myAppKind == AppSettings.APP_INFOLITE01)
			str = tag_lite;

		Log.i(str, "WidgetRefreshService::onStart - requestId:" + requestId);
		Log.i(str, "WidgetRefreshService::onStart - requestFrom:" + requestFrom);
		Log.i(str, "WidgetRefreshService::onStart - appKind:" + myAppKind);
		Log.i(str, "WidgetRefreshService::onStart - getPackageName():" + this.getPackageName());
		// assertFalse throws AssertionFailedError here, ending onStart before any task starts.
		Assert.assertFalse("myAppKind is undefined", (myAppKind == AppSettings.APP_UNDEFINED));

		if (myAppKind == AppSettings.APP_INFO01) {
			RefreshAsyncTask newtask = new RefreshAsyncTask();
			newtask.context = this;
			newtask.enableDebugMessages = DebugCheck.signedWithDebugKey(this, getClass());
			// The download runs off the main thread; the task's onPostExecute stops the service
			// when it finishes.
			newtask.execute(new Boolean[] { true, null, true });
		}

		if (myAppKind == AppSettings.APP_INFOLITE01) {
			RefreshLiteAsyncTask newtask = new RefreshLiteAsyncTask();
			newtask.context = this;
			newtask.enableDebugMessages = DebugCheck.signedWithDebugKey(this, getClass());
			newtask.execute(new Boolean[] { true, null, true });
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Schedules the repeating refresh alarm, or only logs when background refresh is off in
	 * preferences. Calling it again replaces the earlier alarm, because the same action with
	 * request code 0 yields the same PendingIntent, and setRepeating cancels any alarm already set
	 * for it.
	 */
	public static void setAlarm(Context context) {
		int appKind = AppSettings.APP_UNDEFINED;
		String tg = "Info ? 01";

		if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.info01")) {
			appKind = AppSettings.APP_INFO01;
			tg = tag;
		}

		if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.infolite01")) {
			appKind = AppSettings.APP_INFOLITE01;
			tg = tag_lite;
		}

		Log.i(tg, "WidgetRefreshService::setAlarm");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		Boolean enableBackgroundDataRefresh = sp.getBoolean("BackgroundDataRefresh", true);
		if (!enableBackgroundDataRefresh) {
			Log.i(tg, "WidgetRefreshService::setAlarm - Backgroun Data Refresh is DISABLED. Alarm will not be set.");
		} else {
			// The preference holds hours as a string. The default "3" becomes 180 minutes, so the
			// interval passed to setRepeating is 180 * 60 * 1000 = 10,800,000 ms.
			int updateFreq = Integer.parseInt(sp.getString("BackgroundDataRefreshFreq", "3")) * 60; // Hours to minutes.
			Log.i(tg, "WidgetRefreshService::setAlarm - Update Freq is: " + updateFreq + " minutes.");

			int alarmType;

			// The wakeup type lets the alarm wake a sleeping device; the plain elapsed type waits
			// until the device is next awake.
			Boolean enableBackgroundDataRefreshWakeupDevice = sp.getBoolean("BackgroundDataRefreshWakeupDevice", false);
			if (enableBackgroundDataRefreshWakeupDevice) {
				alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
				Log.i(tg, "WidgetRefreshService::setAlarm - alarmType:ELAPSED_REALTIME_WAKEUP");
			} else {
				alarmType = AlarmManager.ELAPSED_REALTIME;
				Log.i(tg, "WidgetRefreshService::setAlarm - alarmType:ELAPSED_REALTIME");
			}

			// The first refresh comes 20 minutes after scheduling, or 1 minute when the debug-key
			// check passes. Both delays count on the elapsed-realtime clock that the alarm types
			// use.
			int firstUpdate = 20;
			if (DebugCheck.signedWithDebugKey(context, context.getClass())) {
				firstUpdate = 1;
			}

			long timeToRefresh = SystemClock.elapsedRealtime() + firstUpdate * 60 * 1000;
			// This wall-clock Date is computed only for the log line; the alarm itself uses
			// timeToRefresh.
			Date firstTimeToRefresh = new Date();
			firstTimeToRefresh.setTime(firstTimeToRefresh.getTime() + (firstUpdate * 60 * 1000));
			Log.i(tg, "WidgetRefreshService::setAlarm - first refresh will be at: " + firstTimeToRefresh.toString());

			String ALARM_ACTION = "";
			if (appKind == AppSettings.APP_INFO01) {
				ALARM_ACTION = "rs.in.zoltanf.info01.ACTION_REFRESH_DATA_ALARM";
			}
			if (appKind == AppSettings.APP_INFOLITE01) {
				ALARM_ACTION = "rs.in.zoltanf.infolite01.ACTION_REFRESH_DATA_ALARM";
			}

			// The action ties the alarm to the matching app's receiver. cancelAlarm must build the
			// same action and request code so its PendingIntent matches this one.
			Intent intentToFire = new Intent(ALARM_ACTION); 
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.setRepeating(alarmType, timeToRefresh, updateFreq * 60 * 1000, pendingIntent);
		}

	}

	/**
	 * Removes the alarm set by setAlarm by rebuilding an equal PendingIntent (same action, request
	 * code 0), since cancel matches alarms by intent equality, not by object.
	 */
	public static void cancelAlarm(Context context) {
		int appKind = AppSettings.APP_UNDEFINED;
		String tg = "Info 01:Undefined";

		if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.info01")) {
			appKind = AppSettings.APP_INFO01;
			tg = tag;
		}

		if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.infolite01")) {
			appKind = AppSettings.APP_INFOLITE01;
			tg = tag_lite;
		}
		Log.i(tg, "WidgetRefreshService::cancelAlarm");

		String ALARM_ACTION = "";

		if (appKind == AppSettings.APP_INFO01) {
			ALARM_ACTION = "rs.in.zoltanf.info01.ACTION_REFRESH_DATA_ALARM";
		}
		if (appKind == AppSettings.APP_INFOLITE01) {
			ALARM_ACTION = "rs.in.zoltanf.infolite01.ACTION_REFRESH_DATA_ALARM";
		}

		Intent intentToFire = new Intent(ALARM_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(pendingIntent);
	}

	private class RefreshAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
		public Context context;
		public Boolean enableDebugMessages;
		public String message = "";

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Log.d(tag, "WidgetRefreshService_RefreshAsyncTask::doInBackground");

			// Assigns the service's shared sp field from the background thread; the timestamp
			// write below uses it.
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			String username = sp.getString("Username", "");
			String password = sp.getString("Password", "");
			// Empty strings are passed when no credentials are saved, and SSL defaults to on.
			Boolean useSSL = sp.getBoolean("UseSSL", true);

			DobreStvariInfoPooler dsip = new DobreStvariInfoPooler();

			dsip.context = context;
			dsip.enableDebugMessages = enableDebugMessages;
			dsip.authEmail = username;
			dsip.authPassword = password;
			dsip.useSSL = useSSL;

			try {
				// RefreshTimeStamp, in milliseconds since the epoch, is written only after
				// DownloadInfo returns without throwing, so a failed download leaves the previous
				// value. The synchronous commit runs off the main thread.
				dsip.DownloadInfo();
				Date now = new Date();
				SharedPreferences.Editor ed = sp.edit();
				ed.putLong("RefreshTimeStamp", now.getTime());
				ed.commit();
			} catch (Exception e) {
				e.printStackTrace();
				// A null exception message becomes "", so the contains checks cannot throw and the
				// broadcast always carries a string.
				message = e.getMessage();
				if (message == null) {
					message = "";
				}
				// Errors whose message carries one of these four bracketed codes are not reported
				// to ACRA; any other exception is reported silently. A failure of the reporter
				// itself is swallowed, so the task still returns false.
				Boolean notifyACRA = true;
				if (message.contains("[TPIPE1000]")) {
					notifyACRA = false;
				}
				if (message.contains("[TPIPE1001]")) {
					notifyACRA = false;
				}
				if (message.contains("[TPIPE1002]")) {
					notifyACRA = false;
				}
				if (message.contains("[TPIPE1003]")) {
					notifyACRA = false;
				}
				try {
					if (notifyACRA) {
						ACRA.getErrorReporter().handleSilentException(e);
					}
				} catch (Exception ex) {
				}
				return false;
			}
			return true;
		}

		/**
		 * Runs on the main thread after doInBackground. The two intents differ only in outcome and
		 * message, and stopSelf follows, so each start serves exactly one refresh.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(tag, "WidgetRefreshService_RefreshAsyncTask::onPostExecute - Result ok:" + result);

			if (result) {
				Intent intent = new Intent(DATA_REFRESHED_INFO01);
				intent.putExtra("resultOk", true);
				intent.putExtra("resultError", false);
				intent.putExtra("resultMessage", "");
				intent.putExtra("requestId", requestId);
				intent.putExtra("requestFrom", requestFrom);
				sendBroadcast(intent);
			} else {
				Intent intent = new Intent(DATA_REFRESHED_INFO01);
				intent.putExtra("resultOk", false);
				intent.putExtra("resultError", true);
				intent.putExtra("resultMessage", message);
				intent.putExtra("requestId", requestId);
				intent.putExtra("requestFrom", requestFrom);
				sendBroadcast(intent);
			}

			RefreshService.this.stopSelf();

			super.onPostExecute(result);
		}

	}

	private class RefreshLiteAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
		public Context context;
		public Boolean enableDebugMessages;
		public String message = "";

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Log.d(tag_lite, "WidgetRefreshService_RefreshAsyncTask::doInBackground");

			// The lite pooler gets only the context and debug flag, no credentials; the timestamp
			// is still written on success.
			sp = PreferenceManager.getDefaultSharedPreferences(context);

			TelenorApiInfoPooler taip = new TelenorApiInfoPooler();
			taip.context = context;
			taip.enableDebugMessages = enableDebugMessages;

			try {
				taip.DownloadInfo();
				Date now = new Date();
				SharedPreferences.Editor ed = sp.edit();
				ed.putLong("RefreshTimeStamp", now.getTime());
				ed.commit();
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
				if (message == null) {
					message = "";
				}
				Boolean notifyACRA = true;
				if (message.contains("[TAIPE1000]")) {
					notifyACRA = false;
				}
				if (message.contains("[TPIPE1001]")) {
					notifyACRA = true;
				}
				if (message.contains("[TPIPE1002]")) {
					notifyACRA = true;
				}
				if (message.contains("[TAIPE1003]")) {
					notifyACRA = false;
				}
				try {
					if (notifyACRA) {
						ACRA.getErrorReporter().handleSilentException(e);
					}
				} catch (Exception ex) {
				}
				return false;
			}
			return true;
		}
		/**
		 * Same broadcast shape as the full task, sent under the lite action.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(tag_lite, "WidgetRefreshService_RefreshAsyncTask::onPostExecute - Result ok:" + result);

			if (result) {
				Intent intent = new Intent(DATA_REFRESHED_INFOLITE01);
				intent.putExtra("resultOk", true);
				intent.putExtra("resultError", false);
				intent.putExtra("resultMessage", "");
				intent.putExtra("requestId", requestId);
				intent.putExtra("requestFrom", requestFrom);
				sendBroadcast(intent);
			} else {
				Intent intent = new Intent(DATA_REFRESHED_INFOLITE01);
				intent.putExtra("resultOk", false);
				intent.putExtra("resultError", true);
				intent.putExtra("resultMessage", message);
				intent.putExtra("requestId", requestId);
				intent.putExtra("requestFrom", requestFrom);
				sendBroadcast(intent);
			}

			RefreshService.this.stopSelf();
			super.onPostExecute(result);
		}
	}
}
