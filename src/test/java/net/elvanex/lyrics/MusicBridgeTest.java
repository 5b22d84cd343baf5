/*
 * Starts the mod with no config or options and runs three ordered tests against a local Elvanex
 * Music app serving the library folder. The tests cover cover-art sizing and caching, lyrics and
 * connection state across song changes and an app restart, and which source Music reports when
 * both Elvanex and Spotify have a song. There is no @BeforeAll, so test 1 performs the start.
 * Tests 2 and 3 depend on it and on the app that test 2 restarts.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;

import net.elvanex.lyrics.ui.CoverCache;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ElvanexMusicApp;

/** The Elvanex bridge, cover art and source routing, with the mod started in the stand-in game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MusicBridgeTest {

	@Test
	@Order(1)
	void coversAreFetchedAtScreenSizeRoundedAndCached() throws Exception {
		Game.start("en", null, null);
		Game.until(() -> MusicBridge.status().connected());
		// The first request returns null while the cover loads; a later identical request returns
		// the texture id.
		assertNull(CoverCache.get("lantern-lake", 61, 8));
		Identifier[] id = new Identifier[1];
		Game.until(() -> (id[0] = CoverCache.get("lantern-lake", 61, 8)) != null);
		NativeImage img = ((DynamicTexture) Game.mc.getTextureManager().getTexture(id[0])).getPixels();
		// A 61 px request comes back 64 px wide, and a 62 px request reuses the same id, so nearby
		// sizes share one rounded cache entry.
		assertEquals(64, img.getWidth());
		// Alpha 0 at the corner and 255 at the centre show the corners are cut out transparent.
		assertEquals(0, img.getPixel(0, 0) >>> 24, "rounded corner");
		assertEquals(255, img.getPixel(32, 32) >>> 24);
		assertSame(id[0], CoverCache.get("lantern-lake", 62, 8), "cached per size");
		CoverCache.get("glass-orchard", 40, 4);
		// glass-orchard is expected to end up recorded as missing rather than loaded.
		Game.until(() -> CoverCache.missing("glass-orchard"));
	}

	@Test
	@Order(2)
	void lyricsFollowTheSongAndTheBridgeGoesOfflineAndBack() throws Exception {
		MusicBridge.play("paper-comets", "library", false);
		Game.until(() -> MusicBridge.lyrics().synced() && "paper-comets".equals(MusicBridge.lyrics().songId()));
		MusicBridge.control("next");
		// After next, the following song has plain lyrics or none; either state passes.
		Game.until(() -> "plain".equals(MusicBridge.status().lyricsState()) || "none".equals(MusicBridge.status().lyricsState()));
		Game.until(() -> !MusicBridge.lyrics().synced() && MusicBridge.lyrics().songId() != null);
		int port = Game.app.port();
		// The port is kept so the app can come back on the same one and the bridge reconnects
		// without any config change.
		Game.app.stop();
		Game.open("now");
		Game.until(() -> !MusicBridge.status().connected() && Game.drawn("Elvanex Music isn't running") && Game.drawn("No music app found"));
		Game.app = ElvanexMusicApp.start(Path.of("stubs/library"), port, "en");
		// The pause leaves the bridge time to notice the restarted app before connection is
		// checked.
		Thread.sleep(1200);
		Game.until(() -> MusicBridge.status().connected());
		ElvanexMusicApp other = ElvanexMusicApp.start(Path.of("stubs/library"), 0, "tr");
		// Pointing the config port at a second app, started in Turkish, checks that the bridge
		// follows a port change at run time. The port is put back afterwards.
		LyricsConfig.get().port = other.port();
		Game.until(() -> "tr".equals(MusicBridge.status().lang()));
		other.stop();
		LyricsConfig.get().port = port;
		Game.mc.setScreen(null);
	}

	@Test
	@Order(3)
	void sourceRouting() throws Exception {
		String spotify = "{\"type\":\"state\",\"title\":\"Song\",\"artist\":\"Someone\",\"status\":\"Playing\",\"positionMs\":0,\"durationMs\":60000}";
		MusicBridge.play("lantern-lake", "library", false);
		Game.until(() -> MusicBridge.status().playing());
		SpotifyBridge.acceptLine(spotify);
		// With both sources playing, Elvanex wins; once it is paused, the playing Spotify state
		// wins.
		assertEquals("lantern-lake", Music.status().id(), "both play: Elvanex first");
		MusicBridge.control("toggle");
		Game.until(() -> !MusicBridge.status().playing());
		SpotifyBridge.acceptLine(spotify);
		assertTrue(Music.status().spotify(), "the playing one");
		// A fixed source setting overrides that choice even though Elvanex is paused.
		LyricsConfig.get().source = LyricsConfig.SOURCE_ELVANEX;
		assertEquals("lantern-lake", Music.status().id());
		LyricsConfig.get().source = LyricsConfig.SOURCE_SPOTIFY;
		Game.app.stop();
		Game.open("library");
		// The Spotify line is fed again on each check so its state stays fresh while waiting for
		// the window to show it.
		Game.until(() -> {
			SpotifyBridge.acceptLine(spotify);
			return Game.drawn("Playing from Spotify") && Game.drawn("Spotify") && !MusicBridge.status().connected();
		});
		LyricsConfig.get().source = LyricsConfig.SOURCE_AUTO;
		assertTrue(Music.status().spotify());
	}
}
