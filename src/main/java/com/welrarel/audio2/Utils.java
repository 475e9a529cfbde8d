/*
 * Static helpers for choosing and applying the Android audio mode, reading the app version,
 * turning digit-encoded text back into characters, scaling 16-bit PCM samples in place, and
 * copying byte ranges. setAudioMode saves a default mode in the app settings on first use, derived
 * from the device check in getAudioMode.
 */
package com.welrarel.audio2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.welrarel.config.AppSettings;

@SuppressLint("InlinedApi")
public class Utils {

	public static int getAudioMode(){
		
		final String MANUFACTURER = Build.MANUFACTURER.toUpperCase();
		final String MODEL = Build.MODEL.toUpperCase();
		
		// Returns MODE_IN_CALL for LGE Nexus 4 or Nexus 5 devices and for API levels below 14, and
		// MODE_IN_COMMUNICATION otherwise.
		boolean isLgeNexus = MANUFACTURER.contains("LGE") && (MODEL.contains("NEXUS 5") || MODEL.contains("NEXUS 4"));
		
		if (!isLgeNexus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return AudioManager.MODE_IN_COMMUNICATION;
		}
		else {
			return AudioManager.MODE_IN_CALL;
		}
	}
	
	public static String getAppVersion(Context context){
		// Returned unchanged when the package lookup fails.
		String appVersion = "1.1.0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		return appVersion;
	}

	private static byte[] alphabet = new byte[]{ 48, 49, 50, 51, 52, 53, 54, 55,
		56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
		79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
		101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
		114, 115, 116, 117, 118, 119, 120, 121, 122 };
	
	// turns each group of three decimal digits into one byte
	private static String decodeDigits(String input) {
    	// A length that is not a multiple of three makes charAt throw on the last group, and a
    	// group above 127 wraps when cast to a byte.
    	byte[] output = new byte[input.length() / 3];
    	int j = 0;
    	
    	for(int i = 0; i < input.length(); i += 3) {
    		int val = 0;
    		
    		for(int k = 0; k < 3; k++) {
    			val *= 10;
    			val += (int)(input.charAt(i+k) - '0');
    		}
    		output[j++] = (byte)val;
    	}
    	
    	return new String(output);
	}
	
	public static String decodeText(byte[] encoded){
		String enc = decodeDigits(new String(encoded));
		// The difference between the first two decoded characters sets the starting offset, and
		// the third is a fixed addend. Each later character becomes itself minus the offset plus
		// the addend, and the offset then becomes that result's last decimal digit.
		int last = enc.charAt(0) - enc.charAt(1);
		int sum = enc.charAt(2);
		int[] data = new int[enc.length()];
		String decoded = "";
		
		for(int i = 3; i < enc.length(); ++i){
			data[i] = enc.charAt(i) - last + sum;
			last = data[i] % 10;
			decoded += (char)data[i];
		}
		return decoded;
	}

	@SuppressLint("InlinedApi")
	public static void setAudioMode(Context context, AudioManager audio) {
		AppSettings settings = AppSettings.peekInstance();
		// Without settings, the mode depends only on the API level.
		if (settings == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			else
				audio.setMode(AudioManager.MODE_IN_CALL);
			return;
		}

		String mode = settings.getAudioMode();
		// An unset mode is seeded once from getAudioMode, as "2" for MODE_IN_COMMUNICATION or "1"
		// otherwise, and saved, so later calls read the stored choice.
		if (mode == null || mode.isEmpty()) {
			if (getAudioMode() == AudioManager.MODE_IN_COMMUNICATION)
				settings.setAudioMode("2");
			else
				settings.setAudioMode("1");
			mode = settings.getAudioMode();
		}

		if (mode.equals("1")) {
			audio.setMode(AudioManager.MODE_IN_CALL);
		} else if (mode.equals("2")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			else
				audio.setMode(AudioManager.MODE_IN_CALL);
		} else {
			// Any stored value other than "1" is handled the same as "2".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			else
				audio.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Treats data as 16-bit little-endian signed samples and scales them in place. An odd trailing
	 * byte is left untouched. With gain 1.45, the clip threshold is about 22598, so 10000 becomes
	 * 14500 and 30000 clips to 32767.
	 */
	public static byte[] applyGain(byte[] data, int length, double gain){
		if(gain == 1) return data;
		float peak = (float)(32767.0 / gain);
		int n = 0;
		for (int i = 0; i < length - 1; i += 2) {
			// Low byte first and high byte sign-extended by the shift, so the bytes 0x10 and 0x27
			// give 10000.
			n = (data[i] & 0xFF) | (data[i + 1] << 8);
			if (n > peak) {
				data[i] = (byte) (32767 & 0xff);
				data[i + 1] = (byte) (32767 >> 8);
			} else if (n < -peak) {
				data[i] = (byte) (-32767 & 0xff);
				data[i + 1] = (byte) (-32767 >> 8);
			} else {
				n = (int) (n * gain);
				data[i] = (byte) (n & 0xff);
				data[i + 1] = (byte) (n >> 8);
			}
		}
		return data;
	}

	public static byte[] copyRange(byte[] original, int from, int to) {
		if (original == null)
			throw new NullPointerException();
		// An empty original always throws here, even when from and to are both zero; a to past the
		// end fails inside the copy loop instead.
		if (from < 0 || from >= original.length)
			throw new ArrayIndexOutOfBoundsException();
		if (from > to)
			throw new IllegalArgumentException();

		// A from equal to to gives an empty array.
		byte[] range = new byte[to - from];
		for (int i = from, j = 0; i < to; ++i, ++j) {
			range[j] = original[i];
		}

		return range;
	}
}
