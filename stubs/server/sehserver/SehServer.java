// Stands in for the app's backend (the real backend can't be had here): TCP server on 127.0.0.1 with
// the client's framing, key handshake (115/116) and DES decryption (117/119/121), image download (9/10),
// push 10000, plus an HTTP server for book zips and the APK.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=sehserver.SehServer
// (args: [tcpPort [httpPort]], seed folder: -Dseh.seed=..., default stubs/server/seed).
package sehserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.sun.net.httpserver.HttpServer;

public class SehServer {

	public static final int MAGIC = 0x54485851;
	/** The one public-key text sent in every 116 reply (the client keeps its key across reconnects). */
	public static final String PUBLIC_KEY_TEXT = "SEH stand-in public key 2019";
	/** The key text both sides derive from it; DES uses its first 8 ASCII bytes. */
	public static final String DES_KEY = deriveKey(PUBLIC_KEY_TEXT);
	static final int MAX_CHUNK = 65504;		// body bytes per reply frame
	static final int MAX_IMAGE_CHUNK = 65492;	// file bytes per code-10 frame
	static final int GZIP_FROM = 1024;		// bodies this long or longer are sent gzipped

	/** One client connection. */
	static class Conn {
		final Socket socket;
		final OutputStream out;
		volatile Store.User user;
		/** Topic lists built by 11, reused by 13 so pages keep their slots. */
		final Map<String, List<Store.Opt>> lists = new HashMap<>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	private final Store store;
	private final Handlers handlers;
	private final ServerSocket tcp;
	private final HttpServer http;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;

