package com.welrarel.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarel.audio.AudioCodec;
import com.welrarel.audio.PacketSender;
import com.welrarel.audio2.CallController;
import com.welrarel.audio2.SipMessage;
import com.welrarel.config.ServerProfile;
import com.welrarel.listener.ProxyListener;
import com.welrarel.transport.DefaultTransport;
import com.welrarel.transport.TunnelBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The tunnel's frames both ways: what PacketSender writes is what DefaultTransport reads, and a
 * frame laid out as the server lays it out reaches the listener by its mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLayoutTest {
	private static final String CIPHER = "AES/ECB/NoPadding";
	private static final byte[] KEY = "0123456789abcdef".getBytes();

	private final List<String> received = new ArrayList<String>();
	private final List<byte[]> payloads = new ArrayList<byte[]>();

	private DefaultTransport reader() {
		AuthReply.getInstance().cipherName = CIPHER;
		DefaultTransport transport = new DefaultTransport(new ProxyListener() {
			public void receiveResponse(SipMessage m) { received.add("status " + m.getStatusCode()); }
			public void receiveRequest(SipMessage m) { received.add("state " + m.getHeader("sip-msg")); }
			public void notifyText(String text) { received.add("text " + text); }
			public void receiveRtp(byte[] data, int length) { received.add("rtp " + length); payloads.add(data); }
			public void receiveControl(byte[] data, int length) { received.add("control " + length); }
			public void receiveBalance(byte[] data, int length) { received.add("balance " + new String(data, 0, length)); }
		}, 0, true, new CallController(RuntimeEnvironment.getApplication()), null);
		transport.setKey(KEY);
		return transport;
	}

	@Test
	public void rtpBatchesAndKeyFramesGoOutInTheLayoutTheReaderTakesApart() throws Exception {
		ServerProfile profile = new ServerProfile();
		profile.setVersion(7);
		profile.setSessionId(0x1234);
		profile.setWindowSize(60);
		profile.setKey(KEY);
		profile.setCipherName(CIPHER);
		List<DatagramPacket> sent = new ArrayList<DatagramPacket>();
		AudioCodec.setCodecType(0);
		PacketSender sender = new PacketSender();
		sender.setProfile(profile);
		sender.setQueue(new TunnelBase() {
			public void send(DatagramPacket packet, int mode) { sent.add(packet); }
			public void shutdown() { }
		});
		byte[] frame = new byte[160];
		Arrays.fill(frame, (byte) 0x55);
		sender.sendBatched(frame, "localhost", 40000, false);
		sender.sendBatched(new byte[] { 5, (byte) 0x8A, 3, 32 }, "localhost", 40000, true);

		DatagramPacket first = sent.get(0);
		assertEquals(7, ((first.getData()[0] & 0xFF) << 8) | (first.getData()[1] & 0xFF));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] plain = cipher.doFinal(first.getData(), 2, 176);
		assertEquals(0x12, plain[0]);
		assertEquals(0x34, plain[1]);
		assertEquals(6, (plain[4] >> 4) & 0x0F);

		DefaultTransport transport = reader();
		transport.onPacket(first);
		transport.onPacket(sent.get(1));
		assertEquals(Arrays.asList("rtp 174", "rtp 18"), received);
		byte[] batch = payloads.get(0);
		assertEquals(1, batch[0]);
		assertEquals(160, batch[1] & 0xFF);
		assertEquals((byte) 0x80, batch[2]);
		assertEquals(0, batch[3]);
		assertArrayEquals(frame, Arrays.copyOfRange(batch, 14, 174));
		byte[] key = payloads.get(1);
		assertEquals(101, key[3]);
		assertEquals(5, key[14]);

		// without a profile a key frame goes out as plain RTP: the header, then the event
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket socket = new DatagramSocket()) {
			PacketSender unprofiled = new PacketSender();
			unprofiled.setSocket(socket);
			unprofiled.send(new byte[] { 5, (byte) 0x8A, 3, 32 }, "127.0.0.1", receiver.getLocalPort(), true);
			DatagramPacket rtp = new DatagramPacket(new byte[64], 64);
			receiver.setSoTimeout(5000);
			receiver.receive(rtp);
			assertEquals(16, rtp.getLength());
			assertEquals((byte) 0x80, rtp.getData()[0]);
			assertEquals(101, rtp.getData()[1]);
			assertArrayEquals(new byte[] { 5, (byte) 0x8A, 3, 32 }, Arrays.copyOfRange(rtp.getData(), 12, 16));
		}
	}

	private DatagramPacket serverFrame(int mode, String text, int trailing) throws Exception {
		byte[] payload = text.getBytes();
		byte[] plain = new byte[(payload.length + 6 + 15) / 16 * 16];
		plain[4] = (byte) ((mode << 4) | (payload.length >> 8));
		plain[5] = (byte) payload.length;
		System.arraycopy(payload, 0, plain, 6, payload.length);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] encrypted = cipher.doFinal(plain);
		byte[] frame = new byte[2 + encrypted.length + trailing];
		Arrays.fill(frame, (byte) 0x7F);
		System.arraycopy(encrypted, 0, frame, 2, encrypted.length);
		return new DatagramPacket(frame, frame.length);
	}

	@Test
	public void serverFramesReachTheListenerByMode() throws Exception {
		DefaultTransport transport = reader();
		transport.onPacket(serverFrame(1, "SIP/2.0 180 Ringing\r\nCSeq: 1 INVITE\r\n\r\n", 15));
		transport.onPacket(serverFrame(1, "BYE sip:alice@host SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n", 0));
		transport.onPacket(serverFrame(2, "CALL LIMIT EXCEED", 9));
		transport.onPacket(serverFrame(8, "Balance 1.00", 3));
		transport.onPacket(serverFrame(3, "%%", 1));
		transport.onPacket(new DatagramPacket(new byte[10], 10));
		assertEquals(Arrays.asList("status 180", "state BYE", "text CALL LIMIT EXCEED", "balance Balance 1.00", "control 2"), received);
		assertTrue(payloads.isEmpty());
	}
}
