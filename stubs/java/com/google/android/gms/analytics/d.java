package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics library's tracker (the library is not served): it sends nothing.
 */
public class d {
	public void a(Map<String, String> hit) {
	}
}
