/*
 * Draws one pass of UI in its own units, mapped to whole screen pixels. begin pushes a pose scaled
 * by one over the GUI scale, so later coordinates are screen pixels, and records the origin and
 * pixels per unit; end pops it and must follow every begin. Rounded fills, strokes and glows
 * combine plain fills with white-plus-alpha coverage textures held in a static cache shared by
 * every instance, tinted by the color at blit time. Text and icons use font variants snapped
 * through Fonts and are scaled by the snapped factor so glyphs stay crisp.
 */
package net.elvanex.lyrics.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Yüzey başına çizim yardımcıları.
 */
public final class Gfx {
    /**
     * Access-ordered, so eviction takes the least recently used texture.
     */
    private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>(64, 0.75f, true);
    private static final int MAX_TEXTURES = 96;
    // İkonu dikeyde ortalamak için yazı tipi yüksekliğine göre yukarı kaydırma oranı.
    private static final float ICON_RISE = 0.33f;
    /**
     * Keeps each registered texture path distinct, even when a key is rebuilt after eviction.
     */
    private static int counter;

    public final GuiGraphicsExtractor g;
    private final Font font;
    /**
     * GUI scale read once at construction, at least 1.
     */
    private final float gs;

    /**
     * ox and oy hold the origin in screen pixels; originX and originY keep it in GUI units for toX
     * and toY.
     */
    private float ox;
    private float oy;
    /**
     * Screen pixels per UI unit, that is scale times the GUI scale.
     */
    private float u = 1f;
    private float scale = 1f;

    public Gfx(GuiGraphicsExtractor g) {
        this.g = g;
        Minecraft mc = Minecraft.getInstance();
        this.font = mc.font;
        this.gs = Math.max(1, mc.getWindow().getGuiScale());
    }

    /** Çizimi başlatır. {@code guiX/guiY} GUI uzayındaki orijin, {@code scale} bir UI biriminin
     * kaç GUI birimi olduğudur; pose ekran pikseline indirgenir. */
    public void begin(float guiX, float guiY, float scale) {
        g.pose().pushMatrix();
        g.pose().scale(1f / gs, 1f / gs);
        // Example: GUI scale 2, origin 10 and scale 1.5 give ox 20 and u 3, so UI x 4 lands on
        // pixel 32, which is GUI 16, or 10 plus 4 times 1.5.
        this.originX = guiX;
        this.originY = guiY;
        this.ox = guiX * gs;
        this.oy = guiY * gs;
        this.scale = scale;
        this.u = scale * gs;
    }

    private float originX;
    private float originY;

    public void end() {
        g.pose().popMatrix();
    }

    /** Bir UI biriminin ekran pikseli karşılığı. */
    public float unit() {
        return u;
    }

    /** 1 ekran pikselinin UI biriminde değeri (ince çizgiler için). */
    public float px() {
        return 1f / u;
    }

    /** GUI koordinatını UI uzayına taşır. */
    public float toX(double guiX) {
        // Inverse of the mapping in begin: GUI 16 with origin 10 and scale 1.5 gives UI 4.
        return (float) ((guiX - originX) / scale);
    }

    public float toY(double guiY) {
        return (float) ((guiY - originY) / scale);
    }

    private int screenX(float x) {
        return Math.round(ox + x * u);
    }

    private int screenY(float y) {
        return Math.round(oy + y * u);
    }

    // --- dolgular --------------------------------------------------------

    /** Yuvarlak köşeli dolgu. */
    public void rect(float x, float y, float w, float h, float r, int color) {
        if (alpha(color) == 0 || w <= 0 || h <= 0) return;
        int x0 = screenX(x), y0 = screenY(y), x1 = screenX(x + w), y1 = screenY(y + h);
        if (x1 <= x0 || y1 <= y0) return;
        // The radius is capped at half the shorter side, so the middle column never has negative
        // width.
        int rad = Math.min(Math.round(r * u), Math.min(x1 - x0, y1 - y0) / 2);
        if (rad <= 0) {
            g.fill(x0, y0, x1, y1, color);
            return;
        }
        // A full-height middle column plus two side strips between the corners leave only the four
        // corner squares for the texture.
        g.fill(x0 + rad, y0, x1 - rad, y1, color);
        // With height exactly 2 * rad the side strips would be empty, so they are skipped.
        if (y1 - y0 > 2 * rad) {
            g.fill(x0, y0 + rad, x0 + rad, y1 - rad, color);
            g.fill(x1 - rad, y0 + rad, x1, y1 - rad, color);
        }
        corners(texture("c", rad, 0), x0, y0, x1, y1, rad, color);
    }

