/*
 * Code points of glyphs in the HUD icon font; Gfx.icon draws one as a single-character string
 * styled with the "i" font variant chosen by Fonts.icon. Only the values matter, so two names that
 * share a value draw the same glyph.
 */
package net.elvanex.lyrics.ui;

/**
 * HUD ikon yazı tipindeki kod noktaları.
 */
public final class Icons {
    public static final int PLAY = 0xF488;
    public static final int PAUSE = 0xF478;
    public static final int NEXT = 0xF682;
    public static final int PREV = 0xF57B;
    public static final int SHUFFLE = 0xF4A9;
    public static final int REPEAT = 0xF7BF;
    public static final int REPEAT_ONE = 0xF7C0;
    public static final int VOLUME = 0xF3BA;
    public static final int VOLUME_LOW = 0xF3B7;
    public static final int VOLUME_OFF = 0xF3B9;
    public static final int SEARCH = 0xF4A5;
    public static final int QUEUE = 0xF6E8;
    public static final int LIBRARY = 0xF8FA;
    public static final int PLAYLIST = 0xF726;
    public static final int SETTINGS = 0xF411;
    public static final int FAVORITE = 0xF443;
    public static final int NOTE = 0xF46B;
    public static final int LYRICS = 0xF796;
    public static final int TUNE = 0xF7DC;
    public static final int CLOSE = 0xF404;
    public static final int EQUALIZER = 0xF894;
    public static final int PALETTE = 0xF72F;
    public static final int SCHEDULE = 0xF403;
    public static final int PLACE = 0xF6F1;
    public static final int HEADPHONES = 0xF6BB;
    public static final int LINK_OFF = 0xF89D;
    public static final int REFRESH = 0xF49A;
    public static final int RESTART = 0xF21C;
    public static final int BACK = 0xF3D2;
    /**
     * Holds the same code point as BACK, so both draw one glyph.
     */
    public static final int CHEVRON_LEFT = 0xF3D2;
    public static final int CHEVRON_RIGHT = 0xF3D3;
    public static final int CHECK = 0xF3FD;
    public static final int KEYBOARD = 0xF6D1;
    public static final int SPARKLE = 0xF7E8;
    /**
     * Holds the same code point as CLOSE, so both draw one glyph.
     */
    public static final int MUSIC_OFF = 0xF404;
    private Icons() {
    }
}
