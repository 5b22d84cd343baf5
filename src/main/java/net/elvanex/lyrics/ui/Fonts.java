/*
 * Maps a wanted pixel-per-unit scale to the nearest entry of a fixed list of prepared font
 * variants and hands out cached Styles pointing at them. Text uses the "m" or "b" variants and
 * icons the "i" variant, each with its own scale list; text and icon snap before building the
 * style, so every style names a variant in the list.
 */
package net.elvanex.lyrics.ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Ölçeğe en yakın önceden hazırlanmış yazı tipi varyantını ("bacoylyrics:m|b|i" + ölçek)
 * seçer ve stillerini önbellekler.
 */
public final class Fonts {
    public static final float[] TEXT_OVERSAMPLE = {
            1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.25f, 2.5f, 2.75f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 6.0f, 7.0f, 8.0f, 10.0f, 12.0f, 14.0f, 16.0f};
    public static final float[] ICON_OVERSAMPLE = {
            1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.25f, 2.5f, 2.75f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 6.0f, 7.0f, 8.0f, 10.0f, 12.0f};
    public static final float SIZE = 10f;
    private static final Map<String, Style> STYLES = new HashMap<>();

    private Fonts() {
    }

    public static float snapText(float pxPerUnit) {
        return nearest(TEXT_OVERSAMPLE, pxPerUnit);
    }

    public static float snapIcon(float pxPerUnit) {
        return nearest(ICON_OVERSAMPLE, pxPerUnit);
    }

    public static Style text(boolean bold, float os) {
        return style(bold ? "b" : "m", nearest(TEXT_OVERSAMPLE, os));
    }

    public static Style icon(float os) {
        return style("i", nearest(ICON_OVERSAMPLE, os));
    }

    private static Style style(String kind, float os) {
        // Key is the kind plus the scale in hundredths, so bold at 2.25 gives "b225", which also
        // serves as the font resource path.
        String key = kind + Math.round(os * 100f);
        Style s = STYLES.get(key);
        if (s == null) {
            s = Style.EMPTY.withFont(new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("bacoylyrics", key)));
            STYLES.put(key, s);
        }
        return s;
    }

    /**
     * Compares in log space, so the choice follows ratios: want 1.1 is 0.095 from 1.0 and 0.128
     * from 1.25, giving 1.0. Values at or below zero are clamped to 0.01 and give the first entry,
     * and on a tie the earlier entry wins because the test is strict.
     */
    private static float nearest(float[] options, float want) {
        float best = options[0];
        double bestD = Double.MAX_VALUE;
        double lw = Math.log(Math.max(0.01f, want));
        for (float o : options) {
            double d = Math.abs(Math.log(o) - lw);
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }
}
