package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics library's event builder (the library is not served). The app never
 * sets a tracker, so the hits built here go nowhere.
 */
public class b_2 {
	public static class a_2 {
		private final Map<String, String> hit = new HashMap<String, String>();

		public a_2 a(String category) {
			hit.put("category", category);
			return this;
		}

		public a_2 b(String action) {
			hit.put("action", action);
			return this;
		}

		public Map<String, String> a() {
			return hit;
		}
	}
}
