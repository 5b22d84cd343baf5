/*
 * Starts the mod once for the whole class with English, a config whose size and layout are out of
 * range, and an options line binding play/pause to P. It then checks, in a fixed order, what
 * startup registers, what the M, N and P keys do, how LyricsConfig loads, clamps and resets its
 * file, and what stopping the game leaves behind. The order matters because later tests use state
 * from earlier ones. Test 6 deletes the config file, which must exist after test 5 wrote it. Test
 * 4 presses the P binding loaded here.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.elvanex.lyrics.ui.ElvanexMusicScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** The mod as the game starts it: hooks, keys, the config file, and closing the game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModStartTest {

	@BeforeAll
	static void start() throws Exception {
		// Size 500 and layout -1 are there to be corrected on load, and the options line is what
		// makes P the play/pause key.
		Game.start("en", "{\"size\": 500, \"layout\": -1}", "key_key.bacoylyrics.playpause:key.keyboard.p\n");
	}

	@AfterAll
	static void stopApp() {
		Game.app.stop();
	}

	@Test
	@Order(1)
	void startRegistersEverything() throws Exception {
		// The loaded 500 must be clamped down to 300.
		assertEquals(300, LyricsConfig.get().size, "config loaded and clamped");
		// -1 turning into 3 means the layout index wraps around four choices, 0 to 3, instead of
		// being clamped to 0.
		assertEquals(3, LyricsConfig.get().layout, "choice indexes wrap");
		Game.until(() -> MusicBridge.status().connected());
		// Each mapping becomes name=key, so both order and bindings are compared in one list. next
		// and prev have no key, and playpause shows the P read from options.
		List<String> keys = KeyMapping.all().stream().map(k -> k.getName() + "=" + k.getKey().getName()).toList();
		assertEquals(List.of("key.bacoylyrics.open=key.keyboard.m", "key.bacoylyrics.toggle=key.keyboard.n",
				"key.bacoylyrics.playpause=key.keyboard.p", "key.bacoylyrics.next=key.keyboard.unknown",
				"key.bacoylyrics.prev=key.keyboard.unknown"), keys);
		// Exactly one listener on each event means startup hooks each one once, not twice.
		assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners().size());
		assertEquals(1, LevelRenderEvents.END_MAIN.listeners().size());
		assertTrue(HudElementRegistry.elements().iterator().hasNext());
		assertEquals(1, ClientLifecycleEvents.CLIENT_STOPPING.listeners().size());
	}

	@Test
	@Order(2)
	void openKeyOpensAndClosesTheWindow() throws Exception {
		// Removing the file first proves that the second M press, which closes the window, writes
		// it anew.
		Files.deleteIfExists(Game.dir.resolve("config/bacoylyrics.json"));
		Game.key(GLFW.GLFW_KEY_M, 0);
		assertInstanceOf(ElvanexMusicScreen.class, Game.mc.screen);
		Game.key(GLFW.GLFW_KEY_M, 0);
		assertNull(Game.mc.screen);
		assertTrue(Game.config().contains("\"displayMode\""), "closing saves the config");
	}

	@Test
	@Order(3)
	void toggleKeySavesAndTellsThePlayer() throws Exception {
		Game.key(GLFW.GLFW_KEY_N, 0);
		assertFalse(LyricsConfig.get().enabled);
		// The toggle is written to the file at once, not only on close, and the overlay text
		// carries § colour codes: red for off, green for on.
		assertTrue(Game.config().contains("\"enabled\": false"));
		assertEquals("§d♪ §cLyrics off", Game.mc.gui.overlayMessage().getString());
		Game.key(GLFW.GLFW_KEY_N, 0);
		assertTrue(LyricsConfig.get().enabled);
		assertEquals("§d♪ §aLyrics on", Game.mc.gui.overlayMessage().getString());
	}

	@Test
	@Order(4)
	void boundPlayPauseKeyTogglesTheSource() throws Exception {
		// A null song id with the library source must still start playback, which P then has to
		// pause.
		MusicBridge.play(null, "library", false);
		Game.until(() -> MusicBridge.status().playing());
		Game.key(GLFW.GLFW_KEY_P, 0);
		Game.until(() -> !MusicBridge.status().playing());
	}

	@Test
	@Order(5)
	void configFileRules() throws Exception {
		var file = Game.dir.resolve("config/bacoylyrics.json");
		// A broken file and an empty file must both leave the in-memory 77 alone rather than
		// falling back to defaults.
		Files.writeString(file, "{ not json");
		LyricsConfig.get().size = 77;
		LyricsConfig.load();
		assertEquals(77, LyricsConfig.get().size, "a broken file keeps what was there");
		Files.writeString(file, "");
		LyricsConfig.load();
		assertEquals(77, LyricsConfig.get().size, "an empty file keeps what was there");
		// Every value here is out of range: distance 5 is raised to 15, port 70000 becomes 47820,
		// unknown language xx becomes auto, animation 7 becomes 2, and offset -9000 is clamped to
		// -3000.
		Files.writeString(file, "{\"distance\": 5, \"port\": 70000, \"language\": \"xx\", \"animation\": 7, \"offsetMs\": -9000}");
		LyricsConfig.load();
		LyricsConfig c = LyricsConfig.get();
		assertEquals(15, c.distance);
		assertEquals(47820, c.port);
		assertEquals("auto", c.language);
		assertEquals(2, c.animation);
		assertEquals(-3000, c.offsetMs);
		c.language = "tr";
		c.source = 2;
		c.port = 47830;
		c.size = 250;
		// reset keeps language, source and port but sets size back to 100. It also writes the
		// file, which then holds the kept port 47830.
		LyricsConfig.reset();
		assertEquals(List.of("tr", 2, 47830, 100), List.of(LyricsConfig.get().language, LyricsConfig.get().source,
				LyricsConfig.get().port, LyricsConfig.get().size));
		assertTrue(Files.readString(file).contains("\"port\": 47830"));
	}

	@Test
	@Order(6)
	void closingSavesAndStopsTheBridges() throws Exception {
		// Deleting the file again shows that stopping the game saves the config on its own.
		Files.delete(Game.dir.resolve("config/bacoylyrics.json"));
		Game.mc.stop();
		assertTrue(Files.exists(Game.dir.resolve("config/bacoylyrics.json")));
		// The pause gives the thread named Elvanex Lyrics bridge time to end after stop before the
		// thread list is searched.
		Thread.sleep(400);
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Elvanex Lyrics bridge")));
	}
}
