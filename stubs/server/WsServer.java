// Stand-in for the app's web service (SOAP 1.1, namespace http://mypack/, POST /app/AppWebService),
// for the SIP server's certificate download (GET /cert.pem) and for the translation service
// (GET /translate?q=&source=&target=). State is kept in memory; the registration SMS is a log line.
// Run from the project root: java stubs/server/WsServer.java
// Properties: ws.port (8086), sip.proxy (127.0.0.1:5060), ws.dir (stubs/server: ca.pem, services.json).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WsServer {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final SecureRandom RND = new SecureRandom();

	static class User {
		String key, nick, webClient, trKey, info;
		boolean online;
		long lastSeen;
	}

	static class Group {
		String name, owner;
		Set<String> members = new LinkedHashSet<>();
	}

	static final Map<String, User> users = new HashMap<>();
	static final Map<String, String[]> pending = new HashMap<>(); // number -> {privatekey, nick, code}
	static final Map<String, String> devices = new HashMap<>(); // number -> IMEI/simId
	static final Map<Integer, Group> groups = new HashMap<>(); // manual groups
	static final Map<Integer, String> services = new LinkedHashMap<>(); // service group id -> its JSON object
	static final List<Map<String, String>> serviceMembers = new ArrayList<>();
	static final Map<String, List<String>> inbox = new HashMap<>(), missed = new HashMap<>(), walls = new HashMap<>();
	static final Map<String, String> files = new HashMap<>();
	static int nextGroupId = 1;
	static String dir, sipHost;
	static int sipPort;

	public static void main(String[] args) throws Exception {
		dir = System.getProperty("ws.dir", "stubs/server");
		String[] proxy = System.getProperty("sip.proxy", "127.0.0.1:5060").split(":");
		sipHost = proxy[0];
		sipPort = proxy.length > 1 ? Integer.parseInt(proxy[1]) : 5060;
		loadServices();
		int port = Integer.getInteger("ws.port", 8086);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/AppWebService", WsServer::soap);
		server.createContext("/cert.pem", x -> reply(x, 200, "application/x-pem-file", Files.readAllBytes(Path.of(dir, "ca.pem"))));
		server.createContext("/translate", WsServer::translate);
		server.start();
		System.out.println("WsServer listening on http://127.0.0.1:" + port + "/app/AppWebService");
	}

	// services.json: a JSON array of flat objects; groups have "groupid", members have "member" and "groupid".
	static void loadServices() throws IOException {
		Matcher obj = Pattern.compile("\\{[^{}]*\\}").matcher(Files.readString(Path.of(dir, "services.json")));
		while (obj.find()) {
			Map<String, String> m = new HashMap<>();
			Matcher f = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(obj.group());
			while (f.find())
				m.put(f.group(1), f.group(2) != null ? f.group(2) : f.group(3));
			if (m.containsKey("member"))
				serviceMembers.add(m);
			else
				services.put(Integer.parseInt(m.get("groupid")), obj.group());
		}
		for (int id : services.keySet())
			nextGroupId = Math.max(nextGroupId, id + 1); // manual ids never clash with service ids
	}

	static synchronized void soap(HttpExchange x) throws IOException {
		var f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		byte[] request = x.getRequestBody().readAllBytes(); // read it all: unread bytes make close() reset the connection
		Node op;
		try {
			op = element(f.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
		} catch (Exception e) {
			throw new IOException(e);
		}
		Map<String, String> p = new LinkedHashMap<>();
		for (Node n = element(op.getFirstChild()); n != null; n = element(n.getNextSibling()))
			p.put(n.getLocalName(), n.getTextContent());
		String name = op.getLocalName(), result = call(name, p);
		String first = p.isEmpty() ? "" : p.values().iterator().next();
		String shown = result == null ? "FAULT" : result.length() > 80 ? result.substring(0, 80) + "..." : result;
		System.out.println(("SOAP " + name + "(" + first + ") -> " + shown).replaceAll("\\s+", " "));
		String body = result == null
				? "<S:Fault><faultcode>S:Server</faultcode><faultstring>no result for " + name + "</faultstring></S:Fault>"
				: "<ns2:" + name + "Response xmlns:ns2=\"http://mypack/\"><return>" + xml(result) + "</return></ns2:" + name + "Response>";
		reply(x, result == null ? 500 : 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>" + body + "</S:Body></S:Envelope>").getBytes(UTF_8));
	}

	// "10.0" > "6.2": dot-separated numbers, part by part
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	static Node element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return n;
	}

	/** One operation; null answers with a SOAP fault. */
	static String call(String op, Map<String, String> p) {
		String me = first(p, "myNum", "name", "telNo", "telno", "Source");
		String key = first(p, "privatekey", "privateKey");
		User u = users.get(me);
		if (u != null && !u.key.equals(key))
			u = null;
		if (u != null)
			u.lastSeen = System.currentTimeMillis(); // a user's own calls tell when it was last seen
		switch (op) {
		case "isUserDefined":
			return users.containsKey(me) || devices.containsKey(me) ? "1" : "0";
		case "insert":
			devices.put(me, p.get("IMEI") + "/" + p.get("simId"));
			return "1";
		case "RegisterMe": {
			String code = String.format("%06d", RND.nextInt(1000000));
			pending.put(me, new String[] { key, p.get("nick"), code });
			System.out.println("SMS code for " + me + ": " + code);
			return "1";
		}
		case "RegisterMeWithKeysv2": {
			String[] reg = pending.get(me);
			if (reg == null || !reg[2].equals(p.get("publickey")))
				return "0";
			pending.remove(me);
			User nu = users.computeIfAbsent(me, k -> new User());
			nu.key = key;
			nu.nick = reg[1];
			devices.put(me, p.get("IMEI") + "/" + p.get("simId"));
			return "1";
		}
		case "getMessagesV02": {
			List<String> l = u == null ? null : inbox.remove(me);
			return l == null ? "none" : "{\"messages\":[" + String.join(",", l) + "]}";
		}
		case "GetMissedCall": {
			List<String> l = u == null ? null : missed.remove(me);
			return l == null ? "none" : String.join("@@@", l);
		}
		case "setFile":
		case "getFile":
			if (u == null)
				return null;
		}
		if (u == null)
			return op.equals("checkStatusV02") ? "" : "0";
		switch (op) {
		case "checkStatusV02": {
			StringBuilder sb = new StringBuilder();
			for (String n : p.get("telNo").split("%"))
				sb.append(users.containsKey(n) ? '1' : '0');
			return p.get("telNo").isEmpty() ? "" : sb.toString();
		}
		case "SetStatus":
			u.online = "1".equals(p.get("status"));
			return "1";
		case "getUserStatus": {
			User r = users.get(p.get("remoteNumber"));
			return r == null || r.lastSeen == 0 ? "0" : r.online ? "1" : "" + r.lastSeen;
		}
		case "setMessageV02":
			for (String to : recipients(p.get("Source"), p.get("Destination"))) {
				inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(stamp(p.get("body")));
				notifySip(to);
			}
			return "1";
		case "SetMissedCall": {
			String date = new java.sql.Timestamp(System.currentTimeMillis() / 1000 * 1000).toString();
			for (String to : recipients(me, p.get("Destination")))
				missed.computeIfAbsent(to, k -> new ArrayList<>()).add(me + "%%%" + date);
			return "1";
		}
		case "sendWallMessage":
			walls.computeIfAbsent(me, k -> new ArrayList<>()).add(p.get("Destination"));
			return "1";
		case "GettrKey":
			if (u.trKey == null)
				u.trKey = Long.toString(RND.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
			return u.trKey;
		case "updateUserInfo":
			u.info = p.get("osVersion") + "/" + p.get("appVersion") + "/" + p.get("deviceInfo");
			if (compareVersions(p.get("appVersion"), System.getProperty("ws.minAppVersion", "6.2")) >= 0)
				return "1";
			return "{\"response\":\"200\",\"message\":\"Version " + p.get("appVersion") + " is no longer supported, please update.\"}";
		case "registerWebClient":
			u.webClient = p.get("webclientid");
			return "1";
		case "createManualGroup": {
			Group g = new Group();
			g.name = p.get("groupName");
			g.owner = p.get("creator");
			g.members.add(g.owner);
			g.members.addAll(list(p.get("members")));
			groups.put(nextGroupId, g);
			return "" + nextGroupId++;
		}
		case "updateManualGroup": {
			Group g = groups.get(Integer.parseInt(p.get("groupId")));
			if (g == null || !g.members.contains(p.get("updater")))
				return "0";
			g.members.clear();
			g.members.add(p.get("updater"));
			g.members.addAll(list(p.get("members")));
			return "1";
		}
		case "leaveManualGroup": {
			int id = Integer.parseInt(p.get("groupID"));
			Group g = groups.get(id);
			if (g == null)
				return "0";
			g.members.remove(p.get("member"));
			if (g.members.isEmpty())
				groups.remove(id);
			return "1";
		}
		case "getManuelGroup": {
			List<String> l = new ArrayList<>();
			groups.forEach((id, g) -> {
				if (g.members.contains(me))
					l.add(json("groupid", id, "groupname", g.name, "icon", "", "owner", g.owner));
			});
			return "{\"manuelGroup\":[" + String.join(",", l) + "]}";
		}
		case "getManualGroupUsers":
		case "getServerGroupUsers":
		case "getDefaultUsers":
			return groupUsers(op.equals("getDefaultUsers") ? services.keySet() : ids(p.get("groupids")));
		case "getServerGroup":
			return "{\"serverGroup\":[" + String.join(",", services.values()) + "]}";
		case "getServerGroupDetay":
		case "getDefaultGroupsWithAdminV20150420": {
			List<String> l = new ArrayList<>();
			for (int id : op.startsWith("getDefault") ? services.keySet() : ids(p.get("groupids")))
				if (services.containsKey(id))
					l.add(services.get(id));
			return "{\"serverGroups\":[" + String.join(",", l) + "]}";
		}
		case "setFile": {
			String path = "/files/" + me.replace("+", "") + "/" + p.get("id") + "-" + (files.size() + 1);
			files.put(path, p.get("fileString"));
			return json("filepath", path);
		}
		case "getFile":
			return files.get(p.get("fileServerPath"));
		}
		return null;
	}

	static String first(Map<String, String> p, String... keys) {
		for (String k : keys)
			if (p.containsKey(k))
				return p.get(k);
		return null;
	}

	static List<String> list(String commaList) {
		List<String> l = new ArrayList<>();
		for (String s : commaList.split(","))
			if (!s.isBlank())
				l.add(s.trim());
		return l;
	}

	static List<Integer> ids(String commaList) {
		List<Integer> l = new ArrayList<>();
		for (String s : list(commaList))
			l.add(Integer.parseInt(s));
		return l;
	}

	/** Members of a manual or service group; empty when unknown. */
	static List<String> members(int id) {
		List<String> l = new ArrayList<>();
		if (groups.containsKey(id))
			l.addAll(groups.get(id).members);
		for (Map<String, String> m : serviceMembers)
			if (m.get("groupid").equals("" + id))
				l.add(m.get("member"));
		return l;
	}

	/** Each destination (comma list): a group number "<prefix><id>" fans out to its members, else the number itself; never the sender. */
	static Set<String> recipients(String source, String dest) {
		String from = source.substring(source.lastIndexOf('%') + 1);
		Set<String> to = new LinkedHashSet<>();
		for (String d : list(dest)) {
			Matcher m = Pattern.compile("(\\D+)(\\d{1,9})").matcher(d);
			int id = m.matches() && !m.group(1).equals("+") ? Integer.parseInt(m.group(2)) : -1;
			if (groups.containsKey(id) || services.containsKey(id))
				to.addAll(members(id));
			else
				to.add(d);
		}
		to.remove(from);
		return to;
	}

	static String groupUsers(Collection<Integer> ids) {
		List<String> l = new ArrayList<>();
		for (int id : ids) {
			if (groups.containsKey(id))
				for (String n : groups.get(id).members) {
					User m = users.get(n);
					String nick = m == null || m.nick == null || m.nick.isEmpty() ? null : m.nick;
					l.add(json("phoneNo", n, "firstName", nick == null ? "NONE" : nick, "lastName", "NONE", "icon", "",
							"nickName", nick == null ? "" : nick, "groupId", "" + id));
				}
			for (Map<String, String> m : serviceMembers)
				if (m.get("groupid").equals("" + id))
					l.add(json("phoneNo", m.get("member"), "firstName", m.get("firstName"), "lastName", m.get("lastName"),
							"icon", "", "nickName", m.get("nickName"), "groupId", "" + id));
		}
		return "{\"serverGroupUsers\":[" + String.join(",", l) + "]}";
	}

	/** The stored packet: the JSON object with "offlinedate" added, or the body as a JSON string. */
	static String stamp(String body) {
		String t = body.trim();
		if (!t.startsWith("{"))
			return json1(body);
		String rest = t.substring(1).trim();
		return "{\"offlinedate\":" + System.currentTimeMillis() + (rest.startsWith("}") ? "" : ",") + rest;
	}

	/** Tells the user's SIP client (through the proxy) to fetch its offline messages. */
	static void notifySip(String to) {
		String body = json("type", "notification", "notificationtype", "checkofflinemessage", "from", "server", "to", to,
				"groupto", "", "id", -1, "lifespan", -1);
		String uri = "sip:" + to + "@" + sipHost;
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			String msg = "MESSAGE " + uri + " SIP/2.0\r\n"
					+ "Via: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bK" + Long.toHexString(RND.nextLong()) + "\r\n"
					+ "Max-Forwards: 70\r\n"
					+ "From: <sip:server@" + sipHost + ">;tag=" + Long.toHexString(RND.nextLong()) + "\r\n"
					+ "To: <" + uri + ">\r\n"
					+ "Call-ID: " + Long.toHexString(RND.nextLong()) + "@127.0.0.1\r\n"
					+ "CSeq: 1 MESSAGE\r\n"
					+ "Content-Type: text/plain\r\n"
					+ "Content-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body;
			byte[] b = msg.getBytes(UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName(sipHost), sipPort));
		} catch (IOException e) {
			System.out.println("SIP notify to " + to + " failed: " + e);
		}
	}

	static void translate(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (kv.indexOf('=') > 0)
				q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
		String text = q.getOrDefault("q", ""), target = q.getOrDefault("target", "");
		reply(x, 200, "text/plain; charset=utf-8", (target.equals(q.get("source")) ? text : "[" + target + "] " + text).getBytes(UTF_8));
	}

	static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.getResponseHeaders().set("Connection", "close"); // each call is one connection: clients must not reuse it
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append(json1((String) kv[i])).append(':')
					.append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : json1(String.valueOf(kv[i + 1])));
		return sb.append('}').toString();
	}

	static String json1(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return sb.append('"').toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
