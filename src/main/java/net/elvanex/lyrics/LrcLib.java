package net.elvanex.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRCLIB söz araması (Spotify yolu için). Adres, {@code bacoylyrics.lrclib} sistem özelliğiyle
 * değiştirilebilir.
 */
public final class LrcLib {

	private static final String BASE = System.getProperty("bacoylyrics.lrclib", "https://lrclib.net");

	private static final HttpClient HTTP = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(5))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	/** One time tag such as [01:02.34]; a line may carry several. */
	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

	private LrcLib() {}

	/**
	 * The lyrics of a track, carrying {@code id}; null when LRCLIB has none. A transport error or
	 * an unexpected reply completes the future exceptionally.
	 */
	public static CompletableFuture<MusicBridge.Lyrics> find(String id, String title, String artist, String album, long durationMs) {
		String query = "track_name=" + enc(title)
			+ "&artist_name=" + enc(artist)
			+ "&album_name=" + enc(album)
			+ "&duration=" + Math.round(durationMs / 1000.0);
		HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + "/api/get?" + query))
			.timeout(Duration.ofSeconds(10))
			.header("User-Agent", "Elvanex Lyrics")
			.GET()
			.build();
		return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(res -> {
			if (res.statusCode() == 404) return null;
			if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
			JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
			List<MusicBridge.Line> synced = parseLrc(str(o, "syncedLyrics"));
			if (!synced.isEmpty()) return new MusicBridge.Lyrics(id, true, synced);
			String plain = str(o, "plainLyrics");
			if (plain == null || plain.isBlank()) return null;
			List<MusicBridge.Line> lines = plain.lines()
				.map(String::strip)
				.filter(l -> !l.isEmpty())
				.map(l -> new MusicBridge.Line(-1, l))
				.toList();
			return new MusicBridge.Lyrics(id, false, lines);
		});
	}

	/** LRC text to lines in time order; lines without a time tag, such as [ar:…], are skipped. */
	static List<MusicBridge.Line> parseLrc(String lrc) {
		List<MusicBridge.Line> out = new ArrayList<>();
		if (lrc == null) return out;
		for (String raw : lrc.split("\\R")) {
			Matcher m = TIME.matcher(raw);
			List<Long> times = new ArrayList<>();
			int end = 0;
			while (m.find() && m.start() == end) {
				String frac = m.group(3) == null ? "0" : m.group(3);
				// Two digits are hundredths, three are milliseconds: .5 is 500 ms, .05 is 50 ms.
				long ms = Long.parseLong((frac + "00").substring(0, 3));
				times.add(Long.parseLong(m.group(1)) * 60_000 + Long.parseLong(m.group(2)) * 1000 + ms);
				end = m.end();
			}
			String text = raw.substring(end).strip();
			for (long t : times) out.add(new MusicBridge.Line(t, text));
		}
		out.sort(Comparator.comparingLong(MusicBridge.Line::timeMs));
		return out;
	}

	private static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
