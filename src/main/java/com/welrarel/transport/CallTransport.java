package com.welrarel.transport;

import com.welrarel.audio2.CallController;
import com.welrarel.audio2.Logger;
import com.welrarel.listener.ProxyListener;

import java.net.DatagramPacket;

/**
 * A DefaultTransport that logs each frame it sends and receives.
 */
public class CallTransport extends DefaultTransport {
	private final String logTag;

	public CallTransport(ProxyListener listener, int localPort, boolean encrypted, String logTag, CallController wakeLock, TunnelBase tunnel) {
		super(listener, localPort, encrypted, wakeLock, tunnel);
		this.logTag = logTag;
	}

	@Override
	public void onPacket(DatagramPacket packet) {
		Logger.log(logTag, "received " + packet.getLength() + " bytes");
		super.onPacket(packet);
	}

	@Override
	public void sendTo(String host, int port, byte[] data) {
		Logger.log(logTag, "sending " + data.length + " bytes to " + host + ":" + port);
		super.sendTo(host, port, data);
	}
}
