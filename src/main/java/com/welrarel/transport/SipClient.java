package com.welrarel.transport;

import java.net.DatagramPacket;

/**
 * Sends the session's messages and hands what arrives to its listener.
 */
public abstract class SipClient {
	public abstract void start();

	public abstract void stop();

	public abstract String getLocalAddress();

	public abstract int getLocalPort();

	public abstract void setKey(byte[] key);

	public abstract void onPacket(DatagramPacket packet);

	public abstract void sendTo(String host, int port, byte[] data);
}
