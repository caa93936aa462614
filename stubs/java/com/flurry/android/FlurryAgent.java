/*
 * Stand-in for the Flurry analytics agent (an analytics service, not rebuilt here): it sends
 * nothing and writes what it is given to android.util.Log. Only the members the app calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static String getAgentVersion() {
		return "stand-in";
	}

	/**
	 * The log settings are ignored here, unlike the real agent, whose own logging they control.
	 */
	public static void setLogLevel(int level) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogEvents(boolean enabled) {
	}

	public static void enableTestAds(boolean enabled) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
	}
}
