/*
 * Stand-in for the shop's POS launcher service on port 9980 (a device that is not rebuilt here):
 * path gives the POS address, check answers AVAILABLE until invoke, then INSTALL for five seconds,
 * then IDLE.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PosStandIn {

	public static final String URL = "kasse/";

	private final HttpServer server;

	/**
	 * When the install started; -1 while the update is only available.
	 */
	private volatile long installStart = -1;

	public PosStandIn(int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/launcher-service/rest/mibetix/update/pos/path", e -> send(e, "{\"url\": \"" + URL + "\"}"));
		this.server.createContext("/launcher-service/rest/mibetix/update/pos/check", e -> send(e, "{\"state\": \"" + state() + "\"}"));
		this.server.createContext("/launcher-service/rest/mibetix/update/pos/invoke", e -> {
			this.installStart = System.currentTimeMillis();
			send(e, "{\"state\": \"" + state() + "\"}");
		});
		this.server.start();
	}

	private String state() {
		if (this.installStart < 0) {
			return "AVAILABLE";
		}
		return System.currentTimeMillis() - this.installStart < 5000 ? "INSTALL" : "IDLE";
	}

	public void stop() {
		this.server.stop(0);
	}

	private static void send(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