    /**
     * Kontur. {@code thicknessPx} ekran pikseli cinsindendir, en az 1.
     */
    public void stroke(float x, float y, float w, float h, float r, int thicknessPx, int color) {
        if (alpha(color) == 0 || w <= 0 || h <= 0) return;
        int x0 = screenX(x), y0 = screenY(y), x1 = screenX(x + w), y1 = screenY(y + h);
        int t = Math.max(1, thicknessPx);
        // The radius is at least the thickness, so the ring texture, outer disc minus a disc t
        // smaller, covers the full stroke width at the corners.
        int rad = Math.max(t, Math.min(Math.round(r * u), Math.min(x1 - x0, y1 - y0) / 2));
        g.fill(x0 + rad, y0, x1 - rad, y0 + t, color);
        g.fill(x0 + rad, y1 - t, x1 - rad, y1, color);
        g.fill(x0, y0 + rad, x0 + t, y1 - rad, color);
        g.fill(x1 - t, y0 + rad, x1, y1 - rad, color);
        corners(texture("r", rad, t), x0, y0, x1, y1, rad, color);
    }

    /** Daire. */
    public void circle(float cx, float cy, float radius, int color) {
        rect(cx - radius, cy - radius, radius * 2, radius * 2, radius, color);
    }

    /** Odak gölgesi; katmanlı, aşağı hafif kaymış halkalar. */
    public void shadow(float x, float y, float w, float h, float r, float spread, int alphaMax) {
        // Layers run from widest to narrowest, each shifted down by 0.35 of spread, and overlap so
        // the alpha builds up toward the shape. With alphaMax 100 the outer layer gets alpha 2 and
        // the inner 20; RGB stays zero, giving a black shadow.
        int steps = 10;
        for (int i = steps; i >= 1; i--) {
            float s = spread * i / steps;
            float a = alphaMax * (1f - (float) i / (steps + 1)) / steps * 2.2f;
            rect(x - s, y - s + spread * 0.35f, w + 2 * s, h + 2 * s, r + s, ((int) a) << 24);
        }
    }

    /** Dikey renk geçişi. */
    public void gradient(float x, float y, float w, float h, int top, int bottom) {
        g.fillGradient(screenX(x), screenY(y), screenX(x + w), screenY(y + h), top, bottom);
    }

