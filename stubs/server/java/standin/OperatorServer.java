package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the operator's server, which cannot be had here. It listens on the loopback
 * address and speaks the app's tunnel: one TCP connection a client, each message one frame of a
 * 2-byte length and its bytes. The login is plain text; after it every frame is 2 bytes of
 * version, AES blocks holding [session id (2)][0][0][mode << 4 | length high][length low][payload]
 * and 0..15 random bytes. Modes: 1 SIP, 2 server text, 5 the app's media address, 6 RTP batches,
 * 8 balance.
 *
 * It registers accounts from a file with a digest challenge, answers every dialled number as an
 * echo line, places calls to registered users on command, answers balance requests and sends
 * "CALL LIMIT EXCEED" when an account's call time runs out. It prints each message it handles.
 *
 * Run it alone with: java -cp target/test-classes standin.OperatorServer [port] [accounts file],
 * then type "call USER FROM-NUMBER" or "bye USER".
 */
public class OperatorServer {
	static final String CIPHER = "AES/ECB/NoPadding";
	static final String REALM = "operator";
	static final int SIP_PORT = 5060;
	static final int VIA_PORT = 5070;
	static final int VERSION = 1;
	static final int WINDOW_SIZE = 60;
	static final int MEDIA_PORT = 40000;
	static final int MODE_SIP = 1, MODE_TEXT = 2, MODE_MEDIA_ADDRESS = 5, MODE_RTP = 6, MODE_BALANCE = 8;
	static final int DTMF_PAYLOAD_TYPE = 101;

	static class Account {
		String operatorCode, user, password, number, balance;
		int secondsLeft;
	}

	private final String host = InetAddress.getLoopbackAddress().getHostAddress();
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Client> registered = new ConcurrentHashMap<String, Client>();
	private final List<String> printed = new ArrayList<String>();
	private int awaited;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket serverSocket;

