/*
 * Stand-in for the video server the app talks to (the real one can't be had). Pure JDK, loopback only:
 * the /api/* calls of the app's APIClient from a small in-memory data set, FLV streams of a generated
 * H.264 picture (/rtsp/), the analytics feed (/va/), snapshots (/snap/) and /crossdomain.xml.
 * Tests run it in-process; by hand: java -cp target/classes server.VideoServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class VideoServer {
	static final int W = 256, H = 144, FRAME_MS = 80, GOP = 25, LIVE_CAP_MS = 600000;
	static final long ARCHIVE_DAYS_S = 30L * 86400;
	static final String OK = "{\"Result\":1}";

	static class Camera {
		int id, ptz, device, remoteMaster, audio, frames, color, sdRecord = 1;
		String name, group, sd;
		boolean analytics, archive = true;
		Camera(int id, String name, String group, int color) { this.id = id; this.name = name; this.group = group; this.color = color; }
		String json() {
			return "{\"CameraID\":" + id + ",\"Name\":" + q(name) + ",\"AccountObjectName\":" + q(group)
					+ (ptz > 0 ? ",\"PTZ\":" + ptz : "")
					+ (device > 0 ? ",\"Devices\":[{\"ID\":" + device + ",\"Name\":\"Калитка\"}]" : "")
					+ (sd != null ? ",\"ArchiveDownloadClass\":" + q(sd) : "")
					+ (analytics ? ",\"Analytics\":{\"Settings\":{\"Algorithm\":\"ParkingSpacesDetection\"}}" : "")
					+ (remoteMaster != 0 ? ",\"RemoteMasterID\":" + remoteMaster : "") + "}";
		}
	}

	static class User {
		String login, password, token, email, pushToken;
		int useSnap;
		boolean mustChangePassword, deviceAlarm;
		List<Camera> cameras = new ArrayList<>();
		Map<Integer, String> notify = new HashMap<>();	// camera ID -> codes "2,1,3"
		User(String login, String password, String token, String email) { this.login = login; this.password = password; this.token = token; this.email = email; }
		Camera camera(String id) {
			for (Camera c : cameras) if (String.valueOf(c.id).equals(id)) return c;
			return null;
		}
	}

	static class Translation {
		Camera camera; long ts; float speed; boolean light;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<String, Translation> translations = new ConcurrentHashMap<>();
	private final List<long[]> events = new ArrayList<>();	// {ID, Time, Duration, EventSubjectID, CameraID, ImageEventID}, newest first
	private final Map<String, Integer> guidPolls = new HashMap<>();
	private final Map<String, Camera> guidCameras = new HashMap<>();
	private final List<String> log = new CopyOnWriteArrayList<>();
	public volatile String categoriesReply;	// when set, /api/getCameraCategories answers this instead
	private volatile boolean stopped;
	private int nextCameraID = 500;

	private VideoServer(int port) throws IOException {
		User u1 = new User("user1", "pass1", null, "user1@example.com"), u2 = new User("user2", "pass2", null, null);
		users.add(u1);
		users.add(u2);
		users.add(new User("user3", "pass3", "1234", null));
		User u4 = new User("user4", "pass4", null, null);	// must change its password
		u4.mustChangePassword = true;
		users.add(u4);
		Camera c;
		u1.cameras.add(c = new Camera(101, "Вход", "Офис", 0x3060C0));
		c.ptz = 1;
		c.audio = 10;
		u1.cameras.add(c = new Camera(102, "Двор", "Офис", 0x30A040));
		c.device = 1;
		c.audio = 2;
		u1.cameras.add(c = new Camera(103, "Склад", "Склад", 0xC08030));
		c.sd = "SdCard";
		u1.cameras.add(c = new Camera(104, "Парковка", "Офис", 0x808080));
		c.analytics = true;
		u1.cameras.add(c = new Camera(105, "Дача", "Склад", 0xA03050));
		c.remoteMaster = 7;
		c.frames = 30;
		u2.cameras.add(new Camera(201, "Гараж", "Дом", 0x40A0A0));
		u2.cameras.add(c = new Camera(202, "Подъезд", "Дом", 0x6040A0));
		c.archive = false;
		u2.useSnap = 1;
		long now = System.currentTimeMillis() / 1000;
		for (User u : users)
			for (Camera cam : u.cameras) {
				u.notify.put(cam.id, "2,1");
				for (int i = 0; i < 40; i++) {
					int subject = i % 5 == 4 ? 121 : 126;
					events.add(new long[] {0, now - 60 - i * 1800L - (cam.id % 100) * 300L, 10 + (i * 7) % 110, subject, cam.id, i % 3});
				}
			}
		events.sort((a, b) -> Long.compare(b[1], a[1]));
		for (int i = 0; i < events.size(); i++) {
			long[] e = events.get(i);
			e[0] = 1000 + events.size() - i;
			e[5] = e[5] == 0 ? e[0] : 0;
		}
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "VideoServer"); t.setDaemon(true); return t; });
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(pool);
		http.createContext("/", ex -> {
			try { handle(ex); } catch (IOException | InterruptedException e) {	// client gone or server stopped
			} catch (Exception e) { e.printStackTrace(); } finally { ex.close(); }
		});
		http.start();
	}

	public static VideoServer start(int port) {
		try { return new VideoServer(port); } catch (IOException e) { throw new RuntimeException(e); }
	}

	public int getPort() { return http.getAddress().getPort(); }

	public void stop() {
		stopped = true;
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized void expireSessions() { sessions.clear(); }

	public List<String> requests() { return new ArrayList<>(log); }

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
		VideoServer s = start(port);
		System.out.println("VideoServer listening on http://127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String raw = "POST".equals(ex.getRequestMethod()) ? body : query == null ? "" : query;
		log.add(path + "?" + raw);
		String[] parts = path.split("/");
		Translation t = parts.length > 2 ? translations.get(parts[2].replace(".png", "")) : null;
		if (path.startsWith("/api/")) {
			Object r = api(path.substring(5), form(raw));
			if (r instanceof byte[]) send(ex, 200, "image/png", (byte[]) r);
			else send(ex, r == null ? 404 : 200, "application/json; charset=utf-8", (r == null ? "{\"Error\":\"unknown method\"}" : (String) r).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/crossdomain.xml"))
			send(ex, 200, "text/xml", "<?xml version=\"1.0\"?>\n<cross-domain-policy><allow-access-from domain=\"*\"/></cross-domain-policy>\n".getBytes(StandardCharsets.UTF_8));
		else if (t != null && path.startsWith("/rtsp/"))
			stream(ex, t, parts[2]);
		else if (t != null && path.startsWith("/va/")) {
			Thread.sleep(200);
			send(ex, 200, "application/json; charset=utf-8", va(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
		} else if (t != null && path.startsWith("/snap/"))
			send(ex, 200, "image/png", png(t.camera.color));
		else
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	static Map<String, String> form(String raw) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			if (eq < 0) m.put(URLDecoder.decode(kv, "UTF-8"), null);
			else m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	static String q(String s) {
		if (s == null) return "null";
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.append('"').toString();
	}

	static String err(String text) { return "{\"Error\":" + q(text) + "}"; }

	static String time(long epochS) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochS * 1000)); }

	static long num(String s, long def) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
	}

	static Set<Long> list(String s) {
		Set<Long> r = new HashSet<>();
		for (String v : s.replaceAll("[\\[\\]\\s]", "").split(",")) if (!v.isEmpty()) r.add(num(v, 0));
		return r;
	}

	// ---------------------------------------------------------------- API

	private synchronized Object api(String m, Map<String, String> p) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		if (m.equals("settings")) return "{}";
		if (m.equals("login")) return login(p);
		if (m.equals("uploadwinclientfeedback")) return "{\"Result\":true}";
		if (m.equals("remember")) {
			for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(p.get("Email"))) return OK;
			return err("Пользователь с таким адресом не найден");
		}
		User u = sessions.get(p.get("SessionID"));
		if (u == null) return "{\"ErrorCode\":2}";
		Camera c = u.camera(p.get("CameraID"));
		StringBuilder b = new StringBuilder();
		switch (m) {
			case "logout":
				sessions.remove(p.get("SessionID"));
				return OK;
			case "getCameras":
				Set<Long> ids = p.get("CameraID") != null ? list(p.get("CameraID")) : null;
				for (Camera cam : u.cameras) if (ids == null || ids.contains((long) cam.id)) b.append(b.length() > 0 ? "," : "").append(cam.json());
				return "[" + b + "]";
			case "getCameraCategories":
				if (categoriesReply != null) return categoriesReply;
				Map<String, StringBuilder> cats = new TreeMap<>();
				for (Camera cam : u.cameras) {
					StringBuilder cat = cats.computeIfAbsent(cam.group, k -> new StringBuilder());
					cat.append(cat.length() > 0 ? "," : "").append(cam.id);
					b.append(b.length() > 0 ? "," : "").append(cam.json());
				}
				StringBuilder map = new StringBuilder();
				for (Map.Entry<String, StringBuilder> e : cats.entrySet()) map.append(map.length() > 0 ? "," : "").append(q(e.getKey())).append(":[").append(e.getValue()).append("]");
				return "{\"Categories\":{" + map + "},\"Cameras\":[" + b + "]}";
			case "getCurrentTime":
				return "{\"ServerTime\":" + q(time(now)) + ",\"TimeOffset\":" + TimeZone.getDefault().getOffset(now * 1000) / 1000 + "}";
			case "getTranslationURL":
				if (c == null) return err("Камера не найдена");
				Translation t = new Translation();
				t.camera = c;
				t.ts = num(p.get("TS"), 0);
				t.speed = Float.parseFloat(p.get("Speed") == null ? "1" : p.get("Speed"));
				t.light = "1".equals(p.get("LightStream"));
				if (t.ts > 0 && !c.archive) return err("Архив не найден");
				if (t.ts > 0 && t.ts < now - ARCHIVE_DAYS_S) return "{\"URL\":" + q(time(now - ARCHIVE_DAYS_S + 60)) + "}";
				String token = UUID.randomUUID().toString().replace("-", "");
				translations.put(token, t);
				String base = "http://127.0.0.1:" + getPort();
				return "{\"URL\":" + q("JPG".equals(p.get("Format")) ? base + "/snap/" + token + ".png" : base + "/rtsp/" + token + "/stream.flv") + "}";
			case "StopTranslation":
				String url = String.valueOf(p.get("URL"));
				translations.keySet().removeIf(url::contains);
				return OK;
			case "GetCameraArchiveImage":
				return c == null ? err("Камера не найдена") : png(c.color);
			case "EventImage":
				for (long[] e : events)
					if (e[5] > 0 && e[5] == num(p.get("EventID"), -1) && u.camera("" + e[4]) != null)
						return "{\"Image\":" + q(Base64.getEncoder().encodeToString(png(u.camera("" + e[4]).color))) + "}";
				return err("Изображение не найдено");
			case "getEvents":
				return events(u, p);
			case "SetCameraMirrorSetting":
			case "PTZ":
				return c == null ? err("Камера не найдена") : OK;
			case "setNewPassword":
				String pw = p.get("Password");
				if (pw == null || pw.isEmpty()) return err("Пароль не может быть пустым");
				u.password = pw;
				u.mustChangePassword = false;
				return OK;
			case "setUserSettings":
				String email = p.get("Email");
				if (email == null || !email.contains("@")) return err("Неверный адрес электронной почты");
				u.email = email;
				return OK;
			case "getUserSettings":
				return "{\"MobileMaxSpeed\":4,\"AllowPnpCameraActivation\":1,\"CanChangeOwnInfo\":1,\"UseSnapVideoJpeg\":" + u.useSnap
						+ ",\"feedbackScheme\":\"http\",\"feedbackHost\":" + q("127.0.0.1:" + getPort())
						+ ",\"RankSettings\":{\"First\":{\"Minutes\":60,\"Count\":5},\"Next\":{\"Minutes\":1440,\"Count\":5}}"
						+ (u.email != null ? ",\"Email\":" + q(u.email) : "") + "}";
			case "setAndroidToken":
				u.pushToken = p.get("Token");
				return OK;
			case "getNotificationSettings":
				for (Camera cam : u.cameras) {
					List<String> codes = Arrays.asList(u.notify.getOrDefault(cam.id, "").split(","));
					b.append(b.length() > 0 ? "," : "").append("\"").append(cam.id).append("\":{\"Name\":").append(q(cam.name))
							.append(",\"Notifications\":{\"2\":{\"DeliveryProtocol\":[").append(codes.contains("2") ? "3" : "")
							.append("]},\"1\":{\"DeliveryProtocol\":[").append(codes.contains("1") ? "3" : "")
							.append("]}},\"VaNotifications\":{\"IsAvailable\":").append(cam.analytics).append(",\"IsActive\":")
							.append(cam.analytics && codes.contains("3")).append("}}");
				}
				return "{" + b + "}";
			case "setNotificationSettings":
				String s = p.get("Settings");
				if (s == null || !s.trim().startsWith("{")) return err("Неверные настройки");
				Matcher mt = Pattern.compile("\"(\\d+)\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(s);
				while (mt.find())
					if (u.camera(mt.group(1)) != null) u.notify.put(Integer.valueOf(mt.group(1)), mt.group(2).replaceAll("\\s", ""));
				return OK;
			case "callControlledDevice":
				return c != null && c.device > 0 && String.valueOf(c.device).equals(p.get("ControlledDeviceID")) ? OK : err("Устройство не найдено");
			case "addcamerabyguid":
				return addCamera(u, p);
			case "editCamera":
				Camera ec = u.camera(p.get("ID"));
				if (ec == null || p.get("Name") == null || p.get("Name").isEmpty()) return err("Камера не найдена");
				ec.name = p.get("Name");
				return OK;
			case "getPTZ":
				if (c == null || c.ptz <= 0) return err("PTZ не поддерживается");
				for (String d : new String[] {"up", "down", "left", "right", "zoomIn", "zoomOut"}) {
					b.append(d.equals("zoomIn") ? "},\"zoom\":{" : b.length() > 0 ? "," : "").append(q(d)).append(":{\"mousedown\":")
							.append(q("/api/PTZ?Action=" + d)).append(",\"mouseup\":\"/api/PTZ?Action=stop\"}");
				}
				return "{\"ptz\":{" + b + "}}";
			case "getCameraSDState":
				return c == null ? err("Камера не найдена") : "{\"Status\":1,\"IsPresent\":" + (c.sd != null ? 1 : 0) + "}";
			case "getCameraSDRecord":
				return c == null || c.sd == null ? err("Нет карты памяти") : "{\"Status\":1,\"Enabled\":" + (c.sdRecord > 0 ? 1 : 0) + ",\"RecordType\":" + c.sdRecord + "}";
			case "setCameraSDRecord":
				if (c == null || c.sd == null) return err("Нет карты памяти");
				c.sdRecord = (int) num(p.get("RecordType"), c.sdRecord);
				return "{\"Status\":1}";
			case "formatCameraSD":
				return c == null || c.sd == null ? err("Нет карты памяти") : "{\"Status\":1}";
			case "GetUserDeviceAlarm":
				return "{\"Result\":" + (u.deviceAlarm ? 1 : 0) + "}";
			case "SetUserDeviceAlarm":
				u.deviceAlarm = "1".equals(p.get("Enable"));
				return OK;
			case "getFilterEventSubjectIDs":
				return "[{\"ID\":126,\"Name\":\"Движение\"},{\"ID\":121,\"Name\":\"Нет сигнала\"}]";
			case "getRemoteMasters":
				for (Camera cam : u.cameras)
					if (cam.remoteMaster != 0) b.append(b.length() > 0 ? "," : "").append("{\"ID\":").append(cam.remoteMaster).append(",\"Name\":").append(q(cam.name)).append("}");
				return "[" + b + "]";
			default:
				return null;
		}
	}

	private String login(Map<String, String> p) {
		if (p.containsKey("LoginSessionID") && !p.containsKey("Login")) {
			User u = sessions.get(p.get("LoginSessionID"));
			return u != null ? "{\"Login\":" + q(u.login) + "}" : err("Сессия не найдена");
		}
		for (User u : users) {
			if (!u.login.equals(p.get("Login")) || !u.password.equals(p.get("Password"))) continue;
			if (u.token != null && !u.token.equals(p.get("AuthToken")))
				return "{\"AuthTokenRequired\":1,\"Error\":" + q(p.get("AuthToken") == null ? "Введите код подтверждения" : "Неверный код подтверждения") + "}";
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, u);
			return "{\"SessionID\":" + q(session) + (u.mustChangePassword ? ",\"ChangeLoginPasswordURL\":\"/changepassword\"" : "") + "}";
		}
		return err("Неверный логин или пароль");
	}

	private String events(User u, Map<String, String> p) throws Exception {
		Set<Long> cams = new HashSet<>(), wanted = null, subjects = p.get("EventSubjectIDList") != null ? list(p.get("EventSubjectIDList")) : null;
		if (p.get("CameraIDList") != null) wanted = list(p.get("CameraIDList"));
		else if (num(p.get("CameraID"), 0) != 0) wanted = Collections.singleton(num(p.get("CameraID"), 0));
		long master = p.containsKey("RemoteMasterID") ? num(p.get("RemoteMasterID"), -1) : -1;
		for (Camera cam : u.cameras)
			if ((wanted == null || wanted.contains((long) cam.id)) && (master < 0 || cam.remoteMaster == master)) cams.add((long) cam.id);
		long upper = num(p.get("UpperID"), -1), lower = num(p.get("LowerID"), 0), count = num(p.get("Count"), 100);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long upperDate = p.get("UpperDate") != null ? fmt.parse(p.get("UpperDate")).getTime() / 1000 : Long.MAX_VALUE;
		long lowerDate = p.get("LowerDate") != null ? fmt.parse(p.get("LowerDate")).getTime() / 1000 : 0;
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (long[] e : events) {
			if (n >= count) break;
			if (!cams.contains(e[4]) || (subjects != null && !subjects.contains(e[3])) || (upper > 0 && upper != Long.MAX_VALUE && e[0] > upper)
					|| e[0] < lower || e[1] > upperDate || e[1] < lowerDate) continue;
			b.append(n++ > 0 ? "," : "").append("{\"ID\":").append(e[0]).append(",\"Time\":").append(e[1]).append(",\"Duration\":").append(e[2])
					.append(",\"EventSubjectID\":").append(e[3]).append(",\"CameraID\":").append(e[4])
					.append(",\"Name\":").append(q(e[3] == 121 ? "Нет сигнала" : "Движение")).append(e[5] > 0 ? ",\"ImageEventID\":" + e[5] : "").append("}");
		}
		return "[" + b + "]";
	}

	// A plain GUID comes online on the third poll; "PWD..." needs password admin123; "FULL..." has no free slots.
	private String addCamera(User u, Map<String, String> p) {
		String guid = p.get("GUID");
		if (guid == null || guid.isEmpty()) return err("Камера не найдена");
		if (guid.startsWith("FULL")) return err("no slots");
		if (guid.startsWith("PWD")) {
			if (p.get("Password") == null) return err("need password");
			if (!"admin123".equals(p.get("Password"))) return err("bad password");
		} else if (guidPolls.merge(guid, 1, Integer::sum) <= 2)
			return err("camera is offline");
		Camera c = guidCameras.get(guid);
		if (c == null) {
			guidCameras.put(guid, c = new Camera(nextCameraID++, "Камера " + guid, "Новые", 0x50A0F0));
			u.cameras.add(c);
			u.notify.put(c.id, "2,1");
		}
		return "{\"ID\":" + c.id + ",\"Name\":" + q(c.name) + "}";
	}

	static String va(long s) {
		double x = 0.1 + (s % 10) * 0.02;
		return "{\"Algorithm\":\"ParkingSpacesDetection\",\"ParkingSpacesDetectionEvents\":[{\"Cars\":[[" + x + ",0.5,0.15,0.2],[0.6,0.55,0.15,0.2]],"
				+ "\"Zones\":[{\"Segments\":[{\"BoundingRect\":[[0.05,0.45],[0.45,0.45],[0.45,0.8],[0.05,0.8]],\"Empty\":1,\"Count\":2},"
				+ "{\"BoundingRect\":[[0.55,0.45],[0.9,0.45],[0.9,0.8],[0.55,0.8]],\"Empty\":0,\"Count\":0}]}]}]}";
	}

	// ---------------------------------------------------------------- FLV stream (H.264 of I_PCM / P_Skip macroblocks)

	private void stream(HttpExchange ex, Translation t, String token) throws Exception {
		Camera c = t.camera;
		ex.getResponseHeaders().set("Content-Type", "video/x-flv");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		boolean audio = c.audio != 0 && t.speed == 1f;
		o.write(new byte[] {'F', 'L', 'V', 1, (byte) (audio ? 5 : 1), 0, 0, 0, 9, 0, 0, 0, 0});
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		meta.write(new byte[] {2, 0, 10});
		meta.write("onMetaData".getBytes(StandardCharsets.US_ASCII));
		meta.write(new byte[] {8, 0, 0, 0, (byte) (audio ? 5 : 2)});
		amf(meta, "width", W);
		amf(meta, "height", H);
		if (audio) {
			amf(meta, "audiosamplerate", 44100);
			amf(meta, "audiocodecid", c.audio);
			amf(meta, "stereo", -1);
		}
		meta.write(new byte[] {0, 0, 9});
		tag(o, 18, 0, meta.toByteArray());
		byte[] sps = sps(), pps = pps();
		tag(o, 9, 0, new byte[] {0x17, 0, 0, 0, 0, 1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, sps,
				new byte[] {1, 0, (byte) pps.length}, pps);
		if (audio && c.audio == 10) tag(o, 8, 0, new byte[] {(byte) 0xAE, 0, 0x12, 0x08});
		byte[] idr = slice(true, 0, c.color);
		byte[] aacFrame = {(byte) 0xAE, 1, 0x01, 0x00, 0x00, 0x07}, mp3Frame = new byte[209];
		mp3Frame[0] = 0x2E;
		System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x50, (byte) 0xC0}, 0, mp3Frame, 1, 4);
		double step = FRAME_MS * (t.light ? 2 : 1) / (t.speed > 0 ? t.speed : 1f), audioStep = c.audio == 10 ? 1024000.0 / 44100 : 1152000.0 / 44100, audioTs = 0;
		int frames = c.frames > 0 ? c.frames : (int) (LIVE_CAP_MS / step);
		long start = System.currentTimeMillis();
		for (int n = 0; n < frames && !stopped && translations.containsKey(token); n++) {
			int ts = (int) Math.round(n * step);
			for (; audio && audioTs <= ts; audioTs += audioStep) tag(o, 8, (int) Math.round(audioTs), c.audio == 10 ? aacFrame : mp3Frame);
			byte[] nal = n % GOP == 0 ? idr : slice(false, n % GOP, 0);
			tag(o, 9, ts, new byte[] {(byte) (n % GOP == 0 ? 0x17 : 0x27), 1, 0, 0, 0, (byte) (nal.length >> 24), (byte) (nal.length >> 16), (byte) (nal.length >> 8), (byte) nal.length}, nal);
			long wait = start + ts - System.currentTimeMillis();
			if (wait > 0) Thread.sleep(wait);
			out.write(o.toByteArray());
			out.flush();
			o.reset();
		}
	}

	static void amf(ByteArrayOutputStream o, String name, double v) throws IOException {
		o.write(new byte[] {0, (byte) name.length()});
		o.write(name.getBytes(StandardCharsets.US_ASCII));
		if (v < 0) o.write(new byte[] {1, 0});	// boolean false (mono)
		else {
			o.write(0);
			long bits = Double.doubleToLongBits(v);
			for (int i = 56; i >= 0; i -= 8) o.write((int) (bits >> i));
		}
	}

	static void tag(ByteArrayOutputStream o, int type, int ts, byte[]... parts) {
		int size = 0;
		for (byte[] part : parts) size += part.length;
		o.write(type);
		for (int v : new int[] {size >> 16, size >> 8, size, ts >> 16, ts >> 8, ts, ts >> 24, 0, 0, 0}) o.write(v);
		for (byte[] part : parts) o.write(part, 0, part.length);
		for (int i = 24; i >= 0; i -= 8) o.write((size + 11) >> i);
	}

	static class Bits {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int cur, n;
		Bits u(int bits, int v) {
			for (int i = bits - 1; i >= 0; i--) {
				cur = (cur << 1) | ((v >> i) & 1);
				if (++n == 8) { o.write(cur); cur = 0; n = 0; }
			}
			return this;
		}
		Bits ue(int v) { int len = 32 - Integer.numberOfLeadingZeros(v + 1); return u(len - 1, 0).u(len, v + 1); }
		Bits align() { while (n != 0) u(1, 0); return this; }
		byte[] nal() {	// rbsp trailing bits + emulation prevention
			u(1, 1).align();
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			int zeros = 0;
			for (byte b : o.toByteArray()) {
				if (zeros >= 2 && (b & 0xFF) <= 3) { r.write(3); zeros = 0; }
				r.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return r.toByteArray();
		}
	}

	static byte[] sps() {	// Baseline, level 3.0, frame_num 4 bits, POC type 2, 1 ref frame, W x H, no cropping, no VUI
		return new Bits().u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(W / 16 - 1).ue(H / 16 - 1).u(4, 0b1100).nal();
	}

	static byte[] pps() {	// CAVLC, deblocking control present
		return new Bits().u(8, 0x68).ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0b100).nal();
	}

	// IDR: every macroblock I_PCM in the camera's colour; P: all macroblocks skipped
	static byte[] slice(boolean idr, int frameNum, int rgb) {
		int mbs = (W / 16) * (H / 16);
		Bits b = new Bits().u(8, idr ? 0x65 : 0x41).ue(0).ue(idr ? 7 : 5).ue(0).u(4, frameNum % 16);
		if (idr) b.ue(0).u(2, 0);
		else b.u(3, 0);
		b.ue(0).ue(1);
		if (!idr) return b.ue(mbs).nal();
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, bl = rgb & 0xFF;
		int y = 16 + (66 * r + 129 * g + 25 * bl) / 256, cb = 128 + (-38 * r - 74 * g + 112 * bl) / 256, cr = 128 + (112 * r - 94 * g - 18 * bl) / 256;
		for (int i = 0; i < mbs; i++) {
			b.ue(25).align();
			for (int k = 0; k < 384; k++) b.u(8, k < 256 ? y : k < 320 ? cb : cr);
		}
		return b.nal();
	}

	// ---------------------------------------------------------------- PNG

	static byte[] png(int rgb) {
		try {
			int w = 16, h = 9;
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
			z.close();
			o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(o, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
			chunk(o, "IDAT", raw.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return o.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(t);
		crc.update(data);
		for (int i = 24; i >= 0; i -= 8) o.write(data.length >> i);
		o.write(t, 0, t.length);
		o.write(data, 0, data.length);
		for (int i = 24; i >= 0; i -= 8) o.write((int) (crc.getValue() >> i));
	}
}
