/*
 * Sends error and authentication events to Google Analytics, one event per call. Each method uses
 * a fixed category and joins its arguments with colons as the action, and every method does
 * nothing while the static tracker is null.
 */
package com.welrarel.application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

	static private Tracker tracker;

	public void logError(int errorCode, String errorMessage) {
		if (tracker != null) {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.setCategory("VLITE ERROR");
			// The action is the code and message joined by a colon, e.g. code 404 and "timeout"
			// give "404:timeout".
			builder.setAction(errorCode + ":" + errorMessage);
			tracker.send(builder.build());
		}
	}

	public void logAuthError(String m, String f, String u, String p, String r) {
		if (tracker != null) {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.setCategory("AUTH ERROR");
			builder.setAction(m + ":" + f + ":" + u + ":" + p + ":" + r);
			tracker.send(builder.build());
		}
	}

	public void logAuthSuccess(String m, String f, String u, String p, String r) {
		if (tracker != null) {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.setCategory("AUTH SUCCESS");
			builder.setAction(m + ":" + f + ":" + u + ":" + p + ":" + r);
			tracker.send(builder.build());
		}
	}
}
