package com.welrarel.session;

import com.welrarel.config.AppSettings;
import com.welrarel.config.CodecInfo;
import com.welrarel.config.ProfileCodecPair;
import com.welrarel.config.ServerProfile;
import com.welrarel.sip.SipAccount;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Logs in to the operator's server over one TCP connection, which then carries the tunnel. The
 * login frames are plain text: "*Login|operator|user|password#" is answered with
 * "*Auth|sip ip|sip port|operator|user number|session id|version|cipher|key hex|via port|tunnel
 * port|window size#" or "*Fail|reason#".
 */
public class AuthManager {
	private static final int TIMEOUT_MS = 10000;

	private Socket socket;
	private DatagramSocket datagramSocket;
	private AuthReply session;

	public ProfileCodecPair login(SipAccount account) throws IOException {
		AppSettings settings = AppSettings.peekInstance();
		String host = settings.loadAuthIp();
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, settings.getTlsPort()), TIMEOUT_MS);
		socket.setSoTimeout(TIMEOUT_MS);
		byte[] login = ("*Login|" + account.getOperatorCode() + "|" + account.getUserName() + "|" + account.getPassword() + "#").getBytes();
		byte[] frame = new byte[login.length + 2];
		frame[0] = (byte) (login.length >> 8);
		frame[1] = (byte) login.length;
		System.arraycopy(login, 0, frame, 2, login.length);
		socket.getOutputStream().write(frame);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] reply = new byte[in.readUnsignedShort()];
		in.readFully(reply);
		String[] fields = new String(reply).replace("*", "").replace("#", "").split("\\|");
		if (!fields[0].equals("Auth") || fields.length < 12) {
			socket.close();
			throw new IOException(fields.length > 1 ? fields[1] : new String(reply));
		}
		AuthReply auth = AuthReply.getInstance();
		auth.sipServerIp = fields[1];
		auth.sipServerPort = Integer.parseInt(fields[2]);
		auth.operator = fields[3];
		auth.userNumber = fields[4];
		auth.cipherName = fields[7];
		auth.key = new byte[fields[8].length() / 2];
		for (int i = 0; i < auth.key.length; i++) {
			auth.key[i] = (byte) Integer.parseInt(fields[8].substring(2 * i, 2 * i + 2), 16);
		}
		session = auth;
		ServerProfile profile = new ServerProfile();
		profile.setHost(host);
		profile.setPort(settings.getTlsPort());
		profile.setSessionId(Integer.parseInt(fields[5]));
		profile.setVersion(Integer.parseInt(fields[6]));
		profile.setCipherName(auth.cipherName);
		profile.setKey(auth.key);
		profile.setViaPort(Integer.parseInt(fields[9]));
		profile.setTunnelPort(Integer.parseInt(fields[10]));
		profile.setWindowSize(Integer.parseInt(fields[11]));
		return new ProfileCodecPair(profile, new CodecInfo());
	}

	public Socket getSocket() {
		return socket;
	}

	public DatagramSocket getDatagramSocket() throws SocketException {
		if (datagramSocket == null) {
			datagramSocket = new DatagramSocket();
		}
		return datagramSocket;
	}

	public AuthReply getSession() {
		return session;
	}
}
