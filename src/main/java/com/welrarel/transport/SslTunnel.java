package com.welrarel.transport;

import java.net.Socket;
import java.net.SocketException;

/**
 * The tunnel chosen when SSL is in use; it speaks the same frames over the login's connection.
 */
public class SslTunnel extends SocketTunnel {
	public SslTunnel(PacketListener listener, int mode, int frameSize, int sessionTimeout, int localPort, String description, Socket socket) throws SocketException {
		super(listener, mode, frameSize, sessionTimeout, localPort, description, socket);
	}
}
