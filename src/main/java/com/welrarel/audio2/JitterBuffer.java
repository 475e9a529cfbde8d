/*
 * Collects gain-boosted audio packets into a fixed byte buffer until the playback thread, woken by
 * an interrupt, takes everything at once through drain.
 */
package com.welrarel.audio2;

import com.welrarel.audio.AudioEngine;

public class JitterBuffer {
	
	private byte[] buffer;
	private final int capacity = 1280;
	private AudioEngine.PlaybackThread listener = null;
	private int filled;
	private long timestamp;
	private byte[] lastPacket;
	
	public JitterBuffer(AudioEngine.PlaybackThread listener){
		this.listener = listener;
		buffer = new byte[capacity];
		filled = 0;
	}
	
	public void append(byte[] data, long time) {
		if (data == null) return;
		timestamp = time;
		// The caller's array is boosted in place by a gain of 1.45 before it is stored.
		Utils.applyGain(data, data.length, 1.45);
		lastPacket = data;
		
		// A packet is stored whole or not at all; one that would push the count past 1280 bytes is
		// dropped.
		if(data.length + filled <= capacity){
			System.arraycopy(data, 0, buffer, filled, data.length);
			filled += data.length;
		}else{
			if(filled == 0) return;
			if(listener != null)
				listener.interruptThread();
			else
			Logger.log("jitter loss pkt : " + filled + " " + data.length);
		}
		
		// wake the playback thread once the buffer is three quarters full
		if(filled >= capacity * 0.75){
			if(listener != null)
			listener.interruptThread();
		}
	}
	
	/**
	 * Returns a copy of the filled bytes and resets the count, so an empty buffer yields an empty
	 * array.
	 */
	public byte[] drain(){
		byte[] packets = Utils.copyRange(buffer, 0, filled);
		filled = 0;
		return packets;
	}
}
