package com.welrarel.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Frames over the TCP connection that the login opened: a 2-byte big-endian length, then the
 * frame's bytes.
 */
public class SocketTunnel extends TunnelBase {
	private final Socket socket;
	private final OutputStream out;

	public SocketTunnel(final PacketListener listener, int mode, int frameSize, int sessionTimeout, int localPort, String description, Socket socket) throws SocketException {
		this.socket = socket;
		final DataInputStream in;
		try {
			socket.setSoTimeout(0);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		}
		Thread reader = new Thread("Tunnel reader") {
			@Override
			public void run() {
				try {
					while (true) {
						byte[] frame = new byte[in.readUnsignedShort()];
						in.readFully(frame);
						listener.onPacket(new DatagramPacket(frame, frame.length));
					}
				} catch (IOException e) {
					// the connection was closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public synchronized void send(DatagramPacket packet, int mode) {
		byte[] frame = new byte[packet.getLength() + 2];
		frame[0] = (byte) (packet.getLength() >> 8);
		frame[1] = (byte) packet.getLength();
		System.arraycopy(packet.getData(), packet.getOffset(), frame, 2, packet.getLength());
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
		}
	}

	@Override
	public void shutdown() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
