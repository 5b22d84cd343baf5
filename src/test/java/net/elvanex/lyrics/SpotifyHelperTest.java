/*
 * Runs the Spotify path end to end with the OS name property set to Windows and a copy of
 * /bin/sleep named Spotify\spotify.exe kept running for 600 s. The test checks that the helper
 * starts, reports songs and lyrics, and obeys next and seek. It also checks that the helper stops
 * when disallowed, when the source is Elvanex only, and when the game stops.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The Spotify path as on Windows: the stand-in game reports Windows, a process named
 * Spotify\spotify.exe runs, and PowerShell under %SystemRoot% is the helper's stand-in.
 */
class SpotifyHelperTest {
	static Process spotify;

	@AfterAll
	static void stopSpotify() {
		if (spotify != null) spotify.destroy();
	}

	/**
	 * The helper counts as running when a powershell.exe process is a direct child of this JVM.
	 */
	static boolean helperRunning() {
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("powershell.exe")
				&& p.parent().map(q -> q.pid() == ProcessHandle.current().pid()).orElse(false));
	}

	@Test
	void helperFollowsSpotifyAndTheSettings() throws Exception {
		System.setProperty("standin.osName", "Windows 10");
		// Port 1 leaves the Elvanex side with no app to reach.
		Game.start(null, "{\"port\": 1}", null);
		Path exe = Game.dir.resolve("Spotify\\spotify.exe");
		Files.copy(Path.of("/bin/sleep"), exe);
		exe.toFile().setExecutable(true);
		spotify = new ProcessBuilder(exe.toString(), "600").start();
		Game.until(() -> Music.status().spotify() && "Copper Sky".equals(Music.status().title()));
		Game.until(() -> "plain".equals(Music.status().lyricsState()) && Music.lyrics().lines().size() == 6);
		Music.control("next");
		Game.until(() -> "Glass Orchard".equals(Music.status().title()));
		Music.seek(30_000);
		Game.until(() -> Music.status().positionMs() >= 30_000);
		SpotifyBridge.setHelperAllowed(false);
		assertTrue(!SpotifyBridge.status().connected());
		Game.until(() -> !helperRunning());
		SpotifyBridge.setHelperAllowed(true);
		Game.until(SpotifyHelperTest::helperRunning);
		LyricsConfig.get().source = LyricsConfig.SOURCE_ELVANEX;
		Game.until(() -> !helperRunning());
		LyricsConfig.get().source = LyricsConfig.SOURCE_AUTO;
		Game.until(() -> SpotifyBridge.status().connected());
		Game.mc.stop();
		Game.until(() -> !helperRunning());
		// Stopping the helper on game stop must not change the configured source.
		assertEquals(LyricsConfig.SOURCE_AUTO, LyricsConfig.get().source);
	}
}
