package com.welrarel.transport;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Frames as datagrams, one frame each.
 */
public class UdpTunnel extends TunnelBase {
	private final DatagramSocket socket;

	public UdpTunnel(Context context, final PacketListener listener, int mode, int frameSize, int sessionTimeout, int localPort, String description, final DatagramSocket socket) throws SocketException {
		this.socket = socket;
		Thread reader = new Thread("Tunnel reader") {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						listener.onPacket(new DatagramPacket(Arrays.copyOf(buffer, packet.getLength()), packet.getLength()));
					}
				} catch (IOException e) {
					// the socket was closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void send(DatagramPacket packet, int mode) {
		try {
			socket.send(packet);
		} catch (IOException e) {
		}
	}

	@Override
	public void shutdown() {
		socket.close();
	}
}
