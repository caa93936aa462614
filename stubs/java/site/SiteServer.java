/*
 * Small working replacement for the site the app reads (its feeds, pages and VIP area): serves the
 * files of a folder over HTTP on the loopback address. Files under /vip/ go only to requests whose
 * Basic credentials match a "name:password" line of vip/credentials; any other gets 401, a short
 * body and the realm that the app's vip_realm names.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

public final class SiteServer implements HttpHandler {
	public static final int PORT = 8765;
	public static final String REALM = "VIP";
	/** The served folder: a copy of stubs/site that the build makes, so runs may change it. */
	public static final File ROOT = new File("target/site");

	private SiteServer() {
	}

	/** Starts serving on localhost:PORT, unless this process serves there already. */
	public static void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", new SiteServer());
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(ROOT, path);
		if (path.startsWith("/vip/") && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		} else if (file.isFile()) {
			send(exchange, 200, type(path), Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean authorized(String header) throws IOException {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		List<String> lines = Files.readAllLines(new File(ROOT, "vip/credentials").toPath(), StandardCharsets.UTF_8);
		return lines.contains(given);
	}

	private static String type(String path) {
		if (path.endsWith(".rss") || path.endsWith(".xml")) {
			return "application/rss+xml; charset=utf-8";
		} else if (path.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (path.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
