/*
 * Wraps a native codec object so the audio engines can turn 16-bit little-endian PCM frames into
 * RTP payloads and back, for four codecs. The codec in use is one static type shared by every
 * instance, so setCodecType changes frame sizes and encode/decode behaviour for all engines at
 * once. Engines size their buffers from it in their constructors, so it should be set before one
 * is built. Unknown types give zero sizes and empty arrays.
 */
package com.welrarel.audio;

import com.welrarel.dialer.AudioInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioCodec {
	// RTP payload types: 18 = G729, 3 = GSM, 0 = G711, 97 = iLBC
	static private int codecType = 97;

	public String[] codecNames = { "G729ab", "GSM", "G711", "ilbc" };
	public int[] codecIds = { 18, 3, 0, 97 };
	private AudioInterface nativeCodec = new AudioInterface();
	
	public static void setCodecType(int type) {
		codecType = type;
	}

	/**
	 * Bytes of one encoded frame for each codec type; engines use it to size packet buffers and
	 * step through them.
	 */
	public static int getEncodedFrameSize() {

		if (codecType == 18)
			return 20;

		if (codecType == 3)
			return 33;

		if (codecType == 0)
			return 160;
		if (codecType == 97)
			return 50;

		return 0;
	}


	public static int getCodecType() {
		return codecType;
	}

	public AudioCodec() {
	}

	/**
	 * Bytes of raw PCM per frame: 320 bytes is 160 samples, or 20 ms at 8000 Hz, and iLBC's 480
	 * bytes is 30 ms.
	 */
	public int getFrameSize() {
		if (codecType == 18)
			return 320;

		if (codecType == 3)
			return 320;

		if (codecType == 0)
			return 320;
		if (codecType == 97)
			return 480;

		return 0;
	}

	public void configure(int sampleRate, int frameSamples, int tailLength) {
		if (nativeCodec != null) {
			nativeCodec.openCodec(sampleRate, frameSamples, tailLength);
		}
	}

	public byte[] encode(byte[] frame, final int silence) {

		if (codecType == 18)
			return nativeCodec.encodeFrame(frame, silence);

		if (codecType == 3)
			return nativeCodec.encodeGsmFrame(frame);

		if (codecType == 0) {
			// An odd trailing byte is dropped, since only whole 16-bit samples are read.
			short[] source = new short[frame.length / 2], destination;
			ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(source);
			destination = nativeCodec.encodeG711Frame(source, silence);
			byte[] result = new byte[destination.length * 2];
			ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(destination);

			return result;
		}
		
		if (codecType == 97) {
			// every 480 bytes of PCM become one 50 byte iLBC frame
			int frameCount = frame.length / 480;
			byte[] result = new byte[frameCount*50];
			nativeCodec.encodeilbc(frame, 0, frameCount*480, result, 0);
			return result;
		}

		return new byte[] {};
	}

	public byte[] decode(byte[] frame, int packetLength, final int silence) {

		if (codecType == 18)
			return nativeCodec.decodeFrame(frame, packetLength, silence);

		if (codecType == 3)
			return nativeCodec.decodeGsmFrame(frame, packetLength);

		// G711 decoding happens only when silence is 0; a nonzero silence with G711 falls through
		// to the empty result.
		if (codecType == 0 && silence == 0) {
			short[] source = new short[Math.max(frame.length / 2, 1)], destination;
			final int isEmptyFrame = frame.length == 1 ? 2 : 1;

			// a 1-byte empty-frame marker holds no whole sample, so nothing is read from it
			ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(source, 0, frame.length / 2);
			destination = nativeCodec.decodeG711Frame(source, packetLength / 2, isEmptyFrame);
			byte[] result = new byte[destination.length * 2];

			if (result.length > 0) {
				ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(destination);
			}

			return result;
		}
		
		if (codecType == 97) {
			int frameCount = frame.length / 50;
			byte[] result = new byte[frameCount*480];
			nativeCodec.decodeilbc(frame, 0, frameCount*50, result, 0);
			return result;
			
		}
		return new byte[] {};
	}

	public short[] cancelEcho(short[] frame, short[] reference, int length) {
		return nativeCodec.processAudio(frame, reference, length);
	}
}
