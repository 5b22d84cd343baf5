/*
 * Starts a PowerShell helper script on Windows while a spotify.exe process is running and reads
 * its stdout as one JSON object per line; commands such as seek are written to its stdin. A daemon
 * watch() thread checks every 3 s whether the helper is wanted and starts or stops it. Each helper
 * gets its own reader thread running readLoop(), which passes lines to acceptLine(). State lines
 * rebuild the shared status and start at most one LrcLib lookup per track; cover lines complete
 * futures in a small cache. LOCK guards the process and its stdin, COVERS guards the cache, and
 * status and lyrics are volatile fields read by other threads.
 */
package net.elvanex.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Windows üzerindeki Spotify köprüsü. Oynatıcı durumu, Spotify çalışırken
 * başlatılan bir PowerShell yardımcı betiğinden satır satır JSON olarak okunur;
 * komutlar betiğin standart girdisine yazılır.
 *
 * <p>Yardımcı çıktısı
 * <pre>
 * {"type":"state","title":"","artist":"","album":"","status":"",
 *  "positionMs":int,"durationMs":int,"updatedMs":int,
 *  "shuffle":bool,"repeat":"Track"|"List"|...,"canSeek":bool}
 * {"type":"cover","key":id,"png":"base64"}
 * diğer türler: boşta
 * komutlar: seek &lt;ms&gt; | quit | ...
 * </pre>
 */
public final class SpotifyBridge {
	/**
	 * Prefix of the ids built from title and artist, e.g. "spotify:Song|Artist"; cover keys get
	 * the same prefix so they match these ids.
	 */
	public static final String ID_PREFIX = "spotify:";

	/**
	 * Decided once at class load from the os.name property; an absent property counts as not
	 * Windows.
	 */
	private static final boolean WINDOWS = System.getProperty("os.name", "")
		.toLowerCase(Locale.ROOT)
		.startsWith("windows");

	/** Bu süre boyunca yardımcıdan satır gelmezse durum çevrimdışı sayılır. */
	private static final long STALE_NANOS = 4_000_000_000L;

	/** Spotify görünmez olduktan sonra yardımcı kapatılmadan önce beklenen süre. */
	private static final long LINGER_MS = 30_000;

	/** Parça değişiminden sonra söz aramadan önce beklenen süre. */
	private static final long LYRICS_DELAY_MS = 1_200;
	/** Başarısız söz aramasından sonra yeniden deneme süresi. */
	private static final long LYRICS_RETRY_MS = 20_000;

	private static volatile MusicBridge.Status status = MusicBridge.Status.OFFLINE;
	private static volatile MusicBridge.Lyrics lyrics = MusicBridge.Lyrics.EMPTY;
	/**
	 * Time of the last parseable helper line; status() reports offline once it is more than 4 s
	 * old.
	 */
	private static volatile long lastLineNanos;
	private static volatile boolean running;

	/** Yardımcı sürecin başlatılmasına izin verilip verilmediği. */
	private static volatile boolean helperAllowed = !"false".equals(System.getProperty("bacoylyrics.spotify.helper"));

	/** loading | synced | plain | none */
	private static volatile String lyricsState = "loading";
	/**
	 * Track id a lookup was started for; it is cleared on a track change or a failed lookup so
	 * maybeFetchLyrics may try again.
	 */
	private static volatile String lyricsFor;
	/**
	 * Wall-clock ms before which no new lookup starts after a failure.
	 */
	private static volatile long lyricsRetryAt;

	/**
	 * Guards process, stdin, stopping and retryAt, and the failures update in readLoop.
	 */
	private static final Object LOCK = new Object();
	private static Process process;
	private static BufferedWriter stdin;
	/**
	 * Set by stopHelper so readLoop can tell a requested shutdown from an unexpected exit.
	 */
	private static boolean stopping;
	/**
	 * Unexpected helper exits in a row; acceptLine resets it to 0 on any valid line.
	 */
	private static int failures;
	/**
	 * Wall-clock ms before which ensureHelper will not relaunch after an unexpected exit.
	 */
	private static long retryAt;

