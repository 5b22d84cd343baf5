package net.elvanex.lyrics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Modun kendi çevirileri: her dil için /bacoylyrics/lang/&lt;kod&gt;.json.
 */
public final class I18n {

	public record Language(String code, String nativeName) {}

	/** The languages the mod ships, in the order the Settings page cycles them. */
	public static final List<Language> LANGUAGES = List.of(
			new Language("en", "English"),
			new Language("tr", "Türkçe"));

	private static final String FALLBACK = "en";
	private static final Map<String, Map<String, String>> TEXTS = new HashMap<>();
	private static volatile String active = FALLBACK;

	private I18n() {}

	public static boolean supported(String code) {
		for (Language l : LANGUAGES) {
			if (l.code().equals(code)) return true;
		}
		return false;
	}

	public static String nativeName(String code) {
		for (Language l : LANGUAGES) {
			if (l.code().equals(code)) return l.nativeName();
		}
		return code;
	}

	/**
	 * The language "auto" stands for: the one the Elvanex Music app reports, else the last one it
	 * reported, else the game's language, else English. Client entrypoints run before the game has a
	 * language manager; until it has one, its language is skipped.
	 */
	public static String autoLanguage() {
		String app = MusicBridge.status().lang();
		if (supported(app)) return app;
		String last = LyricsConfig.get().lastElvanexLanguage;
		if (supported(last)) return last;
		Minecraft mc = Minecraft.getInstance();
		if (mc != null && mc.getLanguageManager() != null) {
			// The game's codes look like "tr_tr"; the part before the underscore is the language.
			String game = mc.getLanguageManager().getSelected().toLowerCase(Locale.ROOT);
			int cut = game.indexOf('_');
			game = cut < 0 ? game : game.substring(0, cut);
			if (supported(game)) return game;
		}
		return FALLBACK;
	}

	/**
	 * Picks the active language again. It runs every tick and frame, so it only reads state, and
	 * saves the config only when the app reports a language other than the remembered one.
	 */
	public static void refresh() {
		LyricsConfig cfg = LyricsConfig.get();
		String app = MusicBridge.status().lang();
		if (supported(app) && !app.equals(cfg.lastElvanexLanguage)) {
			cfg.lastElvanexLanguage = app;
			LyricsConfig.save();
		}
		active = supported(cfg.language) ? cfg.language : autoLanguage();
	}

	/** The active language's text, else English's, else the key itself; arguments are formatted in. */
	public static String tr(String key, Object... args) {
		String text = texts(active).get(key);
		if (text == null) text = texts(FALLBACK).get(key);
		if (text == null) return key;
		return args.length == 0 ? text : String.format(Locale.ROOT, text, args);
	}

	public static String[] all(String[] keys) {
		String[] out = new String[keys.length];
		for (int i = 0; i < keys.length; i++) out[i] = tr(keys[i]);
		return out;
	}

	private static synchronized Map<String, String> texts(String code) {
		return TEXTS.computeIfAbsent(code, c -> {
			try (InputStream in = I18n.class.getResourceAsStream("/bacoylyrics/lang/" + c + ".json")) {
				if (in == null) return Map.of();
				Map<String, String> m = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
						new TypeToken<Map<String, String>>() {}.getType());
				return m == null ? Map.of() : m;
			} catch (Exception e) {
				ElvanexLyrics.LOGGER.warn("Elvanex Lyrics: {} çevirisi okunamadı", c, e);
				return Map.of();
			}
		});
	}
}
