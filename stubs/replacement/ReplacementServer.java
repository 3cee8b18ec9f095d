/*
 * Replacement for two servers that the app names and that can't be had here:
 *  - the author API: POST http://api.comicshelf.example/get_author/v1/json/index.php with the form
 *    field "post" = {"package": ...}, answered {"ralrenex":[{"author": ...}]} from authors.properties
 *    beside this file (package=author), or {"ralrenex":[]} for a package it doesn't list;
 *  - the vendor's APK host: GET http://cdn.vendor.example/vendor_shop/apk/<name>, answered with the
 *    file <name> of a folder.
 * It listens on this machine; the hosts file beside it points both names at 127.0.0.1, and the
 * port the URLs imply is 80. Start: java -cp target/classes replacement.ReplacementServer [apk folder]
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {
	public static final File AUTHORS = new File("stubs/replacement/authors.properties");
	private static final String APK_PREFIX = "/vendor_shop/apk/";
	private static final Pattern PACKAGE = Pattern.compile("\\{\\s*\"package\"\\s*:\\s*\"([^\"\\\\]*)\"\\s*\\}");

	private final HttpServer server;
	private final Properties authors = new Properties();
	private final File apkDir;

	public ReplacementServer(int port, File authorsFile, File apkDir) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(authorsFile), "UTF-8");
		try {
			authors.load(reader);
		} finally {
			reader.close();
		}
		this.apkDir = apkDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/get_author/v1/json/index.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answerAuthor(exchange);
			}
		});
		server.createContext(APK_PREFIX, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answerApk(exchange);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answerAuthor(HttpExchange exchange) throws IOException {
		String form = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String post = null;
		for (String field : form.split("&")) {
			if (field.startsWith("post=")) {
				post = URLDecoder.decode(field.substring(5), "UTF-8");
			}
		}
		if (!"POST".equals(exchange.getRequestMethod()) || post == null) {
			send(exchange, 400, new byte[0]);
			return;
		}
		// a request that names no package finds no author
		Matcher matcher = PACKAGE.matcher(post);
		String author = matcher.matches() ? authors.getProperty(matcher.group(1)) : null;
		String list = "";
		if (author != null) {
			list = "{\"author\":\"" + author.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
		send(exchange, 200, ("{\"ralrenex\":[" + list + "]}").getBytes("UTF-8"));
	}

	private void answerApk(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(APK_PREFIX.length());
		File file = new File(apkDir, name);
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		}
		return os.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		File apkDir = new File(args.length > 0 ? args[0] : ".");
		new ReplacementServer(80, AUTHORS, apkDir).start();
		System.out.println("listening on 127.0.0.1:80, APK files from " + apkDir.getAbsolutePath());
	}
}
