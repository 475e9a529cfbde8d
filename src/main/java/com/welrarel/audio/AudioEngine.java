/*
 * Captures microphone audio, encodes it and hands packets to a PacketListener, and decodes
 * received packets into a jitter buffer that a playback thread drains into an AudioTrack. The
 * constructor sizes every buffer from the static codec type and reads the mic and echo settings.
 * start runs the capture thread, playFrame feeds the receive side, startPlayback starts the track,
 * and stop ends both. The threads share playbackBuffer, the echo reference for mode "1", and
 * frameCounter, whose parity is the mute state.
 */
package com.welrarel.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.JitterBuffer;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.Utils;
import com.welrarel.config.AppSettings;
import com.welrarel.listener.PacketListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("InlinedApi")
public class AudioEngine {

	protected final boolean enabled = true;
	protected AudioCodec codec;
	private final int sampleRate = 8000;
	private AudioTrack player;
	private int minBufferSize = 0;
	protected Thread recordThread = null;
	private boolean recording = false;
	private final int frameSize;
	protected final int frameMillis = AppUtil.getFrameMillis();
	private boolean referenceLoaded = false;
	protected boolean stopped = false;
	protected boolean sdpMode = false;
	private short[] recordSamples, referenceSamples;
	/**
	 * Holds the PCM of the last captured frame; it is still all zero when the constructor encodes
	 * it into the silence packet.
	 */
	protected byte[] recordBuffer;
	private byte[] playbackBuffer;
	/**
	 * Odd means muted; an even nonzero value tells the capture loop that mute has just ended.
	 */
	private int frameCounter = 0;
	private int volume = 1;
	private float gainFactor = 1.0f;
	protected int frameBytes;
	protected Context context;
	protected PlaybackThread playerThread = null;
	protected JitterBuffer jitterBuffer = null;
	protected PacketListener listener;
	protected AudioRecord recorder;
	private String echoMode;
	private boolean agcEnabled, noiseSuppressionEnabled;
	private byte[] sendBuffer;
	private boolean active = true;

	public AudioEngine(Context context, PacketListener listener) {
		this.listener = listener;
		this.context = context;
		this.codec = new AudioCodec();
		this.frameSize = codec.getFrameSize();
		frameBytes = AudioCodec.getEncodedFrameSize();
		recordSamples = new short[frameSize / 2];
		referenceSamples = new short[frameSize / 2];
		codec.configure(sampleRate, frameSize / 2, 800);
		recordBuffer = new byte[frameSize];

		// iLBC's silence packet is a single 50-byte frame; other codecs get one frame per 20 ms of
		// frameMillis, e.g. 40 ms of G729 gives 2 x 20 = 40 bytes.
		if (AudioCodec.getCodecType() == 97) {
			sendBuffer = new byte[AudioCodec.getEncodedFrameSize()];
		} else {
			sendBuffer = new byte[(frameMillis / 20) * AudioCodec.getEncodedFrameSize()];
		}

		// fill the send buffer with encoded silence
		for (int i = 0; i < sendBuffer.length; i += frameBytes) {
			byte[] data = codec.encode(recordBuffer, 0);
			// Only frameBytes of each encoded frame are copied; for an unknown codec both
			// frameBytes and the buffer length are 0, so the loop does not run.
			System.arraycopy(data, 0, sendBuffer, i, frameBytes);
		}

		AppSettings settings = AppSettings.peekInstance();
		volume = settings.getMicGain();
		gainFactor = settings.getAmplifyGain();
		echoMode = settings.getEchoCancel();
		agcEnabled = settings.isAutoGain();
		noiseSuppressionEnabled = settings.isNoiseSuppression();

		initPlayer();
	}

	
	private void initRecorder() {
		minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		String model = android.os.Build.MODEL.toUpperCase();
		Logger.log("Model: " + model);
		Logger.log("Brand: " + android.os.Build.BRAND);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (Build.BRAND.equalsIgnoreCase("Samsung")) {

				// On these listed Samsung models the plain MIC source is used instead of
				// VOICE_COMMUNICATION; before Honeycomb MIC is always used.
				if (model.contains("N9005") || model.contains("SGH-I337") || model.contains("SM-G900") || model.contains("SM-J110F"))
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
				else
					recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

			}

			else {
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

			}
		}

