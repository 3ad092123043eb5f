package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast server that the app's live stream names, which cannot be had here.
 * It streams a WAV file, looped at its own pace, to each listener on "/", serves "/7.html" with
 * the live figures (current listeners, status, peak, maximum, unique listeners, bitrate, and the
 * song title that the file's own INFO tag gives) and serves the other remote files of the
 * shipped tracks from stubs/www/files.
 * Run: java -cp target/classes shoutcast.ShoutcastServer [port]   (8000 by default)
 */
public final class ShoutcastServer {

	static final int MAX_LISTENERS = 32;

	private final File root;
	private final byte[] stream;
	private final int dataStart;
	private final int dataEnd;
	private final int bitrate;
	private final String songTitle;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;

	public ShoutcastServer(File root) throws IOException {
		this.root = root;
		File file = new File(root, "stream.wav");
		stream = Files.readAllBytes(file.toPath());
		Wav wav = new Wav(stream);
		dataStart = wav.dataStart >= 0 ? wav.dataStart : stream.length;
		dataEnd = Math.min(dataStart + wav.dataSize, stream.length);
		bitrate = wav.byteRate * 8 / 1000;
		songTitle = wav.tags.getOrDefault("INAM", file.getName().replaceFirst("\\.wav$", ""));
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/") || path.equals("/;") || path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><body>" + figures() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(root, path).getCanonicalFile();
				if (path.startsWith("/files/") && file.getPath().startsWith(new File(root, "files").getCanonicalPath()) && file.isFile()) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	synchronized String figures() {
		// The second field, the stream status, is always 1 here, while a Shoutcast server reports
		// 0 when no source is connected.
		return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", "Live Radio");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// Answers with an HTTP/1.1 200 status line carrying icy- headers, where a Shoutcast 1
			// server answers a stream request with an ICY 200 OK line.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = Math.max(bitrate * 1000 / 8 / 10, 1);
			out.write(stream, 0, dataStart);
			for (int offset = dataStart; ; offset = offset + chunk >= dataEnd ? dataStart : offset + chunk) {
				out.write(stream, offset, Math.min(chunk, dataEnd - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		new ShoutcastServer(new File(System.getProperty("stubs.www", "stubs/www"))).start(port);
		System.out.println("Stand-in stream server on http://localhost:" + port + "/");
	}
}
