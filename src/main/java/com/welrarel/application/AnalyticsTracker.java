package com.welrarel.application;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.d;

public class AnalyticsTracker {

	static private d tracker;

	public void logError(int errorCode, String errorMessage) {
		if (tracker != null) {
			b_2.a_2 builder = new b_2.a_2();
			builder.a("VLITE ERROR");
			builder.b(errorCode + ":" + errorMessage);
			tracker.a(builder.a());
		}
	}

	public void logAuthError(String m, String f, String u, String p, String r) {
		if (tracker != null) {
			b_2.a_2 builder = new b_2.a_2();
			builder.a("AUTH ERROR");
			builder.b(m + ":" + f + ":" + u + ":" + p + ":" + r);
			tracker.a(builder.a());
		}
	}

	public void logAuthSuccess(String m, String f, String u, String p, String r) {
		if (tracker != null) {
			b_2.a_2 builder = new b_2.a_2();
			builder.a("AUTH SUCCESS");
			builder.b(m + ":" + f + ":" + u + ":" + p + ":" + r);
			tracker.a(builder.a());
		}
	}
}
