/*
 * Feeds SpotifyBridge JSON lines as a helper process would print them and checks the status,
 * lyrics and covers it builds from them. Lyrics come from a local LRCLIB server that reads the
 * same song library folder and is started once for the class. The bacoylyrics.lrclib system
 * property points LrcLib at that server.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LrcLibServer;

/** SpotifyBridge fed the helper's lines, with LrcLib asking the LRCLIB stand-in. */
class SpotifyBridgeTest {
	static LrcLibServer lrclib;

	@BeforeAll
	static void start() throws Exception {
		lrclib = LrcLibServer.start(Path.of("stubs/library"), 0);
		// Port 0 lets the server pick a free port, which is then read back for the URL.
		System.setProperty("bacoylyrics.lrclib", "http://127.0.0.1:" + lrclib.port());
	}

	@AfterAll
	static void stop() {
		lrclib.stop();
	}

	/**
	 * updated is a wall-clock millisecond time used to advance a playing position. repeat takes
	 * the names None, Track and List, which the bridge turns into off, one and all.
	 */
	static String state(String title, String artist, String status, long pos, long dur, long updated, String repeat) {
		return "{\"type\":\"state\",\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"album\":\"\",\"status\":\""
				+ status + "\",\"positionMs\":" + pos + ",\"durationMs\":" + dur + ",\"updatedMs\":" + updated
				+ ",\"shuffle\":true,\"repeat\":\"" + repeat + "\",\"canSeek\":true}";
	}

	/**
	 * The first line of a new song must report loading. The same line is sent again after 1.3 s,
	 * then every 25 ms up to 200 times (about 5 s) until the state leaves loading. The state it
	 * ends on is returned.
	 */
	static String lyricsAfterDelay(String title, String artist) throws Exception {
		String line = state(title, artist, "Playing", 5000, 90000, 0, "None");
		SpotifyBridge.acceptLine(line);
		assertEquals("loading", SpotifyBridge.status().lyricsState());
		Thread.sleep(1300);
		SpotifyBridge.acceptLine(line);
		for (int i = 0; i < 200 && "loading".equals(SpotifyBridge.status().lyricsState()); i++) {
			Thread.sleep(25);
			SpotifyBridge.acceptLine(line);
		}
		return SpotifyBridge.status().lyricsState();
	}

	@Test
	void spotifySongGetsItsLyricsFromLrcLib() throws Exception {
		// The lookup ignores case, since lantern lake by MIRA VALE finds the synced lyrics. The
		// song id keeps the raw title|artist after a spotify: prefix.
		assertEquals("synced", lyricsAfterDelay("lantern lake", "MIRA VALE"));
		MusicBridge.Lyrics l = SpotifyBridge.lyrics();
		assertEquals("spotify:lantern lake|MIRA VALE", l.songId());
		assertEquals(new MusicBridge.Line(7500, "Every ripple holds a little light"), l.lines().get(1));
		assertTrue(SpotifyBridge.status().spotify() && SpotifyBridge.status().playing());
		assertEquals("plain", lyricsAfterDelay("Copper Sky", "The Quiet Foxes"));
		// Plain lyrics carry no times, marked by -1.
		assertEquals(-1, SpotifyBridge.lyrics().lines().get(0).timeMs());
		assertEquals("none", lyricsAfterDelay("Glass Orchard", "Mira Vale"));
		assertEquals("none", lyricsAfterDelay("Not In The Library", "Nobody"));
		// An idle line keeps the helper connected but clears the song.
		SpotifyBridge.acceptLine("{\"type\":\"idle\"}");
		assertTrue(SpotifyBridge.status().connected());
		assertNull(SpotifyBridge.status().id());
	}

