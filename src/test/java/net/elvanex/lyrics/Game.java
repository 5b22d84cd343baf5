package net.elvanex.lyrics;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import standin.ElvanexMusicApp;
import standin.LrcLibServer;

/** Starts the stand-in game headless, as the game starts the mod, in a fresh run directory. */
final class Game {
	static Path dir;
	static ElvanexMusicApp app;
	static LrcLibServer lrclib;
	static Minecraft mc;

	private Game() {}

	/**
	 * {@code config} is written as config/bacoylyrics.json (with the app's port when {@code lang}
	 * starts the app stand-in), {@code options} as options.txt.
	 */
	static Minecraft start(String lang, String config, String options) throws Exception {
		dir = Files.createTempDirectory("bacoylyrics");
		// Lyrics for Spotify songs come from the LRCLIB stand-in, never from outside.
		lrclib = LrcLibServer.start(Path.of("stubs/library"), 0);
		System.setProperty("bacoylyrics.lrclib", "http://127.0.0.1:" + lrclib.port());
		System.setProperty("standin.runDir", dir.toString());
		JsonObject cfg = JsonParser.parseString(config == null ? "{}" : config).getAsJsonObject();
		if (lang != null) {
			app = ElvanexMusicApp.start(Path.of("stubs/library"), 0, lang);
			cfg.addProperty("port", app.port());
		}
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/bacoylyrics.json"), cfg.toString());
		if (options != null) Files.writeString(dir.resolve("options.txt"), options);
		mc = Minecraft.start(1280, 720);
		return mc;
	}

	/** Runs the client loop, ticks and frames, until the condition holds (10 s at most). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) fail("timed out; status " + MusicBridge.status() + "; drawn " + mc.drawnText().stream().map(Minecraft.DrawnText::text).toList());
			mc.tick();
			mc.render();
			Thread.sleep(20);
		}
	}

	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			mc.tick();
			mc.render();
			Thread.sleep(10);
		}
	}

	static boolean drawn(String text) {
		return find(text) != null;
	}

	static Minecraft.DrawnText find(String text) {
		for (Minecraft.DrawnText t : mc.drawnText()) {
			if (t.text().equals(text)) return t;
		}
		return null;
	}

	/** Clicks on the text drawn last frame, with the given mouse button. */
	static void click(String text, int button) throws InterruptedException {
		until(() -> drawn(text));
		press(find(text), button);
	}

	private static void press(Minecraft.DrawnText t, int button) throws InterruptedException {
		mc.mouseMove(t.x() + 3, t.y() + 6);
		mc.mousePress(button);
		mc.mouseRelease(button);
		frames(2);
	}

	static void click(String text) throws InterruptedException {
		click(text, 0);
	}

	/** Clicks the last place the text was drawn, where it is drawn more than once. */
	static void clickLast(String text) throws InterruptedException {
		press(mc.drawnText().stream().filter(d -> d.text().equals(text)).reduce((a, b) -> b).orElseThrow(), 0);
	}

	static void key(int key, int modifiers) throws InterruptedException {
		mc.keyPress(key, modifiers);
		frames(1);
	}

	/** Opens the music window on a page and lets its opening animation finish. */
	static void open(String page) throws InterruptedException {
		mc.setScreen(net.elvanex.lyrics.ui.ElvanexMusicScreen.open(null, page));
		long end = System.nanoTime() + 300_000_000L;
		while (System.nanoTime() < end) frames(1);
	}

	/** Window pixel of a point of the music window's 540×330 design surface, at its first place. */
	static double[] design(float x, float y) {
		int gs = mc.getWindow().getGuiScale();
		int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
		float k = Math.min(1.25f, Math.min(w * 0.96f / 540, h * 0.94f / 330));
		return new double[] {((w - 540 * k) / 2f + x * k) * gs, ((h - 330 * k) / 2f + y * k) * gs};
	}

	static void clickDesign(float x, float y) throws InterruptedException {
		double[] p = design(x, y);
		mc.mouseMove(p[0], p[1]);
		mc.mousePress(0);
		mc.mouseRelease(0);
		frames(2);
	}

	static void type(String text) throws InterruptedException {
		text.codePoints().forEach(c -> mc.charTyped(c, 0));
		frames(1);
	}

	static String config() throws Exception {
		return Files.readString(dir.resolve("config/bacoylyrics.json"));
	}
}
