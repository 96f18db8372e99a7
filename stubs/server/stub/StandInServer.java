/*
 * Stand-in server for the hosts that the code names: the ad service (service.cocounion.com:
 * ad lists, pre-download list, reports, app archives and resources), the plug-ins' login server
 * (user.elravik.com) and their order server (pay.elravik.com). A plain replacement, reached
 * through the JVM's proxy setting; it answers by path and query from a little data of its own.
 * Run from the project's root: java stubs/server/stub/StandInServer.java PORT
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
	/** Every request's full URL, and a POST's body after a space, in the order they came. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final String[] ADS = {
			"{\"pkg\":\"com.demo.game\",\"title\":\"Demo Game\",\"coins\":10,\"desc\":\"A demo game.\","
					+ "\"url\":\"http://service.cocounion.com/download/demo.apk?id=1\"}",
			"{\"pkg\":\"com.demo.puzzle\",\"title\":\"Demo Puzzle\",\"coins\":2.5,\"desc\":\"A demo puzzle.\","
					+ "\"url\":\"http://service.cocounion.com/download/demo.apk?id=2\"}" };
	private static final List<String[]> doneTasks = new ArrayList<String[]>(); // {pid, offer}
	private static int orders = 0;

	public static void main(String[] args) throws IOException {
		System.out.println("stand-in server on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				String uri = exchange.getRequestURI().toString();
				requests.add(body.isEmpty() ? uri : uri + " " + body);
				String query = exchange.getRequestURI().getRawQuery();
				byte[] answer = answer(exchange.getRequestURI().getPath(), parse(query == null ? body : query));
				exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
				if (answer != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static synchronized byte[] answer(String path, Map<String, String> q) throws IOException {
		String json;
		if (path.startsWith("/api/User/LoginOauth")) {
			json = "stand-in-token".equals(q.get("token"))
					? "{\"status\":\"ok\",\"data\":{\"id\":\"360001\"},\"ext\":\"welcome\"}"
					: "{\"status\":\"error\"}";
		} else if (path.startsWith("/v5/QihuPayNotice/getOrderId")) {
			boolean complete = true;
			for (String key : new String[] { "uapi_key", "money", "user_id", "product_id", "game_user_id" }) {
				complete &= q.get(key) != null;
			}
			json = complete ? "{\"status\":\"ok\",\"data\":{\"order_id\":\"order-" + (++orders) + "\"}}"
					: "{\"status\":\"error\"}";
		} else if (path.startsWith("/download/")) {
			Path apk = Paths.get("stubs", path.substring("/download/".length()));
			return Files.exists(apk) ? Files.readAllBytes(apk) : null;
		} else if (path.startsWith("/res/")) {
			return ("resource " + path).getBytes("UTF-8");
		} else if (!path.equals("/core/url")) {
			return null;
		} else if (q.containsKey("formate") && "blocked".equals(q.get("pid"))) {
			json = "{\"result\":false,\"err\":1003}";
		} else if (q.containsKey("formate") && "2".equals(q.get("formate"))) {
			List<String> tasks = new ArrayList<String>();
			for (String[] task : doneTasks) {
				if (task[0].equals(q.get("pid"))) {
					tasks.add(task[1]);
				}
			}
			json = envelope(tasks);
		} else if (q.containsKey("formate")) {
			List<String> ads = new ArrayList<String>();
			for (String ad : ADS) {
				if (!q.containsKey("pkg") || ad.contains("\"" + q.get("pkg") + "\"")) {
					ads.add(ad);
				}
			}
			json = envelope(ads);
		} else if ("7".equals(q.get("adtype")) && "1".equals(q.get("evt"))) {
			json = envelope(Collections.singletonList("{\"pkg\":\"com.demo.game\",\"adtype\":7,"
					+ "\"url\":\"http://service.cocounion.com/download/demo.apk?id=1\","
					+ "\"res_url\":\"http://service.cocounion.com/res/demo.png?id=1\",\"res_params\":\"pid=p\"}"));
		} else {
			// a report; a finished download of an offer completes its task for the publisher
			for (String ad : ADS) {
				if ("3".equals(q.get("evt")) && ad.contains("\"" + q.get("pkg") + "\"")) {
					doneTasks.add(new String[] { String.valueOf(q.get("pid")), ad });
				}
			}
			json = "{\"result\":true,\"err\":0}";
		}
		return json.getBytes("UTF-8");
	}

	static String envelope(List<String> datas) {
		return "{\"result\":true,\"err\":0,\"datas\":[" + String.join(",", datas) + "]}";
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
