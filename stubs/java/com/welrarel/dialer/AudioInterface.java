package com.welrarel.dialer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native codec library. G.711 u-law is coded for real; G.729, GSM and iLBC
 * give silence of their frame sizes, and the echo canceller passes the microphone through.
 * Frames are 20 ms of 8 kHz 16-bit PCM (320 bytes), except iLBC's 30 ms (480 bytes).
 */
public class AudioInterface {
	private static final int PCM_FRAME_BYTES = 320;
	private static final int G729_FRAME_BYTES = 20;
	private static final int GSM_FRAME_BYTES = 33;

	public void openCodec(int sampleRate, int frameSamples, int tailLength) {
	}

	public byte[] encodeFrame(byte[] pcm, int silence) {
		return new byte[G729_FRAME_BYTES];
	}

	public byte[] decodeFrame(byte[] frame, int length, int silence) {
		return new byte[PCM_FRAME_BYTES];
	}

	public byte[] encodeGsmFrame(byte[] pcm) {
		return new byte[GSM_FRAME_BYTES];
	}

	public byte[] decodeGsmFrame(byte[] frame, int length) {
		return new byte[PCM_FRAME_BYTES];
	}

	public void encodeilbc(byte[] pcm, int offset, int length, byte[] out, int outOffset) {
	}

	public void decodeilbc(byte[] frame, int offset, int length, byte[] out, int outOffset) {
	}

	public short[] processAudio(short[] microphone, short[] reference, int length) {
		return microphone;
	}

	/**
	 * One u-law byte per sample, returned two to a short in little-endian order.
	 */
	public short[] encodeG711Frame(short[] samples, int silence) {
		byte[] encoded = new byte[samples.length];
		for (int i = 0; i < samples.length; i++) {
			encoded[i] = linearToUlaw(samples[i]);
		}
		short[] packed = new short[encoded.length / 2];
		ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(packed);
		return packed;
	}

	/**
	 * The reverse of encodeG711Frame for the first length shorts of packed.
	 */
	public short[] decodeG711Frame(short[] packed, int length, int isEmptyFrame) {
		byte[] encoded = new byte[length * 2];
		ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(packed, 0, length);
		short[] samples = new short[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			samples[i] = ulawToLinear(encoded[i]);
		}
		return samples;
	}

	static byte linearToUlaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		sample = Math.min(sample, 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xFF;
		int exponent = (u >> 4) & 0x07;
		int sample = ((((u & 0x0F) << 3) + 0x84) << exponent) - 0x84;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
