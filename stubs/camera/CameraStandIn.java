/*
 * Stand-in for the camera's own set-up interfaces, as SetCameraWifiTask talks to them on the camera's access
 * point (the device can't be had here). Pure JDK, loopback only:
 *  - Omny: TCP settings port on 127.0.0.1 (the camera's 8889); takes one 212-byte packet (16-byte little-endian
 *    header: magic 30903268, 1, 0, 0, length 196; body: SSID at 0, password at 64, 3 at 192) and answers "mac: <MAC>".
 *  - Imou: web interface on 127.0.0.108 (the camera's port 80), GET /cgi-bin/configManager.cgi?action=setConfig&...
 *    &WLan.eth2.SSID=..&WLan.eth2.Keys[0]=.. behind HTTP digest auth (MD5, qop=auth, admin / en123456); answers "OK".
 * Both keep the Wi-Fi settings they were sent. Tests run it in-process; by hand:
 *   java -cp target/classes camera.CameraStandIn [settingsPort webPort]   (default 8889 80)
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
	public static final String MAC = "00:1A:2B:3C:4D:5E", USER = "admin", PASSWORD = "en123456", REALM = "Login to IPC";

	private final ServerSocket omny;
	private final HttpServer web;
	private final String nonce = UUID.randomUUID().toString().replace("-", "");
	private final List<String> settings = new CopyOnWriteArrayList<>();	// "omny|ssid|password" / "imou|ssid|password"

	private CameraStandIn(int settingsPort, int webPort) throws IOException {
		omny = new ServerSocket(settingsPort, 5, InetAddress.getByName("127.0.0.1"));
		web = HttpServer.create(new InetSocketAddress("127.0.0.108", webPort), 0);
		web.createContext("/cgi-bin/configManager.cgi", this::configManager);
		web.start();
		Thread t = new Thread(this::acceptOmny, "camera-settings-port");
		t.setDaemon(true);
		t.start();
	}

	public static CameraStandIn start(int settingsPort, int webPort) {
		try {
			return new CameraStandIn(settingsPort, webPort);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getSettingsPort() { return omny.getLocalPort(); }
	public int getWebPort() { return web.getAddress().getPort(); }
	public List<String> settings() { return new ArrayList<>(settings); }

	public void stop() {
		web.stop(0);
		try { omny.close(); } catch (IOException e) { }
	}

	public static void main(String[] args) {
		CameraStandIn c = start(args.length > 0 ? Integer.parseInt(args[0]) : 8889, args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("Camera settings port 127.0.0.1:" + c.getSettingsPort() + ", web interface http://127.0.0.108:" + c.getWebPort());
	}

	private void acceptOmny() {
		while (!omny.isClosed()) {
			try (Socket s = omny.accept()) {
				s.setSoTimeout(5000);
				byte[] packet = new byte[212];
				new DataInputStream(s.getInputStream()).readFully(packet);
				ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				if (b.getInt(0) != 30903268 || b.getInt(12) != 196) continue;	// not the settings packet: no answer
				settings.add("omny|" + text(packet, 16, 64) + "|" + text(packet, 16 + 64, 128));
				s.getOutputStream().write(("mac: " + MAC + "\n").getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				// closed, or a broken client: take the next one
			}
		}
	}

	private static String text(byte[] b, int from, int max) {
		int end = from;
		while (end < from + max && b[end] != 0) end++;
		return new String(b, from, end - from, StandardCharsets.UTF_8);
	}

	private void configManager(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
		Map<String, String> query = new HashMap<>();
		for (String pair : (ex.getRequestURI().getRawQuery() != null ? ex.getRequestURI().getRawQuery() : "").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestMethod(), uri)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"5ccc069c\"");
			send(ex, 401, "Error\r\n401 Unauthorized\r\n");
		} else if ("setConfig".equals(query.get("action")) && query.containsKey("WLan.eth2.SSID")) {
			settings.add("imou|" + query.get("WLan.eth2.SSID") + "|" + query.get("WLan.eth2.Keys[0]"));
			send(ex, 200, "OK\r\n");
		} else {
			send(ex, 400, "Error\r\nBad Request!\r\n");
		}
	}

	// Checks a digest answer (RFC 7616, MD5, qop=auth) to this camera's challenge.
	private boolean authorized(String header, String method, String uri) {
		if (header == null || !header.startsWith("Digest ")) return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]*))").matcher(header.substring(7));
		while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (!USER.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !nonce.equals(p.get("nonce")) || !uri.equals(p.get("uri"))
				|| !"auth".equals(p.get("qop"))) return false;
		String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD), ha2 = md5(method + ":" + uri);
		return md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