	/** Geçerli parçanın kimliği. */
	private static String trackId;

	/** Geçerli parçanın ilk görüldüğü an. */
	private static long trackSince;

	/** Süre bilinmiyorsa konum yerel saatle tutulur. */
	private static long clockPos;
	/**
	 * Wall-clock ms of the last clockPos update.
	 */
	private static long clockAt;

	/** Kapak önbelleği (erişim sıralı). */
	private static final Map<String, CompletableFuture<byte[]>> COVERS = new LinkedHashMap<>(16, .75f, true);

	private SpotifyBridge() {}

	public static boolean supported() { return WINDOWS; }

	public static MusicBridge.Status status() {
		MusicBridge.Status s = status;
		// A connected status without a fresh line for over 4 s is reported as OFFLINE, but the
		// stored field is left unchanged.
		if (s.connected() && System.nanoTime() - lastLineNanos > STALE_NANOS) {
			return MusicBridge.Status.OFFLINE;
		}
		return s;
	}

	public static MusicBridge.Lyrics lyrics() {
		MusicBridge.Lyrics l = lyrics;
		// Uses status() rather than the field, so a stale connection (id null) also hides lyrics
		// that have a song id.
		return Objects.equals(l.songId(), status().id()) ? l : MusicBridge.Lyrics.EMPTY;
	}

	/**
	 * Sets running even on other systems so repeated calls return early. Only Windows gets the
	 * watcher thread and a shutdown hook that stops the helper when the JVM exits.
	 */
	public static void start() {
		if (running) {
			return;
		}
		running = true;
		if (!WINDOWS) {
			return;
		}
		Thread t = new Thread(SpotifyBridge::watch, "Elvanex Lyrics Spotify");
		t.setDaemon(true);
		t.start();
		Runtime.getRuntime().addShutdownHook(new Thread(SpotifyBridge::stopHelper, "Elvanex Lyrics Spotify kapanış"));
	}

	/**
	 * The watcher notices running is false after its current sleep and exits.
	 */
	public static void stop() {
		running = false;
		stopHelper();
	}

	/** Yardımcı sürecin çalışmasına izin verir ya da onu durdurur. */
	public static void setHelperAllowed(boolean allowed) {
		// Disallowing stops the helper at once; allowing only takes effect at the watcher's next
		// check.
		helperAllowed = allowed;
		if (!allowed) {
			stopHelper();
		}
	}

	public static void control(String action) { send(action); }

	public static void seek(long ms) { send("seek " + Math.max(0, ms)); }

	private static void send(String command) {
		// A command is dropped without notice when no helper is running or the write fails.
		synchronized (LOCK) {
			if (stdin == null) {
				return;
			}
			try {
				stdin.write(command);
				stdin.newLine();
				stdin.flush();
			} catch (IOException ignored) {}
		}
	}

	/** Parçanın kapağı; yardımcı 8 saniye içinde göndermezse {@code null} ile tamamlanır. */
	public static CompletableFuture<byte[]> cover(String songId) {
		synchronized (COVERS) {
			CompletableFuture<byte[]> f = COVERS.get(songId);
			// A new future is created when none exists or the earlier one timed out to null, so a
			// later request can try again; a pending or filled future is shared.
			if (f == null || f.isDone() && f.getNow(null) == null) {
				f = new CompletableFuture<>();
				f.completeOnTimeout(null, 8, TimeUnit.SECONDS);
				COVERS.put(songId, f);
				trimCovers();
			}
			return f;
		}
	}

	private static void trimCovers() {
		// The map is in access order, so the first key is the least recently used; the cache keeps
		// at most 24 entries.
		while (COVERS.size() > 24) {
			COVERS.remove(COVERS.keySet().iterator().next());
		}
	}

