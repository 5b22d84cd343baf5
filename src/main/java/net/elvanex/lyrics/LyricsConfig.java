/*
 * Holds the mod's settings as one shared instance of public fields, read from and written to a
 * pretty-printed JSON file in the Fabric config directory with Gson. Most choice fields are plain
 * integers that index the label and colour arrays. After every load, clamp wraps those indices and
 * bounds the numeric values into range. reset swaps in a default instance but keeps the language,
 * source and port fields, then saves. Readers go through get(), which returns whichever instance
 * load or reset installed last.
 */
package net.elvanex.lyrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod ayarları; yapılandırma klasöründe bacoylyrics.json olarak tutulur.
 */
public final class LyricsConfig {

    // ── Seçenek etiketleri (çeviri anahtarları) ────────────────────────────
    public static final String[] ANIMATIONS = {
            "anim.fly", "anim.rise", "anim.pop", "anim.slide", "anim.typewriter"};
    /**
     * Each label array's length is the modulus clamp uses for its matching index field, so adding
     * a label widens the accepted range of that field.
     */
    public static final String[] COLOR_MODES = {
            "color.elvanex", "color.white", "color.rainbow", "color.gradient", "color.neon"};
    public static final String[] DISPLAY_MODES = {"display.world", "display.hud"};
    public static final String[] HUD_CORNERS = {
            "corner.topLeft", "corner.topRight", "corner.bottomLeft", "corner.bottomRight"};
    public static final String[] LAYOUTS = {
            "layout.sides", "layout.left", "layout.right", "layout.center"};
    public static final String[] FONTS = {"font.modern", "font.minecraft"};
    /** Vurgu renkleri (ARGB). */
    public static final int[] ACCENTS = {
            0xFF8B5CF6, 0xFF3B82F6, 0xFF22D3EE, 0xFF10B981, 0xFFFACC15, 0xFFF97316, 0xFFEF4444, 0xFFEC4899
    };

    /**
     * Pretty printing keeps the saved file readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, during class initialization.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("bacoylyrics.json");

    /**
     * Starts as a default instance, so get() works before load() runs; load and reset replace the
     * whole object, so a reference kept by a caller stops tracking later changes.
     */
    private static LyricsConfig instance = new LyricsConfig();

    // ── Dil ────────────────────────────────────────────────────────────────
    /** {@code "auto"} veya desteklenen bir dil kodu. */
    public String language = "auto";

    /** Elvanex'dan en son alınan dil. */
    public String lastElvanexLanguage = "";

    // ── Kaynak: 0 otomatik / 1 Elvanex / 2 Spotify ───────────────────────────
    public int source = SOURCE_AUTO;

    // ── Davranış ───────────────────────────────────────────────────────────
    public boolean enabled = true;
    public boolean hideWhenPaused = true;
    public boolean nowPlaying = true;
    /**
     * Added to the playback position by the timeline; clamp bounds it to -3000..3000 ms.
     */
    public int offsetMs = 0;

    // ── Görünüm ────────────────────────────────────────────────────────────
    public int displayMode = 0; // 0 world / 1 hud
    /**
     * Index into HUD_CORNERS.
     */
    public int hudCorner = 0;
    /** 0 yan yana / 1 sol / 2 sağ / 3 orta. */
    public int layout = 0;
    /** Yanlar arasındaki boşluk (2..40). */
    public int sideGap = 9;
    /** 0 modern / 1 Minecraft. */
    public int font = 0;
    /** 0 Elvanex / 1 beyaz / 2 gökkuşağı / 3 geçiş / 4 neon. */
    public int colorMode = 0;
    /** ACCENTS dizisindeki vurgu rengi indeksi. */
    public int accent = 0;
    /** 0 uçuş / 1 yükselme / 2 büyüme / 3 kayma / 4 daktilo. */
    public int animation = 0;
    /** Satırın uzaklığı. */
    public int distance = 35;
    /** Yükseklik ofseti. */
    public int height = 6;
    /** Büyüklük yüzdesi. */
    public int size = 100;
    /** Takip yüzdesi (0..100). */
    public int follow = 70;
    public boolean karaoke = true;
    public boolean glow = true;
    public boolean shadow = true;
    /** Yazı arkasındaki bant. */
    public boolean background = true;
    /**
     * Percentage, kept within 0..100 by clamp.
     */
    public int backgroundOpacity = 35;
    /** Satırlar duvarlardan ötede de görünür. */
    public boolean throughWalls = true;
    /** Sonraki satırı da göster. */
    public boolean showNext = true;
    /** Önceki satırı da göster. */
    public boolean showPrevious = false;

