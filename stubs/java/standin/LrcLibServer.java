// Stand-in for LRCLIB's public lyrics API (not the real service): GET /api/get answers from the
// sample library of the Elvanex Music stand-in, matching title and artist in any case; 404 else.
// Run: standin.LrcLibServer --library stubs/library [--port 47821]
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class LrcLibServer {
	private final HttpServer server;

	private LrcLibServer(Library library, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/get", ex -> {
			try (ex) {
				Map<String, String> q = ElvanexMusicApp.query(ex.getRequestURI().getRawQuery());
				Library.Song song = null;
				for (Library.Song s : library.songs) {
					// Only title and artist are matched; album_name and duration are ignored,
					// whereas LRCLIB's get endpoint also matches album and duration, the latter
					// within about two seconds.
					if (s.title().equalsIgnoreCase(q.getOrDefault("track_name", ""))
							&& s.artist().equalsIgnoreCase(q.getOrDefault("artist_name", ""))) {
						song = s;
					}
				}
				if (song == null) {
					ElvanexMusicApp.send(ex, 404, "application/json",
							"{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String synced = Files.exists(song.lrc()) ? Files.readString(song.lrc()) : null;
				String plain = Files.exists(song.txt()) ? Files.readString(song.txt())
						: synced == null ? null : synced.replaceAll("(?m)^\\[[^]]*]\\s*", "");
				JsonObject o = new JsonObject();
				// Unlike LRCLIB's stored record id, the id here is a hash of the folder name.
				o.addProperty("id", Math.abs(song.id().hashCode()));
				o.addProperty("trackName", song.title());
				o.addProperty("artistName", song.artist());
				o.addProperty("albumName", song.album());
				o.addProperty("duration", song.durationMs() / 1000.0);
				o.addProperty("instrumental", synced == null && plain == null);
				o.addProperty("plainLyrics", plain);
				o.addProperty("syncedLyrics", synced);
				ElvanexMusicApp.send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public static LrcLibServer start(Path library, int port) throws IOException {
		return new LrcLibServer(new Library(library), port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> a = Library.args(args);
		LrcLibServer s = start(Path.of(a.getOrDefault("library", "stubs/library")), Integer.parseInt(a.getOrDefault("port", "47821")));
		System.out.println("[LRCLIB stand-in] serving on 127.0.0.1:" + s.port());
	}
}
