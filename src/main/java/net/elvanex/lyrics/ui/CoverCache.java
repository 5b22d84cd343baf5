/*
 * Caches cover art as textures with rounded, anti-aliased corners, keyed by song id, rounded size
 * and radius. Callers poll get each frame: it returns a ready texture or null, and on a miss
 * starts a fetch through Music.cover, allowing three at most in flight. Results are decoded,
 * resampled, corner-masked and registered on the client thread. A failed fetch blocks that song
 * for sixty seconds.
 */
package net.elvanex.lyrics.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.elvanex.lyrics.ElvanexLyrics;
import net.elvanex.lyrics.Music;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Kapak görsellerini yuvarlatılmış köşeli doku olarak önbellekler; sınır aşılınca
 * en eski doku bırakılır.
 */
public final class CoverCache {
    /**
     * Upper bound on cached textures; past it the least recently used entry is released.
     */
    private static final int MAX = 140;
    private static final long RETRY_NANOS = 60_000_000_000L;
    private static final int MAX_PENDING = 3;

    /**
     * Access-ordered, so every get or put moves its key to the end and the first entry is the
     * least recently used.
     */
    private static final Map<String, Identifier> READY = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Failure time per song id, shared by every size and radius of that song.
     */
    private static final Map<String, Long> MISSING = new HashMap<>();
    // key = "songId|size|radius"; size 4'ün katına yuvarlanır.
    private static final Map<String, Boolean> PENDING = new HashMap<>();
    private static int counter;

    private CoverCache() {
    }

    /** Doku hazır değilse null döner; gerekirse kapağı arka planda ister. */
    public static Identifier get(String songId, int sizePx, int radiusPx) {
        if (songId == null || sizePx <= 0) return null;
        int size = sizeFor(sizePx);
        // For example, sizePx 61 and radius 8 give size 64 and the key "abc|64|8" for song id
        // abc.
        String key = songId + "|" + size + "|" + radiusPx;
        Identifier id = READY.get(key);
        if (id != null) return id;
        Long miss = MISSING.get(songId);
        // A recent failure returns before any fetch, so an unreachable cover is requested at most
        // once a minute.
        if (miss != null && System.nanoTime() - miss < RETRY_NANOS) return null;
        if (PENDING.containsKey(key) || PENDING.size() >= MAX_PENDING
                || !Music.canFetchCover(songId)) return null;
        PENDING.put(key, true);
        Music.cover(songId, size).whenComplete((bytes, err) ->
                Minecraft.getInstance().execute(() -> {
                    PENDING.remove(key);
                    if (bytes == null || err != null) {
                        MISSING.put(songId, System.nanoTime());
                    } else {
                        // A decode failure inside upload is only logged and leaves no MISSING
                        // entry, so a later get fetches again.
                        upload(key, bytes, size, radiusPx);
                    }
                }));
        return null;
    }

    /** Kapak yakın zamanda alınamadıysa true döner. */
    public static boolean missing(String songId) {
        Long miss = MISSING.get(songId);
        return miss != null && System.nanoTime() - miss < RETRY_NANOS;
    }

    /**
     * Rounds up to a multiple of 4 and caps at 512 so nearby sizes share one texture: 130 gives
     * 132, 1 gives 4 and 2000 gives 512.
     */
    public static int sizeFor(int sizePx) {
        return Math.min(512, (sizePx + 3) / 4 * 4);
    }

    private static void upload(String key, byte[] bytes, int size, int radius) {
        try {
            NativeImage src = NativeImage.read(bytes);
            NativeImage img = src;
            // A source of the wrong size is resampled and then closed; one that already matches is
            // passed on to the texture as is.
            if (src.getWidth() != size || src.getHeight() != size) {
                img = resample(src, size);
                src.close();
            }
            // Clamping to half the side keeps the four corner arcs from overlapping.
            roundCorners(img, size, Math.min(radius, size / 2));
            Identifier id = Identifier.fromNamespaceAndPath("bacoylyrics", "cover/" + (counter++));
            Minecraft.getInstance().getTextureManager().register(id,
                    new DynamicTexture(() -> "Elvanex cover", img));
            READY.put(key, id);
            // The key just added sits at the end of the order, so eviction takes an older entry
            // and releases its texture.
            if (READY.size() > MAX) {
                Iterator<Map.Entry<String, Identifier>> it = READY.entrySet().iterator();
                Identifier old = it.next().getValue();
                it.remove();
                Minecraft.getInstance().getTextureManager().release(old);
            }
        } catch (Exception e) {
            ElvanexLyrics.LOGGER.debug("Kapak okunamadı", e);
        }
    }

    /**
     * Box filter: each output pixel averages the source block it covers, so 300 down to 100
     * averages 3 by 3 pixels. When upscaling, the max with x0 + 1 and y0 + 1 keeps one source
     * pixel per block, so n is never zero.
     */
    private static NativeImage resample(NativeImage src, int size) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        NativeImage out = new NativeImage(size, size, true);
        for (int y = 0; y < size; y++) {
            int y0 = y * sh / size;
            int y1 = Math.max(y0 + 1, (y + 1) * sh / size);
            for (int x = 0; x < size; x++) {
                int x0 = x * sw / size;
                int x1 = Math.max(x0 + 1, (x + 1) * sw / size);
                long a = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                int n = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int c = src.getPixel(sx, sy);
                        a += (c >>> 24) & 0xFF;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                out.setPixel(x, y, (int) (a / n) << 24 | (int) (r / n) << 16
                        | (int) (g / n) << 8 | (int) (b / n));
            }
        }
        return out;
    }

    private static void roundCorners(NativeImage img, int size, int r) {
        if (r <= 0) return;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int cx = x < r ? r : x >= size - r ? size - r : -1;
                int cy = y < r ? r : y >= size - r ? size - r : -1;
                if (cx < 0 || cy < 0) continue;
                // Alpha is scaled by how many of 16 sample points fall inside the arc. With size
                // 64 and r 8, pixel (0,0) lies wholly outside the circle around (8,8) and turns
                // transparent, while (7,7) keeps its alpha.
                int inside = 0;
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        double dx = x + (sx + 0.5) / 4.0 - cx;
                        double dy = y + (sy + 0.5) / 4.0 - cy;
                        if (dx * dx + dy * dy <= (double) r * r) inside++;
                    }
                }
                int argb = img.getPixel(x, y);
                int a = ((argb >>> 24) & 0xFF) * inside / 16;
                img.setPixel(x, y, a << 24 | (argb & 0xFFFFFF));
            }
        }
    }
}