	/**
	 * @param port the TCP port to listen on, 0 for any free one
	 * @param accountLines lines of "operator code|user|password|user number|balance|call limit in
	 *            seconds"; lines starting with # are skipped
	 */
	public OperatorServer(int port, List<String> accountLines) throws IOException {
		for (String line : accountLines) {
			String[] f = line.trim().split("\\|");
			if (line.startsWith("#") || f.length < 6) {
				continue;
			}
			Account account = new Account();
			account.operatorCode = f[0];
			account.user = f[1];
			account.password = f[2];
			account.number = f[3];
			account.balance = f[4];
			account.secondsLeft = Integer.parseInt(f[5]);
			accounts.add(account);
		}
		serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		Thread acceptor = new Thread("Operator accept") {
			@Override
			public void run() {
				try {
					while (true) {
						new Thread(new Client(serverSocket.accept()), "Operator client").start();
					}
				} catch (IOException e) {
					// the server was stopped
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Client client : registered.values()) {
			client.socket.close();
		}
		timer.shutdownNow();
	}

	/**
	 * Calls a registered user from the given number; false when the user is not registered.
	 */
	public boolean placeCall(String user, String fromNumber) {
		Client client = registered.get(user);
		if (client == null) {
			return false;
		}
		client.placeCall(fromNumber);
		return true;
	}

	/**
	 * Ends the user's call with a BYE; false when the user has no call.
	 */
	public boolean hangUp(String user) {
		Client client = registered.get(user);
		return client != null && client.hangUp();
	}

	/**
	 * Waits for a line containing the text, printed after the line the last call returned, and
	 * returns it; null after the timeout.
	 */
	public synchronized String awaitLine(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		int seen = awaited;
		while (true) {
			for (; seen < printed.size(); seen++) {
				if (printed.get(seen).contains(text)) {
					awaited = seen + 1;
					return printed.get(seen);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	synchronized void print(String line) {
		printed.add(line);
		System.out.println(line);
		notifyAll();
	}

	String token(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		return hex(data);
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A SIP message as this server reads it: the start line, the headers by name (the first of
	 * each) and the body.
	 */
	static class Sip {
		final String startLine;
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final String body;

		Sip(String text) {
			int end = text.indexOf("\r\n\r\n");
			String head = end < 0 ? text : text.substring(0, end);
			body = end < 0 ? "" : text.substring(end + 4);
			String[] lines = head.split("\r\n");
			startLine = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon).trim())) {
					headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
		}

		boolean isRequest() {
			return !startLine.startsWith("SIP/");
		}

		String method() {
			return isRequest() ? startLine.split(" ")[0] : header("CSeq").split(" ")[1];
		}

		int status() {
			return Integer.parseInt(startLine.split(" ")[1]);
		}

		String header(String name) {
			String value = headers.get(name);
			return value == null ? "" : value;
		}

		/**
		 * The user part of the request URI, as in "INVITE sip:123@host SIP/2.0".
		 */
		String requestUser() {
			String uri = startLine.split(" ")[1];
			return uri.substring(uri.indexOf(':') + 1, uri.contains("@") ? uri.indexOf('@') : uri.length());
		}
	}

	static Map<String, String> digestParams(String header) {
		Map<String, String> params = new HashMap<String, String>();
		for (String part : header.substring(header.indexOf(' ') + 1).split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0].trim().toLowerCase(), kv[1].replace("\"", "").trim());
			}
		}
		return params;
	}

	class Call {
		String callId, from, to, number;
		int cseq = 1;
		boolean connected, rtpSeen;
		long connectedAt;
		ScheduledFuture<?> limit;
	}

	class Client implements Runnable {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		Account account;
		SecretKeySpec key;
		int sessionId;
		String nonce, opaque;
		Call call;

		Client(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				if (login()) {
					while (true) {
						readFrame();
					}
				}
			} catch (Exception e) {
				// the app closed the tunnel
			} finally {
				if (account != null && registered.get(account.user) == this) {
					registered.remove(account.user);
				}
				endCall();
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private byte[] readRaw() throws IOException {
			byte[] frame = new byte[in.readUnsignedShort()];
			in.readFully(frame);
			return frame;
		}

		private synchronized void writeRaw(byte[] data) throws IOException {
			byte[] frame = new byte[data.length + 2];
			frame[0] = (byte) (data.length >> 8);
			frame[1] = (byte) data.length;
			System.arraycopy(data, 0, frame, 2, data.length);
			out.write(frame);
			out.flush();
		}

		private boolean login() throws Exception {
			String request = new String(readRaw(), StandardCharsets.UTF_8);
			print("<- " + request.replaceAll("\\|[^|#]*#$", "|***#"));
			String[] f = request.replace("*", "").replace("#", "").split("\\|");
			for (Account candidate : accounts) {
				if (f.length == 4 && f[0].equals("Login") && candidate.operatorCode.equals(f[1]) && candidate.user.equals(f[2])) {
					account = candidate;
				}
			}
			if (account == null) {
				writeRaw("*Fail|Unknown account#".getBytes(StandardCharsets.UTF_8));
				print("-> *Fail|Unknown account#");
				return false;
			}
			byte[] keyBytes = new byte[16];
			random.nextBytes(keyBytes);
			key = new SecretKeySpec(keyBytes, "AES");
			sessionId = 1 + random.nextInt(65535);
			String reply = "*Auth|" + host + "|" + SIP_PORT + "|Operator " + account.operatorCode + "|" + account.number + "|"
					+ sessionId + "|" + VERSION + "|" + CIPHER + "|" + hex(keyBytes) + "|" + VIA_PORT + "|" + getPort() + "|"
					+ WINDOW_SIZE + "#";
			writeRaw(reply.getBytes(StandardCharsets.UTF_8));
			print("-> *Auth for " + account.user + " (session " + sessionId + ")");
			return true;
		}

		private void readFrame() throws Exception {
			byte[] frame = readRaw();
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(frame, 2, (frame.length - 2) / 16 * 16);
			if ((((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF)) != sessionId) {
				print("<- a frame with another session id, dropped");
				return;
			}
			int mode = (plain[4] >> 4) & 0x0F;
			byte[] payload = Arrays.copyOfRange(plain, 6, 6 + (((plain[4] & 0x0F) << 8) | (plain[5] & 0xFF)));
			if (mode == MODE_SIP) {
				handleSip(new Sip(new String(payload, StandardCharsets.UTF_8)));
			} else if (mode == MODE_MEDIA_ADDRESS) {
				print("<- media address " + (payload[0] & 0xFF) + "." + (payload[1] & 0xFF) + "." + (payload[2] & 0xFF) + "."
						+ (payload[3] & 0xFF) + ":" + (((payload[4] & 0xFF) << 8) | (payload[5] & 0xFF)));
			} else if (mode == MODE_RTP) {
				handleRtp(payload);
			} else if (mode == MODE_BALANCE) {
				print("<- balance request from " + account.user);
				send(MODE_BALANCE, "Balance " + account.balance);
				print("-> Balance " + account.balance);
			}
		}

		synchronized void send(int mode, String text) throws Exception {
			send(mode, text.getBytes(StandardCharsets.UTF_8));
		}

		synchronized void send(int mode, byte[] payload) throws Exception {
			byte[] plain = new byte[(payload.length + 6 + 15) / 16 * 16];
			random.nextBytes(plain);
			plain[0] = (byte) (sessionId >> 8);
			plain[1] = (byte) sessionId;
			plain[2] = 0;
			plain[3] = 0;
			plain[4] = (byte) ((mode << 4) | (payload.length >> 8));
			plain[5] = (byte) payload.length;
			System.arraycopy(payload, 0, plain, 6, payload.length);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = cipher.doFinal(plain);
			byte[] frame = new byte[2 + encrypted.length + random.nextInt(16)];
			random.nextBytes(frame);
			frame[0] = (byte) (VERSION >> 8);
			frame[1] = (byte) VERSION;
			System.arraycopy(encrypted, 0, frame, 2, encrypted.length);
			writeRaw(frame);
		}

		private void sendSip(String message) throws Exception {
			print("[" + account.user + "] -> " + message.substring(0, message.indexOf("\r\n")) + " (CSeq: "
					+ new Sip(message).header("CSeq") + ")");
			send(MODE_SIP, message);
		}

		private String respond(Sip request, int code, String reason, String tag, String extra, String body) {
			String to = request.header("To");
			if (!to.contains(";tag=")) {
				to += ";tag=" + tag;
			}
			return "SIP/2.0 " + code + " " + reason + "\r\nVia: " + request.header("Via") + "\r\nFrom: " + request.header("From")
					+ "\r\nTo: " + to + "\r\nCall-ID: " + request.header("Call-ID") + "\r\nCSeq: " + request.header("CSeq") + "\r\n"
					+ extra + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + body.length()
					+ "\r\n\r\n" + body;
		}

		private String sdp() {
			return "v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=echo\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + MEDIA_PORT
					+ " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=ptime:20\r\n";
		}

		private void handleSip(final Sip message) throws Exception {
			print("[" + account.user + "] <- " + message.startLine + " (CSeq: " + message.header("CSeq") + ")");
			String tag = token(4);
			if (!message.isRequest()) {
				handleResponse(message);
			} else if (message.method().equals("REGISTER")) {
				register(message, tag);
			} else if (message.method().equals("INVITE")) {
				if (!registered.containsValue(this)) {
					sendSip(respond(message, 403, "Forbidden", tag, "", ""));
					return;
				}
				final Call echo = new Call();
				echo.callId = message.header("Call-ID");
				echo.number = message.requestUser();
				call = echo;
				sendSip(respond(message, 100, "Trying", tag, "", ""));
				sendSip(respond(message, 180, "Ringing", tag, "", ""));
				final String ok = respond(message, 200, "OK", tag, "Contact: <sip:" + echo.number + "@" + host + ":" + SIP_PORT + ">\r\n", sdp());
				timer.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							if (call == echo) {
								sendSip(ok);
								connected(echo);
							}
						} catch (Exception e) {
						}
					}
				}, 500, TimeUnit.MILLISECONDS);
			} else if (message.method().equals("ACK")) {
				return;
			} else {
				// BYE, CANCEL and anything else in the dialog
				sendSip(respond(message, 200, "OK", tag, "", ""));
				if (call != null && call.callId.equals(message.header("Call-ID"))) {
					endCall();
				}
			}
		}

		private void register(Sip request, String tag) throws Exception {
			String authorization = request.header("Authorization");
			if (authorization.isEmpty()) {
				nonce = token(8);
				opaque = token(4);
				sendSip(respond(request, 401, "Unauthorized", tag, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
						+ "\", opaque=\"" + opaque + "\", algorithm=MD5\r\n", ""));
				return;
			}
			Map<String, String> p = digestParams(authorization);
			String ha1 = md5(account.user + ":" + REALM + ":" + account.password);
			String ha2 = md5("REGISTER:" + p.get("uri"));
			if (!account.user.equals(p.get("username")) || nonce == null || !nonce.equals(p.get("nonce"))
					|| !md5(ha1 + ":" + nonce + ":" + ha2).equals(p.get("response"))) {
				sendSip(respond(request, 403, "Forbidden", tag, "", ""));
				return;
			}
			if (request.header("Expires").equals("0")) {
				registered.remove(account.user);
			} else {
				registered.put(account.user, this);
			}
			sendSip(respond(request, 200, "OK", tag, "Expires: 3600\r\n", ""));
		}

		private void handleResponse(Sip response) throws Exception {
			Call current = call;
			if (current == null || !current.callId.equals(response.header("Call-ID")) || !response.method().equals("INVITE")
					|| response.status() < 200) {
				return;
			}
			current.to = response.header("To");
			String ack = "ACK sip:" + account.user + "@" + host + ":" + VIA_PORT + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ":"
					+ SIP_PORT + ";branch=z9hG4bK" + token(6) + "\r\nFrom: " + current.from + "\r\nTo: " + current.to
					+ "\r\nCall-ID: " + current.callId + "\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n";
			sendSip(ack);
			if (response.status() == 200) {
				connected(current);
			} else {
				endCall();
			}
		}

		private synchronized void connected(final Call connectedCall) {
			if (connectedCall.connected) {
				return;
			}
			connectedCall.connected = true;
			connectedCall.connectedAt = System.currentTimeMillis();
			connectedCall.limit = timer.schedule(new Runnable() {
				@Override
				public void run() {
					try {
						send(MODE_TEXT, "CALL LIMIT EXCEED");
						print("-> CALL LIMIT EXCEED to " + account.user);
					} catch (Exception e) {
					}
				}
			}, Math.max(account.secondsLeft, 0), TimeUnit.SECONDS);
		}

		private synchronized void endCall() {
			if (call != null && call.connected) {
				call.limit.cancel(false);
				account.secondsLeft -= (int) ((System.currentTimeMillis() - call.connectedAt) / 1000);
				print("call with " + account.user + " ended");
			}
			call = null;
		}

		private void handleRtp(byte[] batch) throws Exception {
			Call current = call;
			if (current == null || !current.connected) {
				return;
			}
			if ((batch[3] & 0x7F) == DTMF_PAYLOAD_TYPE) {
				print("<- DTMF event " + batch[14] + " from " + account.user);
				return;
			}
			if (!current.rtpSeen) {
				current.rtpSeen = true;
				print("<- RTP from " + account.user + ", echoing it");
			}
			send(MODE_RTP, batch);
		}

		void placeCall(String fromNumber) {
			Call incoming = new Call();
			incoming.callId = token(8) + "@" + host;
			incoming.number = fromNumber;
			incoming.from = "<sip:" + fromNumber + "@" + host + ":" + SIP_PORT + ">;tag=" + token(4);
			incoming.to = "<sip:" + account.user + "@" + host + ":" + SIP_PORT + ">";
			String body = sdp();
			String invite = "INVITE sip:" + account.user + "@" + host + ":" + VIA_PORT + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ":"
					+ SIP_PORT + ";branch=z9hG4bK" + token(6) + "\r\nFrom: " + incoming.from + "\r\nTo: " + incoming.to
					+ "\r\nCall-ID: " + incoming.callId + "\r\nCSeq: 1 INVITE\r\nContact: <sip:" + fromNumber + "@" + host + ":"
					+ SIP_PORT + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
			call = incoming;
			try {
				sendSip(invite);
			} catch (Exception e) {
				print("could not call " + account.user + ": " + e);
			}
		}

		boolean hangUp() {
			Call current = call;
			if (current == null) {
				return false;
			}
			current.cseq++;
			String bye = "BYE sip:" + account.user + "@" + host + ":" + VIA_PORT + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ":"
					+ SIP_PORT + ";branch=z9hG4bK" + token(6) + "\r\nFrom: " + current.from + "\r\nTo: " + current.to
					+ "\r\nCall-ID: " + current.callId + "\r\nCSeq: " + current.cseq + " BYE\r\nContent-Length: 0\r\n\r\n";
			try {
				sendSip(bye);
			} catch (Exception e) {
				return false;
			}
			endCall();
			return true;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5443;
		String accounts = args.length > 1 ? args[1] : "stubs/server/accounts.txt";
		OperatorServer server = new OperatorServer(port, Files.readAllLines(Paths.get(accounts)));
		server.start();
		server.print("Operator stand-in listening on " + server.host + ":" + server.getPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 3 && words[0].equals("call")) {
				server.print(server.placeCall(words[1], words[2]) ? "calling " + words[1] : words[1] + " is not registered");
			} else if (words.length == 2 && words[0].equals("bye")) {
				server.print(server.hangUp(words[1]) ? "hung up on " + words[1] : words[1] + " has no call");
			}
		}
		server.stop();
	}
}
