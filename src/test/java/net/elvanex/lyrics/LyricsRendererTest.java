/*
 * Drives LyricsRenderer inside the headless client. Setup connects to the app, plays a library
 * song and seeks until LINE is drawn. The ordered tests share that client and change config fields
 * one after another: follow, display mode, enabled and showPrevious. The tests without @Order call
 * the static placement helpers directly and need no frames.
 */
package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.elvanex.lyrics.LyricsRenderer.Place;
import net.elvanex.lyrics.LyricsTimeline.Item;
import net.elvanex.lyrics.LyricsTimeline.Role;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LyricsRendererTest {
	static final String LINE = "Every ripple holds a little light";

	@BeforeAll
	static void start() throws Exception {
		// Layout 3 falls to lineX's default branch, so every line is centred at -w/2; follow 100
		// makes follow() return the target unchanged.
		Game.start("en", "{\"layout\": 3, \"follow\": 100, \"showNext\": false}", null);
		Game.until(() -> MusicBridge.status().connected());
		MusicBridge.play("lantern-lake", "library", false);
		Game.until(() -> "lantern-lake".equals(MusicBridge.status().id()));
		MusicBridge.seek(8000);
		Game.until(() -> Game.drawn(LINE));
	}

	@AfterAll
	static void stopApp() {
		Game.app.stop();
	}

	@Test
	@Order(1)
	void worldModeFloatsTheLineInFrontAndFollowsTheView() throws Exception {
		Minecraft.DrawnText t = Game.find(LINE);
		// The window is 1280×720: a centred line starts left of 640, and a y under 360 puts it
		// above the middle.
		assertTrue(t.x() > 0 && t.x() < 640 && t.y() < 360, "centred, above the eyes: " + t);
		// With karaoke on, the sung prefix is drawn as its own text over the whole line, so a
		// shorter prefix of LINE shows up.
		assertTrue(Game.mc.drawnText().stream().anyMatch(d -> LINE.startsWith(d.text()) && d.text().length() < LINE.length()),
				"the sung share is drawn over the line");
		Game.mc.gameRenderer.getMainCamera().turn(90, 0);
		Game.frames(2);
		t = Game.find(LINE);
		assertTrue(t.x() > 0 && t.x() < 640, "follow 100 keeps it in view: " + t);
		LyricsConfig.get().follow = 0;
		Game.mc.gameRenderer.getMainCamera().turn(90, 0);
		Game.frames(2);
		t = Game.find(LINE);
		// At follow 0 the factor is 1 - exp(0) = 0, so the anchor stays put. After the second 90°
		// turn the line is either not drawn or far off screen.
		assertTrue(t == null || t.x() > 1280 || t.x() < -1000, "follow 0 leaves it where it was: " + t);
		// Turns back to the starting view for the later tests.
		Game.mc.gameRenderer.getMainCamera().turn(-180, 0);
	}

	@Test
	@Order(2)
	void hudModeDrawsNearTheLowerCentre() throws Exception {
		LyricsConfig.get().displayMode = 1;
		Game.frames(2);
		Minecraft.DrawnText t = Game.find(LINE);
		// In HUD mode the lines centre at 0.72 of the GUI height; 0.72 × 720 ≈ 518 window pixels,
		// inside 430..620.
		assertTrue(t.x() > 0 && t.x() < 640 && t.y() > 430 && t.y() < 620, "HUD: " + t);
		assertTrue(Game.find("Lantern Lake").x() < 640 && Game.find("Lantern Lake").y() < 360, "the card, top left");
		LyricsConfig.get().hudCorner = 3;
		Game.frames(1);
		// hudCorner 3 gives 3 % 2 = 1, the right edge, and 3 ≥ 2, the bottom edge; the default
		// puts the card top left.
		assertTrue(Game.find("Lantern Lake").x() > 640 && Game.find("Lantern Lake").y() > 360, "the card, bottom right");
	}

	@Test
	@Order(3)
	void turningTheLyricsOffFadesThemOut() throws Exception {
		LyricsConfig.get().enabled = false;
		Game.frames(1);
		// draw multiplies each item's alpha by the timeline visibility, so the colour's top byte
		// shrinks as the lines fade, and a line is skipped once that alpha is 0.01 or less.
		int first = Game.find(LINE).color() >>> 24;
		Game.frames(3);
		Minecraft.DrawnText later = Game.find(LINE);
		assertTrue(later == null || (later.color() >>> 24) < first, "fading");
		Game.until(() -> !Game.drawn(LINE));
	}

	@Test
	@Order(4)
	void withThePreviousLineShownTheOutgoingLineNeverVanishes() throws Exception {
		LyricsConfig.get().enabled = true;
		LyricsConfig.get().showPrevious = true;
		MusicBridge.seek(11000);
		// Waits for full visibility so that the alpha checks below are not dimmed by the fade-in.
		Game.until(() -> Game.drawn(LINE) && ElvanexLyrics.renderer().timeline().visibility() == 1f);
		Game.until(() -> Game.drawn("I counted stars until the morning came"));
		for (long end = System.nanoTime() + 700_000_000L; System.nanoTime() < end; Game.frames(1)) {
			int alpha = Game.mc.drawnText().stream().filter(t -> t.text().equals(LINE)).mapToInt(t -> t.color() >>> 24).max().orElse(0);
			// With showPrevious on, OUTGOING's alpha runs from 1 down to PREV_ALPHA, 0.45 × 255 ≈
			// 115, so the brightest copy stays above 100.
			assertTrue(alpha > 100, "the line moves to the previous place without fading out: " + alpha);
		}
		LyricsConfig.get().showPrevious = false;
	}

	@Test
	void layoutSidesAlternateByLineIndex() {
		// Seed 0 is even, so the line goes left: -gap/2 - w = -10 - 30.
		assertEquals(-10 - 30, LyricsRenderer.lineX(0, 0, 30, 20), 1e-4);
		assertEquals(10, LyricsRenderer.lineX(0, 1, 30, 20), 1e-4);
		assertEquals(10, LyricsRenderer.lineX(0, -1, 30, 20), 1e-4);
		assertEquals(-40, LyricsRenderer.lineX(1, 1, 30, 20), 1e-4);
		assertEquals(10, LyricsRenderer.lineX(2, 0, 30, 20), 1e-4);
		assertEquals(-15, LyricsRenderer.lineX(3, 1, 30, 20), 1e-4);
	}

	@Test
	void rolesArePlacedAroundTheCurrentLine() {
		Place next = LyricsRenderer.place(new Item("b", Role.NEXT, 1f, 0f, 2), 0);
		Place prev = LyricsRenderer.place(new Item("a", Role.PREVIOUS, 1f, 1f, 0), 0);
		assertTrue(next.y() > 0 && prev.y() < 0 && next.scale() < 1 && prev.alpha() < 1);
		Place outStart = LyricsRenderer.place(new Item("a", Role.OUTGOING, 0f, 1f, 0), 0);
		// At age LEAVE the alpha reaches 0 only because the last ordered test set showPrevious
		// back to false; with it on, the alpha would end at PREV_ALPHA.
		Place outEnd = LyricsRenderer.place(new Item("a", Role.OUTGOING, LyricsTimeline.LEAVE, 1f, 0), 0);
		assertEquals(new Place(0, 0, 1, 1), outStart);
		assertEquals(0f, outEnd.alpha(), 1e-4);
		assertEquals(prev.y(), outEnd.y(), 1e-4);
		Place flyStart = LyricsRenderer.place(new Item("c", Role.CURRENT, 0f, 0f, 1), 0);
		// The fly animation starts at NEXT_Y, so the current line rises out of the next line's
		// place.
		assertEquals(next.y(), flyStart.y(), 1e-4);
		assertEquals(new Place(0, 0, 1, 1), LyricsRenderer.place(new Item("c", Role.CURRENT, LyricsTimeline.ENTER, 0f, 1), 0));
		assertTrue(LyricsRenderer.place(new Item("c", Role.CURRENT, 0.1f, 0f, 1), 3).x() < 0, "slide comes from the left");
		assertTrue(LyricsRenderer.place(new Item("c", Role.CURRENT, 0.05f, 0f, 1), 2).scale() < 1, "pop grows");
		// typed rounds up, so age 0 shows no code points and age ENTER shows them all.
		assertEquals("", LyricsRenderer.typed("hello", 0f));
		assertEquals("hello", LyricsRenderer.typed("hello", LyricsTimeline.ENTER));
	}

	@Test
	void karaokeSplitsByCodePoints() {
		assertEquals(2, LyricsRenderer.sung("abcd", 0.5f));
		assertEquals(0, LyricsRenderer.sung("abcd", -1f));
		assertEquals(4, LyricsRenderer.sung("abcd", 2f));
		// There are 3 code points and round(3 × 0.67) = 2, which ends after the two-char emoji at
		// index 3.
		assertEquals(3, LyricsRenderer.sung("a\uD83C\uDFB5b", 0.67f), "the note emoji stays whole");
	}
}
