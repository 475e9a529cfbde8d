package standin;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-ins for the device parts the Robolectric host lacks: a contacts provider, media info for
 * the default ringtone (without it MediaPlayer.create returns null), and a microphone that gives
 * a 440 Hz tone at real time (without it recording spins).
 */
public class DeviceStandIns {
	private static final int SAMPLE_RATE = 8000;

	public static ContactsStandIn install(Application application) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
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
}
