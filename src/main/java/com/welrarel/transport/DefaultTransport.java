package com.welrarel.transport;

import com.welrarel.audio2.CallController;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.SipMessage;
import com.welrarel.listener.ProxyListener;
import com.welrarel.session.AuthReply;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the tunnel's frames: 2 bytes of version, then cipher blocks holding [session id (2)][0][0]
 * [mode << 4 | length high][length low][payload], then random bytes. Each payload goes to the
 * listener by its mode.
 */
public class DefaultTransport extends SipClient {
	private static final int MODE_SIP = 1;
	private static final int MODE_TEXT = 2;
	private static final int MODE_CONTROL = 3;
	private static final int MODE_RTP = 6;
	private static final int MODE_BALANCE = 8;

	private ProxyListener listener;
	private final int localPort;
	private final boolean encrypted;
	private final CallController wakeLock;
	private final TunnelBase tunnel;
	private SecretKeySpec key;

	public DefaultTransport(ProxyListener listener, int localPort, boolean encrypted, CallController wakeLock, TunnelBase tunnel) {
		this.listener = listener;
		this.localPort = localPort;
		this.encrypted = encrypted;
		this.wakeLock = wakeLock;
		this.tunnel = tunnel;
	}

	@Override
	public void start() {
		// the tunnel reads on its own thread from the moment it is made
	}

	@Override
	public void stop() {
		listener = null;
	}

	@Override
	public String getLocalAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public void setKey(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	@Override
	public void onPacket(DatagramPacket packet) {
		wakeLock.acquire();
		try {
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			if (!encrypted) {
				dispatch(MODE_SIP, data, data.length);
				return;
			}
			int blocks = (data.length - 2) / 16;
			if (blocks < 1) {
				return;
			}
			Cipher cipher = Cipher.getInstance(AuthReply.getInstance().getCipherName());
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(data, 2, blocks * 16);
			int mode = (plain[4] >> 4) & 0x0F;
			int length = ((plain[4] & 0x0F) << 8) | (plain[5] & 0xFF);
			if (length <= plain.length - 6) {
				dispatch(mode, Arrays.copyOfRange(plain, 6, 6 + length), length);
			}
		} catch (Exception e) {
			Logger.log("Dropped a frame: " + e);
		} finally {
			wakeLock.release();
		}
	}

	private void dispatch(int mode, byte[] payload, int length) {
		ProxyListener target = listener;
		if (target == null) {
			return;
		}
		switch (mode) {
		case MODE_SIP:
			SipMessage message = new SipMessage(payload, length);
			if (message.isResponse()) {
				target.receiveResponse(message);
			} else {
				target.receiveRequest(message);
			}
			break;
		case MODE_TEXT:
			target.notifyText(new String(payload, 0, length));
			break;
		case MODE_CONTROL:
			target.receiveControl(payload, length);
			break;
		case MODE_RTP:
			target.receiveRtp(payload, length);
			break;
		case MODE_BALANCE:
			target.receiveBalance(payload, length);
			break;
		default:
			break;
		}
	}

	@Override
	public void sendTo(String host, int port, byte[] data) {
		try {
			tunnel.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port), MODE_SIP);
		} catch (Exception e) {
			Logger.log("Send failed: " + e);
		}
	}
}
