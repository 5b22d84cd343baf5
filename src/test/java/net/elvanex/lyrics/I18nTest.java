/*
 * Tests I18n in a headless client whose music app reports English while options.txt sets the game
 * to Turkish. The tests run in a fixed order and share one client, one config file and the active
 * language, so each one starts from what the one before it left. The first leaves the config on
 * "tr". The second sets it back to "auto" and stops the app. The third relies on the Turkish that
 * results.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.elvanex.lyrics.ui.ElvanexMusicScreen;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The app stand-in reports English; the game's own language is Turkish. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class I18nTest {

	@BeforeAll
	static void start() throws Exception {
		// "en" starts the app and writes its port into the config; "lang:tr_tr" makes the game
		// report tr_tr, which autoLanguage cuts at the underscore to "tr".
		Game.start("en", null, "lang:tr_tr\n");
	}

	@AfterAll
	static void stopApp() {
		Game.app.stop();
	}

	@Test
	@Order(0)
	void firstStartIsEnglishUntilTheGameHasALanguage() throws Exception {
		// The entrypoint ran before the game's language manager, with the app not yet polled.
		assertEquals("Now Playing", I18n.tr("nav.now"));
		// Waits for the first poll, so the later tests see the app's "en" through
		// MusicBridge.status().lang().
		Game.until(() -> MusicBridge.status().connected());
	}

	@Test
	@Order(1)
	void languageRowSwitchesTheWholeWindow() throws Exception {
		Game.mc.setScreen(ElvanexMusicScreen.open(null, "settings"));
		Game.click("Language");
		// Each click moves the Language row one step through LANGUAGES: this one lands on English,
		// the next on Turkish.
		Game.until(() -> Game.drawn("Lyric Settings") && Game.drawn("English"));
		Game.click("Language");
		Game.until(() -> Game.drawn("Söz Ayarları"));
		// With "tr" saved as the language, refresh picks it over autoLanguage on every tick.
		assertTrue(Game.config().contains("\"language\": \"tr\""));
		List<String> seen = new ArrayList<>();
		for (String tab : List.of("Genel", "Görünüm", "Konum", "Zamanlama")) {
			Game.click(tab);
			Game.mc.drawnText().forEach(t -> seen.add(t.text()));
		}
		for (String page : List.of("now", "library", "playlists", "queue")) {
			Game.mc.setScreen(ElvanexMusicScreen.open(null, page));
			Game.frames(3);
			Game.mc.drawnText().forEach(t -> seen.add(t.text()));
		}
		assertTrue(seen.contains("Kütüphane"));
		// A drawn text shaped like "word.part" is a key that tr returned unchanged because neither
		// language file had it.
		List<String> raw = seen.stream().filter(s -> s.matches("[a-z]+(\\.[a-zA-Z0-9]+)+")).toList();
		assertEquals(List.of(), raw, "no key shows raw");
		Game.mc.setScreen(null);
	}

	@Test
	@Order(2)
	void autoFollowsTheAppThenRemembersThenFallsBackToTheGame() throws Exception {
		LyricsConfig.get().language = "auto";
		I18n.refresh();
		assertEquals("Now Playing", I18n.tr("nav.now"));
		// refresh saves lastElvanexLanguage as soon as the app reports a supported language that
		// differs from the remembered one.
		assertTrue(Game.config().contains("\"lastElvanexLanguage\": \"en\""), "remembered and saved");
		Game.app.stop();
		Game.until(() -> !MusicBridge.status().connected());
		// With the app gone its language is no longer supported, so autoLanguage falls back to the
		// remembered "en".
		assertEquals("Now Playing", I18n.tr("nav.now"));
		LyricsConfig.get().lastElvanexLanguage = "";
		Game.frames(1);
		// With nothing remembered, the game's "tr" is left, and the next frame's refresh makes it
		// active.
		assertEquals("Şimdi Çalıyor", I18n.tr("nav.now"));
		assertEquals("tr", I18n.autoLanguage());
	}

	@Test
	@Order(3)
	void missingKeyFallsBackToTheKeyAndArgumentsAreFormatted() {
		assertEquals("no.such.key", I18n.tr("no.such.key"));
		// Turkish is still active from the previous test; tr formats the argument in with
		// Locale.ROOT.
		assertEquals("3 şarkı", I18n.tr("count.songs", 3));
		assertEquals(Minecraft.getInstance(), Game.mc);
	}
}
