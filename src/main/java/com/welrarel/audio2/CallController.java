package com.welrarel.audio2;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while SIP work is in progress.
 */
public class CallController {
	private PowerManager.WakeLock wakeLock;

	public CallController(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welrarel:sip");
		wakeLock.setReferenceCounted(false);
	}

	public void acquire() {
		wakeLock.acquire();
	}

	public void release() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
