/*
 * Stand-in for the client app's web server (deal lists, deals, images, feedback, app update).
 * Plain JDK HTTP server on 127.0.0.1. GET serves the files of its data folder:
 *   lists/<id>.json   {"title", "deals": [{"id", "title"}]}
 *   deals/<id>.json   {"id", "title", "items": [{"type": "text" | "img", "msg"}]} (image msg relative)
 *   images/<name>.png, update/version.json {"versionCode", "versionName", "file"}, update/<file>
 * POST /feedback appends the request body as one line to data/feedback/received.txt.
 */
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebServer {
	public static final File DATA = new File("stubs/webserver/data");
	private final File data;
	private final HttpServer server;

	public WebServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public File feedbackFile() {
		return new File(data, "feedback/received.txt");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int code = 200;
		if ("POST".equals(ex.getRequestMethod()) && path.equals("/feedback")) {
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				try (OutputStream out = new FileOutputStream(feedbackFile(), true)) {
					out.write((text.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			body = "{}".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(data, path);
			if ("GET".equals(ex.getRequestMethod()) && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
						: path.endsWith(".png") ? "image/png" : "application/octet-stream");
			} else {
				code = 404;
				body = "{}".getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the stand-in on the given port (default 18080) until the process ends. */
	public static void main(String[] args) throws IOException {
		new WebServer(DATA, args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}
}