    // ── Ağ ─────────────────────────────────────────────────────────────────
    public int port = 47820;

    /**
     * These values follow the order of SOURCES, and Music switches on them.
     */
    public static final int SOURCE_AUTO = 0;
    public static final int SOURCE_ELVANEX = 1;
    public static final int SOURCE_SPOTIFY = 2;

    public static LyricsConfig get() {
        return instance;
    }

    /** Seçili vurgu rengi. */
    public int accentColor() {
        // floorMod keeps any stored value on a real colour: accent -1 gives index 7, the last of
        // the 8 entries.
        return ACCENTS[Math.floorMod(accent, ACCENTS.length)];
    }

    public static void load() {
        try {
            // With no file, the current instance is kept.
            if (Files.exists(FILE)) {
                try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    // Gson builds the object with the no-argument constructor, so keys missing
                    // from the file keep their field defaults.
                    LyricsConfig c = GSON.fromJson(r, LyricsConfig.class);
                    // fromJson returns null for an empty file, in which case the current instance
                    // stays.
                    if (c != null) instance = c;
                }
            }
        } catch (Exception e) {
            // Any read or parse error is logged, and the instance already in place is kept.
            ElvanexLyrics.LOGGER.warn("Elvanex Lyrics ayarları okunamadı, varsayılanlar kullanılıyor", e);
        }
        // Runs on every path, including failure, so the installed instance leaves load with its
        // values in range.
        instance.clamp();
    }

    public static void save() {
        // Errors are logged and swallowed, so a failed save leaves the in-memory settings
        // untouched.
        try {
            // Creates the config folder first so the writer does not fail on a first run.
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, w);
            }
        } catch (Exception e) {
            ElvanexLyrics.LOGGER.warn("Elvanex Lyrics ayarları kaydedilemedi", e);
        }
    }

    /** «Varsayılana döndür» — dil, kaynak ve port korunur. */
    public static void reset() {
        LyricsConfig old = instance;
        // Field initializers supply every other default; those defaults already sit inside the
        // ranges clamp enforces.
        LyricsConfig fresh = new LyricsConfig();
        fresh.language = old.language;
        fresh.lastElvanexLanguage = old.lastElvanexLanguage;
        fresh.source = old.source;
        fresh.port = old.port;
        instance = fresh;
        // Persists immediately, so the reset survives a restart.
        save();
    }

    private void clamp() {
        // Wraps rather than clamps: with 2 display modes, 3 becomes 1 and -1 becomes 1.
        displayMode = Math.floorMod(displayMode, DISPLAY_MODES.length);
        animation = Math.floorMod(animation, ANIMATIONS.length);
        colorMode = Math.floorMod(colorMode, COLOR_MODES.length);
        hudCorner = Math.floorMod(hudCorner, HUD_CORNERS.length);
        accent = Math.floorMod(accent, ACCENTS.length);
        layout = Math.floorMod(layout, LAYOUTS.length);
        // SOURCES is declared further down, but it is a static field, so class initialization has
        // set it before load can call clamp.
        source = Math.floorMod(source, SOURCES.length);
        // An unsupported or null language code falls back to "auto".
        if (language == null || (!"auto".equals(language) && !I18n.supported(language))) language = "auto";
        if (lastElvanexLanguage == null) lastElvanexLanguage = "";
        font = Math.floorMod(font, FONTS.length);
        // Hard bounds: for example, size 500 becomes 300 and distance 5 becomes 15.
        sideGap = Math.max(2, Math.min(40, sideGap));
        distance = Math.max(15, Math.min(100, distance));
        height = Math.max(-20, Math.min(30, height));
        size = Math.max(40, Math.min(300, size));
        follow = Math.max(0, Math.min(100, follow));
        backgroundOpacity = Math.max(0, Math.min(100, backgroundOpacity));
        offsetMs = Math.max(-3000, Math.min(3000, offsetMs));
        // An invalid port is replaced with the default instead of being clamped toward the nearest
        // bound.
        if (port <= 0 || port > 65535) port = 47820;
    }

    // ── Kaynak seçenekleri ─────────────────────────────────────────────────
    public static final String[] SOURCES = {"source.auto", "source.elvanex", "source.spotify"};
}
