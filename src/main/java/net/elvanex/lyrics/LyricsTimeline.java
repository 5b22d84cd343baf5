/*
 * Builds, once per render frame, the list of lyric lines to draw. Each item carries a role, the
 * seconds since it took that role, its karaoke fill and an index seed. frame() takes its lines
 * from the demo, from the current Music status and lyrics, or from nothing. It maps the smoothed
 * playback position to a line with a binary search and records line changes, so outgoing and
 * previous lines can animate for LEAVE seconds. It also eases a visibility value toward 1 or 0.
 * All state stays in the instance between calls, and the returned list is the same object each
 * time, cleared at the start of the next call.
 */
package net.elvanex.lyrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Çizilecek satır listesini her karede üreten zaman motoru.
 */
public final class LyricsTimeline {

    /** Giriş/çıkış animasyon süresi (sn). */
    public static final float ENTER = 0.55f;
    /**
     * Also bounds how long OUTGOING and VANISH items are emitted after their trigger.
     */
    public static final float LEAVE = 0.50f;
    /** Demo şarkısı uzunluğu (ms). */
    private static final long DEMO_LENGTH_MS = 15_000;
    /**
     * The demo lines start at 0, 2600, 5200, 7800 and 10400 ms.
     */
    private static final long DEMO_STEP_MS = 2600;

    public enum Role {CURRENT, OUTGOING, VANISH, NEXT, PREVIOUS, PREVIOUS_LEAVING}

    /**
     * @param age       satırın rolüne girişinden beri geçen süre (sn)
     * @param karaoke   satırın vurgulanan payı (0..1)
     * @param seed      satıra özel tohum (satır indeksi)
     */
    public record Item(String text, Role role, float age, float karaoke, int seed) {}

    /**
     * Translation keys, resolved through I18n.all on every demo frame.
     */
    private static final String[] DEMO = {
            "demo.1", "demo.2", "demo.3", "demo.4", "demo.5"
    };

    private final List<Item> items = new ArrayList<>();

    /**
     * Id of the track whose line state is held; when it changes, index, prevIndex and noneAt
     * reset.
     */
    private String trackKey;
    /**
     * MIN_VALUE means no line has been seen yet for this track, which is different from -1, the
     * position before the first line, where the intro text shows.
     */
    private int index = Integer.MIN_VALUE;
    private int prevIndex = Integer.MIN_VALUE;
    /**
     * nanoTime of the last index change; every item's age is measured from it.
     */
    private long changedAt;
    /**
     * nanoTime when the source first reported no lyrics for this track; 0 means not yet.
     */
    private long noneAt;
    private long demoUntil;
    private long demoStart;

    /** 0..1 — görünürlük; hedefe doğru yumuşakça yaklaşır. */
    private float visibility;
    /**
     * 0 marks the first frame, which uses a default dt of 0.016 s.
     */
    private long lastFrame;

    public void startDemo() {
        demoStart = System.nanoTime();
        // The demo runs for 15 s from this call; calling it again restarts it.
        demoUntil = demoStart + DEMO_LENGTH_MS * 1_000_000;
    }

    public boolean demoActive() {
        return System.nanoTime() < demoUntil;
    }

    public float visibility() {
        return visibility;
    }

    /** Yumuşatılmış çalma konumu (ms) ve ait olduğu parça. */
    private double smoothPos;
    private String smoothKey;

    public List<Item> frame() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so after a 0.5 s stall, smoothing and visibility advance as if
        // only 0.1 s had passed.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        items.clear();

        LyricsConfig cfg = LyricsConfig.get();
        MusicBridge.Status st = Music.status();

        final String[] texts;
        final long[] times;
        long pos;
        String key;
        boolean active; // görünür olmalı mı
        boolean none = false; // kaynak söz olmadığını bildirdi
        String intro;

        if (demoActive()) {
            texts = I18n.all(DEMO);
            times = new long[DEMO.length];
            for (int i = 0; i < times.length; i++) times[i] = i * DEMO_STEP_MS;
            // Milliseconds since the demo started.
            pos = (now - demoStart) / 1_000_000;
            key = "demo";
            // Goes inactive 1500 ms before the end, at 13500 ms, so visibility can fade out before
            // demoUntil.
            active = pos < DEMO_LENGTH_MS - 1500;
            intro = texts[0];
        } else if (st.connected() && st.id() != null) {
            key = st.id();
            // The offset is applied after smoothing; a positive offset shows each line earlier.
            pos = smoothedPosition(st, key, dt) + cfg.offsetMs;
            active = st.playing() || !cfg.hideWhenPaused;
            intro = introText(st);
            MusicBridge.Lyrics ly = Music.lyrics();
            List<MusicBridge.Line> lines = ly.lines();
            String[] ts = new String[lines.size()];
            long[] tm = new long[lines.size()];
            // At least 1, so unsynced timing does not collapse to all zeros.
            long dur = Math.max(1, st.durationMs());
            for (int i = 0; i < lines.size(); i++) {
                MusicBridge.Line l = lines.get(i);
                ts[i] = l.text().isBlank() ? "♪ ♪ ♪" : l.text();
                // Unsynced lines are spread evenly: 4 lines in 200000 ms start at 0, 50000, 100000
                // and 150000.
                tm[i] = ly.synced() ? l.timeMs() : (dur * i / Math.max(1, lines.size()));
            }
            texts = ts;
            times = tm;
            none = lines.isEmpty() && "none".equals(st.lyricsState());
        } else {
            key = null;
            texts = new String[0];
            times = new long[0];
            pos = 0;
            active = false;
            intro = "";
        }

