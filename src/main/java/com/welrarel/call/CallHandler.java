package com.welrarel.call;

import android.content.Context;
import android.view.KeyEvent;

import com.welrarel.audio.AudioEngine;
import com.welrarel.audio.PacketSender;
import com.welrarel.audio.SequenceTracker;
import com.welrarel.config.ServerProfile;
import com.welrarel.listener.PacketListener;
import com.welrarel.sip.CallSession;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The media of one call: the recorded frames go out in RTP batches through the tunnel, and the
 * batches that come back are played.
 */
public class CallHandler implements PacketListener {
	private static final int DTMF_PAYLOAD_TYPE = 101;

	private final Context context;
	private final ServerProfile profile;
	private final CallSession callSession;
	private final DatagramSocket socket;
	private final String sdpAddress;
	private final PacketSender packetSender = new PacketSender();
	private SequenceTracker sequenceTracker = new SequenceTracker();
	private AudioEngine audioEngine;
	private String remoteAddress;
	private int remotePort;

	public CallHandler(Context context, String host, int port, ServerProfile profile, CallSession callSession) throws SocketException, UnknownHostException {
		this.context = context;
		this.profile = profile;
		this.callSession = callSession;
		socket = new DatagramSocket(port);
		// connecting sends nothing; it shows which local address reaches the server
		socket.connect(InetAddress.getByName(host), 9);
		sdpAddress = socket.getLocalAddress().getHostAddress();
		socket.disconnect();
		packetSender.setSocket(socket);
	}

	public int getPublicPort() {
		return socket.getLocalPort();
	}

	public String getPublicAddress() {
		return sdpAddress;
	}

	public String getSdp() {
		return sdpAddress;
	}

	public void setRemoteAddress(String address) {
		remoteAddress = address;
	}

	public void setRemotePort(int port) {
		remotePort = port;
	}

	public void prepareReceive() {
		sequenceTracker = new SequenceTracker();
	}

	public synchronized void startCall() {
		if (audioEngine != null) {
			return;
		}
		packetSender.setProfile(profile);
		packetSender.setQueue(callSession.getSocket());
		audioEngine = new AudioEngine(context, this);
		audioEngine.start(false);
		audioEngine.startPlayback();
	}

	public synchronized void stopCall() {
		if (audioEngine != null) {
			audioEngine.stop();
		}
		socket.close();
	}

	@Override
	public void onPacket(byte[] data) {
		synchronized (packetSender) {
			packetSender.sendBatched(data, remoteAddress, remotePort, false);
		}
	}

	/**
	 * Sends an RFC 2833 event for a key code: KEYCODE_0 to KEYCODE_9 are events 0 to 9, and the
	 * star and pound codes that follow them are 10 and 11.
	 */
	public void sendDtmf(byte keyCode) {
		if (audioEngine == null) {
			return;
		}
		// end of event, volume 10, 800 samples long
		byte[] event = { (byte) (keyCode - KeyEvent.KEYCODE_0), (byte) 0x8A, 0x03, 0x20 };
		synchronized (packetSender) {
			packetSender.sendBatched(event, remoteAddress, remotePort, true);
		}
	}

	/**
	 * Before the call starts there is nothing to mute.
	 */
	public void setMute(boolean mute) {
		if (audioEngine != null) {
			audioEngine.setMute(mute);
		}
	}

	/**
	 * Reads a batch laid out as [count][length][12-byte RTP header][frame], then [length][frame]
	 * for each further frame, and plays the frames whose sequence numbers are accepted.
	 */
	public void handleRtpFrames(byte[] data, int length) {
		int count = data[0] & 0xFF;
		int offset = 1;
		int payloadType = 0;
		int sequence = 0;
		for (int i = 0; i < count && offset < length; i++) {
			int frameLength = data[offset++] & 0xFF;
			if (i == 0) {
				payloadType = data[offset + 1] & 0x7F;
				sequence = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
				offset += 12;
			}
			if (offset + frameLength > length) {
				break;
			}
			byte[] frame = Arrays.copyOfRange(data, offset, offset + frameLength);
			offset += frameLength;
			int frameSequence = (sequence + i) & 0xFFFF;
			if (payloadType != DTMF_PAYLOAD_TYPE && sequenceTracker.accept(frameSequence) && audioEngine != null) {
				audioEngine.playFrame(frame, frameLength, frameSequence, 0);
			}
		}
	}
}
