/*
 * Drives the music window as a player does, through clicks on drawn text, typed keys, mouse drags
 * and wheel turns. It runs against a local Elvanex Music app with a four-song library and checks
 * both what is drawn and the status the bridge reports. The eight tests run in a fixed order and
 * share one started game. Each begins from the song, queue, shuffle and config left by the one
 * before. Positions given to design() and clickDesign() are in the window's own layout units,
 * which design() turns into screen points.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.elvanex.lyrics.ui.ElvanexMusicScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** Each job of the music window, clicked and typed as a player does, against the app stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MusicScreenTest {
	/**
	 * Modifier bit sent with a key for Ctrl shortcuts such as Ctrl+A, Ctrl+V, Ctrl+F and
	 * Ctrl+Backspace.
	 */
	static final int CTRL = GLFW.GLFW_MOD_CONTROL;

	@BeforeAll
	static void start() throws Exception {
		Game.start("en", null, null);
		Game.until(() -> MusicBridge.status().connected());
	}

	@AfterAll
	static void stopApp() {
		Game.app.stop();
	}

	static MusicBridge.Status status() {
		return MusicBridge.status();
	}

	@Test
	@Order(1)
	void idleQueueAndNowPlaying() throws Exception {
		Game.open("queue");
		Game.until(() -> Game.drawn("The queue is empty"));
		Game.open("now");
		Game.until(() -> Game.drawn("Nothing is playing"));
		Game.click("Open library");
		Game.click("Lantern Lake");
		// Playing a song from the library queues all four songs.
		Game.until(() -> "lantern-lake".equals(status().id()) && status().queueLength() == 4);
		Game.open("now");
		Game.until(() -> Game.drawn("Harbor Lights") && Game.drawn("Synced lyrics") && Game.drawn("Both sides • Fly")
				&& Game.drawn("Elvanex Music") && Game.drawn("Mira Vale"));
		// Seeking to 8 s should bring the first two synced lines into view.
		MusicBridge.seek(8000);
		Game.until(() -> Game.drawn("Every ripple holds a little light") && Game.drawn("Lanterns drifting on the lake tonight"));
		Game.click("In game: on");
		assertFalse(LyricsConfig.get().enabled);
		assertTrue(Game.config().contains("\"enabled\": false"));
		Game.until(() -> Game.drawn("In game: off"));
		// Set back directly so later tests start with in-game lyrics on.
		LyricsConfig.get().enabled = true;
	}

	@Test
	@Order(2)
	void librarySearchBox() throws Exception {
		Game.open("library");
		Game.until(() -> Game.drawn("4 songs"));
		Game.click("Search songs, artists, albums");
		// The search matches each word on its own, ignoring case, across title and artist: mira
		// and LAKE together leave only Lantern Lake.
		Game.type("mira LAKE");
		assertTrue(Game.drawn("Lantern Lake") && !Game.drawn("Glass Orchard"));
		Game.key(GLFW.GLFW_KEY_BACKSPACE, 0);
		// Backspace removes one letter and Ctrl+Backspace the rest of that word. That leaves mira,
		// which shows both Mira Vale songs and hides the other artist's Copper Sky.
		Game.key(GLFW.GLFW_KEY_BACKSPACE, CTRL);
		assertTrue(Game.drawn("mira ") && Game.drawn("Glass Orchard") && !Game.drawn("Copper Sky"));
		// Ctrl+A selects the whole query, so the next typing or paste replaces it.
		Game.key(GLFW.GLFW_KEY_A, CTRL);
		Game.type("zzz");
		assertTrue(Game.drawn("No results for \"zzz\""));
		Game.key(GLFW.GLFW_KEY_A, CTRL);
		// The trailing newline in the clipboard must not turn up in the query, or nothing would
		// match.
		Game.mc.keyboardHandler.setClipboard("comets\n");
		Game.key(GLFW.GLFW_KEY_V, CTRL);
		assertTrue(Game.drawn("Paper Comets") && !Game.drawn("Glass Orchard"), "pasted");
		Game.key(GLFW.GLFW_KEY_A, CTRL);
		Game.type("comets");
		// Enter plays the top result and also leaves the box, so the x typed next does not reach
		// the query.
		Game.key(GLFW.GLFW_KEY_ENTER, 0);
		Game.until(() -> "paper-comets".equals(status().id()));
		Game.type("x");
		assertTrue(Game.drawn("Paper Comets") && !Game.drawn("No results for \"cometsx\""), "Enter left the box");
		// Ctrl+F puts focus back in the search box.
		Game.key(GLFW.GLFW_KEY_F, CTRL);
		Game.key(GLFW.GLFW_KEY_A, CTRL);
		Game.type("copper");
		// Escape inside the box only leaves the box; the window stays and so does the filter.
		Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
		assertTrue(Game.mc.screen instanceof ElvanexMusicScreen, "Escape in the box only leaves it");
		assertTrue(Game.drawn("Copper Sky") && !Game.drawn("Glass Orchard"));
		Game.key(GLFW.GLFW_KEY_F, CTRL);
		Game.key(GLFW.GLFW_KEY_A, CTRL);
		// Shuffle queues all four songs even though the box still holds copper.
		Game.click("Shuffle");
		Game.until(() -> status().shuffle() && status().queueLength() == 4 && Game.drawn("NOW PLAYING"));
	}

	@Test
	@Order(3)
	void playlists() throws Exception {
		Game.open("playlists");
		// Each playlist row shows its song count: two for Favourites, three for Night Drive.
		Game.until(() -> Game.drawn("Favourites") && Game.drawn("2 songs") && Game.drawn("Night Drive") && Game.drawn("3 songs"));
		Game.click("Night Drive");
		Game.until(() -> Game.drawn("Glass Orchard") && Game.drawn("Play"));
		Game.click("Play");
		// Play on a playlist starts its first song in list order with shuffle off.
		Game.until(() -> "lantern-lake".equals(status().id()) && status().queueLength() == 3 && !status().shuffle());
		// The HUD card may still show the last song, Copper Sky, and so does the player bar until a
		// frame is drawn with the new status; the playlist row is the last Copper Sky after that.
		Game.frames(1);
		Game.clickLast("Copper Sky");
		Game.until(() -> "copper-sky".equals(status().id()) && status().queueIndex() == 2);
		Game.click("Shuffle");
		Game.until(() -> status().shuffle() && status().queueLength() == 3);
		Game.click("Playlists");
		Game.until(() -> Game.drawn("Favourites"));
	}

	@Test
	@Order(4)
	void queuePlaysFromTheQueue() throws Exception {
		// Glass Orchard is the second song of night-drive, and its row number 2 is not drawn while
		// it plays. Once Copper Sky plays instead, 2 appears, so the playing row shows something
		// other than its number.
		MusicBridge.play("glass-orchard", "playlist:night-drive", false);
		Game.until(() -> "glass-orchard".equals(status().id()));
		Game.open("queue");
		Game.until(() -> Game.drawn("Queue") && Game.drawn("1") && Game.drawn("3") && !Game.drawn("2"));
		Game.click("Copper Sky");
		Game.until(() -> "copper-sky".equals(status().id()) && status().queueLength() == 3);
		Game.until(() -> Game.drawn("2"));
	}

	@Test
	@Order(5)
	void settingsChangeAndSaveTheConfig() throws Exception {
		LyricsConfig c = LyricsConfig.get();
		Game.open("settings");
		Game.click("Look");
		Game.click("Karaoke");
		assertFalse(c.karaoke);
		assertTrue(Game.config().contains("\"karaoke\": false"));
		Game.click("Colours");
		assertEquals(1, c.colorMode);
		Game.click("Colours", 3);
		assertEquals(0, c.colorMode, "right click steps back");
		// Stepping back from mode 0 wraps to 4, so there are five colour modes.
		Game.clickLast("Elvanex");
		assertEquals(4, c.colorMode, "the left arrow wraps");
		// Screen size of one layout unit, used to place clicks relative to a drawn label.
		float unit = (float) (Game.design(1, 0)[0] - Game.design(0, 0)[0]);
		Minecraft.DrawnText accent = Game.find("Accent colour");
		// The swatches start 216 units right of the label, 17 units apart, so 216 + 3 * 17 hits
		// the fourth swatch, accent 3.
		Game.mc.mouseMove(accent.x() + unit * (216 + 3 * 17), accent.y() + unit * 4);
		Game.mc.mousePress(0);
		Game.mc.mouseRelease(0);
		assertEquals(3, c.accent);
		Game.frames(1);
		// Scrolling down brings the lower rows, opacity slider included, on screen.
		Game.mc.mouseScroll(-5);
		Game.until(() -> Game.drawn("Show previous line"));
		Minecraft.DrawnText label = Game.find("Background opacity");
		Game.mc.mouseMove(label.x() + unit * 180, label.y() + unit * 15.5f);
		Game.mc.mousePress(0);
		// Dragging past the left end sets opacity to 0 at once, but the file keeps the old 35
		// until the button is released.
		Game.mc.mouseMove(label.x() - unit * 10, label.y() + unit * 15.5f);
		assertEquals(0, c.backgroundOpacity);
		assertTrue(Game.config().contains("\"backgroundOpacity\": 35"), "not saved while dragging");
		Game.mc.mouseRelease(0);
		assertTrue(Game.config().contains("\"backgroundOpacity\": 0"));
		Game.click("Preview");
		// Preview is expected to start the renderer's demo timeline.
		assertTrue(ElvanexLyrics.renderer().timeline().demoActive());
		// Reset undoes the clicks above: karaoke back on, colour mode 0.
		Game.click("Reset");
		assertTrue(LyricsConfig.get().karaoke && LyricsConfig.get().colorMode == 0);
		Game.click("Timing");
		Game.until(() -> Game.drawn("M  Open Elvanex Music") && Game.drawn("N  Show or hide the lyrics"));
	}

	@Test
	@Order(6)
	void playerBarActsOnTheSource() throws Exception {
		MusicBridge.play("lantern-lake", "library", false);
		Game.until(() -> "lantern-lake".equals(status().id()) && status().playing());
		Game.open("library");
		// Player bar buttons, all at y 281 in layout units: shuffle 224, previous 256, play/pause
		// 290, next 324, repeat 356.
		Game.clickDesign(224, 281);
		Game.until(() -> status().shuffle());
		Game.clickDesign(290, 281);
		Game.until(() -> !status().playing());
		Game.clickDesign(290, 281);
		Game.until(() -> status().playing());
		Game.clickDesign(356, 281);
		// Each repeat click steps the mode on: first all, then one.
		Game.until(() -> "all".equals(status().repeat()));
		Game.clickDesign(356, 281);
		Game.until(() -> "one".equals(status().repeat()));
		// Even with repeat one, next moves to another song and previous comes back to the first.
		String before = status().id();
		Game.clickDesign(324, 281);
		Game.until(() -> !before.equals(status().id()));
		Game.clickDesign(256, 281);
		Game.until(() -> before.equals(status().id()));
		// Dragging the progress bar from x 230 to 350 aims at 1:12. That time is drawn during the
		// drag, and after release the position must land within 1.5 s of 72000 ms.
		double[] a = Game.design(230, 303), b = Game.design(350, 303);
		Game.mc.mouseMove(a[0], a[1]);
		Game.mc.mousePress(0);
		Game.mc.mouseMove(b[0], b[1]);
		Game.frames(1);
		assertTrue(Game.drawn("1:12"), "the preview shows where the seek goes");
		Game.mc.mouseRelease(0);
		Game.until(() -> Math.abs(status().positionMs() - 72000) < 1500);
		// A click 17 units right of x 438 on the volume bar should set volume to about 0.25.
		double[] v = Game.design(438 + 17, 291);
		Game.mc.mouseMove(v[0], v[1]);
		Game.mc.mousePress(0);
		Game.mc.mouseRelease(0);
		Game.until(() -> Math.abs(status().volume() - 0.25f) < 0.02f);
		// Clicking the bar's left part, at 80, 285, opens the now-playing view.
		Game.clickDesign(80, 285);
		Game.until(() -> Game.drawn("NOW PLAYING"));
	}

	@Test
	@Order(7)
	void windowDragWheelAndKeys() throws Exception {
		Game.open("settings");
		Game.click("General");
		float x0 = Game.find("Elvanex").x(), y0 = Game.find("Language").y();
		// Dragging at the top edge 90 points right moves the whole window by the same 90.
		double[] p = Game.design(250, 10);
		Game.mc.mouseMove(p[0], p[1]);
		Game.mc.mousePress(0);
		Game.mc.mouseMove(p[0] + 90, p[1]);
		Game.mc.mouseRelease(0);
		Game.frames(1);
		assertEquals(x0 + 90, Game.find("Elvanex").x(), 1.5);
		Minecraft.DrawnText lang = Game.find("Language");
		Game.mc.mouseMove(lang.x(), lang.y());
		Game.frames(1);
		Game.mc.mouseScroll(-1);
		Game.frames(30);
		// The wheel either scrolled the row off screen or moved it up by more than 20 points.
		assertTrue(!Game.drawn("Language") || Game.find("Language").y() < y0 - 20, "the wheel scrolls the list");
		long pos = MusicBridge.status().estimatedPositionMs();
		// Right seeks forward and left back. The loose thresholds allow for playback time passing
		// during the waits.
		Game.key(GLFW.GLFW_KEY_RIGHT, 0);
		Game.until(() -> MusicBridge.status().positionMs() > pos + 3500);
		Game.key(GLFW.GLFW_KEY_LEFT, 0);
		Game.until(() -> MusicBridge.status().positionMs() < pos + 2500);
		boolean playing = status().playing();
		// Space toggles playback whatever its state was.
		Game.key(GLFW.GLFW_KEY_SPACE, 0);
		Game.until(() -> status().playing() != playing);
		Game.click("In-game lyrics");
		assertFalse(LyricsConfig.get().enabled);
		Game.click("In-game lyrics");
		assertTrue(Game.drawn("Elvanex Music connected"));
	}

	@Test
	@Order(8)
	void publicCalls() throws Exception {
		Screen parent = new Screen(Component.literal("parent")) {};
		// open takes the tab name in any letter case, plus the screen to return to on Escape.
		Game.mc.setScreen(ElvanexMusicScreen.open(parent, "qUeUe"));
		Game.until(() -> Game.drawn("Queue"));
		Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
		assertSame(parent, Game.mc.screen);
		// With a null parent, Escape closes to no screen. A search set before the screen is shown
		// already filters the list.
		ElvanexMusicScreen s = ElvanexMusicScreen.open(null, "library");
		s.setSearch("comets");
		Game.mc.setScreen(s);
		Game.until(() -> Game.drawn("Paper Comets") && !Game.drawn("Glass Orchard") && !Game.drawn("Copper Sky"));
		Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
		assertNull(Game.mc.screen);
	}
}
