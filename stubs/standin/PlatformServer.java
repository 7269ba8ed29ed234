package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's HTTP server, for StartAllValidate's two calls: the login issues a
 * token for a tenant and account, and validate.do answers a request with a token it issued.
 * Usage: PlatformServer PORT (on 127.0.0.1).
 */
public class PlatformServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("platform stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		Map<String, String[]> tokens = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/upgradeLogin.do", exchange -> {
			JSONObject body = JSON.parseObject(new BufferedReader(
					new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining()));
			if (body == null || body.getString("tenantid") == null || body.getString("accountId") == null) {
				send(exchange, 401, "");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, new String[] { body.getString("tenantid"), body.getString("accountId") });
			send(exchange, 200, "{\"data\":{\"access_token\":\"" + token + "\"}}");
		});
		server.createContext("/healthvalidate/validate.do", exchange -> {
			String token = exchange.getRequestHeaders().getFirst("access_token");
			String[] login = token == null ? null : tokens.get(token);
			String query = exchange.getRequestURI().getQuery();
			if (login == null || query == null || !query.startsWith("appNumber=")) {
				send(exchange, 401, "");
				return;
			}
			String app = query.substring("appNumber=".length());
			send(exchange, 200, JSON.toJSONString(Arrays.asList("app " + app + ": health validation passed",
					"tenant " + login[0] + ", account " + login[1] + ": app " + app + " checked")));
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
