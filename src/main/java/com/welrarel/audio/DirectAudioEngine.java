/*
 * Plays received frames like the base engine but sends no microphone audio, since start only
 * builds a thread with an empty body. Each accepted frame is first passed back to the listener as
 * a copy, then decoded into the jitter buffer. As in the base class, the playback thread and
 * jitter buffer are created on first use.
 */
package com.welrarel.audio;

import android.content.Context;

import com.welrarel.audio2.JitterBuffer;
import com.welrarel.audio2.Utils;
import com.welrarel.listener.PacketListener;

public class DirectAudioEngine extends AudioEngine {

	public DirectAudioEngine(Context context, PacketListener listener) {
		super(context, listener);
	}

	@Override
	public void start(final boolean sdpMode) {
		recordThread = new Thread(new Runnable() {

					@Override
					public void run() {
					}
				});
	}

	@Override
	public void playFrame(byte[] data, int dataLength, int sequenceNumber,
			int silent) {

		if (data == null || data.length <= 0) {
			return;
		}

		if (AudioCodec.getCodecType() == 18) {
			if (dataLength % 10 == 2 || dataLength % 10 == 0) {

			} else {
				return;
			}
		}

		try {
			if (listener != null)
				listener.onPacket(Utils.copyRange(data, 0, dataLength));
			jitterBuffer.append(codec.decode(Utils.copyRange(data, 0, dataLength), dataLength, silent),
					sequenceNumber);

		} catch (NullPointerException nullEx) {
			if (playerThread == null) {
				playerThread = new PlaybackThread();
			}
			jitterBuffer = new JitterBuffer(playerThread);
			jitterBuffer.append(codec.decode(Utils.copyRange(data, 0, dataLength), dataLength, silent),
					sequenceNumber);
		} catch (Exception ex) {
		}

	}

}
