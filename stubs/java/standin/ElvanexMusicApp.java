// Stand-in for the Elvanex Music desktop app's local HTTP bridge (not the real app). It serves a
// library folder and keeps real player state: a queue built from a context, the position moving
// with time while playing, the next song at a song's end as repeat says, shuffle, repeat, volume.
// Run: standin.ElvanexMusicApp --library stubs/library [--port 47820] [--lang en]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ElvanexMusicApp {
	private final Library library;
	private final String lang;
	private final HttpServer server;

	/** The songs of the context that was played, in their own order. */
	private List<Library.Song> context = List.of();
	private final List<Library.Song> queue = new ArrayList<>();
	private int index = -1;
	private boolean playing;
	private long positionMs;
	private long anchorNanos = System.nanoTime();
	private float volume = 0.8f;
	private boolean shuffle;
	private String repeat = "off";

	private ElvanexMusicApp(Library library, String lang, int port) throws IOException {
		this.library = library;
		this.lang = lang;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ElvanexMusicApp start(Path library, int port, String lang) throws IOException {
		return new ElvanexMusicApp(new Library(library), lang, port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> a = Library.args(args);
		ElvanexMusicApp app = start(Path.of(a.getOrDefault("library", "stubs/library")),
				Integer.parseInt(a.getOrDefault("port", "47820")), a.getOrDefault("lang", "en"));
		System.out.println("[Elvanex Music stand-in] serving " + app.library.songs.size() + " songs on 127.0.0.1:" + app.port());
	}

	// ---- player state

	private Library.Song current() {
		return index >= 0 && index < queue.size() ? queue.get(index) : null;
	}

	/** The position now; a song that has ended gives way to the next one as repeat says. */
	private long position() {
		long now = System.nanoTime();
		if (playing) {
			positionMs += (now - anchorNanos) / 1_000_000L;
		}
		anchorNanos = now;
		Library.Song s;
		while (playing && (s = current()) != null && s.durationMs() > 0 && positionMs >= s.durationMs()) {
			positionMs -= s.durationMs();
			if ("one".equals(repeat)) continue;
			if (index + 1 < queue.size()) {
				index++;
			} else if ("all".equals(repeat)) {
				index = 0;
			} else {
				playing = false;
				positionMs = s.durationMs();
			}
		}
		return positionMs;
	}

	private void playAt(int i) {
		index = i;
		positionMs = 0;
		anchorNanos = System.nanoTime();
		playing = current() != null;
	}

	private void play(String from, String id, boolean shuffled) {
		if (!"queue".equals(from)) {
			List<Library.Song> songs = from.startsWith("playlist:")
					? library.playlists.containsKey(from.substring(9)) ? library.playlists.get(from.substring(9)).songs() : List.of()
					: library.songs;
			context = List.copyOf(songs);
			queue.clear();
			queue.addAll(context);
			shuffle = shuffled;
			if (shuffled) Collections.shuffle(queue);
		}
		int at = 0;
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).id().equals(id)) at = i;
		}
		playAt(queue.isEmpty() ? -1 : at);
	}

	private void control(String action, Map<String, String> q) {
		Library.Song s = current();
		switch (action) {
			case "toggle" -> {
				position();
				playing = s != null && !playing;
				// A song that has ended starts again from the beginning.
				if (playing && s.durationMs() > 0 && positionMs >= s.durationMs()) positionMs = 0;
			}
			case "next" -> {
				if (index + 1 < queue.size()) playAt(index + 1);
				else if (!queue.isEmpty()) {
					playAt(0);
					playing = "all".equals(repeat);
				}
			}
			case "prev" -> {
				// Past the first three seconds "previous" restarts the song.
				if (position() > 3000 || index <= 0) playAt(Math.max(0, index));
				else playAt(index - 1);
			}
			case "seek" -> {
				position();
				positionMs = Math.max(0, Math.min(s == null ? 0 : s.durationMs(), Long.parseLong(q.getOrDefault("ms", "0"))));
			}
			case "volume" -> volume = Math.max(0f, Math.min(1f, Float.parseFloat(q.getOrDefault("v", "1"))));
			case "shuffle" -> {
				// On: the playing song first, the rest of the context shuffled. Off: the context order.
				shuffle = !shuffle;
				List<Library.Song> rest = new ArrayList<>(context);
				queue.clear();
				if (shuffle) {
					rest.remove(s);
					Collections.shuffle(rest);
					if (s != null) queue.add(s);
				}
				queue.addAll(rest);
				index = s == null ? -1 : queue.indexOf(s);
			}
			case "repeat" -> repeat = switch (repeat) {
				case "off" -> "all";
				case "all" -> "one";
				default -> "off";
			};
			default -> throw new IllegalArgumentException("unknown action " + action);
		}
	}

	// ---- JSON

	private JsonObject status() {
		long pos = position();
		Library.Song s = current();
		JsonObject o = new JsonObject();
		o.addProperty("playing", playing);
		o.addProperty("id", s == null ? null : s.id());
		o.addProperty("title", s == null ? null : s.title());
		o.addProperty("artist", s == null ? null : s.artist());
		o.addProperty("album", s == null ? null : s.album());
		o.addProperty("positionMs", s == null ? 0 : pos);
		o.addProperty("durationMs", s == null ? 0 : s.durationMs());
		o.addProperty("lyrics", s == null ? "none" : s.lyricsState());
		o.addProperty("volume", volume);
		o.addProperty("shuffle", shuffle);
		o.addProperty("repeat", repeat);
		o.addProperty("queueIndex", index);
		o.addProperty("queueLength", queue.size());
		o.addProperty("lang", lang);
		return o;
	}

	private JsonObject lyrics() throws IOException {
		Library.Song s = current();
		JsonObject o = new JsonObject();
		JsonArray lines = new JsonArray();
		o.addProperty("id", s == null ? null : s.id());
		o.addProperty("synced", s != null && "synced".equals(s.lyricsState()));
		if (s != null && Files.exists(s.lrc())) {
			for (String raw : Files.readAllLines(s.lrc(), StandardCharsets.UTF_8)) {
				if (!raw.matches("\\[\\d+:\\d+(\\.\\d+)?].*")) continue;
				String[] mmss = raw.substring(1, raw.indexOf(']')).split(":");
				JsonObject l = new JsonObject();
				l.addProperty("t", Math.round((Long.parseLong(mmss[0]) * 60 + Double.parseDouble(mmss[1])) * 1000));
				l.addProperty("text", raw.substring(raw.indexOf(']') + 1).strip());
				lines.add(l);
			}
		} else if (s != null && Files.exists(s.txt())) {
			for (String raw : Files.readAllLines(s.txt(), StandardCharsets.UTF_8)) {
				JsonObject l = new JsonObject();
				l.addProperty("text", raw.strip());
				lines.add(l);
			}
		}
		o.add("lines", lines);
		return o;
	}

	private static JsonObject songs(List<Library.Song> songs) {
		JsonArray a = new JsonArray();
		for (Library.Song s : songs) {
			JsonObject o = new JsonObject();
			o.addProperty("id", s.id());
			o.addProperty("title", s.title());
			o.addProperty("artist", s.artist());
			o.addProperty("album", s.album());
			o.addProperty("durationMs", s.durationMs());
			a.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("songs", a);
		return o;
	}

	// ---- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			JsonObject reply;
			switch ((post ? "POST " : "GET ") + path) {
				case "GET /status" -> reply = status();
				case "GET /lyrics" -> reply = lyrics();
				case "GET /library" -> reply = songs(library.songs);
				case "GET /queue" -> {
					reply = songs(queue);
					reply.addProperty("index", index);
				}
				case "GET /playlists" -> {
					JsonArray a = new JsonArray();
					for (Library.Playlist p : library.playlists.values()) {
						JsonObject o = new JsonObject();
						o.addProperty("id", p.id());
						o.addProperty("name", p.name());
						o.addProperty("count", p.songs().size());
						a.add(o);
					}
					reply = new JsonObject();
					reply.add("playlists", a);
				}
				case "GET /playlist" -> {
					Library.Playlist p = library.playlists.get(q.get("id"));
					if (p == null) {
						send(ex, 404, "application/json", "{\"error\":\"no such playlist\"}".getBytes(StandardCharsets.UTF_8));
						return;
					}
					reply = songs(p.songs());
				}
				case "GET /cover" -> {
					Library.Song s = library.song(q.get("id"));
					if (s == null || !Files.exists(s.cover())) {
						send(ex, 404, "text/plain", "no cover".getBytes(StandardCharsets.UTF_8));
						return;
					}
					send(ex, 200, "image/png", cover(s.cover(), Integer.parseInt(q.getOrDefault("size", "0"))));
					return;
				}
				case "POST /play" -> {
					play(q.getOrDefault("from", "library"), q.get("id"), "1".equals(q.get("shuffle")));
					reply = status();
					reply.addProperty("api", 1);
				}
				case "POST /control" -> {
					control(q.getOrDefault("action", ""), q);
					reply = status();
					reply.addProperty("api", 1);
				}
				default -> {
					send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "application/json", ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The cover scaled to size×size pixels; size 0 keeps it as it is. */
	private static byte[] cover(Path file, int size) throws IOException {
		if (size <= 0) return Files.readAllBytes(file);
		BufferedImage src = ImageIO.read(file.toFile());
		BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		var g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, size, size, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		return bytes.toByteArray();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