    /** Yumuşak parıltı; yarıçap 4'ün katına yuvarlanır ve doku önbelleklenir. */
    public void glow(float cx, float cy, float radius, int color) {
        // The pixel radius is at least 2 and rounded up to a multiple of 4 to limit distinct
        // cached textures: 13 becomes 16. The 2 * rad square is centred on the point.
        int rad = Math.max(2, Math.round(radius * u));
        rad = (rad + 3) / 4 * 4;
        Identifier id = texture("g", rad, 0);
        int x = screenX(cx) - rad;
        int y = screenY(cy) - rad;
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, rad * 2, rad * 2, rad * 2, rad * 2, color);
    }

    /** Dokuyu UI biriminde verilen alana çizer. */
    public void image(Identifier id, float x, float y, float w, float h, int texW, int texH, int color) {
        int x0 = screenX(x), y0 = screenY(y), x1 = screenX(x + w), y1 = screenY(y + h);
        // Stretches the whole texW by texH texture onto the rounded pixel rectangle.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x0, y0, 0, 0, x1 - x0, y1 - y0, texW, texH, texW, texH, color);
    }

    /** UI boyutunun ekran pikseli karşılığı, en az 1. */
    public int pixels(float size) {
        return Math.max(1, Math.round(size * u));
    }

    /** Kırpma: alan UI biriminde verilir, ekran pikseline yuvarlanır. */
    public void scissor(float x, float y, float w, float h) {
        g.enableScissor(screenX(x), screenY(y), screenX(x + w), screenY(y + h));
    }

    public void endScissor() {
        g.disableScissor();
    }

    // --- köşeler --------------------------------------------------

    private void corners(Identifier tex, int x0, int y0, int x1, int y1, int rad, int color) {
        // The texture is a full 2 * rad disc; each blit takes one rad by rad quadrant and places
        // it in the matching corner.
        int s = rad * 2;
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x0, y0, 0, 0, rad, rad, s, s, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x1 - rad, y0, rad, 0, rad, rad, s, s, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x0, y1 - rad, 0, rad, rad, rad, s, s, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x1 - rad, y1 - rad, rad, rad, rad, rad, s, s, color);
    }

    // --- yazı tipi --------------------------------------------------------

    /** Boyuta göre en yakın yazı tipi ölçeği. */
    private float textScale(float size) {
        // Target variant is the pixel height wanted over the base size: size 12 with u 2 gives
        // 2.4, which snaps to 2.5.
        return Fonts.snapText(size * u / Fonts.SIZE);
    }

    /** Metnin UI biriminde genişliği (yerleşim için). */
    public float width(String text, float size, boolean bold) {
        if (text == null || text.isEmpty()) return 0;
        float t = textScale(size);
        Component c = Component.literal(text).withStyle(Fonts.text(bold, t));
        // Font width is in variant units; times t gives pixels, over u gives UI units. It uses the
        // same snapped variant as text, so measurements match what is drawn.
        return font.getSplitter().stringWidth(c) * t / u;
    }

    /**
     * Metni çizer; {@code align} 0 sola, 0.5 ortaya, 1 sağa hizalar.
     * Çizilen genişliği UI biriminde döndürür.
     */
    public float text(String text, float x, float y, float size, int color, boolean bold, float align) {
        return text(text, x, y, size, color, bold, align, false);
    }

    public float text(String text, float x, float y, float size, int color, boolean bold, float align,
                      boolean shadow) {
        // Colors with alpha below 6 are skipped.
        if (text == null || text.isEmpty() || alpha(color) < 6) return 0;
        float t = textScale(size);
        Style style = Fonts.text(bold, t);
        Component c = Component.literal(text).withStyle(style);
        float w = font.getSplitter().stringWidth(c);
        float px = ox + x * u - w * t * align;
        // Shifts by half the gap between the wanted height, size * u, and the snapped glyph
        // height, t * SIZE, to centre the snapped font: size 12 with u 2 wants 24 pixels, t 2.5
        // draws 25, so the text moves up half a pixel.
        float py = oy + y * u + (size * u / Fonts.SIZE - t) * Fonts.SIZE * 0.5f;
        g.pose().pushMatrix();
        // Translating to a rounded pixel before scaling keeps the glyph grid aligned to screen
        // pixels.
        g.pose().translate(Math.round(px), Math.round(py));
        g.pose().scale(t, t);
        g.text(font, c, 0, 0, color, shadow);
        g.pose().popMatrix();
        return w * t / u;
    }

    /** UI biriminde ({@code maxWidth}) sığacak şekilde kısaltır. */
    public String fit(String text, float maxWidth, float size, boolean bold) {
        if (text == null) return "";
        if (width(text, size, bold) <= maxWidth) return text;
        String dots = "…";
        int lo = 0;
        int hi = text.length();
        // Binary search on prefix length for the longest prefix that still fits with the ellipsis;
        // mid rounds up so lo = mid always makes progress. If not even the ellipsis alone fits, lo
        // ends at 0 and the result is just "…".
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (width(text.substring(0, mid).stripTrailing() + dots, size, bold) <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo).stripTrailing() + dots;
    }

    // --- ikonlar --------------------------------------------------------

    /** {@code cx,cy} UI biriminde ikon merkezidir. */
    public void icon(int codepoint, float cx, float cy, float size, int color) {
        if (alpha(color) < 6) return;
        float t = Fonts.snapIcon(size * u / Fonts.SIZE);
        Component c = Component.literal(Character.toString(codepoint)).withStyle(Fonts.icon(t));
        float w = font.getSplitter().stringWidth(c);
        g.pose().pushMatrix();
        // Centred horizontally on half the measured width; vertically the glyph top sits ICON_RISE
        // of its rendered height above cy, so with t 2 it starts 6.6 pixels above.
        g.pose().translate(Math.round(ox + cx * u - w * t / 2f),
                Math.round(oy + cy * u - Fonts.SIZE * t * ICON_RISE));
        g.pose().scale(t, t);
        g.text(font, c, 0, 0, color, false);
        g.pose().popMatrix();
    }

    // --- RGBA doku fabrikaları -----------------------------------------

    /**
     * 4×4 alt örneklemeli kapsam dokusu; beyaz + alfa, böylece renk çizim anında verilir.
     * Dokular önbelleklenir, sınır aşılınca en eskisi bırakılır.
     */
    private static Identifier texture(String kind, int rad, int t) {
        // Key is kind, radius and thickness, such as "r8_2"; "c" is a filled disc, "r" a ring and
        // "g" a glow.
        String key = kind + rad + "_" + t;
        Identifier id = TEXTURES.get(key);
        if (id != null) return id;
        int s = rad * 2;
        NativeImage img = new NativeImage(s, s, true);
        for (int py = 0; py < s; py++) {
            for (int px = 0; px < s; px++) {
                float a = switch (kind) {
                    case "r" -> coverage(px, py, rad, rad) - coverage(px, py, rad, rad - t);
                    case "g" -> {
                        // Merkezden kenara doğru sönen alfa.
                        double dx = px + 0.5 - rad;
                        double dy = py + 0.5 - rad;
                        double d = Math.min(1.0, Math.sqrt(dx * dx + dy * dy) / rad);
                        double f = 1.0 - d;
                        yield (float) (f * f * (3 - 2 * f)); // smoothstep
                    }
                    default -> coverage(px, py, rad, rad);
                };
                int alpha = Math.max(0, Math.min(255, Math.round(a * 255)));
                img.setPixel(px, py, alpha << 24 | 0xFFFFFF);
            }
        }
        id = Identifier.fromNamespaceAndPath("bacoylyrics", "ui/" + kind + "_" + rad + "_" + t + "_" + (counter++));
        DynamicTexture tex = new DynamicTexture(() -> "Elvanex UI " + key, img);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        TEXTURES.put(key, id);
        // The new key is the most recent one, so eviction takes an older texture and releases it.
        if (TEXTURES.size() > MAX_TEXTURES) {
            Iterator<Map.Entry<String, Identifier>> it = TEXTURES.entrySet().iterator();
            Identifier old = it.next().getValue();
            it.remove();
            Minecraft.getInstance().getTextureManager().release(old);
        }
        return id;
    }

    /** Pikselin {@code c} merkezli, {@code r} yarıçaplı daire içinde kalan oranı. */
    private static float coverage(int px, int py, int c, float r) {
        // Zero or negative radius gives no coverage, so a ring whose thickness reaches its radius
        // becomes a full disc.
        if (r <= 0) return 0;
        int inside = 0;
        for (int sy = 0; sy < 4; sy++) {
            for (int sx = 0; sx < 4; sx++) {
                double dx = px + (sx + 0.5) / 4.0 - c;
                double dy = py + (sy + 0.5) / 4.0 - c;
                if (dx * dx + dy * dy <= (double) r * r) inside++;
            }
        }
        return inside / 16f;
    }

    // --- renk matematiği --------------------------------------------------------

    public static int alpha(int argb) {
        return (argb >>> 24) & 0xFF;
    }

    public static int withAlpha(int rgb, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /** ARGB rengin alfa değerini oransal değiştirir. */
    public static int fade(int argb, float f) {
        // Scales alpha only, clamped to 0..255: alpha 200 with f 0.5 gives 100.
        int a = Math.max(0, Math.min(255, Math.round(alpha(argb) * f)));
        return a << 24 | (argb & 0xFFFFFF);
    }

    /** Kanal başına doğrusal karışım. */
    public static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        // Each channel is interpolated and truncated, t clamped to 0..1: halfway from opaque black
        // to opaque white gives 127 per color channel, that is 0xFF7F7F7F.
        int aa = (int) (alpha(a) + (alpha(b) - alpha(a)) * t);
        int ar = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int ag = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int ab = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return aa << 24 | ar << 16 | ag << 8 | ab;
    }
}