	private SehServer(int tcpPort, int httpPort) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		store = new Store(Paths.get(System.getProperty("seh.seed", "stubs/server/seed")), httpPort);
		handlers = new Handlers(this, store);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			byte[] data = store.httpFiles.get(name);
			if (data == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8"
						: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip");
				ex.sendResponseHeaders(200, data.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(data);
				}
			}
			ex.close();
		});
		http.start();
		tcp = new ServerSocket(tcpPort, 50, local);
		Thread accept = new Thread(this::acceptLoop, "seh-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts both servers; returns once they listen. */
	public static SehServer start(int tcpPort, int httpPort) throws Exception {
		return new SehServer(tcpPort, httpPort);
	}

	public void stop() {
		running = false;
		try {
			tcp.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Conn c : conns) close(c);
		http.stop(0);
	}

	public Store getStore() {
		return store;
	}

	/** Marks an order paid (the billing stand-ins never pay); false if unknown or not unpaid. */
	public boolean markOrderPaid(String orderId) {
		synchronized (store) {
			return store.markOrderPaid(orderId);
		}
	}

	public static void main(String[] args) throws Exception {
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1410;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 1431;
		start(tcpPort, httpPort);
		System.out.println("SEH stand-in server: tcp 127.0.0.1:" + tcpPort + ", http 127.0.0.1:" + httpPort);
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- connections and framing

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = tcp.accept();
				Conn c = new Conn(s);
				conns.add(c);
				Thread t = new Thread(() -> serve(c), "seh-conn-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	private void serve(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			byte[] head = new byte[12];
			while (running) {
				in.readFully(head);
				int len = le(head, 8);
				if (le(head, 0) != MAGIC || len < 8 || len > (16 << 20)) break;
				byte[] pkt = new byte[len];
				in.readFully(pkt);
				int code = le(pkt, 0), sn = le(pkt, 4);
				byte[] body = new byte[len - 8];
				System.arraycopy(pkt, 8, body, 0, body.length);
				request(c, code, sn, body);
			}
		} catch (IOException e) {
			// client gone
		} finally {
			close(c);
		}
	}

	private void request(Conn c, int code, int sn, byte[] body) throws IOException {
		switch (code) {
			case 5:
				send(c, 6, sn, 0, null);
				return;
			case 115:
				sendFrames(c, 116, sn, 0, gzip(PUBLIC_KEY_TEXT.getBytes(StandardCharsets.UTF_8)), true);
				return;
			case 9:
				sendImage(c, sn, new String(body, StandardCharsets.UTF_8).trim());
				return;
			case 117: case 119: case 121:
				try {
					body = des(Cipher.DECRYPT_MODE, DES_KEY, body);
				} catch (Exception e) {
					send(c, code + 1, sn, 33, null);
					return;
				}
				break;
			default:
				break;
		}
		Handlers.Reply r;
		synchronized (store) {
			r = handlers.handle(c, code, body);
		}
		if (r == null) return;
		if (code == 117) {
			sendFrames(c, 118, sn, r.error, r.body == null ? new byte[0] : r.body.getBytes(StandardCharsets.UTF_8), false);
		} else {
			send(c, code + 1, sn, r.error, r.body);
		}
	}

	/** A reply body, gzipped when long, split into frames of at most MAX_CHUNK bytes. */
	void send(Conn c, int code, int sn, int error, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		boolean gz = data.length >= GZIP_FROM;
		sendFrames(c, code, sn, error, gz ? gzip(data) : data, gz);
	}

	private void sendFrames(Conn c, int code, int sn, int error, byte[] data, boolean gz) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
		int off = 0;
		do {
			int n = Math.min(MAX_CHUNK, data.length - off);
			header(out, sn, 20 + n, code, error, data.length, gz ? 1 : 0);
			out.write(data, off, n);
			off += n;
		} while (off < data.length);
		write(c, out.toByteArray());
	}

	/** Request 9: reply frames code 10 carrying file size, offset, chunk length and chunk. */
	private void sendImage(Conn c, int sn, String name) throws IOException {
		byte[] file = store.images.get(name);
		if (file == null) {
			send(c, 10, sn, 9, null);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(file.length + 64);
		int off = 0;
		do {
			int n = Math.min(MAX_IMAGE_CHUNK, file.length - off);
			header(out, sn, 32 + n, 10, 0, file.length, 0);
			writeLe(out, file.length);
			writeLe(out, off);
			writeLe(out, n);
			out.write(file, off, n);
			off += n;
		} while (off < file.length);
		write(c, out.toByteArray());
	}

	/** Login of the same account elsewhere: the older connection gets push 10000 and loses its user. */
	void kickOthers(Conn current, Store.User u) {
		for (Conn c : conns) {
			if (c != current && c.user == u) {
				c.user = null;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					header(out, 0, 20, 10000, 0, 0, 0);
					write(c, out.toByteArray());
				} catch (IOException e) {
					// that connection is gone anyway
				}
			}
		}
	}

	private static void header(ByteArrayOutputStream out, int sn, int len, int code, int error, int total, int flag) {
		writeLe(out, MAGIC);
		writeLe(out, sn);
		writeLe(out, len);
		writeLe(out, code);
		writeLe(out, sn);
		writeLe(out, error);
		writeLe(out, total);
		writeLe(out, flag);
	}

	private static void write(Conn c, byte[] frames) throws IOException {
		synchronized (c.out) {
			c.out.write(frames);
			c.out.flush();
		}
	}

	private void close(Conn c) {
		conns.remove(c);
		try {
			c.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static int le(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static void writeLe(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	static byte[] gunzip(byte[] data) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	// ---------------------------------------------------------------- crypto (same steps as the client)

	/** DES/CBC/PKCS5Padding with IV "20190218"; the key is the first 8 ASCII bytes of keyText. */
	public static byte[] des(int mode, String keyText, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyText.getBytes(StandardCharsets.US_ASCII))),
				new IvParameterSpec("20190218".getBytes(StandardCharsets.US_ASCII)));
		return cipher.doFinal(data);
	}

	/** The 16-character key text derived from a public-key text: SHA-1 of DES("CHANGEME", text), picked apart. */
	public static String deriveKey(String publicKeyText) {
		try {
			byte[] c = des(Cipher.ENCRYPT_MODE, "CHANGEME", publicKeyText.getBytes(StandardCharsets.UTF_8));
			StringBuilder h = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(c)) h.append(String.format("%02x", b));
			return h.substring(4, 8) + h.substring(12, 16) + h.substring(18, 24).toUpperCase() + h.substring(36, 38);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
