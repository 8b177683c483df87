/*
 * Stand-in for the offer wall's ad server, which can't be had here. It keeps the users' points in
 * memory, keyed by the device id that every request carries, serves the offers of offers.txt (a
 * list page and each offer's file) and answers each of LorladorConfig's addresses in the shape the
 * client reads: "status" "1" for success, anything else a failure.
 * Run it from the project root: java stubs/OfferServer.java [key=value ...], where version=N sets
 * the newest version code and any other key sets an online parameter (isOpen=no).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfferServer {

	/** the port the app's manifest names */
	public static final int PORT = 8765;

	/** each user's points, and the part of them earned from offers */
	public final Map<String, Long> points = new HashMap<>();
	public final Map<String, Long> adPoints = new HashMap<>();
	/** the online parameters; a caller that holds this map's lock holds back the parameter answers */
	public final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
	/** the newest version code of the app */
	public volatile int newestVersion = 1;
	/** each posted "c", after the path it came to */
	public final List<String> posted = new ArrayList<>();

	private final Set<String> credited = new HashSet<>();
	private final List<String[]> offers = new ArrayList<>();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private OfferServer(int port) throws IOException {
		params.put("isOpen", "yes");
		for (String line : Files.readAllLines(Paths.get("stubs", "offers.txt"))) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				offers.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static OfferServer start(int port) throws IOException {
		return new OfferServer(port);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		OfferServer offerServer = start(PORT);
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			if (kv[0].equals("version")) {
				offerServer.newestVersion = Integer.parseInt(kv[1]);
			} else {
				offerServer.params.put(kv[0], kv[1]);
			}
		}
		System.out.println("offer server on http://localhost:" + PORT + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			q.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		}
		String path = exchange.getRequestURI().getPath().substring(1);
		String user = q.getOrDefault("device_id", "");
		byte[] body;
		String type = "application/json";
		int code = 200;
		if (path.equals("param")) {
			String value = params.get(q.get("p_key"));
			body = (value == null ? json("status", "0", "message", "no such key") : json("status", "1", "p_value", value))
					.getBytes(StandardCharsets.UTF_8);
		} else synchronized (this) {
			if (path.startsWith("files/")) {
				String[] offer = offer(path.substring("files/".length()));
				code = offer == null ? 404 : 200;
				body = (offer == null ? "no such file" : offer[5]).getBytes(StandardCharsets.UTF_8);
				type = "application/octet-stream";
			} else if (path.equals("offers")) {
				body = offerPage(exchange).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				body = answer(path, q, user).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private String answer(String path, Map<String, String> q, String user) {
		long balance = points.getOrDefault(user, 0L);
		switch (path) {
		case "account":
			return json("status", "1", "user_account", "" + balance, "currency_name", "金币", "display", "1");
		case "adaccount":
			return json("status", "1", "ad_account", "" + adPoints.getOrDefault(user, 0L),
					"currency_name", "金币");
		case "spend": {
			long n = number(q.get("spend_point"));
			if (n < 0 || n > balance) {
				return json("status", "0", "message", "not enough points");
			}
			points.put(user, balance - n);
			return json("status", "1", "user_account", "" + (balance - n));
		}
		case "give": {
			long n = number(q.get("give_point"));
			if (n < 0) {
				return json("status", "0", "message", "bad give_point");
			}
			points.put(user, balance + n);
			return json("status", "1", "user_account", "" + (balance + n));
		}
		case "update":
			if (number(q.get("app_version")) < newestVersion) {
				return json("status", "1", "app_path", "http://localhost:" + PORT + "/files/update-" + newestVersion + ".apk",
						"up_info", "version " + newestVersion);
			}
			return json("status", "0", "message", "no newer version");
		case "meta":
		case "downok":
			if (q.get("c") == null) {
				return json("status", "0", "message", "nothing posted");
			}
			posted.add(path + ":" + q.get("c"));
			return json("status", "1");
		case "notify": {
			String[] offer = offer(q.get("ad_id"));
			String snuid = q.getOrDefault("snuid", "");
			if (offer == null) {
				return json("status", "0", "message", "no such offer");
			}
			if (credited.add(snuid + "/" + offer[0])) {
				long reward = Long.parseLong(offer[3]);
				points.put(snuid, points.getOrDefault(snuid, 0L) + reward);
				adPoints.put(snuid, adPoints.getOrDefault(snuid, 0L) + reward);
			}
			return json("status", "1", "user_account", "" + points.get(snuid));
		}
		default:
			return json("status", "0", "message", "unknown address");
		}
	}

	/** one line an offer, each with a control that hands it to the offer wall's page bridge */
	private String offerPage(HttpExchange exchange) {
		String base = "http://localhost:" + exchange.getLocalAddress().getPort() + "/files/";
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (String[] o : offers) {
			page.append("<p>").append(o[2]).append(" +").append(o[3])
					.append(" <button onclick=\"lorlador.download('").append(o[0]).append("','").append(o[1])
					.append("','").append(base).append(o[0]).append("','").append(o[2]).append("',")
					.append(o[4]).append(",'1','true')\">下载</button></p>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private String[] offer(String id) {
		for (String[] o : offers) {
			if (o[0].equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static long number(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"")
					.append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append("}").toString();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				try {
					map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				} catch (Exception e) {
					map.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		return out.toByteArray();
	}
}
