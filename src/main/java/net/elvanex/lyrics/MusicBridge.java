package net.elvanex.lyrics;

import com.google.gson.JsonArray;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Yerel Elvanex Music köprüsü. Uygulamanın yerel HTTP köprüsünden oynatıcı
 * durumunu, kütüphaneyi ve sözleri alır.
 *
 * Köprü, gün içi (daemon) bir iş parçacığıyla durumu arka planda yoklar;
 * konum, son yanıtın geldiği andan bu yana geçen süreyle tahmin edilir.
 */
public final class MusicBridge {

	/**
	 * One lyric line; timeMs is -1 when the bridge sent no timestamp for it (see fetchLyrics).
	 */
	public record Line(long timeMs, String text) {}

	/**
	 * Lyrics tagged with the song id they were fetched for, so lyrics() can hide them once the
	 * current song changes.
	 */
	public record Lyrics(String songId, boolean synced, List<Line> lines) {
		public static final Lyrics EMPTY = new Lyrics(null, false, List.of());
	}

	public record Song(String id, String title, String artist, String album, long durationMs) {
		/**
		 * Joins title, artist and album with spaces and lower-cases with the root locale so the
		 * result does not depend on the default locale, e.g. "Song A Album" becomes "song a
		 * album".
		 */
		public String haystack() { return (title + " " + artist + " " + album).toLowerCase(Locale.ROOT); }
	}

	public record Playlist(String id, String name, int count) {}

	/**
	 * An index of -1 means no current position, as in EMPTY and when the bridge omits or nulls the
	 * index.
	 */
	public record Queue(int index, List<Song> songs) {
		public static final Queue EMPTY = new Queue(-1, List.of());
	}

	/**
	 * Immutable player snapshot; positionMs is the position at the anchor receivedAtNanos, not at
	 * read time.
	 */
	public record Status(
				boolean connected,
				boolean playing,
				String id,
				String title,
				String artist,
				String album,
				long positionMs,
				long durationMs,
				/** none | loading | synced | plain */
				String lyricsState,
				float volume,
				boolean shuffle,
				/** off | all | one */
				String repeat,
				int queueIndex,
				int queueLength,
				/** Çapa — {@link #estimatedPositionMs()} bunu ilerletir. */
				long receivedAtNanos,
				/** Durumun kaynağı: "elvanex" ya da "spotify". */
				String source,
				/** Kaynağın atlama yapıp yapamadığı. */
				boolean canSeek,
				/** Dil kodu; kaynak bildirmiyorsa {@code null}. */
				String lang) {

		public static final String ELVANEX = "elvanex";

		public static final String SPOTIFY = "spotify";

		/**
		 * Used before the first successful poll and after repeated failures; its receivedAtNanos
		 * is taken at class load but is never read, because playing is false.
		 */
		public static final Status OFFLINE = new Status(
					false,
					false,
					null,
					null,
					null,
					null,
					0,
					0,
					"none",
					1f,
					false,
					"off",
					-1,
					0,
					System.nanoTime(),
					null,
					false,
					null
			);

		public boolean spotify() { return SPOTIFY.equals(source); }

		public String appName() { return spotify() ? "Spotify" : "Elvanex Music"; }

		/** Dondurmak yerine oynuyorken konumu gerçek zamanlı ilerlet. */
		public long estimatedPositionMs() {
			if (!playing) return positionMs;
			// Example: positionMs 10_000 with the anchor 1.2 s old gives 11_200; an anchor 9 s old
			// adds only 5_000.
			long elapsedMs = (System.nanoTime() - receivedAtNanos) / 1_000_000L;
			long pos = positionMs + Math.min(elapsedMs, 5_000L); // takılan bir yoklamada konum sınırsız ilerlemesin
			// A known duration caps the estimate at the end of the track; a duration of 0 means
			// unknown and leaves it uncapped.
			return durationMs > 0 ? Math.min(pos, durationMs) : pos;
		}

		/** Sıra değişimini algılamak için anahtar. */
		public String queueKey() { return id + '|' + queueIndex + '|' + queueLength + '|' + shuffle; }
	}

