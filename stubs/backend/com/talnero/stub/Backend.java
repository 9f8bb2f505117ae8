/*
 * Stand-in for the company backend, which can't be had here: a small working replacement that
 * keeps its data in memory, seeded with nothing but what the run or test gives it.
 * - HTTP (JDK HttpServer on 127.0.0.1): the /ds/opers.* calls and /files/*.jsp endpoints that
 *   the app makes, and the stored uploads served back.
 * - MQTT: an embedded moquette broker with the user/password handed out at login, and the
 *   message centre on VirtualTopic.HYB.Local that relays chat and takes REPLY receipts.
 * The formats are written down in stubs/README.md.
 */
package com.talnero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
	public static final String CENTRE = "VirtualTopic.HYB.Local";
	public static final String BROADCAST = "VirtualTopic.HYB.Broadcast";

	/** A user of one app ("driver" or "huozhu"); its id is mobile-app. */
	public static class User {
		public String mobile, app, pwd, name, head = "", token = "";
		public double balance;
		public String lines = "";
		public JSONObject rz;
		public boolean rzOk;
		public final Set<String> contacts = Collections.synchronizedSet(new java.util.LinkedHashSet<String>());

		public String id() {
			return mobile + "-" + app;
		}
	}

	/** A freight source published by a cargo owner. */
	public static class Source {
		public String seq, ownerId, ownerName, head, from, to, length, type, hwzl, hwtj, hwmc, time, takenBy;

		public String rowid() {
			return seq + "|" + ownerId;
		}

		public String record() {
			return String.join("|", seq, ownerId, from + "-" + to, length, type, hwzl, hwtj, hwmc, ownerName, head, time);
		}
	}

	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final List<Source> sources = Collections.synchronizedList(new ArrayList<Source>());
	/** Last message between two ids, keyed "a|b" with a < b: {from, body, time}. */
	public final Map<String, String[]> lastChats = new ConcurrentHashMap<>();
	/** Relayed messages waiting for a REPLY receipt, by rowid: {topic, payload}. */
	public final Map<String, String[]> unacked = new ConcurrentHashMap<>();
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Every request received: path and parameters. */
	public final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
	public final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	/** The SMS gateway's outbox: the code last sent, by "cat:mobile". Only the phone sees it, not the reply. */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Map<String, String> brokerPasswords = new ConcurrentHashMap<>();
	public String latestVersion = "1.0";
	private final Random random = new Random();
	private int seq = 0;
	private HttpServer http;
	private Server broker;
	private int mqttPort;

	public static Backend start() throws IOException {
		Backend b = new Backend();
		b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		b.http.createContext("/", b::handle);
		b.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		b.http.start();
		try (ServerSocket s = new ServerSocket(0)) {
			b.mqttPort = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(b.mqttPort));
		p.setProperty("allow_anonymous", "false");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("websocket_port", "disabled");
		p.setProperty("netty.epoll", "false");
		b.broker = new Server();
		b.broker.startServer(new MemoryConfig(p), Collections.singletonList(b.new Centre()), null,
				(clientId, user, password) -> password != null && new String(password, StandardCharsets.UTF_8)
						.equals(b.brokerPasswords.get(user)),
				new PermitAllAuthorizatorPolicy());
		return b;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public int mqttPort() {
		return mqttPort;
	}

	public void stop() {
		http.stop(0);
		broker.stopServer();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- what an operator or another user does -------------------------------------------

	public User addUser(String mobile, String app, String pwd, String name) {
		User u = new User();
		u.mobile = mobile;
		u.app = app;
		u.pwd = pwd;
		u.name = name;
		users.put(u.id(), u);
		return u;
	}

	public synchronized Source addSource(User owner, String from, String to, String length, String type, String hwzl,
			String hwtj, String hwmc) {
		Source s = new Source();
		s.seq = "S" + (++seq);
		s.ownerId = owner.id();
		s.ownerName = owner.name;
		s.head = owner.head;
		s.from = from;
		s.to = to;
		s.length = length;
		s.type = type;
		s.hwzl = hwzl;
		s.hwtj = hwtj;
		s.hwmc = hwmc;
		s.time = now();
		sources.add(s);
		return s;
	}

	/** A notice (title\3content\3type\3detail) to one user's topic. */
	public void sendNotice(String toId, String title, String content, String type, String detail) {
		deliver("VirtualTopic.HYB." + toId, "NOTIFY", title + "\3" + content + "\3" + type + "\3" + detail);
	}

	/** An advert to every user: from\3category\3text, the text's last "|" part is its summary. */
	public void sendAdvert(String category, String text) {
		deliver(BROADCAST, "PUB", CENTRE + "\3" + category + "\3" + text);
	}

	/** The certification result for one user. */
	public void sendRzResult(String toId, boolean ok) {
		User u = users.get(toId);
		if (u != null)
			u.rzOk = ok;
		deliver("VirtualTopic.HYB." + toId, "RZ", CENTRE + "\3" + (ok ? "ok" : "fail") + "\3" + (ok ? "认证通过" : "认证未通过"));
	}

	/** Publishes rowid\2type\2time\2body to a topic and waits for its receipt. */
	public synchronized String deliver(String topic, String type, String body) {
		String rowid = "M" + (++seq);
		String payload = rowid + "\2" + type + "\2" + now() + "\2" + body;
		unacked.put(rowid, new String[] { topic, payload });
		publish(topic, payload);
		return rowid;
	}

	private void publish(String topic, String payload) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
				.payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "centre");
	}

	/** The message centre: relays chat to the topic in "to", takes REPLY receipts. */
	class Centre extends AbstractInterceptHandler {
		@Override
		public String getID() {
			return "centre";
		}

		@Override
		public void onSubscribe(InterceptSubscribeMessage msg) {
			subscriptions.add(msg.getClientID() + " " + msg.getTopicFilter());
			// a user's own topic gets again what still waits for its receipt
			if (!BROADCAST.equals(msg.getTopicFilter()))
				for (String[] m : unacked.values())
					if (m[0].equals(msg.getTopicFilter()))
						publish(m[0], m[1]);
		}

		@Override
		public void onPublish(InterceptPublishMessage msg) {
			if (!CENTRE.equals(msg.getTopicName()))
				return;
			String text = msg.getPayload().toString(StandardCharsets.UTF_8);
			String[] f = text.split("\2", -1);
			if (f[0].equals("REPLY") && f.length >= 4) {
				unacked.remove(f[3]);
			} else if (f.length >= 4) {
				String from = f[1], to = f[2];
				String peer = to.substring("VirtualTopic.HYB.".length());
				String[] body = f[3].split("\3", -1);
				lastChats.put(pair(from, peer), new String[] { from, body[body.length - 1], now() });
				deliver(to, f[0], f[3]);
			}
		}

		@Override
		public void onSessionLoopError(Throwable error) {
			error.printStackTrace();
		}
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	// ---- HTTP --------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		String path = URI.create(ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/")).getPath();
		byte[] reply;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, byte[]> parts = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (ctype != null && ctype.startsWith("multipart/form-data")) {
				multipart(body, ctype.substring(ctype.indexOf("boundary=") + 9), p, parts);
			} else {
				parse(new String(body, StandardCharsets.UTF_8), p);
			}
			requests.add(new String[] { path, new JSONObject(p).toString() });
			if (files.containsKey(path.substring(1))) {
				reply = files.get(path.substring(1));
				type = "application/octet-stream";
			} else {
				Object r = answer(path, p, parts);
				if (r == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				reply = r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, reply.length);
		ex.getResponseBody().write(reply);
		ex.close();
	}

	private Object answer(String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		JSONObject r = new JSONObject().put("__method", name).put("success", "false");
		User me = users.get(p.get("mobile") + "-" + p.getOrDefault("app", "driver"));
		boolean authed = me != null && !me.token.isEmpty() && me.token.equals(p.get("token"));
		switch (name) {
		case "opers.getSms": {
			String code = String.format("%04d", random.nextInt(10000));
			smsCodes.put(p.get("cat") + ":" + p.get("mobile"), code);
			System.out.println("SMS to " + p.get("mobile") + ": " + code);
			return r.put("success", "true").put("mobile", p.get("mobile"));
		}
		case "opers.regMobileUser": {
			r.put("sms", p.get("sms")).put("app", p.get("app")).put("mobile", p.get("mobile"));
			if (!checkSms("reg", p))
				return r.put("message", "验证码错误");
			if (me != null)
				return r.put("message", "该手机号已注册");
			addUser(p.get("mobile"), p.get("app"), p.get("newpwd"), p.get("mobile"));
			return r.put("success", "true");
		}
		case "opers.execResetPwd":
			if (me == null)
				return r.put("message", "用户不存在");
			if (!checkSms("login", p))
				return r.put("message", "验证码错误");
			me.pwd = p.get("newpwd");
			me.token = "";
			return r.put("success", "true");
		case "opers.execLogin": {
			boolean ok = me != null && (p.containsKey("pwd") ? me.pwd.equals(p.get("pwd")) : authed);
			if (!ok)
				return r.put("message", me == null ? "用户不存在" : p.containsKey("pwd") ? "密码错误" : "登录已失效");
			me.token = UUID.randomUUID().toString().replace("-", "");
			brokerPasswords.put(me.id(), me.token);
			return r.put("success", "true").put("mobile", me.mobile).put("username", me.name).put("token", me.token)
					.put("server", "127.0.0.1").put("port", String.valueOf(mqttPort)).put("user", me.id())
					.put("password", me.token).put("head", me.head).put("charge_percent", "0.05").put("ready", "1")
					.put("lines", me.lines).put("line_counts", lineCounts(me.lines)).put("rz", me.rzOk ? "ok" : "no");
		}
		case "opers.getVersion":
			return r.put("success", "true").put("version", latestVersion).put("url", "https://app.example/files/driver.apk");
		}
		if (!authed) {
			return name.endsWith(".jsp") || name.startsWith("opers.") ? r.put("message", "登录已失效") : null;
		}
		switch (name) {
		case "opers.execSettings":
			me.name = p.get("name");
			if (!p.get("head").isEmpty())
				me.head = p.get("head");
			return r.put("success", "true").put("name", me.name).put("head", p.get("head"));
		case "opers.searchRows": {
			JSONArray items = new JSONArray();
			if ("mobile_users".equals(p.get("table"))) {
				for (User u : users.values())
					if (u.mobile.contains(p.get("type")))
						items.put(new JSONObject().put("rowid", "user:" + u.id()).put("username", u.name).put("head", u.head));
			} else if ("rz_request".equals(p.get("table"))) {
				User u = users.get(p.get("type"));
				if (u != null && u.rz != null)
					items.put(u.rz);
			}
			return r.put("success", "true").put("items", items);
		}
		case "opers.addContact":
			me.contacts.add(p.get("contact"));
			return r.put("success", "true").put("contact", p.get("contact"));
		case "opers.delContact":
			me.contacts.remove(p.get("contact"));
			return r.put("success", "true").put("contact", p.get("contact"));
		case "opers.listContacts":
			return r.put("success", "true").put("contacts", contactsOf(me));
		case "opers.saveLines":
			me.lines = p.get("lines");
			return r.put("success", "true").put("lines", me.lines).put("line_counts", lineCounts(me.lines));
		case "opers.accountRequest":
			return account(me, p, r);
		case "balance.jsp":
			return String.valueOf(me.balance);
		case "query_sources.jsp": {
			Pattern line = Pattern.compile(p.get("line"));
			Pattern excludes = p.containsKey("excludes") ? Pattern.compile(p.get("excludes")) : null;
			JSONArray a = new JSONArray();
			for (Source s : openSources())
				if (line.matcher(s.record()).matches() && (excludes == null || excludes.matcher(s.record()).matches()))
					a.put(s.record());
			return a;
		}
		case "list_line_sources.jsp": {
			JSONArray a = new JSONArray();
			for (Source s : openSources())
				if (onLine(s, p.get("line")))
					a.put(s.record());
			return a;
		}
		case "create_yd.jsp":
			for (Source s : openSources()) {
				if (s.rowid().equals(p.get("rowid"))) {
					s.takenBy = me.id();
					deliver(BROADCAST, "TAKEN", me.id() + "\3TAKEN\3" + s.rowid());
					return r.put("success", "true").put("rowid", s.rowid()).put("message", "接单成功");
				}
			}
			return r.put("message", "货源已被接或不存在");
		case "image_upload.jsp":
		case "msg_image_upload.jsp": {
			String dir = "upload/" + me.id() + "/" + System.nanoTime() + "/";
			String first = null;
			int size = 0;
			for (Map.Entry<String, byte[]> e : parts.entrySet()) {
				files.put(dir + e.getKey(), e.getValue());
				first = first == null ? e.getKey() : first;
				size = e.getValue().length;
			}
			if ("request".equals(p.get("type"))) {
				me.rz = new JSONObject(p).put("file_dir", dir.substring(0, dir.length() - 1)).put("req_time", now());
			}
			String dest = dir + p.getOrDefault("fileName", first);
			return r.put("success", true).put("size", size).put("destfile", dest).put("name", first);
		}
		}
		return null;
	}

	private boolean checkSms(String cat, Map<String, String> p) {
		String code = smsCodes.get(cat + ":" + p.get("mobile"));
		return code != null && code.equals(p.get("sms"));
	}

	private List<Source> openSources() {
		List<Source> open = new ArrayList<>();
		synchronized (sources) {
			for (Source s : sources)
				if (s.takenBy == null)
					open.add(s);
		}
		return open;
	}

	/** A line "prov city-prov city" holds sources from its start city to its destination city. */
	private boolean onLine(Source s, String line) {
		String[] ends = line.split("-");
		if (ends.length < 2)
			return false;
		String start = ends[0].substring(ends[0].lastIndexOf(' ') + 1);
		String dest = ends[1].substring(ends[1].lastIndexOf(' ') + 1);
		return s.from.startsWith(start) && s.to.startsWith(dest);
	}

	private JSONObject lineCounts(String lines) throws Exception {
		JSONObject o = new JSONObject();
		for (String line : lines.split(",")) {
			if (line.isEmpty())
				continue;
			int n = 0;
			for (Source s : openSources())
				if (onLine(s, line))
					n++;
			o.put(line, n);
		}
		return o;
	}

	/** Contacts the user added (rowid me|other) and users who added the user (rowid other|me). */
	private JSONObject contactsOf(User me) throws Exception {
		JSONObject o = new JSONObject();
		for (User u : users.values()) {
			boolean mine = me.contacts.contains(u.id());
			if (!mine && !u.contacts.contains(me.id()))
				continue;
			String[] last = lastChats.get(pair(me.id(), u.id()));
			JSONObject c = new JSONObject().put("rowid", mine ? me.id() + "|" + u.id() : u.id() + "|" + me.id())
					.put("name", u.name).put("head", u.head).put("data:to", u.id()).put("data:to_name", u.name)
					.put("data:time", last != null ? last[2] : now());
			if (last != null)
				c.put("data:body", last[1]);
			o.put(u.id(), c);
		}
		return o;
	}

	/** Paying a deposit (DEPS) or cashing out (CASH) takes the amount from the balance. */
	private JSONObject account(User me, Map<String, String> p, JSONObject r) throws Exception {
		double amount = Double.parseDouble(p.get("amount"));
		r.put("type", p.get("type")).put("amount", amount);
		if (amount <= 0 || amount > me.balance)
			return r.put("message", "余额不足").put("balance", me.balance);
		me.balance -= amount;
		return r.put("success", "true").put("balance", me.balance);
	}

	private static void parse(String q, Map<String, String> p) throws Exception {
		if (q == null || q.isEmpty())
			return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> parts) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename="))
				parts.put(name, bytes);
			else
				p.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
