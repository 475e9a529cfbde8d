/*
 * Replaces microphone capture with a WAV file. The start thread reads the file in one-frame PCM
 * chunks, encodes each, packs them into packets of frameMillis / 20 frames and sends each packet
 * to the listener, sleeping 20 ms per chunk. When the file ends it is closed and reopened, so the
 * audio loops until stop sets stopped.
 */
package com.welrarel.audio;

import android.content.Context;

import com.welrarel.audio2.Logger;
import com.welrarel.audio2.Utils;
import com.welrarel.listener.PacketListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAudioEngine extends AudioEngine {
	FileInputStream wavStream = null;

	public FileAudioEngine(Context context, PacketListener listener) {
		super(context, listener);
	}

	@Override
	public void start(final boolean sdpMode) {
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
			
				int size = (frameMillis / 20);
				int bufferSize = (size * frameBytes), offset = 0;
				byte[] buffer = new byte[bufferSize];

				int bytesRead = 0;

				while (!stopped) {
					try {
						wavStream = new FileInputStream("/sdcard/aup.wav");
						// skip the WAV header
						byte[] dummy = new byte[44];
						// 44 bytes is the size of a canonical WAV header, so everything after it
						// is read as raw PCM.
						wavStream.read(dummy, 0, dummy.length);

						while (true) {

							if (wavStream.read(recordBuffer, 0, recordBuffer.length) == -1) {

								break;
							}

							Logger.log("recBuffer",
									String.valueOf(recordBuffer.length));
							byte[] frame = codec.encode(recordBuffer,
									FileAudioEngine.this.sdpMode ? 1 : 0);

							if (frame.length > 0) {
								System.arraycopy(frame, 0, buffer, offset,
										frame.length);
								bytesRead += frame.length;

								Logger.log("tmp : ", String.valueOf(frame.length));
							}

							// offset advances by frameBytes even when encode returns nothing, so a
							// packet goes out after frameMillis / 20 chunks whatever they
							// produced.
							offset += frameBytes;
							if (offset >= bufferSize) {
								if (listener != null)
									listener.onPacket(Utils.copyRange(buffer,
											0, bytesRead));

								offset = 0;
								bytesRead = 0;
							}

							try {
								Thread.sleep(20);
							} catch (Exception e) {
							}

						}

					} catch (FileNotFoundException ex1) {
						ex1.printStackTrace();

					} catch (IOException ex2) {
						ex2.printStackTrace();
						// On a read error the packet buffer is resized for the current codec and
						// the partial packet is dropped before the file is reopened.
						frameBytes = AudioCodec.getEncodedFrameSize();
						bufferSize = (size * frameBytes);
						buffer = new byte[bufferSize];
						offset = 0;
						bytesRead = 0;

					} finally {

						try {
							wavStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} // while(!stopped)

			}
		});
		recordThread.start();
	}
}
