/*
 * Wraps FlurryAgent so the rest of the app can start and end analytics sessions and log events
 * without handling errors. Two static flags set this up: enabled turns every method but the
 * one-argument logEvent into a no-op until it is set, and infoLite chooses which API key string
 * resource starts the session. Every exception is swallowed.
 */
package rs.in.zoltanf.info01.lib.helpers;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import rs.in.zoltanf.info01.lib.R;

public class FlurryAnalytics
{
	/**
	 * When true, startSession uses the api_key_lite resource instead of api_key.
	 */
	public static boolean	infoLite	= false;
	public static boolean	enabled		= false;

	public static void startSession(Context context)
	{
		if (FlurryAnalytics.enabled)
			try
				{
				FlurryAgent.setUseHttps(true);
				FlurryAgent.setCaptureUncaughtExceptions(false);
				FlurryAgent.setReportLocation(false);

				if (!FlurryAnalytics.infoLite)
					FlurryAgent.onStartSession(context, context.getString(R.string.api_key));
				else
					FlurryAgent.onStartSession(context, context.getString(R.string.api_key_lite));
				}
			catch (Exception e)
			{
			}

	}

	public static void endSession(Context context)
	{
		if (FlurryAnalytics.enabled)
			try
				{
				FlurryAgent.onEndSession(context);
				}
			catch (Exception e)
			{
			}
	}

	public static void logEvent(String eventId, String[] params)
	{
		if (FlurryAnalytics.enabled)
			try
				{
				Map<String, String> paramsHash = new HashMap<String, String>();
				// params are read as key, value pairs. For {"a","1","b","2"} the map gets a→1 and
				// b→2. An odd length such as 3 adds nothing, so the event is logged without
				// parameters. A repeated key keeps its last value.
				if ((params != null) && (params.length > 0) && ((params.length % 2) == 0))
					for (int i = 0; i < params.length - 1; )
						paramsHash.put(params[i++], params[i++]);

				if (paramsHash.isEmpty())
					FlurryAgent.logEvent(eventId);
				else
					FlurryAgent.logEvent(eventId, paramsHash);
				}
			catch (Exception e)
			{
			}
	}

	/**
	 * Does not check enabled itself; the check happens in the two-argument overload it calls.
	 */
	public static void logEvent(String eventId)
	{
		try
			{
			FlurryAnalytics.logEvent(eventId, null);
			}
		catch (Exception e)
		{
		}
	}
}