	/**
	 * Shared client with a 600 ms connect timeout so a missing bridge fails fast; request() adds a
	 * 4 s overall timeout per request.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
		.version(HttpClient.Version.HTTP_1_1)
		.connectTimeout(Duration.ofMillis(600))
		.build();

	/**
	 * Number of consecutive poll failures before status is reset; fewer failures keep the last
	 * known status.
	 */
	private static final int OFFLINE_AFTER = 3;
	private static volatile Status status = Status.OFFLINE;
	private static volatile Lyrics lyrics = Lyrics.EMPTY;
	private static volatile boolean running;
	/**
	 * The "id|lyricsState" pair of the last successful lyrics fetch; only the poller thread reads
	 * or writes it.
	 */
	private static String lyricsKey;
	/** The polling thread. A stopped one is interrupted, and start() waits for it to end. */
	private static Thread poller;

	private MusicBridge() {}

	public static Status status() { return status; }

	public static Lyrics lyrics() {
		Lyrics l = lyrics;
		// Returns the stored lyrics only if they belong to the current song, so after a track
		// change the old lyrics disappear while new ones load.
		return Objects.equals(l.songId(), status.id()) ? l : Lyrics.EMPTY;
	}

	/**
	 * Synchronized with stop(). Joining the previous poller means two loops never run at once; if
	 * that join is interrupted, the interrupt flag is restored and no thread is started.
	 */
	public static synchronized void start() {
		if (running) return;
		try {
			if (poller != null) poller.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		running = true;
		Thread t = new Thread(MusicBridge::loop, "Elvanex Lyrics bridge");
		t.setDaemon(true);
		poller = t;
		t.start();
	}

	public static synchronized void stop() {
		running = false;
		// The interrupt wakes the poller from Thread.sleep so it returns at once instead of
		// finishing its wait.
		if (poller != null) poller.interrupt();
	}

	/**
	 * The port is read again for every request, so a changed setting applies to the next call.
	 */
	private static String base() { return "http://127.0.0.1:" + LyricsConfig.get().port; }

	private static void loop() {
		int failures = 0;
		while (running) {
			try {
				poll();
				failures = 0;
			} catch (Exception e) {
				// Only the third and later consecutive failure switches to OFFLINE; one or two
				// failed polls keep the previous status.
				if (++failures >= OFFLINE_AFTER) {
					status = Status.OFFLINE;
					lyricsKey = null; // köprü geri gelince sözleri yeniden çek
				}
			}
			// Bağlıyken sık yokla; çevrimdışıyken giderek yavaşla.
			long wait = failures < OFFLINE_AFTER ? 250 : Math.min(3000, 500L * (failures - OFFLINE_AFTER + 1));
			// Example waits: 0–2 failures give 250 ms, 3 give 500, 4 give 1000, and 8 or more stay
			// at the 3000 cap.
			try {
				Thread.sleep(wait);
			} catch (InterruptedException ie) {
				// stop() clears running before interrupting, so returning here ends the thread as
				// intended.
				return;
			}
		}
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(base() + path))
			.timeout(Duration.ofMillis(4000))
			.header("User-Agent", "Elvanex Lyrics");
	}

	/**
	 * Blocking GET used by the poller; a non-200 code or a body that is not a JSON object throws,
	 * and loop() counts that as a failure.
	 */
	private static JsonObject get(String path) throws Exception {
		HttpResponse<String> res = HTTP.send(
			request(path).GET().build(),
			HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
		);
		if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
		return JsonParser.parseString(res.body()).getAsJsonObject();
	}