	/* ----------------------------------------------------- yaşam döngüsü --------------------- */

	private static void watch() {
		long lastSeen = 0;
		while (running) {
			try {
				// The helper is wanted only when allowed and the configured source is not
				// SOURCE_ELVANEX.
				boolean wanted = helperAllowed && LyricsConfig.get().source != LyricsConfig.SOURCE_ELVANEX;
				long now = System.currentTimeMillis();
				if (wanted && spotifyRunning()) {
					lastSeen = now;
					ensureHelper();
				} else if (!wanted || now - lastSeen > LINGER_MS) {
					stopHelper();
				}
				Thread.sleep(3_000);
			} catch (InterruptedException ie) {
				return;
			} catch (Exception e) {
				ElvanexLyrics.LOGGER.debug("Spotify izleyici hatası", e);
			}
		}
		// Reached when running turns false; an interrupt returns above without this call.
		stopHelper();
	}

	private static boolean spotifyRunning() {
		// Matches a process whose command path ends in "\spotify.exe", ignoring case; processes
		// with an unknown command do not match.
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().command()
			.map(c -> c.toLowerCase(Locale.ROOT).endsWith("\\spotify.exe"))
			.orElse(false));
	}

	private static void ensureHelper() throws IOException {
		synchronized (LOCK) {
			if (process != null && process.isAlive()) {
				return;
			}
			// Backoff set by readLoop after an unexpected exit.
			if (System.currentTimeMillis() < retryAt) {
				return;
			}
			// The script is copied again from the jar on every launch.
			Path script = writeScript();
			// Falls back to C:\Windows when SystemRoot is not set.
			String root = Objects.requireNonNullElse(System.getenv("SystemRoot"), "C:\\Windows");
			String ps = Path.of( root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString();
			ProcessBuilder pb = new ProcessBuilder(
				ps,
				"-NoProfile",
				"-NonInteractive",
				"-ExecutionPolicy",
				"Bypass",
				"-WindowStyle",
				"Hidden",
				"-File",
				script.toString(),
				"-Match",
				"spotify"
				);
			// stderr is discarded so the child cannot block on a full, unread error pipe.
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			process = p;
			// Cleared before this process's reader starts, so its exit counts as unexpected unless
			// stopHelper runs.
			stopping = false;
			stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));
			// Each reader is bound to its own Process p, so when an old helper exits late it
			// cannot clear a newer one (see process == p below).
			Thread reader = new Thread(() -> readLoop(p), "Elvanex Lyrics Spotify okuyucu");
			reader.setDaemon(true);
			reader.start();
			ElvanexLyrics.LOGGER.info("Elvanex Lyrics: Spotify bulundu, medya yardımcısı başlatıldı");
		}
	}

	/** Yardımcı betiği jar'dan yapılandırma dizinine kopyalar. */
	private static Path writeScript() throws IOException {
		Path dir = FabricLoader.getInstance().getConfigDir().resolve("bacoylyrics");
		Files.createDirectories(dir);
		Path file = dir.resolve("spotify-helper.ps1");
		// The script must be packaged at this path in the jar; otherwise the launch fails with an
		// IOException.
		try (InputStream in = SpotifyBridge.class.getResourceAsStream("/bacoylyrics/spotify-helper.ps1")) {
			if (in == null) {
				throw new IOException("spotify-helper.ps1 bulunamadı");
			}
			Files.write(file, in.readAllBytes());
		}
		return file;
	}

	private static void readLoop(Process p) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				acceptLine(line);
			}
		} catch (IOException ignored) {}

		synchronized (LOCK) {
			// Only the current process's exit changes shared state.
			if (process == p) {
				process = null;
				stdin = null;
				if (!stopping) {
					failures++;
					// Beklenmedik kapanışlarda yeniden başlatmayı giderek geciktir.
					retryAt = System.currentTimeMillis() + Math.min(60_000, 5_000L * failures);
					ElvanexLyrics.LOGGER.warn(
							"Elvanex Lyrics: Spotify yardımcısı kapandı (çıkış kodu {})",
							p.isAlive() ? "?" : String.valueOf(p.exitValue())
					);
				}
			}
		}
		// Any exit, requested or not, marks the status offline.
		status = MusicBridge.Status.OFFLINE;
	}

	private static void stopHelper() {
		synchronized (LOCK) {
			if (process == null) {
				return;
			}
			// Set before shutting down so the reader thread treats this exit as requested.
			stopping = true;
			try {
				if (stdin != null) {
					// Asks the script to quit through its command channel before destroy() ends
					// the process anyway.
					stdin.write("quit");
					stdin.newLine();
					stdin.flush();
					stdin.close();
				}
			} catch (IOException ignored) {}
			process.destroy();
			process = null;
			stdin = null;
		}
		status = MusicBridge.Status.OFFLINE;
	}

	/* ---------------------------------------------------------- satır işleme --------------- */

	/** Yardımcının bir çıktı satırını işler. */
	public static void acceptLine(String line) {
		JsonObject o;
		try {
			// Non-JSON or non-object lines are ignored and do not refresh lastLineNanos.
			o = JsonParser.parseString(line).getAsJsonObject();
		} catch (Exception e) {
			return;
		}
		lastLineNanos = System.nanoTime();
		// A valid line shows the helper is working, so the restart backoff starts over.
		failures = 0;

		switch (Objects.requireNonNullElse(str(o, "type"), "")) {
		case "state" -> handleState(o);
		case "cover" -> handleCover(o);
		// Any other or missing type means connected but idle.
		default -> status = IDLE;
		}
	}

	/**
	 * Connected, not playing, no track, and no seeking.
	 */
	private static final MusicBridge.Status IDLE = new MusicBridge.Status(
			true,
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
			0,
			MusicBridge.Status.SPOTIFY,
			false,
			null
	);

	/**
	 * Example: ("Song", "Artist") gives "spotify:Song|Artist"; the album is not part of the id.
	 */
	private static String idFor(String title, String artist) { return ID_PREFIX + title + '|' + artist; }

	private static void handleState(JsonObject o) {
		String title = Objects.requireNonNullElse(str(o, "title"), "");
		String artist = Objects.requireNonNullElse(str(o, "artist"), "");
		String album = Objects.requireNonNullElse(str(o, "album"), "");
		// A blank title is treated as nothing playing.
		if (title.isBlank()) {
			status = IDLE;
			return;
		}

		String id = idFor(title, artist);
		// Only the exact status "Playing" counts as playing.
		boolean playing = "Playing".equals(str(o, "status"));
		long now = System.currentTimeMillis();
		long rawPos = num(o, "positionMs");
		long duration = num(o, "durationMs");
		long updated = num(o, "updatedMs");

		// Parça değişti: konum saatini ve söz durumunu sıfırla.
		if (!id.equals(trackId)) {
			// A new id restarts the local clock and the lyrics lookup, and clears old lyrics so
			// nothing from the previous track shows.
			trackId = id;
			trackSince = now;
			clockPos = 0;
			clockAt = now;
			lyricsFor = null;
			lyricsRetryAt = 0;
			lyrics = MusicBridge.Lyrics.EMPTY;
			lyricsState = "loading";
		}

		/*
		 * Süre biliniyorsa yardımcının bildirdiği konum, geçerli bir güncelleme
		 * zaman damgası varsa o andan bu yana geçen süreyle ilerletilir.
		 */
		long pos;
		if (duration > 0) {
			pos = rawPos;
			// updated is trusted only if it is above 10^12 ms and at most 2 s ahead of now.
			// Example: rawPos 30_000 with updated 1.5 s ago gives 31_500, then clamped to
			// 0..duration.
			if (playing && updated > 1_000_000_000_000L && updated <= now + 2_000) {
				pos += Math.max(0, now - updated);
			}
			pos = Math.max(0, Math.min(pos, duration));
		} else {
			// Süre bilinmiyorsa konum yerel saatle sayılır.
			if (playing) {
				// Example: playing with the last update 3 s ago adds 3000; while paused only
				// clockAt moves, so pause time is not counted.
				clockPos += now - clockAt;
			}
			clockAt = now;
			pos = clockPos;
		}

		maybeFetchLyrics(id, title, artist, album, duration, now);

		// Maps the helper's repeat values, "List" to all and "Track" to one; anything else is off.
		String repeat = switch (Objects.requireNonNullElse(str(o, "repeat"), "")) {
		case "List" -> "all";
		case "Track" -> "one";
		default -> "off";
		};

		// receivedAtNanos is now, so estimatedPositionMs extrapolates from this line; canSeek also
		// needs a known duration.
		status = new MusicBridge.Status(
			true,
			playing,
			id,
			title,
			artist,
			album,
			pos,
			duration,
			lyricsState,
			1f,
			bool(o, "shuffle"),
			repeat,
			-1,
			0,
			System.nanoTime(),
			MusicBridge.Status.SPOTIFY,
			bool(o, "canSeek") && duration > 0,
			null
		);
	}

	private static void maybeFetchLyrics(String id, String title, String artist, String album, long duration, long now) {
		// Skips when a lookup for this track already started, the track is less than 1.2 s old, or
		// a failure backoff is still running.
		if (id.equals(lyricsFor) || now - trackSince < LYRICS_DELAY_MS || now < lyricsRetryAt) {
			return;
		}
		lyricsFor = id;
		lyricsState = "loading";
		// No artist, or a title of Advertisement or Spotify, gets state none without a lookup;
		// lyricsFor stays set, so no retry follows.
		if (artist.isBlank() || "Advertisement".equalsIgnoreCase(title) || "Spotify".equalsIgnoreCase(title)) {
			lyricsState = "none";
			return;
		}

		LrcLib.find(id, title, artist, album, duration).whenComplete((l, err) -> {
			if (!id.equals(trackId)) {
				return; // bu arada başka bir parça başladı
			}
			// An error or a null result gives state none and retries after 20 s.
			if (err != null || l == null) {
				lyricsState = "none";
				lyricsFor = null; // bir süre sonra yeniden denemeye izin ver
				lyricsRetryAt = System.currentTimeMillis() + LYRICS_RETRY_MS;
				return;
			}
			lyrics = l;
			// An empty result counts as none even when the lookup succeeded.
			lyricsState = l.lines().isEmpty() ? "none" : (l.synced() ? "synced" : "plain");
		});
	}

	private static void handleCover(JsonObject o) {
		String key = str(o, "key");
		String png = str(o, "png");
		// A missing key or empty image data is ignored.
		if (key == null || png == null || png.isEmpty()) {
			return;
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(png);
		} catch (IllegalArgumentException e) {
			return;
		}
		// The prefix makes the key match the song ids that cover(songId) is called with.
		String id = ID_PREFIX + key;
		synchronized (COVERS) {
			CompletableFuture<byte[]> f = COVERS.get(id);
			// Waiters on a pending future get the image; a missing or timed-out entry is replaced
			// with a completed one.
			if (f == null || f.isDone() && f.getNow(null) == null) {
				COVERS.put(id, CompletableFuture.completedFuture(bytes));
				trimCovers();
			} else {
				f.complete(bytes);
			}
		}
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static long num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		try {
			// Non-numeric strings give 0 instead of throwing.
			return e == null || e.isJsonNull() ? 0 : e.getAsLong();
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static boolean bool(JsonObject o, String k) {
		JsonElement e = o.get(k);
		// Only real JSON booleans count; a string "true" gives false here.
		return e != null
				&& !e.isJsonNull()
				&& e.isJsonPrimitive()
				&& e.getAsJsonPrimitive().isBoolean()
				&& e.getAsBoolean();
	}
}
