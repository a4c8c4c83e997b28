/*
 * Every method locks the class, so concurrent calls append whole lines in call order; nothing here
 * clears the list.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent), which this build
 * cannot reach. It sends nothing: it only records the calls the app makes, in order.
 */
public final class FlurryAgent {
	/** One line per call: "start KEY", "end", or "event NAME PARAMS". */
	public static final List<String> calls = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		calls.add("start " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		calls.add("end");
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		calls.add("event " + eventId + " " + parameters);
	}
}
