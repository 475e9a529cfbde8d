/*
 * Both log methods discard their arguments; their bodies are empty.
 */
package com.welrarel.audio2;

public class Logger {
	
	public static void log(String message) {
	}
	
	public static void log(String tag, String message) {
	}
}