		else {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		}
		
	}

	private void initPlayer() {
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The playback buffer is at least 8192 bytes, which is 4096 samples or 512 ms at 8000 Hz.
		if (minBufferSize < 8192) {
			minBufferSize = 8192;
		}

		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

	}
	
	/**
	 * Sets stopped first so both loops exit, then releases the player and the recorder under their
	 * locks (startPlayback also locks player). Each step has its own try, so one failure does not
	 * skip the rest.
	 */
	public void stop() {
		stopped = true;
		try {
			if (playerThread != null) {
				playerThread.stopThread();
			}
		} catch (Exception ex) {
		}

		try {
			if (player != null)
				synchronized (player) {
					player.stop();
					player.release();
				}
		} catch (Exception ex) {
		}

		try {
			if (recorder != null)
				synchronized (recorder) {
					recorder.stop();
					recorder.release();
				}
		} catch (Exception ex) {
		}

		recording = false;

	}

	/**
	 * The field is true unless the network protocol setting returns 2; the capture loop passes it
	 * to encode as the silence flag.
	 */
	public void start(final boolean sdpMode) {
		this.sdpMode = true;
		
		if(AppSettings.peekInstance().getProtocolForNetwork() == 2)
			this.sdpMode = false;
		
	Logger.log("sdp " + this.sdpMode);
		recordThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName("AudioRecorderThread");
				try {
					// The recorder is created on the capture thread. An IllegalStateException here
					// clears recording and ends the thread before any frame is read.
					initRecorder();

					recorder.startRecording();
					recording = true;

					try {
						if (agcEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable()) {
							AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
							Logger.log("Media", "Automatic Gain Control");
							if (agc != null)
								agc.setEnabled(true);
						}
					} catch (Exception ex) {
					}

					try {
						if (noiseSuppressionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable()) {
							NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
							if (ns != null)
								ns.setEnabled(true);
							Logger.log("Media", "Noice Suppressor");
						}
					} catch (Exception ex) {
					}

					try {
						// Mode "2" uses the platform echo canceller on the recorder's session,
						// while mode "1" below runs the codec's software canceller.
						if (echoMode.equals("2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							if (AcousticEchoCanceler.isAvailable()) {
								AcousticEchoCanceler echo = AcousticEchoCanceler.create(recorder.getAudioSessionId());
								echo.setEnabled(true);
								Logger.log("Media", "AcousticEchoCanceler");
							}
						}
					} catch (Exception ex) {
					}
				} catch (IllegalStateException exc) {
					recording = false;
					return;
				}

				// Encoded frames collect in buffer until one packet's worth is ready, e.g.
				// frameMillis 40 with 20-byte frames gives a 40-byte packet of two frames.
				int size = (frameMillis / 20);
				int bufferSize = (size * frameBytes), offset = 0;
				byte[] buffer = new byte[bufferSize];

				int bytesRead = 0, count = 0;

				while (!stopped) {

					recorder.read(recordBuffer, 0, recordBuffer.length);

					// while muted, keep sending the prepared silence every second frame
					if(frameCounter % 2 !=0) {
						count = count + 1;

						if (count >= 2){
							listener.onPacket(sendBuffer);
							try {
								Thread.sleep(15);
							} catch(InterruptedException ex) {
								
							}
							count = 0;
						}
						continue;
					}
					
					// After unmute, any partly filled packet is discarded and frameCounter returns
					// to 0, so the next mute starts from an even value.
					if (frameCounter != 0) {
						offset = 0;
						bytesRead = 0;
						frameCounter = 0;
					} 
					
					try {
						if (echoMode.equals("1")) {
							ByteBuffer.wrap(recordBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(recordSamples);
							try {
								// The reference is taken once per captured frame from the latest
								// played buffer; if that buffer is shorter than a frame, the
								// previous reference samples are reused.
								if (playbackBuffer != null && playbackBuffer.length >= frameSize && !referenceLoaded) {
							
									byte[] reference = Utils.copyRange(playbackBuffer, 0, frameSize);
									ByteBuffer.wrap(reference).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(referenceSamples);
									referenceLoaded = true;
								}
							}  catch(Exception ex) {
							}

							try {
								final short[] cleaned = codec.cancelEcho(recordSamples, referenceSamples, referenceSamples.length);
								// Clearing the flag lets the next frame load a fresh reference; if
								// cancelEcho throws, the frame is encoded without cancellation.
								referenceLoaded = false;

								ByteBuffer.wrap(recordBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(cleaned);

							}  catch(Exception ex) {
								
							}

						}
						
					byte[] frame = codec.encode(recordBuffer, AudioEngine.this.sdpMode ? 1 : 0);
							
					if (frame.length > 12) {
						System.arraycopy(frame, 0, buffer, offset, frame.length);
						bytesRead += frame.length;
						// offset steps by the nominal frameBytes while bytesRead counts the real
						// bytes. The packet goes out once bytesRead reaches bufferSize and holds
						// exactly the bytes read.
						offset += frameBytes;

						if (bytesRead >= bufferSize) {
							listener.onPacket(Utils.copyRange(buffer, 0, bytesRead));
							offset = 0;
							bytesRead = 0;
						}

					} // if (frame.length > 12)

					} catch(Exception ex) {
							// Any failure rebuilds the packet buffer from the current encoded
							// frame size and drops the partial packet, so a codec type change is
							// picked up on the next frame.
							frameBytes = AudioCodec.getEncodedFrameSize();
							size = (frameMillis / 20);
							bufferSize = (size * frameBytes);
							buffer = new byte[bufferSize];
							offset = 0;
							bytesRead = 0;
							count = 0;
					}

				} // while(!stopped)
			}
		});
		recordThread.start();
	}

	public void playFrame(byte[] data, int dataLength, int sequenceNumber, int silent) {

		if (data == null || data.length <= 0) {
			return;
		}

		// For G729, only lengths that are a multiple of 10, or such a multiple plus 2, are played:
		// 20 and 22 pass, 21 is dropped.
		if (AudioCodec.getCodecType() == 18){


			if(dataLength % 10 == 2 || dataLength % 10 == 0) {
				
			}
			else {
				return;
			}
		}

		try {
			// The payload is cut to dataLength before decoding; any exception other than a null
			// pointer drops the frame silently.
			jitterBuffer.append(codec.decode(Utils.copyRange(data, 0, dataLength), dataLength, silent), sequenceNumber);

		} catch (NullPointerException nullEx) {
			// the jitter buffer is created on the first frame
			if (playerThread == null) {
				playerThread = new PlaybackThread();
			}
			jitterBuffer = new JitterBuffer(playerThread);
			jitterBuffer.append(codec.decode(Utils.copyRange(data, 0, dataLength), dataLength, silent), sequenceNumber);
		} catch (Exception ex) {
			
		}

	}

	/**
	 * Starts the track under its lock and creates the playback thread unless playFrame already
	 * did.
	 */
	public void startPlayback() {
		synchronized (player) {
			player.play();
			if (playerThread == null) {
				playerThread = new PlaybackThread();
			}
		}

		return;
	}

	/**
	 * frameCounter is incremented only when the requested state differs from its parity, so
	 * repeated calls with the same value change nothing: mute takes 0 to 1, unmute takes 1 to 2.
	 */
	public void setMute(boolean mute) {
		if(mute && frameCounter % 2 ==0) {
			frameCounter++;
		}
		else if(!mute && frameCounter % 2!=0) {
			frameCounter++;
		}
	}


	/**
	 * Drains the jitter buffer into the AudioTrack on its own audio-priority thread, which the
	 * constructor starts. It sleeps up to intervalMs between drains. An interrupt wakes it early,
	 * and it then drains at once unless stopThread has set finished.
	 */
	public class PlaybackThread implements Runnable {
		boolean finished = false, flushed = false;
		private final int minBufferMs = 15;
		long intervalMs = 60000;
		private long lastWriteTime = 0;

		Thread thread;

		public PlaybackThread() {

			thread = new Thread(this);
			thread.start();
		}

		public void interruptThread() {
			if (thread != null) {
				thread.interrupt();
			}
		}

		public void writeToTrack(byte[] buffer) {
			if (player == null) {
				return;
			}

			// The buffer written last is kept in playbackBuffer so the capture loop can use it as
			// the echo reference.
			playbackBuffer = buffer;

			if (playbackBuffer != null && playbackBuffer.length > 0 && player != null) {
				player.write(playbackBuffer, 0, playbackBuffer.length);

			}
		}

		public void stopThread() {
			finished = true;

			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			Thread.currentThread().setName("Audio Player");
			while (!finished) {
				try {
					Thread.sleep(intervalMs);
				} catch (InterruptedException e) {
					if (finished) {
						return;
					}
				}

				if (jitterBuffer != null)
					writeToTrack(jitterBuffer.drain());

			}
		}

	}

}
