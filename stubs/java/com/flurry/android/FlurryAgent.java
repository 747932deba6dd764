/*
 * Only logs calls; unlike Flurry, no session or event is ever recorded or sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves: it only logs the calls the app
 * makes and sends nothing anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}
}
