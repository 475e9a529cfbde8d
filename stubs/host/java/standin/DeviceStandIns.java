package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welrarel.sip.SipService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Stand-ins for the device parts the Robolectric host lacks: a contacts provider, media info for
 * every sound, the ringtone and the waiting tone (without it no player prepares), a microphone
 * that gives a 440 Hz tone at real time (without it recording spins), and the system's part in
 * running the SIP service and the main thread.
 */
public class DeviceStandIns {
	private static final int SAMPLE_RATE = 8000;

	public static ContactsStandIn install(Application application) {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			private long samplesRead;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(sizeInBytes * 1000L / (2 * SAMPLE_RATE));
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i + 1 < sizeInBytes; i += 2, samplesRead++) {
					short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * samplesRead / SAMPLE_RATE));
					audioData[offsetInBytes + i] = (byte) sample;
					audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
				}
				return sizeInBytes;
			}
		});
		return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsStandIn.AUTHORITY);
	}

	/**
	 * Creates the SIP service and lets every bindService reach it, as the system would.
	 */
	public static ServiceController<SipService> startSipService(Application application) {
		ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, SipService.class),
				service.get().onBind(new Intent(application, SipService.class)));
		return service;
	}

	/**
	 * Runs the main looper, where the app's background threads post their broadcasts, until the
	 * condition holds; fails after ten seconds.
	 */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
