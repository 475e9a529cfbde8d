package com.welrarel.transport;

import java.net.DatagramPacket;

/**
 * A connection to the operator's server that carries whole frames: every frame read is handed on
 * as one DatagramPacket, and every send writes one frame.
 */
public abstract class TunnelBase {
	public interface PacketListener {
		void onPacket(DatagramPacket packet);
	}

	public abstract void send(DatagramPacket packet, int mode);

	public abstract void shutdown();
}
