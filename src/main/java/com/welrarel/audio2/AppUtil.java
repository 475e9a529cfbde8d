package com.welrarel.audio2;

import android.content.Context;

import java.io.File;
import java.security.SecureRandom;

/**
 * Packet timing, file locations and the random tokens used for SIP call ids, branches and tags.
 */
public class AppUtil {
	// every audio packet carries 20 ms of sound
	private static final int PACKET_TIME = 20;
	private static final String TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static int getFrameMillis() {
		return PACKET_TIME;
	}

	public static int getClockBase() {
		return PACKET_TIME;
	}

	public static int getPacketTime() {
		return PACKET_TIME;
	}

	public static String getAuthFilePath(Context context) {
		return new File(context.getFilesDir(), "auth_ip").getPath();
	}

	/**
	 * The transaction id, sent as the Via branch with the RFC 3261 magic cookie.
	 */
	public static String newBranch() {
		return "z9hG4bK" + randomToken(12);
	}

	/**
	 * A new Call-ID at the given host.
	 */
	public static String newCallId(String host) {
		return randomToken(16) + "@" + host;
	}

	public static String newTag() {
		return randomToken(8);
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	private static String randomToken(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
		}
		return sb.toString();
	}
}
