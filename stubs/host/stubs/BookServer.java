// Stand-in for the publisher's book server (BASE_URL in Setting), which cannot be had here: an HTTP
// server on 127.0.0.1 that serves the files of a folder. The file is named by the "p" parameter
// (BASE_URL ends in "...php?p=") or else by the path. With a "date" parameter (seconds) it answers
// a short XML instead when the file is not newer; a missing file is 404; with a user and password
// set, a request without them gets a Basic authentication challenge.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookServer implements HttpHandler {
	private static final byte[] NOT_MODIFIED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>not modified</result>\n".getBytes();
	private final HttpServer server;
	private final File folder;
	private String authorization;
	/** The file names asked for, in order. */
	public final List<String> requested = new ArrayList<String>();
	/** The headers of the last request. */
	public volatile Headers lastHeaders;

	/** Serves folder on 127.0.0.1 at port (0: any free port). */
	public BookServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void requireLogin(String user, String pass) {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}

	/** The base URL to put in front of a file name. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/book.php?p=";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		lastHeaders = exchange.getRequestHeaders();
		if(authorization != null && !authorization.equals(lastHeaders.getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"books\"");
			send(exchange, 401, new byte[0]);
			return;
		}
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if(raw != null) {
			for(String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if(eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String name = query.containsKey("p") ? query.get("p") : exchange.getRequestURI().getPath().substring(1);
		synchronized(requested) {
			requested.add(name);
		}
		File file = new File(folder, name);
		if(!file.isFile()) {
			send(exchange, 404, new byte[0]);
		} else if(query.containsKey("date") && file.lastModified() / 1000 <= Long.parseLong(query.get("date"))) {
			send(exchange, 200, NOT_MODIFIED);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
