package com.welrarel.listener;

/**
 * Receives the encoded audio frames that AudioEngine records.
 */
public interface PacketListener {
	void onPacket(byte[] data);
}