        // Görünürlük hedefe üstel olarak yaklaşır
        float target = (active && cfg.enabled) ? 1.0f : 0.0f;
        float rate = 8.0f;
        // Exponential approach: at dt 0.016, the step is 1-e^-0.128 ≈ 0.12, so visibility closes
        // about 12% of the gap each frame.
        visibility += (target - visibility) * (1.0f - (float) Math.exp(-dt * rate));
        // Snaps the last fraction so visibility settles at exactly 0 or 1.
        if (Math.abs(target - visibility) < 0.002f) visibility = target;

        if (key == null) {
            // Forgetting the track forces a reset when a source comes back, even with the same id.
            trackKey = null;
            return items;
        }

        // Şarkı değişti: satır durumunu sıfırla
        if (!key.equals(trackKey)) {
            trackKey = key;
            index = Integer.MIN_VALUE;
            prevIndex = Integer.MIN_VALUE;
            noneAt = 0;
        }

        // -1 means pos is before the first line's time.
        int idx = texts.length == 0 ? -1 : indexAt(times, pos);
        if (idx != index) {
            prevIndex = index;
            index = idx;
            changedAt = now;
        }
        float age = (now - changedAt) / 1_000_000_000f;

        // Söz yok: yalnız giriş metni gösterilir; söz bulunamadıysa bir süre sonra kaybolur
        if (texts.length == 0) {
            if (none) {
                if (noneAt == 0) noneAt = now;
                // The later of 8 s after the last index change and 3 s after "none" was first
                // seen; if "none" arrives 1 s after the reset, the intro vanishes at 8 s.
                long end = Math.max(changedAt + 8_000_000_000L, noneAt + 3_000_000_000L);
                if (now >= end) {
                    float out = (now - end) / 1_000_000_000f;
                    // Fades as VANISH for LEAVE seconds, then nothing is drawn.
                    if (out < LEAVE) items.add(new Item(intro, Role.VANISH, out, 1.0f, 0));
                    return items;
                }
            }
            items.add(new Item(intro, Role.CURRENT, age, 1.0f, 0));
            return items;
        }

        // Karaoke dolma oranı — satırın süresine yayılır
        float karaoke = 1.0f;
        if (idx >= 0) {
            long start = times[idx];
            // The last line has no successor, so it is given 4000 ms.
            long end = idx + 1 < times.length ? times[idx + 1] : start + 4000;
            // The fill spans 85% of the gap, at least 300 ms: for lines at 10000 and 12000 ms the
            // span is 1700, and at pos 10850 karaoke is 0.5.
            float span = Math.max(300f, (end - start) * 0.85f);
            karaoke = clamp((pos - start) / span);
        }

        String current = idx >= 0 ? texts[idx] : intro;
        // A move of more than one line, such as a seek, skips the outgoing animation.
        boolean jumped = prevIndex != Integer.MIN_VALUE && Math.abs(index - prevIndex) > 1;

        if (age < LEAVE && prevIndex != Integer.MIN_VALUE && !jumped) {
            // A prevIndex of -1, or one beyond the current texts, shows the intro text as the
            // outgoing line.
            String prevText = prevIndex >= 0 && prevIndex < texts.length ? texts[prevIndex] : intro;
            items.add(new Item(prevText, Role.OUTGOING, age, 1.0f, prevIndex));
            if (cfg.showPrevious && prevIndex - 1 >= 0)
                items.add(new Item(texts[prevIndex - 1], Role.PREVIOUS_LEAVING, age, 1.0f, prevIndex - 1));
        } else if (cfg.showPrevious && idx - 1 >= 0) {
            items.add(new Item(texts[idx - 1], Role.PREVIOUS, age, 1.0f, idx - 1));
        }

        // NEXT is never filled, so its karaoke is 0.
        if (cfg.showNext && idx + 1 < texts.length)
            items.add(new Item(texts[idx + 1], Role.NEXT, age, 0.0f, idx + 1));

        // CURRENT is always added last, so it ends every non-empty list.
        items.add(new Item(current, Role.CURRENT, age, karaoke, idx));
        return items;
    }

    // Parça değişince, duraklatılınca ya da büyük sıçramada ham konuma yeniden çapalanır
    private long smoothedPosition(MusicBridge.Status st, String key, float dt) {
        long raw = st.estimatedPositionMs();
        // Re-anchors to the raw position on a new track, while paused, or when the drift exceeds
        // 600 ms.
        if (!key.equals(smoothKey) || !st.playing() || Math.abs(raw - smoothPos) > 600) {
            smoothKey = key;
            smoothPos = raw;
            return (long) smoothPos;
        }
        // Advances by real elapsed time, then pulls toward raw by dt*4; at dt 0.016 that closes
        // 6.4% of the gap.
        smoothPos += dt * 1000;
        smoothPos += (raw - smoothPos) * Math.min(1.0, dt * 4);
        return (long) smoothPos;
    }

    private static String introText(MusicBridge.Status st) {
        // Without a title, the player's app name is shown instead.
        if (st.title() == null) return "♪ " + st.appName() + " ♪";
        String artist = st.artist() == null || st.artist().isBlank() ? "" : "  —  " + st.artist();
        return "♪ " + st.title() + artist;
    }

    // times içinde pos'a eşit ya da ondan küçük son zamanın indeksi; yoksa -1
    private static int indexAt(long[] times, long pos) {
        // Needs times in ascending order: with {0, 2600, 5200} and pos 3000, the result is 1.
        int lo = 0, hi = times.length - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= pos) {
                found = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        return found;
    }

    static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
