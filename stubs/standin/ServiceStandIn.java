/*
 * Stand-in for the launcher service (https://service.example/api/web) and the vendor's download
 * host (https://downloads.vendor.example/remote/), both on port 443 of this machine. A sign-in
 * and download service is not rebuilt here: customers, their codes and products come from a small
 * data file (stubs/service-data.json), read anew on every request; each product's client file is
 * a small runnable jar (ClientStandIn) whose length and hash are computed from its bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStandIn {

	public static final String STORE_PASSWORD = "changeit";

	private final File data;
	private final HttpsServer server;
	private final Set<String> asked = ConcurrentHashMap.newKeySet();

	/**
	 * Serves on 127.0.0.1:port with the key in the given PKCS12 store.
	 */
	public ServiceStandIn(File data, File store, int port) throws Exception {
		this.data = data;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store.toPath())) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(context));
		this.server.createContext("/api/web", this::web);
		this.server.createContext("/remote/", this::remote);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.start();
	}

	public void stop() {
		this.server.stop(0);
	}

	private void web(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		JSONArray customers = new JSONObject(Files.readString(this.data.toPath())).getJSONArray("customers");
		JSONObject customer = null;
		for (Object c : customers) {
			if (((JSONObject) c).getString("email").equalsIgnoreCase(form.getOrDefault("customer-email", ""))) {
				customer = (JSONObject) c;
			}
		}
		String command = form.getOrDefault("command", "");
		StringBuilder answer = new StringBuilder();
		if (command.equals("get-webapp-code")) {
			answer.append(customer == null ? "error" : this.asked.add(customer.getString("email")) ? "send" : "resend");
		} else if (command.equals("get-webapp-instances")) {
			if (customer == null) {
				answer.append("code-error");
			} else if (!customer.getString("code").equals(form.get("webapp-code"))) {
				answer.append("code-wrong");
			} else {
				answer.append("code-right");
				for (Object p : customer.getJSONArray("products")) {
					JSONObject product = (JSONObject) p;
					answer.append('\n').append(name(customer, product)).append('\t').append(product.getString("instance-desc"))
						.append('\t').append(product.getString("client-desc"));
				}
			}
		} else if (command.equals("get-access-token")) {
			JSONObject product = product(customer, null, form.get("webapp-instance-nm"));
			if (product == null) {
				send(exchange, 403, new byte[0]);
				return;
			}
			answer.append(token(customer, product));
		} else if (command.equals("get-client-info") || command.equals("get-client-file")) {
			for (Object c : customers) {
				JSONObject product = product((JSONObject) c, form.get("access-token"), null);
				if (product != null) {
					byte[] jar = clientJar(product.getInt("version"));
					if (command.equals("get-client-file")) {
						send(exchange, 200, jar);
						return;
					}
					answer.append("file-version=").append(product.getInt("version"))
						.append("\nfile-name=").append(product.getString("file"))
						.append("\nfile-length=").append(jar.length)
						.append("\nhash=").append(hash(jar));
					JSONArray parameters = product.getJSONArray("parameters");
					for (int i = 0; i < parameters.length(); i++) {
						answer.append("\n_param").append(i + 1).append('=').append(parameters.getString(i));
					}
				}
			}
			if (answer.length() == 0) {
				answer.append("-unknown access token");
			}
		} else {
			send(exchange, 400, new byte[0]);
			return;
		}
		send(exchange, 200, answer.append('\n').toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The remote-support tool of the vendor: a file of 256 KiB.
	 */
	private void remote(HttpExchange exchange) throws IOException {
		byte[] file = new byte[256 * 1024];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) i;
		}
		send(exchange, 200, file);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String name(JSONObject customer, JSONObject product) {
		return customer.getString("customer-cd") + "." + product.getString("webapp") + "." + product.getString("instance") + "."
			+ product.getString("client");
	}

	/**
	 * The product of the customer that has the access token or the joined name.
	 */
	private static JSONObject product(JSONObject customer, String token, String name) {
		if (customer != null) {
			for (Object p : customer.getJSONArray("products")) {
				JSONObject product = (JSONObject) p;
				if (name(customer, product).equals(name) || token(customer, product).equals(token)) {
					return product;
				}
			}
		}
		return null;
	}

	private static String token(JSONObject customer, JSONObject product) {
		return hash((customer.getString("email") + " " + name(customer, product)).getBytes(StandardCharsets.UTF_8));
	}

	private static String hash(byte[] bytes) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException nsaex) {
			throw new IllegalStateException(nsaex);
		}
	}

	/**
	 * A runnable jar of ClientStandIn whose manifest names the version, with fixed entry times so
	 * that the same version always gives the same bytes.
	 */
	private static byte[] clientJar(int version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes); InputStream client = ClientStandIn.class.getResourceAsStream("ClientStandIn.class")) {
			String manifest = "Manifest-Version: 1.0\r\nMain-Class: standin.ClientStandIn\r\nImplementation-Version: " + version + "\r\n\r\n";
			entry(jar, "META-INF/MANIFEST.MF", manifest.getBytes(StandardCharsets.UTF_8));
			entry(jar, "standin/ClientStandIn.class", client.readAllBytes());
		}
		return bytes.toByteArray();
	}

	private static void entry(JarOutputStream jar, String name, byte[] content) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(315532800000L);
		jar.putNextEntry(entry);
		jar.write(content);
		jar.closeEntry();
	}

	/**
	 * Starts this stand-in on port 443 and the POS service stand-in on port 9980.
	 * Arguments: the data file and the PKCS12 certificate store.
	 */
	public static void main(String[] args) throws Exception {
		new ServiceStandIn(new File(args[0]), new File(args[1]), 443);
		new PosStandIn(9980);
		System.out.println("Stand-ins ready: launcher service on 443, POS service on 9980");
	}

}
