/*
 * Stand-in for the Flurry analytics agent. The versions Maven Central serves (12.x, 13.x) lack
 * onStartSession(Context, String) and onEvent(String), which the app calls. It holds only the
 * members the app calls and logs what it is given; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + context.getClass().getSimpleName() + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error " + errorId + ": " + message + " " + errorClass);
	}
}