	/** Köprüye eşzamansız GET gönderir; hatalar geleceği istisnayla tamamlar. */
	private static CompletableFuture<JsonObject> getAsync(String path) {
		return HTTP.sendAsync(request(path).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.thenApply(res -> {
				if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
				return JsonParser.parseString(res.body()).getAsJsonObject();
			});
	}

	/**
	 * Empty-body POST with the same status check and parsing as getAsync; errors complete the
	 * future exceptionally.
	 */
	private static CompletableFuture<JsonObject> postAsync(String path) {
		return HTTP.sendAsync(request(path).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.thenApply(res -> {
				if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
				return JsonParser.parseString(res.body()).getAsJsonObject();
			});
	}

	private static void poll() throws Exception {
		// The send time is taken before the request so applyStatus can place the anchor halfway
		// through the round trip.
		long sent = System.nanoTime();
		JsonObject o = get("/status");
		applyStatus(o, sent, System.nanoTime());
		Status s = status;
		String key = s.id() + "|" + s.lyricsState();
		// A fetch needs a song id, a changed "id|state" pair and a state other than loading. A
		// failed fetch leaves lyricsKey unchanged, so the next poll retries. Example:
		// "abc|loading" is skipped, then "abc|synced" fetches once.
		if (s.id() != null && !key.equals(lyricsKey) && !"loading".equals(s.lyricsState())) {
			try {
				lyrics = fetchLyrics();
				lyricsKey = key;
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Köprü yanıtını durum olarak uygular. Loopback gidiş-dönüşünün simetrik
	 * olduğu varsayılır; çapa olarak gönderim ile alım arasındaki orta an alınır.
	 */
	private static void applyStatus(JsonObject o, long sent, long now) {
		// Example: sent at 0 and received at 8 ms gives half = 4 ms, so the anchor is 4 ms after
		// sending.
		long half = (now - sent) / 2;
		JsonElement vol = o.get("volume");
		JsonElement qi = o.get("queueIndex");
		// Missing fields fall back to defaults: lyrics state none, volume 1, repeat off, queue
		// index -1 and length 0.
		status = new Status(
				true,
				bool(o, "playing"),
				str(o, "id"),
				str(o, "title"),
				str(o, "artist"),
				str(o, "album"),
				num(o, "positionMs"),
				num(o, "durationMs"),
				Objects.requireNonNullElse(str(o, "lyrics"), "none"),
				vol != null && !vol.isJsonNull() ? vol.getAsFloat() : 1f,
				bool(o, "shuffle"),
				Objects.requireNonNullElse(str(o, "repeat"), "off"),
				qi != null && !qi.isJsonNull() ? qi.getAsInt() : -1,
				(int) num(o, "queueLength"),
				now - half,
				Status.ELVANEX,
				true,
				str(o, "lang")
		);
	}

	/**
	 * A line without "t" gets time -1 and missing text becomes empty; a missing or non-array
	 * "lines" gives an empty, unmodifiable list.
	 */
	private static Lyrics fetchLyrics() throws Exception {
		JsonObject o = get("/lyrics");
		List<Line> lines = new ArrayList<>();
		JsonElement arr = o.get("lines");
		if (arr instanceof JsonArray a) {
			for (JsonElement e : a) {
				JsonObject l = e.getAsJsonObject();
				JsonElement t = l.get("t");
				long time = t == null || t.isJsonNull() ? -1 : t.getAsLong();
				lines.add(new Line(time, Objects.requireNonNullElse(str(l, "text"), "")));
			}
		}
		return new Lyrics(str(o, "id"), bool(o, "synced"), List.copyOf(lines));
	}

	// ---- Kütüphane ve çalma listeleri ---------------

	public static CompletableFuture<List<Song>> library() { return getAsync("/library").thenApply(o -> songs(o.get("songs"))); }

	/**
	 * Missing playlist names become "?" and missing counts become 0; the returned list is
	 * unmodifiable.
	 */
	public static CompletableFuture<List<Playlist>> playlists() {
		return getAsync("/playlists").thenApply(o -> {
			List<Playlist> out = new ArrayList<>();
			JsonElement playlistsElem = o.get("playlists");
			if (playlistsElem instanceof JsonArray a) for (JsonElement e : a) {
				JsonObject p = e.getAsJsonObject();
				out.add(new Playlist(str(p, "id"), Objects.requireNonNullElse(str(p, "name"), "?"), (int) num(p, "count")));
			}
			return List.copyOf(out);
		});
	}

	/**
	 * The id is URL-encoded, and a null id is sent as an empty value.
	 */
	public static CompletableFuture<List<Song>> playlist(String id) {
		return getAsync("/playlist?id=" + enc(id)).thenApply(o -> songs(o.get("songs")));
	}

	public static CompletableFuture<Queue> queue() {
		// A missing or null "index" maps to -1, as in Queue.EMPTY.
		return getAsync("/queue").thenApply(o -> new Queue(o.get("index") == null || o.get("index").isJsonNull() ? -1 : o.get("index").getAsInt(), songs(o.get("songs"))));
	}

	/** Albüm kapağı; yoksa {@code null} verir. */
	public static CompletableFuture<byte[]> cover(String songId, int size) {
		// Any non-200 response yields null rather than an error; a failed send still completes the
		// future exceptionally.
		HttpRequest req = request("/cover?id=" + enc(songId) + "&size=" + size).GET().build();
		return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
			.thenApply(res -> res.statusCode() == 200 ? res.body() : null);
	}

	// ---- Oynatıcı denetimi --------------------------------------

	/** Verilen bağlamdan çalmayı başlatır. */
	public static void play(String songId, String from, boolean shuffle) {
		// "from" is always sent, while id and shuffle=1 are sent only when given; e.g. play(null,
		// "library", true) posts /play?from=library&shuffle=1.
		String path = "/play?from=" + enc(from)
			+ (songId == null ? "" : "&id=" + enc(songId))
			+ (shuffle ? "&shuffle=1" : "");
		// Result and errors are discarded; the next poll shows the new state.
		postAsync(path).whenComplete((o, e) -> {});
	}

	public static void control(String action) { control(action, ""); }

	/**
	 * Negative positions are clamped to 0.
	 */
	public static void seek(long ms) { control("seek", "&ms=" + Math.max(0, ms)); }

	/**
	 * Clamps to 0..1, e.g. 1.5 is sent as 1.0 and -0.2 as 0.0.
	 */
	public static void volume(float v) { control("volume", "&v=" + Math.max(0f, Math.min(1f, v))); }

	/**
	 * Uses the same send-time anchor as poll(), so a status carried in the response gets a
	 * comparable receivedAtNanos.
	 */
	private static void control(String action, String extra) {
		long sent = System.nanoTime();
		postAsync("/control?action=" + action + extra).whenComplete((o, e) -> {
			// Yanıt durum içeriyorsa bir sonraki yoklamayı beklemeden uygula.
			if (o != null && o.has("api")) applyStatus(o, sent, System.nanoTime());
		});
	}

	/**
	 * Missing titles become "Bilinmeyen" and missing artist or album become empty; the result is
	 * unmodifiable.
	 */
	private static List<Song> songs(JsonElement arr) {
		List<Song> out = new ArrayList<>();
		if (arr instanceof JsonArray a) for (JsonElement e : a) {
			JsonObject s = e.getAsJsonObject();
			out.add(
				new Song(
					str(s, "id"),
					Objects.requireNonNullElse(str(s, "title"), "Bilinmeyen"),
					Objects.requireNonNullElse(str(s, "artist"), ""),
					Objects.requireNonNullElse(str(s, "album"), ""),
					num(s, "durationMs")
				)
			);
		}
		return List.copyOf(out);
	}

	/**
	 * Encodes null as an empty string, so the parameter is still present.
	 */
	private static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

	/**
	 * Returns null for an absent key or a JSON null; callers supply their own defaults.
	 */
	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/**
	 * Absent or null numbers read as 0.
	 */
	private static long num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	/**
	 * Absent or null values read as false.
	 */
	private static boolean bool(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}
}