	@Test
	void stateLinesAreParsed() throws Exception {
		long now = System.currentTimeMillis();
		SpotifyBridge.acceptLine(state("A", "B", "Playing", 30000, 90000, now - 1500, "List"));
		MusicBridge.Status s = SpotifyBridge.status();
		assertEquals("all", s.repeat());
		// 30000 ms sent as playing with updatedMs 1.5 s ago reads as about 31500.
		assertTrue(Math.abs(s.positionMs() - 31500) < 150, "advanced from updatedMs: " + s.positionMs());
		assertTrue(s.shuffle() && s.canSeek());
		SpotifyBridge.acceptLine(state("A", "B", "Paused", 30000, 90000, now - 1500, "Track"));
		// A paused position is not advanced.
		assertEquals(30000, SpotifyBridge.status().positionMs());
		assertEquals("one", SpotifyBridge.status().repeat());
		// An updatedMs a minute ahead is ignored, so the position stays 30000, and an unknown
		// repeat name reads as off.
		SpotifyBridge.acceptLine(state("A", "B", "Playing", 30000, 90000, now + 60_000, "Other"));
		assertEquals(30000, SpotifyBridge.status().positionMs(), "a timestamp from the future is ignored");
		assertEquals("off", SpotifyBridge.status().repeat());
		// With duration 0, the position instead counts on the local clock from when the song was
		// first seen, about 300 ms here. Seeking is reported off even though canSeek was sent
		// true.
		SpotifyBridge.acceptLine(state("C", "D", "Playing", 0, 0, 0, "None"));
		Thread.sleep(300);
		SpotifyBridge.acceptLine(state("C", "D", "Playing", 0, 0, 0, "None"));
		s = SpotifyBridge.status();
		assertTrue(s.positionMs() >= 300 && s.positionMs() < 1500, "unknown duration counted by the clock: " + s.positionMs());
		assertFalse(s.canSeek());
		SpotifyBridge.acceptLine("not json");
		// After a bad line, nothing valid arrives for over 4 s, which must mark the helper
		// offline.
		Thread.sleep(4100);
		assertFalse(SpotifyBridge.status().connected(), "no line for 4 s is offline");
	}

	@Test
	void coverLinesCompleteTheFutures() {
		byte[] png = {1, 2, 3};
		String b64 = Base64.getEncoder().encodeToString(png);
		// A cover asked for before it arrives gives a pending future. The cover line completes it,
		// keyed by title|artist without the spotify: prefix, and asking again returns the same
		// future.
		CompletableFuture<byte[]> waiting = SpotifyBridge.cover("spotify:T|A");
		assertFalse(waiting.isDone());
		SpotifyBridge.acceptLine("{\"type\":\"cover\",\"key\":\"T|A\",\"png\":\"" + b64 + "\"}");
		assertArrayEquals(png, waiting.join());
		assertSame(waiting, SpotifyBridge.cover("spotify:T|A"));
		// Bad base64 leaves its future pending, while a cover that arrives before anyone asks is
		// kept for the later request.
		SpotifyBridge.acceptLine("{\"type\":\"cover\",\"key\":\"U|A\",\"png\":\"%%%\"}");
		SpotifyBridge.acceptLine("{\"type\":\"cover\",\"key\":\"V|A\",\"png\":\"" + b64 + "\"}");
		assertFalse(SpotifyBridge.cover("spotify:U|A").isDone(), "bad base64 is dropped");
		assertArrayEquals(png, SpotifyBridge.cover("spotify:V|A").join(), "a cover that came first is kept");
	}

	@Test
	void lrcLinesAreParsedInTimeOrder() {
		// The result here is sorted by time. Tags without a time and untagged lines are dropped,
		// and a line with two times becomes two entries. Fractions are parts of a second (00:10.5
		// is 10500, 01:02.05 is 62050), and text is trimmed.
		List<MusicBridge.Line> lines = LrcLib.parseLrc("[ar:Someone]\n[00:10.5]b\n[01:02.05][00:01.250] a \nno tag\n[00:03]");
		assertEquals(List.of(new MusicBridge.Line(1250, "a"), new MusicBridge.Line(3000, ""),
				new MusicBridge.Line(10500, "b"), new MusicBridge.Line(62050, "a")), lines);
	}
}
