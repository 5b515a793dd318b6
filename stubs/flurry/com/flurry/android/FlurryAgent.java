/*
 * Stand-in for Flurry's analytics SDK, which no package registry serves: only the members that
 * FlurryAnalytics calls, each writing its call to the log and sending nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String tag = "FlurryAgent";

	public static void setUseHttps(boolean useHttps) { }

	/**
	 * Empty here; Flurry's SDK would install a crash handler.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) { }

	public static void setReportLocation(boolean reportLocation) { }

	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(tag, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		Log.d(tag, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId)
	{
		Log.d(tag, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.d(tag, "logEvent " + eventId + " " + parameters);
	}
}
