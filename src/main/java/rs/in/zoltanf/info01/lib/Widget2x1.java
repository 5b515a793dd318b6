package rs.in.zoltanf.info01.lib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home screen widget showing two values taken from the database, each with an optional progress
 * bar.
 */
public class Widget2x1 extends AppWidgetProvider {

    /**
     * Called when a widget is deleted.
     */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("Info 01", "Widget2x1::onDeleted");

		// Deletes each removed widget's configuration row so later updates skip it.
		DBAdapter db = new DBAdapter(context);
		db.open();
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			db.deleteWidget(appWidgetId);
		}
		db.close();
		super.onDeleted(context, appWidgetIds);
	}


    /**
     * Called when this widget type has just been disabled.
     */
	@Override
	public void onDisabled(Context context) {
        Log.d("Info 01", "Widget2x1::onDisabled");

		// Last 2x1 widget disabled, deleting all 2x1 info from DB
		DBAdapter db = new DBAdapter(context);
		db.open();
		db.deleteWidgets_2x1_All();
		// Cancels the refresh alarm only when no widget of any kind is left active.
		Integer widgetsCount = db.getActiveWidgetCount();
		if (widgetsCount == 0) {
			RefreshService.cancelAlarm(context);
		}
		db.close();
		super.onDisabled(context);
	}

    /**
     * Called when the first widget of this type is being created.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("Info 01", "Widget2x1::onEnabled");

		// First time Widget2x1 is enabled. Installing the alarm.
		RefreshService.setAlarm(context);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("Info 01", "Widget2x1::onReceive - Action:" + action);

		// appKind is set from the package name on each broadcast, because the receiver can run in
		// a fresh process where it has not been set yet.
		if (context.getApplicationInfo().packageName.equalsIgnoreCase("rs.in.zoltanf.info01")) {
			AppSettings.appKind = AppSettings.APP_INFO01;
		}
		if (context.getApplicationInfo().packageName.equalsIgnoreCase("rs.in.zoltanf.infolite01")) {
			AppSettings.appKind = AppSettings.APP_INFOLITE01;
		}

        // Stays empty when appKind matches neither kind, so no refresh action is handled then.
        String dataRefreshed = "";
        if (AppSettings.appKind == AppSettings.APP_INFO01) {
            dataRefreshed = RefreshService.DATA_REFRESHED_INFO01;
        }
        if (AppSettings.appKind == AppSettings.APP_INFOLITE01) {
            dataRefreshed = RefreshService.DATA_REFRESHED_INFOLITE01;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// This action is handled here and passed on to onDeleted directly.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}
        // Every action other than the refresh result is handed on to the superclass.
        if (dataRefreshed.equals(action)) {
            boolean resultError = true;
            String resultMessage = "";
            Bundle extras = intent.getExtras();
            if(extras!=null) {
                // A missing flag counts as an error, so a broadcast without extras never updates
                // the widgets.
                resultError = extras.getBoolean("resultError", true);
                resultMessage = extras.getString("resultMessage");
            }
			if (!resultError) {
				// Data was retrieved sucessfully - updating all active 2x1 widgets
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget2x1.class.getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                onUpdate(context, appWidgetManager, appWidgetIds);

			} else {
				// There was an error during data retrieval, just displaying error in LogCat, while leaving last version of widgets as is
                Log.d("Info 01", "Widget2x1::onReceive DATA_REFRESHED Error flag is detected in broadcast.");
                if (resultMessage != null) {
                    Log.d("Info 01", "Widget2x1::onReceive Broadcast error message:" + resultMessage);
                }

			}
		}
        else
        {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Info 01", "Widget2x1::onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // There may be multiple widgets active, so update all of them
        DBAdapter db = new DBAdapter(context);
        db.open();
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Widgets that are not configured yet have no database row, so they are left
            // unchanged.
            if (db.existsWidget(appWidgetId)) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
                Log.d("Info 01", "Widget2x1::onUpdate - existing widget update, widgetId:" + appWidgetId);
            } else {
                Log.d("Info 01", "Widget2x1::onUpdate - NOT-existing widget update, widgetId:" + appWidgetId);
            }
        }
        db.close();
    }


    /**
     * Trims the value to its first part.
     * Debt, internet and remaining credit fields are cut at the first separator;
     * other fields have their dots and backslashes removed first.
     */
    private static String trimValueMyWay(String inStr, String fieldName) {
        // Fields cut at the first separator without removing dots
        if (
                fieldName.toLowerCase().contains("zadu\u017eenje") ||
                        fieldName.toLowerCase().contains("internet") ||
                        fieldName.toLowerCase().contains("preostalog kredita")
                ) {
            // Cuts at the first whitespace, comma, backslash or dot, so "1234.56 din" becomes
            // "1234".
            return inStr.split("[\\s,\\\\.]")[0];
        } else {
            // Strips dots and backslashes first, so a grouped value like "1.234 din" becomes
            // "1234" and is not cut to "1".
            return inStr.replaceAll("[\\\\.]", "").split("[\\s,\\\\.]")[0];
        }
    }

    /**
     * Infolite trimming function.
     * Keeps the value up to the first whitespace, comma, backslash or dot.
     */
    private static String trimValueMyWay_Lite(String inStr, String fieldName) {
        return inStr.split("[\\s,\\\\.]")[0];
    }

	/**
	 * This function updates widget view in the layout.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		Log.d("Info 01", "Widget2x1::updateAppWidget - widgetId:" + String.valueOf(appWidgetId));
		
		DBAdapter db = new DBAdapter(context);
		db.open();

		/* get widget from db */
		Cursor cwid = db.getWidget(appWidgetId);

		// If the widget has no row, or has more than one, nothing is drawn.
		if (cwid.getCount() == 1) { // We found widget

			// Choosing the layout by application package
			RemoteViews updateViews = null;
			// updateViews stays null for any other package, and the later calls on it assume one
			// of the two packages.
			int widgetAppType = AppSettings.APP_UNDEFINED;
			if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.info01")) {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);
				widgetAppType= AppSettings.APP_INFO01;
			}
			if (context.getPackageName().equalsIgnoreCase("rs.in.zoltanf.infolite01")) {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1_lite);
				widgetAppType= AppSettings.APP_INFOLITE01;				
			}

			// Transparency
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				int transparency = cwid.getInt(cwid.getColumnIndex("transparency"));
				// Turns transparency as a percentage into a 0 to 255 alpha value; 25 gives
				// round(0.75 × 255) = 191.
				int opacity = Math.round(((100 - transparency) / 100.0f) * 255);
				updateViews.setInt(R.id.imgBackground, "setAlpha", opacity);
				if (transparency >= 80) { // Removing separator at high transparency
					updateViews.setViewVisibility(R.id.laySeparator, View.GONE);
				} else { // The launcher reapplies updates to the drawn view, so a lower value shows it again
					updateViews.setViewVisibility(R.id.laySeparator, View.VISIBLE);
				}
			}
			
			// OnClick event on widget - go to the overview activity
			Intent intent = new Intent(context, AppSettings.overviewActivityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("invokedByWidget", true); // Widget invoked
			intent.putExtra("invokedByWidgetId", appWidgetId); // Widget Id
			// Using the widget id as the request code keeps each widget's PendingIntent separate,
			// so the extras of one do not overwrite another's.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.layWidget, pendingIntent);

			// Set text1 from cell 1
			String nameStrCell1 = cwid.getString(cwid.getColumnIndex("cell1_name"));
			updateViews.setTextViewText(R.id.txtTitle1, nameStrCell1);

			Integer seqCell1 = cwid.getInt(cwid.getColumnIndex("cell1_seq"));
			String seqNameCell1 = cwid.getString(cwid.getColumnIndex("cell1_seq_name"));
			Cursor cval1;
			// An empty seq_name means the row is looked up by its number instead.
			if (seqNameCell1.equalsIgnoreCase("")) {
				// No seq_name. Using cell1_seq.
				cval1 = db.getOverviewInfo_ForSeq(seqCell1);
			} else {
				// Widget config uses cell1_seq_name
				cval1 = db.getOverviewInfo_ForSeqName(seqNameCell1);
			}
			String valueStrCell1 = "";
			// With no matching row the value is shown as empty, and the progress bar then shows 0.
			if (cval1.getCount() > 0) {
				valueStrCell1 = cval1.getString(cval1.getColumnIndex("field2"));
				if (widgetAppType == AppSettings.APP_INFO01) {
					valueStrCell1 = trimValueMyWay(valueStrCell1, cval1.getString(cval1.getColumnIndex("field1")));
				} else if (widgetAppType == AppSettings.APP_INFOLITE01) {
					valueStrCell1 = trimValueMyWay_Lite(valueStrCell1, cval1.getString(cval1.getColumnIndex("field1")));
				}
			}
			updateViews.setTextViewText(R.id.txtValue1, valueStrCell1);
			cval1.close();


			// ProgressBar
			Integer progressValCell1;
			Integer maxValCell1 = cwid.getInt(cwid.getColumnIndex("cell1_maxval"));
			// A maxval of -1 means this cell has no progress bar.
			if (maxValCell1 == -1) { // No progress bar
				updateViews.setViewVisibility(R.id.layProgress1, View.INVISIBLE);
			} else {
				try {
					// A value that is not a number, or a maxval of 0, gives 0 through the catch;
					// 150 with a max of 100 gives 150, which is then capped at 100.
					progressValCell1 = (Integer.parseInt(valueStrCell1) * 100) / maxValCell1;
				}
				catch (Exception e) {
					progressValCell1 = 0;
				}
				if (progressValCell1 > 100) {
					progressValCell1 = 100;
				}
				updateViews.setViewVisibility(R.id.layProgress1, View.VISIBLE);
				updateViews.setProgressBar(R.id.progress1, 100, progressValCell1, false);
			}

			// Set text2  from cell 2
			String nameStrCell2 = cwid.getString(cwid.getColumnIndex("cell2_name"));
			updateViews.setTextViewText(R.id.txtTitle2, nameStrCell2);

			Integer seqCell2 = cwid.getInt(cwid.getColumnIndex("cell2_seq"));
			String seqNameCell2 = cwid.getString(cwid.getColumnIndex("cell2_seq_name"));
			Cursor cval2;
			if (seqNameCell2.equalsIgnoreCase("")) {
				// No seq_name. Using cell2_seq
				cval2 = db.getOverviewInfo_ForSeq(seqCell2);
			} else {
				// Widget config uses seq_name for cell2
				cval2 = db.getOverviewInfo_ForSeqName(seqNameCell2);
			}
			String valueStrCell2 = "";
			if (cval2.getCount() > 0) {
				valueStrCell2 = cval2.getString(cval2.getColumnIndex("field2"));
				if (widgetAppType == AppSettings.APP_INFO01) {
					valueStrCell2 = trimValueMyWay(valueStrCell2, cval2.getString(cval2.getColumnIndex("field1")));
				} else if (widgetAppType == AppSettings.APP_INFOLITE01) {
					valueStrCell2 = trimValueMyWay_Lite(valueStrCell2, cval2.getString(cval2.getColumnIndex("field1")));
				}
			}
			updateViews.setTextViewText(R.id.txtValue2, valueStrCell2);
			cval2.close();


			// ProgressBar 2
			Integer progressValCell2;
			// Same rules as cell 1: -1 hides the bar, the percentage is capped at 100, and a parse
			// failure or a max of 0 gives 0.
			Integer maxValCell2 = cwid.getInt(cwid.getColumnIndex("cell2_maxval"));
			if (maxValCell2 == -1) { // No progress bar
				updateViews.setViewVisibility(R.id.layProgress2, View.INVISIBLE);
			} else {
				try {
					progressValCell2 = (Integer.parseInt(valueStrCell2) * 100) / maxValCell2;
				}
				catch (Exception e) {
					progressValCell2 = 0;
				}
				if (progressValCell2 > 100) {
					progressValCell2 = 100;
				}
				updateViews.setViewVisibility(R.id.layProgress2, View.VISIBLE);
				updateViews.setProgressBar(R.id.progress2, 100, progressValCell2, false);
			}
			
			// Instruct the widget manager to update the widget
			
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
		cwid.close();
		db.close();
	}



}
