/*
 * Stand-in for the school's web service, which can't be had here: a small working replacement of
 * every path the app's managers call, for the tests and the start command. Form POSTs (UTF-8) in,
 * one-line JSON out (non-ASCII characters escaped, so any reader charset works). State lives in
 * memory, seeded from a data file; reset() reloads it.
 *
 * Use: SchoolServer.start(18080) (a second call for a running port gives a handle to the running
 * server, even one started by another class loader or process: its reset() and stop() then go
 * through the control paths stub/reset and stub/stop), baseUrl(), reset(), stop().
 * By hand: java ... stub.SchoolServer [port], from the project root.
 *
 * The data file: System property "stub.data", else stubs/server/school.json (relative to the
 * working directory). One JSON object of tables: users, schools, students (each with its
 * "subject" and "group2student" lists), message, notice, homework, reply (homework_reply rows),
 * leave, attendance (with inPicUrl, outPicUrl), calendar. Rows hold the keys the app's managers
 * read; a key left out takes the default of TABLES below. Besides:
 * - a string "@N" is the date N days from the day the seed is loaded (yyyy-MM-dd), "@mK/D" day D
 *   of the month K months from that day's month (day clamped to the month), either optionally
 *   followed by a time: "@-1 08:30:00";
 * - "{base}" in a string is this server's base URL; every such "{base}files/..." URL is served
 *   (a .png as a small generated picture, anything else as a short text);
 * - "updated" is not written: every seeded row gets the load moment (Unix seconds), and each change
 *   a later one;
 * - a notice has "no" (its number) instead of "id": the id is that number followed by the student
 *   id left-padded to 5 with '0' (notice 11 of student 1001 is 1101001); its noticeFieldAnswer and
 *   attachments are written as JSON arrays and sent as text; "expire" is worked out from expiryDate;
 * - a calendar entry's days are every day from sDate to eDate.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {

	/** Each table's keys; "key=value" gives the value a seeded row that leaves the key out takes. */
	private static final String[][] TABLES = {
		{ "users", "id name areaCode tel password updated status=1" },
		{ "schools", "id name enName areaCode tel link address attachmentPath schoolPic calendar schoolCalendar updated homeworkSignature=0 modules" },
		{ "students", "id studentName schoolId userId groupName classNo updated photo balance" },
		{ "message", "id studentId content pushType refId=0 updated publishDate groupName m2sStatus=0 sender" },
		{ "notice", "id groupName studentId title content code fileName attachment attachmentPath attachmentUrl updated publishDate signDate"
				+ " n2sStatus=1 n2sUpdated=0 expiryDate expire=0 needReply=1 noticeFieldAnswer=[] sender attachments" },
		{ "homework", "id studentId title subjectId=0 groupId=0 fileName attachment attachmentPath attachmentUrl publishDate handinDate updated missing=0 remark marks groupName" },
		{ "reply", "id studentId publishDate userId status=1 updated" },
		{ "leave", "id studentId content startDate ampmStartDate endDate ampmEndDate remark leaveType=0 created updated status=0 sta=0" },
		{ "attendance", "id studentId payDate leaveType=0 inDate=0000-00-00 inTime inPic outDate=0000-00-00 outTime outPic exempt=0 remark late=0 early=0 status=1 updated inPicUrl outPicUrl" },
		{ "calendar", "id type title schoolId sDate eDate created updated" },
	};
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Map<Integer, SchoolServer> running = new HashMap<>();

	private final int port;
	private HttpServer http; // null once stopped
	private boolean remote; // a handle to a server started elsewhere (another class loader or process)
	private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "school-server");
		t.setDaemon(true);
		return t;
	});
	private JSONObject db;
	private LocalDate today;
	private long clock;
	private final Set<String> files = new HashSet<>();

	private SchoolServer(int port) {
		this.port = port;
	}

	public static synchronized SchoolServer start(int port) {
		SchoolServer s = running.get(port);
		if (s == null) {
			s = new SchoolServer(port);
			try {
				s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (BindException e) {
				s.remote = true; // the port is taken: a school server started elsewhere runs there
			} catch (IOException e) {
				throw new IllegalStateException("school server: " + e, e);
			}
			if (!s.remote) {
				try {
					s.reset();
				} catch (RuntimeException e) {
					s.http.stop(0);
					throw e;
				}
				s.http.createContext("/", s::handle);
				s.http.setExecutor(s.workers);
				s.http.start();
			}
			running.put(port, s);
		}
		return s;
	}

	public String baseUrl() {
		return "http://localhost:" + port + "/";
	}

	/** Reloads the state from the data file, with its dates counted from today. */
	public synchronized void reset() {
		if (remote) {
			control("stub/reset");
			return;
		}
		try {
			String path = System.getProperty("stub.data", "stubs/server/school.json");
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			today = LocalDate.now();
			files.clear();
			seed = (JSONObject) expand(seed);
			long base = tick();
			for (String[] table : TABLES) {
				JSONArray rows = seed.optJSONArray(table[0]);
				if (rows == null) {
					rows = new JSONArray();
					seed.put(table[0], rows);
				}
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					row.put("updated", base);
					if (table[0].equals("notice")) {
						row.put("id", String.format("%d%05d", row.getInt("no"), row.getInt("studentId")));
						row.remove("no");
						row.put("expire", LocalDate.parse(row.getString("expiryDate")).isBefore(today) ? 1 : 0);
						for (String text : new String[] { "noticeFieldAnswer", "attachments" }) {
							if (row.has(text)) {
								row.put(text, row.get(text).toString());
							}
						}
					} else if (table[0].equals("calendar")) {
						JSONArray days = new JSONArray();
						LocalDate end = LocalDate.parse(row.getString("eDate"));
						for (LocalDate d = LocalDate.parse(row.getString("sDate")); !d.isAfter(end); d = d.plusDays(1)) {
							days.put(new JSONObject().put("sDate", d.toString()));
						}
						row.put("id", row.getString("id"));
						row.put("days", days);
					}
					for (String key : table[1].split(" ")) {
						String[] kv = key.split("=", 2);
						if (!row.has(kv[0])) {
							row.put(kv[0], kv.length > 1 ? kv[1] : "");
						}
					}
				}
			}
			db = seed;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("school server: bad data file: " + e, e);
		}
	}

	public synchronized void stop() {
		if (remote) {
			control("stub/stop");
		} else if (http != null) {
			http.stop(0);
			workers.shutdown();
			http = null;
			notifyAll();
		}
		synchronized (SchoolServer.class) {
			running.remove(port);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("school server at " + s.baseUrl() + (s.remote ? " is already running" : ""));
		synchronized (s) {
			while (s.http != null) {
				s.wait(); // until stop()
			}
		}
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (path.startsWith("files/")) {
				if (files.contains(path)) {
					type = path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
					body = path.endsWith(".png") ? png(path) : ("Attachment " + path.substring(path.lastIndexOf('/') + 1)
							+ "\nServed by the stand-in school server.\n").getBytes(StandardCharsets.UTF_8);
				} else {
					status = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
				}
			} else {
				Object answer;
				Map<String, String> p = form(ex);
				synchronized (this) {
					answer = route(path, p);
				}
				if (answer == null) {
					status = 404;
					answer = result(0, "Unknown path: " + path);
				}
				body = ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = ascii(String.valueOf(e)).getBytes(StandardCharsets.US_ASCII);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		if (path.equals("stub/stop")) {
			new Thread(this::stop).start();
		}
	}

	private Object route(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "student/login":
			return login(p);
		case "message/getNew5":
			return changes(p, "message");
		case "message/updateIsRead":
			return markRead("message", p.get("messageId"), "m2sStatus");
		case "notice/getNew4":
			return changes(p, "notice");
		case "notice/updateIsRead":
			return markRead("notice", p.get("noticeId"), "n2sStatus");
		case "notice/updateAnswer3":
			return answerNotice(p);
		case "homework/getNew":
			return changes(p, "homework", "reply");
		case "homework/sign":
			return signHomework(p);
		case "leave/getUpdate":
			return newer("leave", "studentId", p.get("studentId"), since(p));
		case "leave/create":
			return createLeave(p);
		case "attendance/getNew":
			return changes(p, "attendance");
		case "calendar/getNew4":
			return newer("calendar", "schoolId", p.get("schoolId"), since(p));
		case "user/resetPasswd":
			return resetPassword(p);
		case "stub/reset":
			reset();
			return result(1, "reset");
		case "stub/stop":
			return result(1, "stopping");
		default:
			return null;
		}
	}

	// ---- the paths

	private JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject user = find("users", "tel", p.get("admissionCode"));
		if (user == null || !user.getString("password").equals(p.get("passwd"))) {
			return result(0, "Wrong phone number or password");
		}
		JSONArray students = new JSONArray();
		for (JSONObject s : rows("students")) {
			if (s.getString("userId").equals(user.getString("id"))) {
				students.put(new JSONObject(s.toString()).put("school", find("schools", "id", s.getString("schoolId"))));
			}
		}
		return result(1, "Login success").put("user", user).put("student", students);
	}

	/** {table: rows of the posted student newer than the posted updated, ..., "updated": newest}. */
	private JSONObject changes(Map<String, String> p, String... tables) throws JSONException {
		long since = since(p);
		long updated = since;
		JSONObject answer = new JSONObject();
		for (String table : tables) {
			JSONArray rows = newer(table, "studentId", p.get("studentId"), since);
			for (int i = 0; i < rows.length(); i++) {
				updated = Math.max(updated, rows.getJSONObject(i).getLong("updated"));
			}
			answer.put(table, rows);
		}
		return answer.put("updated", updated);
	}

	private JSONArray newer(String table, String key, String value, long since) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject row : rows(table)) {
			if (row.getString(key).equals(value) && row.getLong("updated") > since) {
				out.put(row);
			}
		}
		return out;
	}

	private JSONObject markRead(String table, String id, String statusKey) throws JSONException {
		JSONObject row = find(table, "id", id);
		if (row == null) {
			return result(0, "Not found");
		}
		// 6 (replied) is past read, so it stays
		if (!row.getString(statusKey).equals("4") && !row.getString(statusKey).equals("6")) {
			row.put(statusKey, "4").put("updated", tick());
		}
		return result(1, "OK");
	}

	private JSONObject answerNotice(Map<String, String> p) throws JSONException {
		JSONObject notice = find("notice", "id", p.get("noticeId"));
		if (notice == null) {
			return result(0, "Notice not found");
		}
		if (!passwordOk(p, "password")) {
			return result(0, "Wrong password");
		}
		JSONArray fields = new JSONArray(notice.getString("noticeFieldAnswer"));
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			String answer = p.get("answer[" + field.getString("id") + "]");
			field.put("answer", answer == null ? "" : answer);
		}
		long now = tick();
		notice.put("noticeFieldAnswer", fields.toString()).put("n2sStatus", "6").put("n2sUpdated", String.valueOf(now))
				.put("signDate", LocalDateTime.now().format(TIME)).put("updated", now);
		JSONObject reply = new JSONObject().put("n2sStatus", "6").put("n2sUpdated", String.valueOf(now))
				.put("noticeFieldAnswer", notice.getString("noticeFieldAnswer"));
		return result(1, "Reply received").put("notice", reply);
	}

	private JSONObject signHomework(Map<String, String> p) throws JSONException {
		if (!passwordOk(p, "password")) {
			return result(0, "Wrong password");
		}
		String date = p.get("publishDate");
		if (!isDate(date)) {
			return result(0, "Bad date");
		}
		JSONObject reply = null;
		for (JSONObject r : rows("reply")) {
			if (r.getString("studentId").equals(p.get("studentId")) && r.getString("publishDate").equals(date)) {
				reply = r;
			}
		}
		if (reply == null) {
			reply = new JSONObject().put("id", nextId("reply")).put("studentId", p.get("studentId")).put("publishDate", date);
			db.getJSONArray("reply").put(reply);
		}
		reply.put("userId", user(p).getString("id")).put("status", "2").put("updated", tick());
		return result(1, "Homework signed");
	}

	private JSONObject createLeave(Map<String, String> p) throws JSONException {
		if (!passwordOk(p, "password")) {
			return result(0, "Wrong password");
		}
		String content = p.get("Leave[content]"), start = p.get("Leave[startDate]"), end = p.get("Leave[endDate]");
		if (content == null || content.trim().isEmpty()) {
			return result(0, "Please give the reason");
		}
		if (!isDate(start) || !isDate(end) || LocalDate.parse(end).isBefore(LocalDate.parse(start))) {
			return result(0, "Please give a start date and an end date on or after it");
		}
		JSONObject leave = new JSONObject().put("id", String.valueOf(nextId("leave"))).put("studentId", p.get("studentId"))
				.put("content", content).put("startDate", start).put("ampmStartDate", p.getOrDefault("Leave[ampmStartDate]", ""))
				.put("endDate", end).put("ampmEndDate", p.getOrDefault("Leave[ampmEndDate]", "")).put("remark", "")
				.put("leaveType", p.getOrDefault("Leave[leaveType]", "0")).put("created", LocalDateTime.now().format(TIME))
				.put("updated", tick()).put("status", "0").put("sta", "0");
		db.getJSONArray("leave").put(leave);
		return result(1, "Leave application sent").put("leave", leave);
	}

	private JSONObject resetPassword(Map<String, String> p) throws JSONException {
		JSONObject user = user(p);
		String newPw = p.get("NewPw");
		if (user == null || !user.getString("password").equals(p.get("currentPw"))) {
			return result(0, "The current password is wrong");
		}
		if (newPw == null || newPw.length() < 6) {
			return result(0, "The new password needs at least 6 characters");
		}
		user.put("password", newPw).put("updated", tick());
		return result(1, "Password changed");
	}

	// ---- helpers

	/** The account of the posted student, else of the posted userId. */
	private JSONObject user(Map<String, String> p) throws JSONException {
		JSONObject student = find("students", "id", p.get("studentId"));
		return find("users", "id", student != null ? student.getString("userId") : p.get("userId"));
	}

	private boolean passwordOk(Map<String, String> p, String key) throws JSONException {
		JSONObject user = user(p);
		return user != null && user.getString("password").equals(p.get(key));
	}

	private Iterable<JSONObject> rows(String table) throws JSONException {
		JSONArray a = db.getJSONArray(table);
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject row : rows(table)) {
			if (row.getString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private int nextId(String table) throws JSONException {
		int max = 0;
		for (JSONObject row : rows(table)) {
			max = Math.max(max, row.getInt("id"));
		}
		return max + 1;
	}

	/** A Unix second later than any handed out before, so each change is newer than the last. */
	private long tick() {
		clock = Math.max(clock + 1, Instant.now().getEpochSecond());
		return clock;
	}

	private static long since(Map<String, String> p) {
		try {
			return Long.parseLong(p.get("updated"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isDate(String s) {
		try {
			LocalDate.parse(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static JSONObject result(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	/** Expands "@..." dates and "{base}" in every string of the seed, noting the files it names. */
	private Object expand(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (String k : new HashSet<>(iterate(o.keys()))) {
				o.put(k, expand(o.get(k)));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, expand(a.get(i)));
			}
		} else if (v instanceof String) {
			String s = ((String) v).replace("{base}", baseUrl());
			if (s.startsWith(baseUrl() + "files/")) {
				files.add(s.substring(baseUrl().length()));
			}
			return s.startsWith("@") ? date(s.substring(1)) : s;
		}
		return v;
	}

	private static Set<String> iterate(Iterator<String> it) {
		Set<String> set = new HashSet<>();
		it.forEachRemaining(set::add);
		return set;
	}

	private String date(String s) {
		String[] part = s.split(" ", 2);
		LocalDate d;
		if (part[0].startsWith("m")) {
			String[] md = part[0].substring(1).split("/");
			YearMonth ym = YearMonth.from(today).plusMonths(Integer.parseInt(md[0]));
			d = ym.atDay(Math.min(Integer.parseInt(md[1]), ym.lengthOfMonth()));
		} else {
			d = today.plusDays(Integer.parseInt(part[0]));
		}
		return d + (part.length > 1 ? " " + part[1] : "");
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	private static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	/** A 16x16 PNG of one colour picked from the name. */
	private static byte[] png(String name) throws IOException {
		int size = 16, rgb = name.hashCode() | 0x808080;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			pixels.writeTo(z);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** Posts a control path to the server running on this port (started elsewhere). */
	private void control(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
			c.setRequestMethod("POST");
			if (c.getResponseCode() != 200) {
				throw new IllegalStateException("school server: " + path + " gave " + c.getResponseCode());
			}
			c.getInputStream().close();
		} catch (IOException e) {
			throw new IllegalStateException("school server: " + path + ": " + e, e);
		}
	}
}
