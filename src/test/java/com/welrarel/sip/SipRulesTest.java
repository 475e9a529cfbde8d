package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarel.audio2.SipMessage;

import org.junit.Test;

/**
 * The SIP rules the engine rests on: how messages parse, the digest header, and the keys that
 * match responses to transactions and requests to dialogs.
 */
public class SipRulesTest {
	private static SipMessage parse(String text) {
		return new SipMessage(text.getBytes(), text.length());
	}

	@Test
	public void responsesRequestsSdpAndChallengesParse() {
		SipMessage ok = parse("SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP host:5070;branch=z9hG4bKabc;rport\r\n"
				+ "From: <sip:alice@server:5060>;tag=ft1\r\nTo: <sip:5550123@server:5060>;tag=tt2\r\nCall-ID: cid@host\r\n"
				+ "CSeq: 7 INVITE\r\nContent-Type: application/sdp\r\n\r\nv=0\r\nc=IN IP4 media.host\r\nm=audio 40000 RTP/AVP 101 0 18\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\na=fmtp:18 annexb=no\r\n");
		assertTrue(ok.isResponse());
		assertFalse(ok.isRequest());
		assertEquals(200, ok.getStatusCode());
		assertEquals("z9hG4bKabc", ok.getHeader("branch"));
		assertEquals("host", ok.getHeader("via-ip"));
		assertEquals("alice", ok.getHeader("from-user"));
		assertEquals("ft1", ok.getHeader("from-tag"));
		assertEquals("tt2", ok.getHeader("to-tag"));
		assertEquals("server:5060", ok.getHeader("to-ip"));
		assertEquals("INVITE", ok.getHeader("cseq-method"));
		assertEquals("media.host", ok.getHeader("rtp-send-ip"));
		assertEquals("40000", ok.getHeader("rtp-send-port"));
		assertEquals("0", ok.getHeader("rtp-payload-type"));
		assertFalse(ok.isAnnexB());

		SipMessage invite = parse("INVITE sip:alice@host:5070 SIP/2.0\r\nFrom: <sip:5550199@server>;tag=x9\r\n"
				+ "To: <sip:alice@server>\r\nContact: <sip:5550199@server:5060>\r\nCSeq: 1 INVITE\r\n\r\n");
		assertTrue(invite.isRequest());
		assertFalse(invite.isResponse());
		assertEquals("INVITE", invite.getHeader("sip-msg"));
		assertEquals(-1, invite.getStatusCode());
		assertEquals("x9", invite.getHeader("from-tag"));
		assertEquals("", invite.getHeader("to-tag"));
		assertEquals("5550199", invite.getHeader("Contact-user"));
		assertEquals("server:5060", invite.getHeader("Contact-ip"));
		assertEquals("120", parse("SIP/2.0 200 OK\r\nContact: <sip:alice@host:5070>;expires=120\r\nCSeq: 2 REGISTER\r\n\r\n")
				.getHeader("Contact-expire"));
		assertEquals("90", parse("SIP/2.0 200 OK\r\nContact: sip:alice@host:5070;expires=90\r\nCSeq: 2 REGISTER\r\n\r\n")
				.getHeader("Contact-expire"));

		SipMessage challenge = parse("SIP/2.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"operator\", "
				+ "nonce=\"abc123\", opaque=\"op4\", algorithm=MD5\r\nCSeq: 1 REGISTER\r\n\r\n");
		assertEquals("operator", challenge.getHeader("realm"));
		assertEquals("abc123", challenge.getHeader("nonce"));
		assertEquals("op4", challenge.getHeader("opaque"));

		SipMessage message = parse("MESSAGE sip:alice@host SIP/2.0\r\nContent-Type: text/plain\r\n\r\nhello\r\nthere");
		assertEquals("hello\nthere", message.getHeader("msg_body"));
		assertFalse(parse("garbage").isRequest());
	}

	@Test
	public void digestAnswersWithoutAndWithQop() {
		String plain = DigestAuth.buildDigestHeader(DigestAuth.AuthType.AUTH_TYPE_WWW_AUTHENTICATE, "register", "operator",
				"alice", "secret", "sip:host:5070", "abc123", "", "op4");
		assertEquals("Authorization: DIGEST username=\"alice\", realm=\"operator\", uri=\"sip:host:5070\", nonce=\"abc123\", "
				+ "algorithm=MD5, opaque=\"op4\", response=\"d66398b88dd10934c61fd8d7ca96314f\"", plain);
		String qop = DigestAuth.buildDigestHeader(DigestAuth.AuthType.AUTH_TYPE_PROXY_AUTHENTICATION, "INVITE", "operator",
				"alice", "secret", "sip:host:5070", "abc123", "auth", null);
		assertTrue(qop.startsWith("Proxy-Authorization: DIGEST "));
		assertTrue(qop.contains("nc=00000001, algorithm=MD5, qop=auth, cnonce=\"klzjxoielk\", response=\"2bd506e63f4e34d3c4be7145716c8125\""));
	}

	/**
	 * A REGISTER as the app builds it, answered the way a server echoes its headers: the
	 * response's keys must be the ones the transaction and the dialog were made with.
	 */
	@Test
	public void responsesMatchTheirTransactionAndDialog() {
		SipMessageBuilder builder = new SipMessageBuilder(new SipAccount("1001", "alice", "secret", "", ""), "server", 5060,
				"host", 5070, "ua");
		String register = builder.buildRegister("z9hG4bKbranch", "instance", null, 3, "local@host", null, null, null, null, null);
		SipMessage request = parse(register);
		assertEquals("REGISTER", request.getHeader("sip-msg"));
		String reply = "SIP/2.0 401 Unauthorized\r\nVia: " + request.getHeader("Via") + "\r\nFrom: " + request.getHeader("From")
				+ "\r\nTo: " + request.getHeader("To") + ";tag=srv\r\nCall-ID: " + request.getHeader("Call-ID") + "\r\nCSeq: "
				+ request.getHeader("CSeq") + "\r\n\r\n";
		SipMessage response = parse(reply);
		// SipTransaction's key is callId:method:cseq:branch
		assertEquals("local@host:REGISTER:3:z9hG4bKbranch", response.getCallKey());
		// SipSession's key for a response is callId:fromTag:toTag, once the to-tag is known
		assertEquals("local@host:instance:srv", response.getDialogId(true));
		assertEquals("local@host:instance:", response.getDialogId(false));

		SipMessage retry = parse(builder.buildRegister("z9hG4bKnext", "instance", null, 4, "local@host", "abc123",
				DigestAuth.AuthType.AUTH_TYPE_WWW_AUTHENTICATE, "operator", "", "op4"));
		assertTrue(retry.getHeader("Authorization").contains("uri=\"sip:host:5070\""));
		assertEquals("4", retry.getHeader("cseq-number"));
	}
}
