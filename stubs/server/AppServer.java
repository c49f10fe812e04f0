// Stand-in for the app's server, which can't be had: accounts and sessions, device registrations,
// readings per device and far-monitor messages, kept in memory. It answers HttpService's form
// posts (sid=session&name=value..., to /command) with a JSON object; {"err":text} is a refusal.
// Start: mvn -q compile && java -cp target/classes server.AppServer [port] (8765 by default).
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {
	private final Map<String, String[]> users = new HashMap<>(); // name -> {password, uid}
	private final Map<String, String> sessions = new HashMap<>(); // session -> uid
	private final Map<String, String> devices = new HashMap<>(); // serial -> uid
	private final Map<Long, List<String>> readings = new HashMap<>(); // device id -> JSON items
	private final List<String[]> messages = new ArrayList<>(); // {uid, to, title, msg}
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		new AppServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String a;
		try {
			a = answer(ex.getRequestURI().getPath().substring(1), p);
		} catch (RuntimeException e) {
			a = err("请求错误");
		}
		byte[] b = a.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static String err(String msg) {
		return "{\"err\":\"" + msg + "\"}";
	}

	private synchronized String answer(String cmd, Map<String, String> p) {
		String uid = sessions.get(p.get("sid"));
		switch (cmd) {
		case "signup":
			if (users.containsKey(p.get("user"))) {
				return err("用户名已被注册");
			}
			users.put(p.get("user"), new String[] {p.get("psd"), "" + (users.size() + 1)});
			return "{}";
		case "login": {
			String[] u = users.get(p.get("user"));
			if (u == null || !u[0].equals(p.get("psd"))) {
				return err("帐号或者密码不正确");
			}
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, u[1]);
			return "{\"useruid\":\"" + u[1] + "\",\"sessionid\":\"" + sid + "\"}";
		}
		case "logout":
			sessions.remove(p.get("sid"));
			return "{}";
		case "comsend":
			messages.add(new String[] {uid, p.get("to"), p.get("title"), p.get("msg")});
			return "{\"keep\":" + (uid != null) + "}";
		case "devreg": {
			if (uid == null) {
				return err("请先登录");
			}
			if (!p.get("no").matches("[0-9]+")) {
				return "{\"rc\":230}";
			}
			String owner = devices.putIfAbsent(p.get("sn"), uid);
			return "{\"rc\":" + (owner == null ? 0 : owner.equals(uid) ? 270 : 260) + "}";
		}
		case "devunreg":
			if (uid == null || !uid.equals(devices.getOrDefault(p.get("sn"), uid))) {
				return err("不能注销此设备");
			}
			devices.remove(p.get("sn"));
			return "{\"rc\":0}";
		case "tadd": {
			// Sent in seconds (chat_t_add_data); answered in ms, as the app reads every record.
			long dev = Long.parseLong(p.get("dev_id"));
			StringBuilder item = new StringBuilder("{\"caiTsTime\":" + Long.parseLong(p.get("time")) * 1000 + ",\"dev_id\":" + dev);
			for (int i = 1; i <= 6; i++) {
				item.append(",\"caiTsVal" + i + "\":\"" + Float.parseFloat(p.get("v" + i)) + "\"");
			}
			readings.computeIfAbsent(dev, k -> new ArrayList<>()).add(item + "}");
			return "{}";
		}
		case "tdata": {
			// All of the device's readings: MainDevice skips those it already holds.
			List<String> l = readings.get(Long.parseLong(p.get("dev_id")));
			return "{\"data\":[" + (l == null ? "{\"caiTsTime\":0,\"msg\":\"无新数据\"}" : String.join(",", l)) + "]}";
		}
		default:
			return err("未知请求");
		}
	}
}
