/*
 * Stand-in for the portal's sign-in server, which can't be had here: a small HTTP server on
 * localhost. POST /signin with the form fields appId, login and password; it answers with the
 * header fields state, token and extra and a short text body. An empty login or password is
 * refused (state "0"); any other is accepted (state "1") with a new token.
 *
 * Start: java stubs/signin/SignInServer.java [port]   (default 8080, the MIDlet's Sign-In-URL)
 */
package signin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SignInServer {
	private SignInServer() {
	}

	/** Starts the server on localhost; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/signin", SignInServer::signIn);
		server.start();
		return server;
	}

	private static void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String login = form.getOrDefault("login", "");
		String password = form.getOrDefault("password", "");
		String body;
		if (!"POST".equals(exchange.getRequestMethod()) || login.isEmpty() || password.isEmpty()) {
			exchange.getResponseHeaders().add("state", "0");
			body = "Login and password are required.";
		} else {
			exchange.getResponseHeaders().add("state", "1");
			exchange.getResponseHeaders().add("token", UUID.randomUUID().toString());
			exchange.getResponseHeaders().add("extra", "app " + form.getOrDefault("appId", ""));
			body = "Signed in as " + login + ".";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Sign-in stand-in on http://localhost:" + port + "/signin");
	}
}
