/*
 * Turns a refresh alarm broadcast into a start of RefreshService and tags it with an appKind extra
 * chosen by which of the two alarm actions arrived.
 */
package rs.in.zoltanf.info01.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WidgetRefreshAlarmReceiver extends BroadcastReceiver
{
	/**
	 * Each package's alarm uses its own action string, and both are compared ignoring case below.
	 */
	public static final String ACTION_REFRESH_DATA_ALARM = "rs.in.zoltanf.info01.ACTION_REFRESH_DATA_ALARM";
	public static final String ACTION_REFRESH_DATA_ALARM_LITE = "rs.in.zoltanf.infolite01.ACTION_REFRESH_DATA_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("Info 01", "WidgetRefreshAlarmReceiver::onReceive");
		
		Log.d("Info 01", "WidgetRefreshAlarmReceiver::Intent Data Follows");
		Log.d("Info 01", intent.toString());

		Intent startIntent = new Intent(context, RefreshService.class);
		// An action matching neither constant still starts the service, but without an appKind
		// extra.
		if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_DATA_ALARM) ) {
			Log.d("Info 01", "appKind:APP_INFO01");
			startIntent.putExtra("appKind", AppSettings.APP_INFO01); 
		}
		if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_DATA_ALARM_LITE) ) {
			Log.d("Info 01", "appKind:APP_INFOLITE01");
			startIntent.putExtra("appKind", AppSettings.APP_INFOLITE01); 
		}
		context.startService(startIntent);

	}
}
