/*
 * Drives a four-cell home-screen widget whose settings live in database rows managed through
 * DBAdapter. Lifecycle callbacks remove rows and start or stop the RefreshService alarm. When
 * RefreshService broadcasts a successful data refresh, onReceive gathers the ids of this
 * provider's instances and passes them to onUpdate, which redraws only the ids that have a row.
 * updateAppWidget reads one widget's row, looks up each cell's value in the overview data, cuts it
 * down to its leading token and sets the text, progress bars, background alpha and tap action.
 * onReceive also sets the shared static AppSettings.appKind from the package name, and that choice
 * decides which refresh action it listens for.
 */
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

public class Widget4x1 extends AppWidgetProvider {

	@Override
	public void onDeleted(Context ctx, int[] appWidgetIds) 
	{
		Log.d("Info 01", "Widget4x1::onDeleted");

		//mark as deleted
		DBAdapter dbAdapter = new DBAdapter(ctx);
		dbAdapter.open();

		// Each removed id's row is deleted through a single open adapter, which is closed before
		// the base class runs; an empty array just opens and closes the database.
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			dbAdapter.deleteWidget(appWidgetId);
		}

		dbAdapter.close();
		
		super.onDeleted(ctx, appWidgetIds);
	}

	@Override
	public void onDisabled(Context ctx) 
	{
		Log.d("Info 01", "Widget4x1::onDisabled");

		//cleanup DB
		DBAdapter dbAdapter = new DBAdapter(ctx);

		dbAdapter.open();
		// Runs when the last instance of this provider goes away, so every 4x1 row is dropped; the
		// alarm is cancelled only if getActiveWidgetCount then reports zero, because rows not
		// removed here can still count as active.
		dbAdapter.deleteWidgets_4x1_All();
		if (dbAdapter.getActiveWidgetCount() == 0)
		{
			//if last widget, stop the alarm
			RefreshService.cancelAlarm(ctx);
		}
		dbAdapter.close();
		
		super.onDisabled(ctx);  
	}

	@Override
	public void onEnabled(Context ctx) 
	{
		super.onEnabled(ctx);

		// Fires for the first instance of this provider, so the periodic refresh alarm is started
		// once here rather than once per widget.
		Log.d("Info 01", "Widget4x1::onEnabled");   

		//start the alarm
		RefreshService.setAlarm(ctx);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		String action = intent.getAction();
		Log.d("Info 01", "Widget4x1::onReceive - Action:" + action);
		
		// The package name sets the static AppSettings.appKind for the whole process; a package
		// matching neither name leaves its earlier value in place.
		if (ctx.getApplicationInfo().packageName.equalsIgnoreCase("rs.in.zoltanf.info01"))
			AppSettings.appKind = AppSettings.APP_INFO01;
		if (ctx.getApplicationInfo().packageName.equalsIgnoreCase("rs.in.zoltanf.infolite01"))
			AppSettings.appKind = AppSettings.APP_INFOLITE01;

		// Stays empty when appKind is neither kind, and then only an empty action string could
		// match the refresh check below.
		String DATA_REFRESHED = "";
		if (AppSettings.appKind == AppSettings.APP_INFO01) 
			DATA_REFRESHED=RefreshService.DATA_REFRESHED_INFO01;
		if (AppSettings.appKind == AppSettings.APP_INFOLITE01) 
			DATA_REFRESHED=RefreshService.DATA_REFRESHED_INFOLITE01;

		if ( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) )
		{
		    // The id comes from the extras with INVALID_APPWIDGET_ID as the default, so a missing
		    // id extra is ignored.
		    final int appWidgetId = intent.getExtras().getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
		    if ( appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID )
		    {
		         this.onDeleted(ctx, new int[] { appWidgetId });
		    }
		}

		// A refresh broadcast is consumed here and not passed to the base class; every other
		// action, including the standard widget update, goes to super.onReceive in the else
		// branch.
		if ( DATA_REFRESHED.equals(action) ) 
		{
			// Defaults to error, so a broadcast without extras or without the resultError flag
			// never triggers a redraw.
			boolean resultError=true;
			String  resultMessage = "";
			Bundle bundle = intent.getExtras();
			if (bundle!=null) 
			{
				resultError=bundle.getBoolean("resultError",true);
				resultMessage=bundle.getString("resultMessage");
			}
			
			if (!resultError) 
			{
				AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
				ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(), Widget4x1.class.getName());
				// Ids are fetched for this provider class only, so instances of other providers
				// are not redrawn from here.
				int[] appWidgetIds = manager.getAppWidgetIds(thisAppWidget);
				
				onUpdate(ctx, manager, appWidgetIds);
			}
			else 
			{
				Log.d("Info 01", "Widget4x1::onReceive DATA_REFRESHED Error flag is detected in broadcast.");
				if (resultMessage!=null)
					Log.d("Info 01", "Widget4x1::onReceive Broadcast error message:"+resultMessage);
			}
		}
		else 
		{
			super.onReceive(ctx, intent);
		}
	}

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Log.d("Info 01", "Widget4x1::onUpdate");
		super.onUpdate(ctx, appWidgetManager, appWidgetIds);
		
		//only update widgets that are known to the database
		DBAdapter dbAdapter = new DBAdapter(ctx);
		dbAdapter.open();
		
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) 
		{
			int widgetId = appWidgetIds[i];

			// An id with no row is only logged, so that widget keeps whatever it last showed.
			if (dbAdapter.existsWidget(widgetId)) 
			{ 
				updateAppWidget(ctx, appWidgetManager, widgetId);
				Log.d("Info 01", "Widget4x1::onUpdate - existing widget update, widgetId:"+widgetId);
			} 
			else 
			{
				//we have referenced in Android system a widget that is not in our database
				Log.d("Info 01", "Widget4x1::onUpdate - NOT-existing widget update, widgetId:"+widgetId);
			}
		}
		
		dbAdapter.close();
	}
	
	/**
	 * Keeps only the leading token of a value, splitting on whitespace, commas, backslashes and
	 * dots. For field names containing "zaduženje", "internet" or "kredit" a dot ends the number,
	 * so "71,9 GB" gives "71" and "1.250" gives "1". For any other name, dots and backslashes are
	 * removed first, so "1.250 MB" gives "1250". A value that starts with a separator yields an
	 * empty string.
	 */
	private static String trimValueMyWay(String inStr,String fieldName)
	{
		// "€ 71,9 GB" / InfoBlue
		if (fieldName.toLowerCase().contains("zaduženje")) { 
			return inStr.split("[\\s,\\\\.]")[0];
		}
		if (fieldName.toLowerCase().contains("internet")) { 
			return inStr.split("[\\s,\\\\.]")[0];
		}
		if (fieldName.toLowerCase().contains("kredit")) {
			return inStr.split("[\\s,\\\\.]")[0];
		}
		return inStr.replaceAll("[\\\\.]", "").split("[\\s,\\\\.]")[0];
	}
	/**
	 * Lite rule ignores the field name and always cuts at the first whitespace, comma, backslash
	 * or dot, so "1.250 MB" gives "1".
	 */
	private static String trimValueMyWay_Lite(String inStr,String fieldName)
	{
		return inStr.split("[\\s,\\\\.]")[0];
	}

	/**
	 * Redraws one widget only when getWidget returns exactly one row; otherwise nothing is pushed
	 * and the cursor and adapter are simply closed. Static, so it needs no provider instance.
	 */
	public static void updateAppWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) 
	{
		Log.d("Info 01", "Widget4x1::updateAppWidget - widgetId:"+String.valueOf(appWidgetId));
		
		DBAdapter dbAdapter = new DBAdapter(ctx);
		dbAdapter.open();
		
		Cursor cwid = dbAdapter.getWidget(appWidgetId);
	
		// Check if we have found widget in database
		if (cwid.getCount() == 1)
		{
			RemoteViews updateViews = null;
			int widgetAppType = AppSettings.APP_UNDEFINED;
			// The running package picks both the layout and widgetAppType, and widgetAppType, not
			// the shared AppSettings.appKind, selects the trim method for every cell below.
			if (ctx.getPackageName().equalsIgnoreCase("rs.in.zoltanf.info01"))
			{
				updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_4x1);
				widgetAppType = AppSettings.APP_INFO01;
			}
			else if (ctx.getPackageName().equalsIgnoreCase("rs.in.zoltanf.infolite01"))
			{
				updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_4x1_lite);
				widgetAppType = AppSettings.APP_INFOLITE01;
			}
			
			// Transparency is only applied at API level 8 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				int transparency = cwid.getInt(cwid.getColumnIndex("transparency"));
				// Transparency is a percentage turned into an alpha from 0 to 255: 25 gives
				// round(0.75 × 255) = 191, 0 gives 255 and 100 gives 0.
				int alpha=Math.round((float)(100-transparency)/100 * 255);
				updateViews.setInt(R.id.imgBackground, "setAlpha", alpha);
				
				if (transparency >= 80)
				{
					updateViews.setViewVisibility(R.id.laySeparator, View.GONE);
					updateViews.setViewVisibility(R.id.laySeparator2, View.GONE);
					updateViews.setViewVisibility(R.id.laySeparator3, View.GONE);
				}
				else // The launcher reapplies updates to the drawn view, so a lower value shows them again
				{
					updateViews.setViewVisibility(R.id.laySeparator, View.VISIBLE);
					updateViews.setViewVisibility(R.id.laySeparator2, View.VISIBLE);
					updateViews.setViewVisibility(R.id.laySeparator3, View.VISIBLE);
				}
			}
			
			// actions
			Intent intent = new Intent(ctx, AppSettings.overviewActivityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("invokedByWidget", true);
			intent.putExtra("invokedByWidgetId", appWidgetId);

			// Using the widget id as the request code keeps a distinct PendingIntent per widget,
			// and FLAG_UPDATE_CURRENT refreshes its extras, so the opened screen is told which
			// widget was tapped.
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, appWidgetId, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);  
			updateViews.setOnClickPendingIntent(R.id.layWidget, pendingIntent);

			// Cell 1
			
			String nameStrCell1=cwid.getString(cwid.getColumnIndex("cell1_name"));
			updateViews.setTextViewText(R.id.txtTitle1, nameStrCell1);
			
			Integer seqCell1=cwid.getInt(cwid.getColumnIndex("cell1_seq"));
			String seqNameCell1=cwid.getString(cwid.getColumnIndex("cell1_seq_name"));
			Cursor cval1;
			// An empty cell1_seq_name means the cell points at an overview row by its sequence
			// number; otherwise the name is used and the number is ignored.
			if (seqNameCell1.equalsIgnoreCase(""))
				cval1=dbAdapter.getOverviewInfo_ForSeq(seqCell1);
			else
				cval1=dbAdapter.getOverviewInfo_ForSeqName(seqNameCell1);
			
			String valueStrCell1="";
			// With no matching overview row the value text is set to an empty string.
			if (cval1.getCount() > 0)
			{
				//"€ 71,9 GB" / InfoBlue
				valueStrCell1=cval1.getString(cval1.getColumnIndex("field2"));
				// field2 holds the value that is shown, and field1 holds the field name that
				// chooses the trim rule.
				if (widgetAppType == AppSettings.APP_INFO01)  valueStrCell1=trimValueMyWay(valueStrCell1, cval1.getString(cval1.getColumnIndex("field1")));
				else if (widgetAppType == AppSettings.APP_INFOLITE01) valueStrCell1=trimValueMyWay_Lite(valueStrCell1, cval1.getString(cval1.getColumnIndex("field1")));
			}
			updateViews.setTextViewText(R.id.txtValue1, valueStrCell1);
			// Each value cursor is closed once its text is set, while cwid stays open until the
			// end.
			cval1.close();
			
			Integer maxValCell1=cwid.getInt(cwid.getColumnIndex("cell1_maxval"));
			// A cell1_maxval of -1 turns the bar off, and INVISIBLE keeps its space in the layout.
			if ( maxValCell1 == -1 ) 
			{
				updateViews.setViewVisibility(R.id.layProgress1,View.INVISIBLE);
			} 
			else 
			{
				Integer progressValCell1 = 0;
				try 
				{ 
					// Integer percentage of the max: value "45" with max 90 gives 4500 / 90 = 50.
					// A value that is not a plain integer, such as an empty string, or a max of 0
					// throws and leaves 0.
					progressValCell1=Integer.parseInt(valueStrCell1) * 100 / maxValCell1 ; 
				} 
				catch (Exception e) { }
				// Only the top is clamped, so 250 against a max of 100 shows a full bar.
				if (progressValCell1 > 100)
					progressValCell1=100;
				updateViews.setViewVisibility(R.id.layProgress1,View.VISIBLE);
				updateViews.setProgressBar(R.id.progress1, 100, progressValCell1, false);
			}	
			
			// Cell 2
			
			String nameStrCell2=cwid.getString(cwid.getColumnIndex("cell2_name"));
			// Same steps as cell 1, reading the cell2_* columns into the second title, value and
			// progress views.
			updateViews.setTextViewText(R.id.txtTitle2, nameStrCell2);
			
			Integer seqCell2=cwid.getInt(cwid.getColumnIndex("cell2_seq"));
			String seqNameCell2=cwid.getString(cwid.getColumnIndex("cell2_seq_name"));
			Cursor cval2;
			if (seqNameCell2.equalsIgnoreCase(""))
				cval2=dbAdapter.getOverviewInfo_ForSeq(seqCell2);
			else
				cval2=dbAdapter.getOverviewInfo_ForSeqName(seqNameCell2);
			
			String valueStrCell2="";
			if (cval2.getCount() > 0)
			{
				//"€ 71,9 GB" / InfoBlue
				valueStrCell2=cval2.getString(cval2.getColumnIndex("field2"));
				if (widgetAppType == AppSettings.APP_INFO01)  valueStrCell2=trimValueMyWay(valueStrCell2, cval2.getString(cval2.getColumnIndex("field1")));
				else if (widgetAppType == AppSettings.APP_INFOLITE01) valueStrCell2=trimValueMyWay_Lite(valueStrCell2, cval2.getString(cval2.getColumnIndex("field1")));
			}
			updateViews.setTextViewText(R.id.txtValue2, valueStrCell2);
			cval2.close();
			
			Integer maxValCell2=cwid.getInt(cwid.getColumnIndex("cell2_maxval"));
			if ( maxValCell2 == -1 ) 
			{
				updateViews.setViewVisibility(R.id.layProgress2,View.INVISIBLE);
			} 
			else 
			{
				Integer progressValCell2 = 0;
				try 
				{ 
					progressValCell2=Integer.parseInt(valueStrCell2) * 100 / maxValCell2 ; 
				} 
				catch (Exception e) { }
				if (progressValCell2 > 100)
					progressValCell2=100;
				updateViews.setViewVisibility(R.id.layProgress2,View.VISIBLE);
				updateViews.setProgressBar(R.id.progress2, 100, progressValCell2, false);
			}	
			
			// Cell 3
			
			String nameStrCell3=cwid.getString(cwid.getColumnIndex("cell3_name"));
			// Same steps as cell 1, using the cell3_* columns and the third set of views.
			updateViews.setTextViewText(R.id.txtTitle3, nameStrCell3);
			
			Integer seqCell3=cwid.getInt(cwid.getColumnIndex("cell3_seq"));
			String seqNameCell3=cwid.getString(cwid.getColumnIndex("cell3_seq_name"));
			Cursor cval3;
			if (seqNameCell3.equalsIgnoreCase(""))
				cval3=dbAdapter.getOverviewInfo_ForSeq(seqCell3);
			else
				cval3=dbAdapter.getOverviewInfo_ForSeqName(seqNameCell3);
			
			String valueStrCell3="";
			if (cval3.getCount() > 0)
			{
				//"€ 71,9 GB" / InfoBlue
				valueStrCell3=cval3.getString(cval3.getColumnIndex("field2"));
				if (widgetAppType == AppSettings.APP_INFO01)  valueStrCell3=trimValueMyWay(valueStrCell3, cval3.getString(cval3.getColumnIndex("field1")));
				else if (widgetAppType == AppSettings.APP_INFOLITE01) valueStrCell3=trimValueMyWay_Lite(valueStrCell3, cval3.getString(cval3.getColumnIndex("field1")));
			}
			updateViews.setTextViewText(R.id.txtValue3, valueStrCell3);
			cval3.close();
			
			Integer maxValCell3=cwid.getInt(cwid.getColumnIndex("cell3_maxval"));
			if ( maxValCell3 == -1 ) 
			{
				updateViews.setViewVisibility(R.id.layProgress3,View.INVISIBLE);
			} 
			else 
			{
				Integer progressValCell3 = 0;
				try 
				{ 
					progressValCell3=Integer.parseInt(valueStrCell3) * 100 / maxValCell3 ; 
				} 
				catch (Exception e) { }
				if (progressValCell3 > 100)
					progressValCell3=100;
				updateViews.setViewVisibility(R.id.layProgress3,View.VISIBLE);
				updateViews.setProgressBar(R.id.progress3, 100, progressValCell3, false);
			}	
			
			// Cell 4
			
			String nameStrCell4=cwid.getString(cwid.getColumnIndex("cell4_name"));
			// Same steps as cell 1, using the cell4_* columns and the fourth set of views.
			updateViews.setTextViewText(R.id.txtTitle4, nameStrCell4);
			
			Integer seqCell4=cwid.getInt(cwid.getColumnIndex("cell4_seq"));
			String seqNameCell4=cwid.getString(cwid.getColumnIndex("cell4_seq_name"));
			Cursor cval4;
			if (seqNameCell4.equalsIgnoreCase(""))
				cval4=dbAdapter.getOverviewInfo_ForSeq(seqCell4);
			else
				cval4=dbAdapter.getOverviewInfo_ForSeqName(seqNameCell4);
			
			String valueStrCell4="";
			if (cval4.getCount() > 0)
			{
				//"€ 71,9 GB" / InfoBlue
				valueStrCell4=cval4.getString(cval4.getColumnIndex("field2"));
				if (widgetAppType == AppSettings.APP_INFO01)  valueStrCell4=trimValueMyWay(valueStrCell4, cval4.getString(cval4.getColumnIndex("field1")));
				else if (widgetAppType == AppSettings.APP_INFOLITE01) valueStrCell4=trimValueMyWay_Lite(valueStrCell4, cval4.getString(cval4.getColumnIndex("field1")));
			}
			updateViews.setTextViewText(R.id.txtValue4, valueStrCell4);
			cval4.close();
			
			Integer maxValCell4=cwid.getInt(cwid.getColumnIndex("cell4_maxval"));
			if ( maxValCell4 == -1 ) 
			{
				updateViews.setViewVisibility(R.id.layProgress4,View.INVISIBLE);
			} 
			else 
			{
				Integer progressValCell4 = 0;
				try 
				{ 
					progressValCell4=Integer.parseInt(valueStrCell4) * 100 / maxValCell4 ; 
				} 
				catch (Exception e) { }
				if (progressValCell4 > 100)
					progressValCell4=100;
				updateViews.setViewVisibility(R.id.layProgress4,View.VISIBLE);
				updateViews.setProgressBar(R.id.progress4, 100, progressValCell4, false);
			}	
			
			// finally
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
		// Closed whether or not a row was found, since both were opened before the count check.
		cwid.close();
		dbAdapter.close();
	}
	
}
