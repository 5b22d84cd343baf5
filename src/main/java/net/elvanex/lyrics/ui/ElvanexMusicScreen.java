/*
 * Draws a draggable music-player window and handles its mouse and keyboard input, with everything
 * placed in a fixed design space that Gfx maps onto the GUI. Each frame, extractRenderState clears
 * the hit list, and the draw methods append a Hit for every control they paint. The input handlers
 * convert GUI coordinates back through the same Gfx and dispatch to the most recently added Hit
 * under the pointer. Library, playlists, queue, current page and settings tab are static, so they
 * survive closing and reopening the window. Fetches from MusicBridge complete asynchronously and
 * their results are applied on the client thread through Minecraft.execute. Input depends on a
 * frame having been drawn first: before that, the hit list is empty and designX/designY return 0.
 */
package net.elvanex.lyrics.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.elvanex.lyrics.ElvanexLyrics;
import net.elvanex.lyrics.I18n;
import net.elvanex.lyrics.LyricsConfig;
import net.elvanex.lyrics.Music;
import net.elvanex.lyrics.MusicBridge;
import net.elvanex.lyrics.SpotifyBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * The in-game Elvanex Music app: a draggable floating window with an icon sidebar, pages for now
 * playing, library, playlists, queue and lyric settings, and a player bar.
 *
 * <p>Everything is laid out on a fixed 540x330 design surface and scaled to the GUI scale, so the
 * window looks the same at every resolution. Hit testing uses the rect list recorded while
 * drawing, in design coordinates, so clicks always match what is on screen.
 */
public class ElvanexMusicScreen extends Screen {

    // ---- design surface
    private static final float W = 540, H = 330, BAR_H = 58;
    /**
     * Packed ARGB colours, as the code uses them elsewhere: the high byte is alpha, and OR-ing in
     * 0xFF000000 makes a colour opaque.
     */
    private static final int BG = 0xFA0D0D13;
    private static final int PANEL = 0x0AFFFFFF;
    private static final int LINE = 0x14FFFFFF;
    private static final int TEXT = 0xFFF4F4F8;
    private static final int DIM = 0xFF9C9CAD;
    private static final int FAINT = 0xFF6B6B7C;
    private static final int TRACK = 0x26FFFFFF;

    // ---- pages
    private enum Page {
        /**
         * Declaration order is the order of the sidebar. drawSidebar inserts the lyrics heading
         * right before SETTINGS, so any constant declared after SETTINGS would also appear under
         * that heading.
         */
        NOW("nav.now", Icons.EQUALIZER),
        LIBRARY("nav.library", Icons.LIBRARY),
        PLAYLISTS("nav.playlists", Icons.PLAYLIST),
        QUEUE("nav.queue", Icons.QUEUE),
        SETTINGS("nav.settings", Icons.LYRICS);

        /**
         * An I18n key, not display text. It goes through I18n.tr on every draw, so a language
         * change shows up on the next frame.
         */
        final String label;
        /**
         * An Icons constant passed to gfx.icon for the sidebar entry.
         */
        final int icon;

        Page(String label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Indexed together with SETTING_ICONS and settingsTab. The switch in drawSettings maps indexes
     * 0, 1 and 2 to their own cases, and any other index falls to the timing tab.
     */
    private static final String[] SETTING_TABS = {"tab.general", "tab.look", "tab.position",
                                                  "tab.timing"};
    /**
     * A playlist with this id is drawn with the localized favourites name and its own tile colour
     * instead of its stored name.
     */
    private static final String FAVORITES_ID = "__favorites";

    /**
     * Parallel to SETTING_TABS. The tab loop reads both arrays with the same index, so the two
     * arrays need the same length.
     */
    private static final int[] SETTING_ICONS = {Icons.TUNE, Icons.PALETTE, Icons.PLACE, Icons.SCHEDULE};

    /** A clickable / draggable rect recorded during drawing, in design coordinates. */
    private record Hit(float x, float y, float w, float h, IntConsumer click, DoubleConsumer drag, Runnable release) {
        /**
         * Half-open on the right and bottom edges, so a point on a shared edge matches only one of
         * two adjacent rects.
         */
        boolean contains(float mx, float my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    // ---- shared data (persists across open/close within a session)
    private static Page page = Page.NOW;
    /**
     * Replaced only when a fetch returns a non-null list, so a failed refresh keeps showing the
     * previous library.
     */
    private static List<MusicBridge.Song> library = List.of();
    /**
     * Set by the first successful load. Clearing it, as the refresh button does, makes
     * extractRenderState start another load on the next frame.
     */
    private static boolean libraryLoaded;
    /**
     * Replaced only on a successful fetch, like library.
     */
    private static List<MusicBridge.Playlist> playlists = List.of();
    /**
     * Starts empty and is swapped for each non-null queue result. loadQueue keeps it in step with
     * the bridge's queue key.
     */
    private static MusicBridge.Queue queue = MusicBridge.Queue.EMPTY;
    /**
     * Index into SETTING_TABS. It is static, so reopening the window returns to the last tab.
     */
    private static int settingsTab;
    // ---- more page state
    private boolean libraryLoading, playlistsLoading;
    /**
     * loadQueue records the key before its request completes, so the per-frame comparison does not
     * refire while a fetch is still outstanding.
     */
    private String queueKey;        // queue key the queue was last fetched for
    /**
     * Also serves as the guard for the async playlist result: a response is applied only while
     * this still equals the id it was requested for.
     */
    private String openPlaylist;    // id of the playlist being opened (null = list)
    private String openPlaylistName;
    /**
     * Songs of the open playlist. Reset to empty each time a playlist is opened, so stale songs
     * are never shown during a load.
     */
    private List<MusicBridge.Song> playlistSongs = List.of();
    /**
     * True from openPlaylist until the matching response arrives. The detail header shows a
     * loading label instead of a song count meanwhile.
     */
    private boolean playlistLoading;
    /**
     * Raw text as typed. filteredLibrary trims and lowercases it before matching.
     */
    private String search = "";
    private boolean searchFocus;
    /**
     * Memoized search result. filtered is reused while the normalized query equals filteredFor and
     * the library size equals filteredSize. loadLibrary sets filteredFor to null to force a
     * recompute after new data arrives.
     */
    private List<MusicBridge.Song> filtered = List.of();
    private String filteredFor;
    private int filteredSize = -1;
    /**
     * Cleared by extractRenderState once the bridge reports this id as current, or after 4
     * seconds, whichever comes first.
     */
    private String pendingPlay;     // song id we just told elvanex to play, for instant UI feedback
    private long pendingAt;
    /**
     * Starts true so the first queue draw jumps to the playing song. setPage(QUEUE) sets it again.
     */
    private boolean scrollToCurrent = true;

    /**
     * Restored by onClose.
     */
    private final Screen parent;

    // ---- frame state
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Eased values keyed by strings built from labels, ids, indexes or positions. Two widgets that
     * build the same key share one animated value.
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * One Scroll per list key, created on first use by scroll(). It lives as long as this screen
     * instance.
     */
    private final Map<String, Scroll> scrolls = new HashMap<>();
    /**
     * Rebuilt every frame. It is null until the first frame is drawn, and designX/designY check
     * for that.
     */
    private Gfx gfx;
    /**
     * GUI units per design unit, computed each frame from the screen size.
     */
    private float scale = 1f;
    /**
     * NaN marks a window that has not been placed yet, so the first frame centres it. After that,
     * drags move it and each frame clamps it.
     */
    private float winX = Float.NaN, winY;
    /**
     * Mouse position in design coordinates. Set at the start of each frame and again on click and
     * drag, so in() compares against the current pointer.
     */
    private float mx, my;
    /**
     * Seconds since the previous frame, clamped to 0.1. Every easing call in anim and beginList
     * depends on it.
     */
    private float dt = 0.016f;
    private long lastFrame;
    /**
     * Opening animation progress from 0 to 1.
     */
    private float openT;
    /**
     * The Hit whose drag consumer receives every mouse move until release.
     */
    private Hit dragging;
    /**
     * True while the top strip is being dragged. mouseDragged then moves the window instead of
     * forwarding the drag to a Hit.
     */
    private boolean movingWindow;
    /**
     * Offset from the window corner to the pointer at grab time, in GUI units, so the window does
     * not jump under the cursor.
     */
    private float grabX, grabY;
    /**
     * Vertical band, in design units, of the list currently being drawn. Outside beginList/endList
     * it is set to a huge range, so clipHit and inClip do not cut anything.
     */
    private float clipTop = -1e9f, clipBottom = 1e9f;

    // raw GUI-space mouse position of the last click, for window dragging
    private double lastGuiX, lastGuiY;
    /**
     * Set while drawing to the last list whose area contains the mouse. mouseScrolled applies the
     * wheel to it.
     */
    private Scroll activeScroll;

    /**
     * -1 means no seek drag is in progress. Otherwise it holds the 0–1 fraction shown while
     * dragging, and the seek is sent on release.
     */
    private float seekPreview = -1f;
    /**
     * Same scheme as seekPreview, for the volume slider.
     */
    private float volumePreview = -1f;
    /**
     * Time of the last volume command sent, in nanoseconds, used to throttle sends while dragging.
     */
    private long volumeSentAt;
    /**
     * Accumulated seconds that drive the glow wobble, the status-dot pulse and the equalizer bars.
     */
    private float accentGlowPhase;

    public ElvanexMusicScreen(Screen parent) {
        super(Component.literal("Elvanex Music"));
        this.parent = parent;
    }

    /** Opens directly onto a page, matched by name. */
    public static ElvanexMusicScreen open(Screen parent, String pageName) {
        // Matches against the enum constant names case-insensitively, not against the translated
        // labels. An unknown name leaves the static page as it was.
        for (Page p : Page.values()) {
            if (p.name().equalsIgnoreCase(pageName)) {
                page = p;
            }
        }
        return new ElvanexMusicScreen(parent);
    }

    /**
     * The filter cache compares against the normalized text, so the next library draw picks up the
     * new query on its own.
     */
    public void setSearch(String text) { this.search = text; }

    @Override
    protected void init() {
        // Library and playlist loads are skipped while one is already in flight, so a repeated
        // init does not start a duplicate of either fetch.
        refreshAll();
        // Opening straight onto settings starts the lyric demo when nothing is playing, so the
        // settings have something to preview.
        if (page == Page.SETTINGS) {
            startPreviewIfIdle();
        }
    }

    private void refreshAll() {
        // Nothing is fetched while the bridge is disconnected. The per-frame checks in
        // extractRenderState start the loads once it connects.
        if (!MusicBridge.status().connected()) {
            return;
        }
        loadLibrary();
        loadPlaylists();
        loadQueue();
    }

    /**
     * The flag blocks overlapping requests. The completion hops to the client thread with execute
     * before touching any field.
     */
    private void loadLibrary() {
        if (libraryLoading) {
            return;
        }
        libraryLoading = true;
        MusicBridge.library().whenComplete((list, err) -> Minecraft.getInstance().execute(() -> {
            // Cleared whether the fetch succeeded or not. If libraryLoaded is still false after a
            // failure, the next frame starts another fetch.
            libraryLoading = false;
            if (list != null) {
                library = list;
                libraryLoaded = true;
                // A new list can have the same size as the old one, so the size check alone would
                // not notice it. Clearing the query key makes filteredLibrary run again.
                filteredFor = null;
            }
        }));
    }

    /**
     * Same single-flight pattern as loadLibrary, but with no loaded flag: each call replaces
     * playlists on success and keeps the old list on failure.
     */
    private void loadPlaylists() {
        if (playlistsLoading) {
            return;
        }
        playlistsLoading = true;
        MusicBridge.playlists().whenComplete((list, err) -> Minecraft.getInstance().execute(() -> {
            playlistsLoading = false;
            if (list != null) {
                playlists = list;
            }
        }));
    }

    private void loadQueue() {
        // Records the key when the request starts. A failed fetch leaves the old queue in place
        // until the bridge reports a different key.
        queueKey = MusicBridge.status().queueKey();
        MusicBridge.queue().whenComplete((q, err) -> Minecraft.getInstance().execute(() -> {
            if (q != null) {
                queue = q;
            }
        }));
    }

    /**
     * Switches the playlists page to the detail view at once with an empty list and a loading
     * flag, then fills the songs when the bridge answers.
     */
    private void openPlaylist(MusicBridge.Playlist p) {
        openPlaylist = p.id();
        openPlaylistName = p.name();
        playlistSongs = List.of();
        playlistLoading = true;
        // Each playlist starts at the top instead of inheriting the previous playlist's scroll
        // position.
        scroll("playlist").target = 0;
        // Captured so the completion can check whether this playlist is still the one open.
        String id = p.id();
        MusicBridge.playlist(id).whenComplete((list, err) -> Minecraft.getInstance().execute(() -> {
            // Drops late answers. If the user went back (openPlaylist is null) or opened another
            // playlist, the result is ignored and that view keeps its own state.
            if (id.equals(openPlaylist)) {
                playlistLoading = false;
                // A failed fetch shows as an empty playlist rather than an endless loading label.
                playlistSongs = list == null ? List.of() : list;
            }
        }));
    }

    /**
     * Uses Music.status, the status that drives playback, not the library bridge. The demo starts
     * when nothing is connected, no track is known, or playback is paused.
     */
    private void startPreviewIfIdle() {
        MusicBridge.Status st = Music.status();
        if (!st.connected() || st.id() == null || !st.playing()) {
            ElvanexLyrics.renderer().timeline().startDemo();
        }
    }

    // ---- rendering --------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // dim the world behind the window
        g.fillGradient(0, 0, width, height, 0x50000000, 0x28000000);
    }

    /**
     * Runs each frame in this order: timing, refetch checks, window layout, a fresh hit list and
     * Gfx, then the shell, sidebar, page and player bar. Input events use the hits recorded by the
     * last frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Calls the superclass render first, then draws the window on top of it.
        super.extractRenderState(g, mouseX, mouseY, delta);
        long now = System.nanoTime();
        // The first frame assumes 16 ms. The 0.1 s cap keeps a long stall from snapping every
        // eased value straight to its target.
        dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // Reaches 1 after 0.22 s. At 60 fps, dt ≈ 0.0167 adds about 0.076 per frame, so it takes
        // roughly 13 frames.
        openT = Math.min(1f, openT + dt / 0.22f);
        accentGlowPhase += dt;

        // Called every frame, so a changed language setting takes effect without reopening the
        // window.
        I18n.refresh();
        // Two statuses are used. elvanex comes from MusicBridge and gates the library, playlists
        // and queue. st comes from Music and drives now-playing and the transport. st can be
        // connected while elvanex is not, for example when st.spotify() is true.
        MusicBridge.Status elvanex = MusicBridge.status();
        MusicBridge.Status st = Music.status();
        // refetch the queue whenever its key changes
        if (elvanex.connected() && !elvanex.queueKey().equals(queueKey)) {
            // loadQueue stores the new key right away, so this fires once per key change, not
            // every frame.
            loadQueue();
        }
        // Retries every frame while the library has never loaded and no load is running, which
        // also covers a bridge that connects after the window opened.
        if (elvanex.connected() && !libraryLoaded && !libraryLoading) {
            loadLibrary();
            loadPlaylists();
        }
        // 4_000_000_000 ns is 4 s. After that the row highlight for a play request is dropped even
        // if the bridge never reports that song.
        if (pendingPlay != null && (pendingPlay.equals(elvanex.id()) || now - pendingAt > 4_000_000_000L)) {
            pendingPlay = null;
        }

        // fit the window on screen, with a little breathing room around it
        scale = Math.min(1.25f, Math.min(width * 0.96f / W, height * 0.94f / H));
        // Scale fits 96% of the width and 94% of the height, capped at 1.25. For a 427×240 GUI
        // this gives min(0.759, 0.684) = 0.684. The first frame then centres the window using that
        // scale.
        if (Float.isNaN(winX)) {
            winX = (width - W * scale) / 2f;
            winY = (height - H * scale) / 2f;
        }
        // Up to 60% of the window may slide off the left edge, and up to 60% off the right, since
        // at least 40% of its width stays visible. The top never goes above 0, and at least 30
        // design units stay visible at the bottom, so the drag strip can still be reached.
        winX = Math.max(-W * scale * 0.6f, Math.min(winX, width - W * scale * 0.4f));
        winY = Math.max(0, Math.min(winY, height - 30f * scale));

        // Opening effect: the scale grows from 0.94 to 1 and the window rises 8 GUI units. The
        // offsets added to gx/gy keep the shrunken window centred on its final place.
        float e = easeOut(openT);
        float s = 0.94f + 0.06f * e;
        float gx = winX + W * scale * (1 - s) / 2f;
        float gy = winY + H * scale * (1 - s) / 2f + (1 - e) * 8f;

        // Cleared before any drawing, because each draw helper appends its Hit as it paints. Stale
        // rects would otherwise catch clicks.
        hits.clear();
        activeScroll = null;
        gfx = new Gfx(g);
        // Sets the design-to-GUI transform. toX/toY use its inverse, and designX/designY use them
        // again for events between frames.
        gfx.begin(gx, gy, scale * s);
        mx = gfx.toX(mouseX);
        my = gfx.toY(mouseY);

        LyricsConfig cfg = LyricsConfig.get();
        int accent = cfg.accentColor();

        // window shell: drop shadow, fill with a soft accent wash, border
        gfx.shadow(0, 0, W, H, 18, 22, 0x90);
        // The scissor keeps the two glows inside the window's bounds. The border is stroked after
        // the scissor ends.
        gfx.rect(0, 0, W, H, 18, BG);
        gfx.scissor(0, 0, W, H);
        // A ±10 unit sine drift moves the two glows in opposite directions.
        float wob = (float) Math.sin(accentGlowPhase * 0.6) * 10f;
        gfx.glow(40 + wob, 10, 150, Gfx.withAlpha(accent, 0.20f));
        gfx.glow(480, 290 - wob, 170, Gfx.withAlpha(shiftHue(accent), 0.10f));
        gfx.endScissor();
        gfx.stroke(0, 0, W, H, 18, 1, 0x1FFFFFFF);

        // The sidebar is drawn first, so its drag strip is the earliest hit and every later
        // control overlapping it takes the click.
        drawSidebar(st, cfg, accent);

        // Content panel spans x 140–530 and y 10–254 (ch = 330 − 58 − 28 = 244). The player bar
        // starts at y 262, leaving an 8-unit gap.
        float cx = 140f, cy = 10f;
        float cw = W - cx - 10f;
        float ch = H - BAR_H - 28f;
        gfx.rect(cx, cy, cw, ch, 14, PANEL);
        gfx.stroke(cx, cy, cw, ch, 14, 1, 0x0DFFFFFF);

        switch (page) {
            case NOW -> drawNow(st, cfg, accent, cx, cy, cw, ch);
            case LIBRARY -> drawLibrary(elvanex, st, accent, cx, cy, cw, ch);
            case PLAYLISTS -> drawPlaylists(elvanex, st, accent, cx, cy, cw, ch);
            case QUEUE -> drawQueue(elvanex, st, accent, cx, cy, cw, ch);
            case SETTINGS -> drawSettings(cfg, accent, cx, cy, cw, ch);
            default -> { }
        }

        // bottom player bar
        drawPlayerBar(st, elvanex, accent, 10f, H - BAR_H - 10f, W - 20f, BAR_H);

        // Closes the transform opened by gfx.begin at the start of the frame.
        gfx.end();
    }

    // ---- sidebar ------------------------------------------------------------
    private void drawSidebar(MusicBridge.Status st, LyricsConfig cfg, int accent) {
        // Sidebar column from x 10 to 132. The content panel starts at 140.
        float x = 10f, y = 10f;
        float w = 122f;

        // brand
        gfx.circle(x + 15, y + 15, 11f, accent);
        gfx.glow(x + 15, y + 15, 26f, Gfx.withAlpha(accent, 0.35f));
        gfx.icon(Icons.HEADPHONES, x + 15, y + 15, 13f, 0xFFFFFFFF);
        // gfx.text returns the drawn width, so " Music" starts right where "Elvanex" ends, in the
        // accent colour.
        float tw = gfx.text("Elvanex", x + 32, y + 6.5f, 10f, TEXT, true, 0);
        gfx.text(" Music", x + 32 + tw, y + 6.5f, 10f, accent, true, 0);
        gfx.text(gfx.fit(I18n.tr("app.subtitle"), w - 34, 6.5f, false), x + 32, y + 18f, 6.5f, FAINT, false, 0);

        // the top strip is the drag handle
        hits.add(new Hit(0, 0, 500, 34, b -> beginMove(), null, null));

        // The drag strip covers x 0–500 and y 0–34 and is added before any other hit. The nav list
        // starts below it at y 52.
        float ny = y + 42f;
        gfx.text(I18n.tr("nav.music"), x + 6, ny, 6f, FAINT, true, 0);
        ny += 11f;
        // Entries are spaced 24 apart. Before SETTINGS, 17 more units are added for the lyrics
        // heading.
        for (Page p : Page.values()) {
            if (p == Page.SETTINGS) {
                ny += 6f;
                gfx.text(I18n.tr("nav.lyrics"), x + 6, ny, 6f, FAINT, true, 0);
                ny += 11f;
            }
            navItem(p, x, ny, w, accent);
            ny += 24f;
        }

        // in-game toggle, so you can kill/enable the lyrics without closing the window
        float ty = ny + 2f;
        // Mirrors cfg.enabled, the same flag as the chip on the now-playing page and the toggle in
        // the general settings.
        boolean on = cfg.enabled;
        float t = anim("side_enabled", on ? 1 : 0, 14f);
        boolean hover = in(x, ty, w, 22);
        gfx.rect(x, ty, w, 22, 9f, hover ? 0x0FFFFFFF : 0);
        gfx.icon(on ? Icons.LYRICS : Icons.MUSIC_OFF, x + 13, ty + 11, 11f, on ? TEXT : DIM);
        gfx.text(gfx.fit(I18n.tr("side.inGame"), w - 58, 7.5f, false), x + 25, ty + 7.5f, 7.5f,
                on ? TEXT : DIM, false, 0);
        switchDraw(x + w - 26, ty + 6, t, accent);
        // Flips the flag and saves at once, so the setting persists even if the game exits without
        // closing the screen.
        hits.add(new Hit(x, ty, w, 22, b -> {
            cfg.enabled = !cfg.enabled;
            LyricsConfig.save();
        }, null, null));

        // connection status at the bottom
        float by = H - 96f;
        boolean ok = st.connected();
        // Status dot colour picks one of three fixed colours: not connected, connected with the
        // spotify() flag, or connected without it.
        int dot = !ok ? 0xFFF87171 : st.spotify() ? 0xFF1ED760 : 0xFF34D399;
        gfx.rect(x, by, w, 20, 10f, Gfx.withAlpha(dot, 0.08f));
        // Pulse varies between 0.1 and 1.0 (0.55 ± 0.45) at about 0.5 Hz.
        float pulse = (float) (0.55 + 0.45 * Math.sin(accentGlowPhase * 3.2));
        gfx.circle(x + 11, by + 10, 5f, Gfx.withAlpha(dot, 0.25f * pulse));
        gfx.circle(x + 11, by + 10, 2.6f, dot);
        // When connected, the label includes the app name reported by the status.
        String label = ok ? I18n.tr("conn.connected", st.appName()) : I18n.tr("conn.none");
        gfx.text(gfx.fit(label, w - 26, 7, false), x + 20, by + 6.5f, 7, ok ? Gfx.mix(dot, 0xFFFFFFFF, 0.55f) : 0xFFFECACA, false, 0);
    }

    /**
     * The selection and hover animations have separate keys per page, so several entries can fade
     * at once when the selection changes.
     */
    private void navItem(Page p, float x, float y, float w, int accent) {
        boolean sel = page == p;
        boolean hover = in(x, y, w, 22);
        float t = anim("nav" + p, sel ? 1 : 0, 16f);
        float hv = anim("navh" + p, hover ? 1 : 0, 18f);
        // The hover wash is scaled by (1 − t), so it fades out as the selected highlight fades in.
        gfx.rect(x, y, w, 22, 9f, Gfx.withAlpha(0xFFFFFF, 0.05f * hv * (1 - t)));
        if (t > 0.01f) {
            gfx.rect(x, y, w, 22, 9f, Gfx.withAlpha(accent, 0.20f * t));
            gfx.rect(x + 1, y + 6, 2.5f, 10, 1.25f, Gfx.withAlpha(accent, t));
        }
        // Text brightness follows whichever is stronger: selection, or 70% of hover.
        int c = Gfx.mix(DIM, TEXT, Math.max(t, hv * 0.7f));
        gfx.icon(p.icon, x + 13, y + 11, 11f, sel ? Gfx.mix(TEXT, accent, 0.25f) : c);
        gfx.text(gfx.fit(I18n.tr(p.label), w - 30, 7.5f, sel), x + 25, y + 7.5f, 7.5f, c, sel, 0);
        hits.add(new Hit(x, y, w, 22, b -> setPage(p), null, null));
    }

    /**
     * Clicking Playlists while already on it goes back from an open playlist to the list.
     */
    private void setPage(Page p) {
        if (p == page && p == Page.PLAYLISTS) {
            openPlaylist = null;
        }
        page = p;
        // Switching pages always drops search focus, so typing on another page does not go into
        // the hidden search box.
        searchFocus = false;
        if (p == Page.SETTINGS) {
            startPreviewIfIdle();
        }
        if (p == Page.QUEUE) {
            scrollToCurrent = true;
        }
        if (p == Page.PLAYLISTS) {
            // Each visit to the page refetches playlists. The single-flight flag drops repeat
            // clicks while a fetch is running.
            loadPlaylists();
        }
    }

    // ---- now playing --------------------------------------------------------
    private void drawNow(MusicBridge.Status st, LyricsConfig cfg, int accent, float x, float y, float w, float h) {
        // Three states: no app connected, app connected but no track, or the full view. The first
        // two draw an empty state and return.
        if (!st.connected()) {
            emptyState(x, y, w, h, Icons.LINK_OFF, I18n.tr("empty.noAppTitle"), I18n.tr("empty.noAppSub"), null, null, accent);
            return;
        }
        // The library button appears only when elvanex is connected. The action is still passed,
        // but emptyState ignores it when the button is null.
        if (st.id() == null) {
            boolean elvanex = MusicBridge.status().connected();
            emptyState(x, y, w, h, Icons.NOTE, I18n.tr("empty.idleTitle"), I18n.tr(elvanex ? "empty.idleSub" : "empty.idleSubSpotify"),
                    elvanex ? I18n.tr("empty.toLibrary") : null, () -> setPage(Page.LIBRARY), accent);
            return;
        }

        // The cover sits at the top left. The text column starts 16 units to its right and runs to
        // the right padding.
        float pad = 16f;
        float cs = 112f;
        float covX = x + pad, covY = y + pad;
        cover(st.id(), covX, covY, cs, 14f, accent);

        float rx = covX + cs + 16f;
        float rw = x + w - pad - rx;
        gfx.text(I18n.tr("now.label"), rx, covY + 2, 6.5f, accent, true, 0);
        gfx.text(gfx.fit(st.title(), rw, 15, true), rx, covY + 13, 15f, TEXT, true, 0);
        // A null artist shows as blank; a null or blank album line is skipped.
        String artist = st.artist() == null ? "" : st.artist();
        gfx.text(gfx.fit(artist, rw, 9f, false), rx, covY + 33, 9f, DIM, false, 0);
        if (st.album() != null && !st.album().isBlank()) {
            gfx.text(gfx.fit(st.album(), rw, 7.5f, false), rx, covY + 46, 7.5f, FAINT, false, 0);
        }

        // chip returns its right edge. Adding 5 gives the gap before the next chip.
        float chipY = covY + 62;
        float c2 = chip(rx, chipY, lyricsLabel(st.lyricsState()), Icons.LYRICS, Gfx.withAlpha(accent, 0.18f),
                Gfx.mix(TEXT, accent, 0.30f)) + 5;
        boolean hoverChip = in(c2, chipY, 80, 15);
        float c3 = chip(c2, chipY, I18n.tr(cfg.enabled ? "now.inGameOn" : "now.inGameOff"),
                cfg.enabled ? Icons.CHECK : Icons.CLOSE,
                hoverChip ? 0x22FFFFFF : 0x12FFFFFF, cfg.enabled ? TEXT : DIM);
        // The hit uses the toggle chip's real width (c3 − c2), so it covers exactly the drawn
        // chip.
        hits.add(new Hit(c2, chipY, c3 - c2, 15, b -> {
            cfg.enabled = !cfg.enabled;
            LyricsConfig.save();
        }, null, null));
        // The accent is made opaque for the app chip when spotify() is false.
        int appColor = st.spotify() ? 0xFF1ED760 : 0xFF000000 | accent;
        float c4 = chip(rx, chipY + 20, st.appName(), st.spotify() ? Icons.NOTE : Icons.HEADPHONES,
                Gfx.withAlpha(appColor, 0.16f), Gfx.mix(TEXT, appColor, 0.45f)) + 5;
        // Indexes LAYOUTS and ANIMATIONS directly with the config values.
        chip(c4, chipY + 20, I18n.tr(LyricsConfig.LAYOUTS[cfg.layout]) + " • " + I18n.tr(LyricsConfig.ANIMATIONS[cfg.animation]),
                Icons.SPARKLE, 0x12FFFFFF, DIM);

        // lyric preview under the cover, synced to the playback clock
        float ly = covY + cs + 14f;
        // The lyric box fills from 14 units below the cover to 10 above the panel's bottom.
        float lh = y + h - ly - 10f;
        gfx.rect(x + pad, ly, w - pad * 2, lh, 12f, PANEL);
        // The preview is inset 12 units sideways and 6 vertically inside its box.
        drawLyricsPreview(st, cfg, accent, x + pad + 12f, ly + 6f, w - pad * 2 - 24f, lh - 12f);
    }

    private void drawLyricsPreview(MusicBridge.Status st, LyricsConfig cfg, int accent,
                                   float x, float y, float w, float h) {
        // Reads lyrics from Music, the same source as st, so the lines match the track shown
        // above.
        MusicBridge.Lyrics ly = Music.lyrics();
        List<MusicBridge.Line> lines = ly.lines();
        // No lines: shows a searching message while the state is "loading", otherwise a not-found
        // message.
        if (lines.isEmpty()) {
            String msg = I18n.tr("loading".equals(st.lyricsState()) ? "now.searching" : "now.notFound");
            gfx.icon(Icons.LYRICS, x + w / 2, y + h / 2 - 8, 16f, FAINT);
            gfx.text(msg, x + w / 2, y + h / 2 + 4, 8f, DIM, false, 0.5f);
            return;
        }

        // A duration of at least 1 is used for spacing unsynced lines. With no duration they all
        // get time 0.
        long dur = Math.max(1, st.durationMs());
        // Adds the configured offset to the estimated position. A positive offset moves the lyrics
        // ahead.
        long pos = st.estimatedPositionMs() + cfg.offsetMs;
        int n = lines.size();
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            // Unsynced lyrics are spread evenly over the track. For example, 200000 ms and 40
            // lines place line i at 5000·i ms.
            times[i] = ly.synced() ? lines.get(i).timeMs() : dur * i / n;
        }
        // The current line is the last index whose time is at or before the position. It stays −1
        // before the first line.
        int idx = -1;
        for (int i = 0; i < n; i++) {
            if (times[i] <= pos) {
                idx = i;
            }
        }
        float fill = 0f;
        if (idx >= 0) {
            long start = times[idx];
            // The last line has no successor, so it is given 4 s.
            long end = idx + 1 < n ? times[idx + 1] : start + 4000;
            // The karaoke fill completes at 85% of the line's span, with a floor of 300 ms.
            // Example: start 10000, end 14000, pos 12000 gives 2000 / 3400 ≈ 0.59.
            fill = Math.max(0, Math.min(1, (pos - start) / Math.max(300f, (end - start) * 0.85f)));
        }

        // Eases the fractional line index, so the lines slide instead of jumping when idx changes.
        float smooth = anim("lyidx", idx, 10f);
        float lineH = 15f;
        // Vertical centre where the current line sits.
        float mid = y + h / 2 - 6;
        gfx.scissor(x - 6, y, w + 12, h);
        for (int i = Math.max(0, idx - 3); i <= Math.min(n - 1, idx + 4); i++) {
            float off = (i - smooth) * lineH;
            // Upcoming lines are pushed 4 units lower to separate them from the larger current
            // line.
            float ty = mid + off + (i > idx ? 4 : 0);
            // Culls lines that have drifted entirely outside the box.
            if (ty < y - 14 || ty > y + h) {
                continue;
            }
            // Blank lines, such as instrumental gaps, show as music notes.
            String text = lines.get(i).text().isBlank() ? "♪ ♪ ♪" : lines.get(i).text();
            boolean cur = i == idx;
            float dist = Math.abs(i - smooth);
            // Opacity drops 0.32 per line of distance, with a floor of 0.15.
            float alpha = Math.max(0.15f, 1f - dist * 0.32f);
            float size = cur ? 10.5f : 8.5f;
            String fit = gfx.fit(text, w, size, cur);
            if (cur) {
                float tw = gfx.width(fit, size, true);
                float tx = x + (w - tw) / 2;
                // The current line is drawn dim first. With karaoke on, the box scissor is swapped
                // for one that is only fill × width wide, the accent copy is drawn through it, and
                // the box scissor is set again for the remaining lines.
                gfx.text(fit, tx, ty, size, Gfx.withAlpha(0xFFFFFF, 0.42f), true, 0);
                if (cfg.karaoke) {
                    gfx.endScissor();
                    gfx.scissor(tx, ty - 2, tw * fill, 16);
                    gfx.text(fit, tx, ty, size, Gfx.mix(0xFFFFFFFF, 0xFF000000 | accent, 0.75f), true, 0);
                    gfx.endScissor();
                    gfx.scissor(x - 6, y, w + 12, h);
                } else {
                    gfx.text(fit, tx, ty, size, TEXT, true, 0);
                }
            } else {
                gfx.text(fit, x + w / 2, ty + 1, size, Gfx.withAlpha(0xFFFFFF, alpha * 0.55f), false, 0.5f);
            }
        }
        // Before the first line is reached, the track title is drawn one line above the centre.
        if (idx < 0) {
            gfx.text("♪ " + st.title(), x + w / 2, mid - lineH, 9f, Gfx.withAlpha(accent, 0.9f), true, 0.5f);
        }
        gfx.endScissor();
    }

    /**
     * Any state other than the three known ones maps to "none".
     */
    private static String lyricsLabel(String state) {
        return I18n.tr(switch (state) {
            case "synced" -> "lyrics.synced";
            case "plain" -> "lyrics.plain";
            case "loading" -> "lyrics.loading";
            default -> "lyrics.none";
        });
    }

    /** Shared "needs Elvanex Music" panel; returns true when it drew instead. */
    private boolean needsElvanex(MusicBridge.Status elvanex, MusicBridge.Status st, String sub, float x, float y, float w, float h, int accent) {
        // Draws nothing and returns false when elvanex is connected. Otherwise it draws a panel
        // that depends on whether st reports spotify().
        if (elvanex.connected()) {
            return false;
        }
        if (st.connected() && st.spotify()) {
            emptyState(x, y, w, h, Icons.NOTE, I18n.tr("spotifyOnly.title"), I18n.tr("spotifyOnly.sub"), null, null, 0xFF1ED760);
        } else {
            emptyState(x, y, w, h, Icons.LINK_OFF, I18n.tr("needElvanex.title"), I18n.tr(sub), null, null, accent);
        }
        return true;
    }

    // ---- library --------------------------------------------------------
    private void drawLibrary(MusicBridge.Status elvanex, MusicBridge.Status st, int accent, float x, float y, float w, float h) {
        // The song count appears only once the library has loaded and elvanex is connected.
        header(x, y, I18n.tr("library.title"), libraryLoaded && elvanex.connected() ? I18n.tr("count.songs", library.size()) : null);
        // The panel starts 20 units below the top, so it does not cover the header.
        if (needsElvanex(elvanex, st, "needElvanex.library", x, y + 20, w, h - 20, accent)) {
            return;
        }

        // search + shuffle-all + refresh, all on one row under the title
        float sy = y + 38f;
        String shuffleLabel = I18n.tr("library.shuffle");
        // The button is at least 74 wide, or the label width plus 32 for the icon and padding.
        float bw = Math.max(74f, gfx.width(shuffleLabel, 7.5f, true) + 32f);
        // The search box takes the rest of the row: width minus 16 padding on each side, minus the
        // button, minus 26 for the 6-unit gap and the 20-unit refresh button.
        float sw = w - 32f - bw - 26f;
        searchBox(x + 16f, sy, sw, 22f, accent);
        // Passing a null id with shuffle true asks the bridge to shuffle the whole library, then
        // switches to Now Playing. It does nothing when the library is empty.
        pillButton(x + 16f + sw + 6f, sy, bw, 22f, shuffleLabel, Icons.SHUFFLE, accent, true, () -> {
            if (!library.isEmpty()) {
                MusicBridge.play(null, "library", true);
                setPage(Page.NOW);
            }
        });
        // Clearing libraryLoaded first makes the list area show the loading text until the reply
        // arrives.
        iconButton(x + w - 16f - 20f, sy + 1f, 20f, Icons.REFRESH, DIM, accent, () -> {
            libraryLoaded = false;
            loadLibrary();
            loadPlaylists();
        });

        // Computed before the loaded check so the filter cache and scroll reset follow the current
        // query.
        List<MusicBridge.Song> list = filteredLibrary();
        float ly = sy + 30f;
        float lh = (y + h) - ly - 6f;
        // Not loaded: shows "loading" while a fetch runs, otherwise "failed".
        if (!libraryLoaded) {
            gfx.text(I18n.tr(libraryLoading ? "library.loading" : "library.failed"),
                    x + w / 2, ly + 30, 8f, DIM, false, 0.5f);
            return;
        }
        // An empty result shows a library icon when no query is set, or a search icon with the
        // query echoed back.
        if (list.isEmpty()) {
            gfx.icon(search.isBlank() ? Icons.LIBRARY : Icons.SEARCH, x + w / 2, ly + 34, 20f, FAINT);
            String msg = search.isBlank() ? I18n.tr("library.empty") : I18n.tr("library.noResults", search);
            gfx.text(gfx.fit(msg, w - 40, 8.5f, false), x + w / 2, ly + 50, 8.5f, DIM, false, 0.5f);
            return;
        }
        songList("library", list, elvanex, accent, x + 8, ly, w - 16, lh,
                s -> MusicBridge.play(s.id(), "library", false), false);
    }

    private List<MusicBridge.Song> filteredLibrary() {
        // Trimming and ROOT lowercasing mean "  Rock " and "rock" share one cache entry.
        String q = search.trim().toLowerCase(Locale.ROOT);
        // Cache hit: same normalized query and same library size.
        if (q.equals(filteredFor) && filteredSize == library.size()) {
            return filtered;
        }
        filteredFor = q;
        filteredSize = library.size();
        // every whitespace-separated term must appear somewhere in the song's haystack
        List<MusicBridge.Song> xs;
        // An empty query returns the library list object itself, without copying it.
        if (q.isEmpty()) {
            xs = library;
        } else {
            // Each term must appear somewhere in the haystack, in any order. "daft  punk" splits
            // into ["daft", "punk"]. Trimming first prevents an empty leading term.
            String[] words = q.split("\\s+");
            xs = new ArrayList<>();
            for (MusicBridge.Song s : library) {
                String hay = s.haystack();
                boolean all = true;
                for (String wd : words) {
                    if (!hay.contains(wd)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    xs.add(s);
                }
            }
        }
        filtered = xs;
        // A changed result set scrolls the library list back to the top.
        scroll("library").target = 0;
        return filtered;
    }

    private void searchBox(float x, float y, float w, float h, int accent) {
        boolean hover = in(x, y, w, h);
        float f = anim("searchfocus", searchFocus ? 1 : 0, 16f);
        // Background opacity rises slightly on hover and on focus.
        gfx.rect(x, y, w, h, h / 2, Gfx.withAlpha(0xFFFFFF, 0.06f + 0.03f * (hover ? 1 : 0) + 0.02f * f));
        if (f > 0.01f) {
            gfx.stroke(x, y, w, h, h / 2, 1, Gfx.withAlpha(accent, 0.8f * f));
        }
        gfx.icon(Icons.SEARCH, x + 12, y + h / 2, 10f, searchFocus ? accent : DIM);
        float tx = x + 22, tw = w - 30;
        // The placeholder is shown only while the box is empty.
        if (search.isEmpty()) {
            gfx.text(gfx.fit(I18n.tr("library.search"), tw, 7.5f, false), tx, y + h / 2 - 4, 7.5f, FAINT, false, 0);
        }
        String shown = search;
        // Drops characters from the front until the text fits, so the end, where the caret is,
        // stays visible. A 60-unit query in a 50-unit box loses its first characters.
        while (!shown.isEmpty() && gfx.width(shown, 7.5f, false) > tw - 4) {
            shown = shown.substring(1);
        }
        float textW = gfx.text(shown, tx, y + h / 2 - 4, 7.5f, TEXT, false, 0);
        // The caret blinks with a 530 ms on/off cycle while focused.
        if (searchFocus && (System.currentTimeMillis() / 530) % 2 == 0) {
            // At least one physical pixel wide, so the caret stays visible at small scales.
            gfx.rect(tx + textW + 0.8f, y + h / 2 - 5, Math.max(gfx.px(), 0.8f), 10, 0f, accent);
        }
        if (!search.isEmpty()) {
            // The clear button's hit is added before the box's hit. The box's hit is narrowed by h
            // when text is present, so the two never overlap.
            iconButton(x + w - h + 2, y + 2, h - 4, Icons.CLOSE, DIM, accent, () -> search = "");
        }
        hits.add(new Hit(x, y, w - (search.isEmpty() ? 0 : h), h, b -> searchFocus = true, null, null));
    }

    // ---- playlists ------------------------------------------------------

    private void drawPlaylists(MusicBridge.Status elvanex, MusicBridge.Status st, int accent, float x, float y, float w, float h) {
        // Without elvanex, only the header and the needs-app panel are drawn.
        if (!elvanex.connected()) {
            header(x, y, I18n.tr("playlists.title"), null);
            needsElvanex(elvanex, st, "needElvanex.playlists", x, y + 20, w, h - 20, accent);
            return;
        }
        // Detail view for an open playlist. The list view below is skipped.
        if (openPlaylist != null) {
            String playLabel = I18n.tr("playlist.play");
            String shuffleLabel = I18n.tr("library.shuffle");
            // Button widths grow with the label text, with minimums of 64 and 74.
            float pw = Math.max(64f, gfx.width(playLabel, 7.5f, true) + 32f);
            float shw = Math.max(74f, gfx.width(shuffleLabel, 7.5f, true) + 32f);
            // Going back sets openPlaylist to null. A load still in flight is then discarded by
            // the id check in openPlaylist.
            iconButton(x + 12, y + 13, 20f, Icons.BACK, TEXT, accent, () -> openPlaylist = null);
            // The favourites id shows its localized name instead of the stored one.
            String name = FAVORITES_ID.equals(openPlaylist) ? I18n.tr("playlists.favorites") : openPlaylistName;
            // The title gets what is left after the back button and both pill buttons.
            gfx.text(gfx.fit(name, w - pw - shw - 70, 13, true), x + 38, y + 15, 13f, TEXT, true, 0);
            gfx.text(playlistLoading ? I18n.tr("playlist.loading") : I18n.tr("count.songs", playlistSongs.size()),
                    x + 38, y + 30, 7f, DIM, false, 0);
            // Captured so the button closures keep this playlist's id even if another playlist is
            // opened later.
            String pid = openPlaylist;
            // "play" starts from the first song of the playlist
            pillButton(x + w - 16 - shw - 6 - pw, y + 14, pw, 22, playLabel, Icons.PLAY, accent, true, () -> {
                // Sends the first song's id with the playlist context and marks it pending for the
                // row highlight. It does nothing while the list is empty or still loading.
                if (!playlistSongs.isEmpty()) {
                    MusicBridge.play(playlistSongs.get(0).id(), "playlist:" + pid, false);
                    pendingPlay = playlistSongs.get(0).id();
                    pendingAt = System.nanoTime();
                }
            });
            // A null id with shuffle true shuffles the whole playlist context.
            pillButton(x + w - 16 - shw, y + 14, shw, 22, shuffleLabel, Icons.SHUFFLE, accent, false, () -> {
                if (!playlistSongs.isEmpty()) {
                    MusicBridge.play(null, "playlist:" + pid, true);
                }
            });
            float ly = y + 46;
            // The empty message appears only after loading finishes.
            if (!playlistLoading && playlistSongs.isEmpty()) {
                gfx.text(I18n.tr("playlist.empty"), x + w / 2, ly + 40, 8.5f, DIM, false, 0.5f);
                return;
            }
            // Rows play by id with the "playlist:" context, so the bridge plays within this
            // playlist.
            songList("playlist", playlistSongs, elvanex, accent, x + 8, ly, w - 16, (y + h) - ly - 6,
                    s -> MusicBridge.play(s.id(), "playlist:" + pid, false), false);
            return;
        }
        // List view: one 34-unit row per playlist, with 4 units between rows.
        header(x, y, I18n.tr("playlists.title"), I18n.tr("count.playlists", playlists.size()));
        float ly = y + 40;
        float lh = (y + h) - ly - 6f;
        Scroll sc = scroll("playlists");
        float rowH = 34f;
        // Content height is count × 38, which sets the scroll range.
        beginList(sc, x + 8, ly, w - 16, lh, playlists.size() * (rowH + 4));
        for (int i = 0; i < playlists.size(); i++) {
            // Row position in design space after scrolling.
            float ry = ly - sc.pos + i * (rowH + 4);
            // Rows fully outside the viewport are skipped, so neither drawing nor a hit is done
            // for them.
            if (ry + rowH < ly || ry > ly + lh) {
                continue;
            }
            MusicBridge.Playlist p = playlists.get(i);
            boolean fav = FAVORITES_ID.equals(p.id());
            float rx = x + 14, rw = w - 28;
            // inClip, so hovering the header above the list does not highlight a row scrolled
            // behind it.
            boolean hover = inClip(rx, ry, rw, rowH);
            // The hover animation is keyed by playlist id, so it follows the playlist rather than
            // its row position.
            float hv = anim("pl" + p.id(), hover ? 1 : 0, 18f);
            gfx.rect(rx, ry, rw, rowH, 10f, Gfx.withAlpha(0xFFFFFF, 0.03f + 0.04f * hv));
            // Favourites get a fixed tile colour; other playlists use the accent.
            int tile = fav ? 0xFFEC4899 : accent;
            gfx.rect(rx + 5, ry + 5, 24, 24, 7f, Gfx.withAlpha(tile, 0.85f));
            gfx.glow(rx + 17, ry + 10, 16f, 0x30FFFFFF);
            gfx.icon(fav ? Icons.FAVORITE : Icons.PLAYLIST, rx + 17, ry + 17, 12f, 0xFFFFFFFF);
            String name = fav ? I18n.tr("playlists.favorites") : p.name();
            gfx.text(gfx.fit(name, rw - 90, 8.5f, true), rx + 38, ry + 8, 8.5f, TEXT, true, 0);
            gfx.text(I18n.tr("count.songs", p.count()), rx + 38, ry + 20, 7f, DIM, false, 0);
            gfx.icon(Icons.CHEVRON_RIGHT, rx + rw - 14, ry + rowH / 2, 12f, Gfx.mix(FAINT, TEXT, hv));
            // Trims the hit to the visible band, so a half-hidden row is clickable only where it
            // can be seen.
            clipHit(rx, ry, rw, rowH, b -> openPlaylist(p));
        }
        // Ends the scissor and draws the scrollbar when the content overflows.
        endList(sc, x + 8, ly, w - 16, lh, accent);
        // Drawn after endList, so the message is outside the list scissor.
        if (playlists.isEmpty()) {
            gfx.text(I18n.tr(playlistsLoading ? "playlists.loading" : "playlists.none"),
                    x + w / 2, ly + 40, 8.5f, DIM, false, 0.5f);
        }
    }

    // ---- queue ----------------------------------------------------------

    private void drawQueue(MusicBridge.Status elvanex, MusicBridge.Status st, int accent, float x, float y, float w, float h) {
        // The count is hidden when the queue is empty or elvanex is disconnected.
        header(x, y, I18n.tr("queue.title"), queue.songs().isEmpty() || !elvanex.connected()
                ? null : I18n.tr("count.songs", queue.songs().size()));
        if (needsElvanex(elvanex, st, "needElvanex.queue", x, y + 20, w, h - 20, accent)) {
            return;
        }
        // Empty queue: offers a button to the library page.
        if (queue.songs().isEmpty()) {
            emptyState(x, y + 20, w, h - 20, Icons.QUEUE, I18n.tr("queue.emptyTitle"), I18n.tr("queue.emptySub"),
                    I18n.tr("empty.toLibrary"), () -> setPage(Page.LIBRARY), accent);
            return;
        }
        float ly = y + 40;
        // numbered = true turns on position numbers and the one-time scroll to the playing song.
        songList("queue", queue.songs(), elvanex, accent, x + 8, ly, w - 16, (y + h) - ly - 6,
                s -> MusicBridge.play(s.id(), "queue", false), true);
    }

    // ---- shared song list ---------------------------------------------------

    private void songList(String key, List<MusicBridge.Song> songs, MusicBridge.Status st, int accent,
                          float x, float y, float w, float h, Consumer<MusicBridge.Song> onPlay, boolean numbered) {
        // Shared by the library, playlist detail and queue pages. Each page passes its own scroll
        // key and play action.
        Scroll sc = scroll(key);
        float rowH = 26f;
        // opening the queue scrolls to the playing song once
        if (numbered && scrollToCurrent) {
            // One-time jump that puts the playing row a third of the way down. Example: index 20,
            // h 200 gives 520 − 66.7 = 453.3, before clamping. Setting pos too skips the easing.
            // The flag is cleared even if the song is not in the list.
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).id().equals(st.id())) {
                    sc.target = Math.max(0, i * rowH - h / 3);
                    sc.pos = sc.target;
                    break;
                }
            }
            scrollToCurrent = false;
        }
        // Content height is rows × 26.
        beginList(sc, x, y, w, h, songs.size() * rowH);
        // Only the rows in view, plus one on each side, are drawn. Example: pos 130, h 200 gives
        // first = 4 and last = 13, capped at the last index.
        int first = Math.max(0, (int) (sc.pos / rowH) - 1);
        int last = Math.min(songs.size() - 1, (int) ((sc.pos + h) / rowH) + 1);
        for (int i = first; i <= last; i++) {
            MusicBridge.Song s = songs.get(i);
            // Row y after scrolling, in design space.
            float ry = y - sc.pos + i * rowH;
            float rx = x + 6, rw = w - 14;
            // Playing is matched by id against the status passed in, which is elvanex for every
            // caller.
            boolean playing = s.id().equals(st.id());
            boolean pending = s.id().equals(pendingPlay);
            boolean hover = inClip(rx, ry, rw, rowH - 2);
            // Hover animation is keyed by row index, so after the list changes the value belongs
            // to whatever song now sits at that index.
            float hv = anim(key + "h" + i, hover ? 1 : 0, 20f);
            // The playing row gets an accent tint. Hovered or pending rows get a white wash, full
            // strength for a pending play.
            if (playing) {
                gfx.rect(rx, ry, rw, rowH - 2, 8f, Gfx.withAlpha(accent, 0.16f + 0.05f * hv));
            } else if (hv > 0.01f || pending) {
                gfx.rect(rx, ry, rw, rowH - 2, 8f, Gfx.withAlpha(0xFFFFFF, 0.05f * Math.max(hv, pending ? 1 : 0)));
            }
            float tx = rx + 6;
            if (numbered) {
                // queue position number, or eq bars for the playing song
                String num = String.valueOf(i + 1);
                // The playing row shows animated bars instead of its number. The bars rest at
                // fixed height when paused.
                if (!playing) {
                    gfx.text(num, tx + 6, ry + 8.5f, 7f, FAINT, false, 0.5f);
                } else {
                    eqBars(tx + 2, ry + 7, 9f, accent, st.playing());
                }
                // Numbered lists shift the cover right by 16 to make room for the number column.
                tx += 16;
            }
            cover(s.id(), tx, ry + 3, 18f, 4.5f, accent);
            // Hovering a non-playing row dims its cover and shows a play glyph.
            if (hover && !playing) {
                gfx.rect(tx, ry + 3, 18, 18, 4.5f, 0x99000000);
                gfx.icon(Icons.PLAY, tx + 9, ry + 12, 11f, 0xFFFFFFFF);
            }
            float textX = tx + 25;
            // Text width leaves 28 units on the right for the duration or bars.
            float textW = rw - (textX - rx) - 28;
            int titleColor = playing ? Gfx.mix(TEXT, accent, 0.45f) : TEXT;
            gfx.text(gfx.fit(s.title(), textW, 8f, true), textX, ry + 4, 8f, titleColor, true, 0);
            // Subtitle is "artist  •  album". A blank artist shows the album alone, and a blank
            // album shows the artist alone.
            String sub = s.artist();
            if (!s.album().isBlank()) {
                sub = sub.isBlank() ? s.album() : sub + "  •  " + s.album();
            }
            gfx.text(gfx.fit(sub, textW, 6.5f, false), textX, ry + 14.5f, 6.5f, DIM, false, 0);
            // Unnumbered lists show bars on the right for the playing row. Otherwise a positive
            // duration is shown there, right-aligned.
            if (playing && !numbered) {
                eqBars(rx + rw - 18, ry + 7, 9, accent, st.playing());
            } else if (s.durationMs() > 0) {
                gfx.text(time(s.durationMs()), rx + rw - 8, ry + 8.5f, 6.5f, FAINT, false, 1);
            }
            // Runs the page's play action, then marks the song pending so its row highlights
            // before the bridge confirms it.
            clipHit(rx, ry, rw, rowH - 2, b -> {
                onPlay.accept(s);
                pendingPlay = s.id();
                pendingAt = System.nanoTime();
            });
        }
        endList(sc, x, y, w, h, accent);
    }

    /**
     * Stores this frame's content and view sizes, clamps the target, then eases pos toward it. At
     * 60 fps each frame covers 1 − e^(−0.267) ≈ 23% of the remaining distance.
     */
    private void beginList(Scroll sc, float x, float y, float w, float h, float content) {
        sc.content = content;
        sc.view = h;
        sc.clamp();
        sc.pos += (sc.target - sc.pos) * (1 - (float) Math.exp(-dt * 16f));
        // Snaps when within 0.05, so pos settles exactly.
        if (Math.abs(sc.target - sc.pos) < 0.05f) {
            sc.pos = sc.target;
        }
        // The last list drawn under the mouse becomes the wheel target for this frame.
        if (in(x, y, w, h)) {
            activeScroll = sc;
        }
        // Opens the clip band used by clipHit, inClip and Rows.visible. endList resets it.
        clipTop = y;
        clipBottom = y + h;
        gfx.scissor(x, y, w, h);
    }

    /**
     * Also restores the unbounded clip band, so hits after the list are not trimmed.
     */
    private void endList(Scroll sc, float x, float y, float w, float h, int accent) {
        gfx.endScissor();
        clipTop = -1e9f;
        clipBottom = 1e9f;
        // A scrollbar appears only when the content is taller than the view.
        if (sc.content > sc.view) {
            // Thumb height is proportional to view / content, with a minimum of 18. Example: view
            // 200 and content 800 give 50.
            float barH = Math.max(18f, sc.view * sc.view / sc.content);
            // Thumb travel is scaled by pos over the scrollable range. The max(1, …) keeps the
            // divisor positive.
            float barY = y + (sc.view - barH) * (sc.pos / Math.max(1, sc.content - sc.view));
            boolean hover = in(x + w - 8, y, 8, h);
            gfx.rect(x + w - 4.5f, barY, hover ? 3.5f : 2.5f, barH, 1.5f,
                    Gfx.withAlpha(0xFFFFFF, hover ? 0.35f : 0.18f));
            // A drag-only hit over a 9-unit strip. It reads the captured my, centres the thumb on
            // the pointer and sets pos directly, so the list tracks without easing. It is added
            // after the rows, so it wins at the right edge.
            hits.add(new Hit(x + w - 9, y, 9, h, null, v -> {
                float rel = (my - y - barH / 2) / Math.max(1, sc.view - barH);
                sc.target = Math.max(0f, Math.min(1f, rel)) * (sc.content - sc.view);
                sc.pos = sc.target;
            }, null));
        }
        // fade the top edge so content eases behind the tab/header above it
        gfx.gradient(x, y, w - 8, 6, 0x14000000, 0x00000000);
    }

    // ---- settings ---------------------------------------------------------
    private void drawSettings(LyricsConfig cfg, int accent, float x, float y, float w, float h) {
        // Button widths come from the translated labels, with minimums of 80 and 68.
        String previewLabel = I18n.tr("settings.preview");
        String resetLabel = I18n.tr("settings.reset");
        float pw = Math.max(80f, gfx.width(previewLabel, 7.5f, true) + 32f);
        float rw = Math.max(68f, gfx.width(resetLabel, 7.5f, true) + 32f);
        // The title is fitted to leave room for both buttons.
        header(x, y, gfx.fit(I18n.tr("settings.title"), w - pw - rw - 50, 13, true), null);
        pillButton(x + w - 16 - rw - 6 - pw, y + 14, pw, 22, previewLabel, Icons.PLAY, accent, true,
                () -> ElvanexLyrics.renderer().timeline().startDemo());
        // After a reset, the language is refreshed and the demo restarted, so the defaults are
        // visible at once.
        pillButton(x + w - 16 - rw, y + 14, rw, 22, resetLabel, Icons.RESTART, accent, false, () -> {
            LyricsConfig.reset();
            I18n.refresh();
            ElvanexLyrics.renderer().timeline().startDemo();
        });

        // Tabs are laid out left to right, each as wide as its label plus 30, with 5 units between
        // them.
        float ty = y + 42;
        float tx = x + 16;
        for (int i = 0; i < SETTING_TABS.length; i++) {
            String label = I18n.tr(SETTING_TABS[i]);
            float tw = gfx.width(label, 7.5f, true) + 30;
            boolean sel = settingsTab == i;
            boolean hover = in(tx, ty, tw, 20);
            float t = anim("stab" + i, sel ? 1 : 0, 16f);
            gfx.rect(tx, ty, tw, 20, 10f, Gfx.withAlpha(0xFFFFFF, hover ? 0.08f : 0.04f));
            gfx.rect(tx, ty, tw, 20, 10f, Gfx.withAlpha(accent, 0.9f * t));
            gfx.icon(SETTING_ICONS[i], tx + 12, ty + 10, 9.5f,
                    Gfx.mix(DIM, 0xFFFFFFFF, Math.max(t, hover ? 0.6f : 0)));
            gfx.text(label, tx + 20, ty + 6.5f, 7.5f, Gfx.mix(DIM, 0xFFFFFFFF, Math.max(t, hover ? 0.6f : 0)), true, 0);
            int idx = i;
            // Changing tab also scrolls the settings list to the top.
            hits.add(new Hit(tx, ty, tw, 20, b -> {
                settingsTab = idx;
                scroll("settings").target = 0;
            }, null, null));
            tx += tw + 5;
        }

        // The row list starts 28 units below the tabs.
        float ly = ty + 28;
        float lh = (y + h) - ly - 6f;
        Scroll sc = scroll("settings");
        // Uses the content height measured on the previous frame, since rows are measured only
        // while being drawn. On the first frame it is 0, which clamps the scroll target to 0.
        beginList(sc, x + 8, ly, w - 16, lh, sc.content);
        // The Rows cursor starts at the scrolled top, so each row's y is already in screen design
        // space.
        Rows r = new Rows(x + 14, ly - sc.pos, w - 30, accent);
        switch (settingsTab) {
            case 0 -> { // general
                // Option 0 is "auto". Options 1 and up map to I18n.LANGUAGES[v − 1]. The language
                // is refreshed immediately.
                r.cycle(I18n.tr("set.language"), I18n.tr("set.languageDesc"),
                        languageOptions(), this::languageIndex, v -> {
                            cfg.language = v == 0 ? "auto" : I18n.LANGUAGES.get(v - 1).code();
                            I18n.refresh();
                        });
                // The description differs depending on SpotifyBridge.supported().
                r.cycle(I18n.tr("set.source"), I18n.tr(SpotifyBridge.supported()
                                ? "set.sourceDesc" : "set.sourceDescNoSpotify"),
                        I18n.all(LyricsConfig.SOURCES), () -> cfg.source, v -> cfg.source = v);
                r.toggle(I18n.tr("set.show"), I18n.tr("set.showDesc", ElvanexLyrics.toggleKeyName()),
                        () -> cfg.enabled, v -> cfg.enabled = v);
                r.cycle(I18n.tr("set.display"), null, I18n.all(LyricsConfig.DISPLAY_MODES),
                        () -> cfg.displayMode, v -> cfg.displayMode = v);
                // Layout and animation changes restart the demo, so the new style plays straight
                // away.
                r.cycle(I18n.tr("set.layout"), I18n.tr("set.layoutDesc"),
                        I18n.all(LyricsConfig.LAYOUTS), () -> cfg.layout, v -> {
                            cfg.layout = v;
                            ElvanexLyrics.renderer().timeline().startDemo();
                        });
                r.cycle(I18n.tr("set.animation"), null, I18n.all(LyricsConfig.ANIMATIONS),
                        () -> cfg.animation, v -> {
                            cfg.animation = v;
                            ElvanexLyrics.renderer().timeline().startDemo();
                        });
                r.toggle(I18n.tr("set.hidePaused"), I18n.tr("set.hidePausedDesc"),
                        () -> cfg.hideWhenPaused, v -> cfg.hideWhenPaused = v);
                r.toggle(I18n.tr("set.card"), I18n.tr("set.cardDesc"),
                        () -> cfg.nowPlaying, v -> cfg.nowPlaying = v);
                r.cycle(I18n.tr("set.cardCorner"), null, I18n.all(LyricsConfig.HUD_CORNERS),
                        () -> cfg.hudCorner, v -> cfg.hudCorner = v);
            }
            case 1 -> { // look
                r.cycle(I18n.tr("set.font"), I18n.tr("set.fontDesc"),
                        I18n.all(LyricsConfig.FONTS), () -> cfg.font, v -> cfg.font = v);
                r.cycle(I18n.tr("set.colorMode"), null, I18n.all(LyricsConfig.COLOR_MODES),
                        () -> cfg.colorMode, v -> cfg.colorMode = v);
                // Accent swatches, drawn by Rows.palette.
                r.palette(cfg);
                r.toggle(I18n.tr("set.karaoke"), I18n.tr("set.karaokeDesc"),
                        () -> cfg.karaoke, v -> cfg.karaoke = v);
                r.toggle(I18n.tr("set.glow"), I18n.tr("set.glowDesc"),
                        () -> cfg.glow, v -> cfg.glow = v);
                r.toggle(I18n.tr("set.shadow"), null,
                        () -> cfg.shadow, v -> cfg.shadow = v);
                r.toggle(I18n.tr("set.background"), I18n.tr("set.backgroundDesc"),
                        () -> cfg.background, v -> cfg.background = v);
                // 0–100 in steps of 5, shown as a percentage.
                r.slider(I18n.tr("set.bgOpacity"), 0, 100, 5,
                        () -> cfg.backgroundOpacity, v -> cfg.backgroundOpacity = v, v -> v + "%");
                r.toggle(I18n.tr("set.next"), I18n.tr("set.nextDesc"),
                        () -> cfg.showNext, v -> cfg.showNext = v);
                r.toggle(I18n.tr("set.previous"), I18n.tr("set.previousDesc"),
                        () -> cfg.showPrevious, v -> cfg.showPrevious = v);
            }
            case 2 -> { // position
                // Distance and gap are stored in tenths of a block. blocks() shows 15 as "1.5".
                r.slider(I18n.tr("set.distance"), 15, 100, 1, () -> cfg.distance,
                        v -> cfg.distance = v, ElvanexMusicScreen::blocks);
                r.slider(I18n.tr("set.sideGap"), 2, 40, 1, () -> cfg.sideGap,
                        v -> cfg.sideGap = v, ElvanexMusicScreen::blocks);
                // Height is stored in tenths with a sign. -20 shows "-2.0" and 5 shows "+0.5".
                r.slider(I18n.tr("set.height"), -20, 30, 1, () -> cfg.height,
                        v -> cfg.height = v, v -> String.format(Locale.ROOT, "%+.1f", v / 10.0));
                r.slider(I18n.tr("set.size"), 40, 300, 5, () -> cfg.size,
                        v -> cfg.size = v, v -> v + "%");
                // A follow value of 0 shows the "fixed" label instead of "0%".
                r.slider(I18n.tr("set.follow"), 0, 100, 5, () -> cfg.follow,
                        v -> cfg.follow = v, v -> v == 0 ? I18n.tr("follow.fixed") : v + "%");
                r.toggle(I18n.tr("set.walls"), I18n.tr("set.wallsDesc"),
                        () -> cfg.throughWalls, v -> cfg.throughWalls = v);
            }
            default -> { // timing
                // ±3000 ms in 50 ms steps. Positive values show the "early" label, matching
                // drawLyricsPreview, which adds the offset to the position.
                r.slider(I18n.tr("set.offset"), -3000, 3000, 50, () -> cfg.offsetMs,
                        v -> cfg.offsetMs = v, v -> v == 0 ? "0 ms"
                                : I18n.tr(v > 0 ? "offset.early" : "offset.late", v));
                r.info(I18n.tr("set.offsetInfo"));
                // Port range 47800–47840, shown as a plain number.
                r.slider(I18n.tr("set.port"), 47800, 47840, 1, () -> cfg.port,
                        v -> cfg.port = v, String::valueOf);
                r.info(I18n.tr("set.portInfo"));
                r.keys();
            }
        }
        // Measured height: how far the cursor moved from the scrolled top, plus 6 padding. It
        // feeds the next frame's beginList.
        sc.content = r.y - (ly - sc.pos) + 6f;
        endList(sc, x + 8, ly, w - 16, lh, accent);
    }

    /**
     * Slot 0 is the auto choice and shows the detected language's native name. Slots 1 and up
     * follow I18n.LANGUAGES.
     */
    private static String[] languageOptions() {
        String[] out = new String[I18n.LANGUAGES.size() + 1];
        out[0] = I18n.tr("lang.auto") + " · " + I18n.nativeName(I18n.autoLanguage());
        for (int i = 0; i < I18n.LANGUAGES.size(); i++) {
            out[i + 1] = I18n.LANGUAGES.get(i).nativeName();
        }
        return out;
    }

    /**
     * Returns 0 both for "auto" and for any code not in LANGUAGES, so an unknown setting displays
     * as auto.
     */
    private int languageIndex() {
        String lang = LyricsConfig.get().language;
        for (int i = 0; i < I18n.LANGUAGES.size(); i++) {
            if (I18n.LANGUAGES.get(i).code().equals(lang)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Tenths to one decimal with the ROOT locale, so 25 becomes "2.5" on every locale.
     */
    private static String blocks(int v) {
        return I18n.tr("unit.blocks", String.format(Locale.ROOT, "%.1f", v / 10.0));
    }

    /** Row layout helper for the settings page (coordinates in the scrolled content). */
    private final class Rows {
        /**
         * x and w are fixed for the whole list. y is a cursor that every row method advances,
         * whether or not the row is drawn.
         */
        final float x, w;
        final int accent;
        float y;

        Rows(float x, float y, float w, int accent) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.accent = accent;
        }

        // cull off-screen rows but keep the layout stable
        private boolean visible(float h) {
            // True when the row overlaps the current clip band. Hidden rows still advance y, so
            // the measured content height stays correct.
            return y + h > clipTop && y < clipBottom;
        }

        /**
         * The hover animation is keyed by label, so rows with identical labels share it.
         */
        private void bg(float h, String key) {
            boolean hover = inClip(x, y, w, h);
            float t = anim("row" + key, hover ? 1 : 0, 16f);
            gfx.rect(x, y, w, h, 10f, Gfx.withAlpha(0xFFFFFF, 0.035f + 0.035f * t));
        }

        /**
         * Without a description the label is centred vertically. With one, label and description
         * are stacked.
         */
        private void label(String label, String desc, float h, float room) {
            if (desc == null) {
                gfx.text(gfx.fit(label, room, 8f, false), x + 10, y + h / 2 - 4, 8f, TEXT, false, 0);
            } else {
                gfx.text(gfx.fit(label, room, 8f, false), x + 10, y + 6, 8f, TEXT, false, 0);
                gfx.text(gfx.fit(desc, room, 6.5f, false), x + 10, y + 17, 6.5f, DIM, false, 0);
            }
        }

        /**
         * A row is 24 tall, or 30 with a description, plus 4 spacing.
         */
        void toggle(String label, String desc, BooleanSupplier get, Consumer<Boolean> set) {
            float h = desc == null ? 24f : 30f;
            boolean on = get.getAsBoolean();
            float t = anim("tg" + label, on ? 1 : 0, 16f);
            if (visible(h)) {
                bg(h, label);
                label(label, desc, h, w - 54);
                switchDraw(x + w - 32, y + h / 2 - 6, t, accent);
                // Reads the value again at click time before inverting it, then saves.
                clipHit(x, y, w, h, b -> { set.accept(!get.getAsBoolean()); LyricsConfig.save(); });
            }
            y += h + 4;
        }

        /** Option picker, cycled with the < > buttons or by clicking the row. */
        void cycle(String label, String desc, String[] options, IntSupplier get, IntConsumer set) {
            float h = desc == null ? 24f : 30f;
            if (visible(h)) {
                bg(h, label);
                // floorMod maps stored values outside the range into it. For example, −1 with 3
                // options shows option 2.
                int cur = Math.floorMod(get.getAsInt(), options.length);
                String val = options[cur];
                // The value box is at least 96 wide and at most 48% of the row.
                float bw = Math.min(w * 0.48f,
                        Math.max(96f, gfx.width(val, 7.5f, true) + 40f));
                val = gfx.fit(val, bw - 34f, 7.5f, true);
                label(label, desc, h, w - bw - 24f);

                // Value box, centred vertically. Its left and right halves are the step buttons.
                float bx = x + w - bw - 6f, by = y + h / 2 - 8;
                gfx.rect(bx, by, bw, 16, 8f, 0x22000000);
                gfx.stroke(bx, by, bw, 16, 8f, 1, LINE);
                // Hover is tested separately for each half, so only the arrow being pointed at
                // lights up.
                boolean hl = in(bx, by, bw / 2, 16);
                boolean hr = in(bx + bw / 2, by, bw / 2, 16);
                gfx.icon(Icons.CHEVRON_LEFT, bx + 9, by + 8, 10f, hl ? accent : FAINT);
                gfx.icon(Icons.CHEVRON_RIGHT, bx + bw - 9, by + 8, 10f, hr ? accent : FAINT);
                gfx.text(val, bx + bw / 2, by + 4.2f, 7.5f, Gfx.mix(TEXT, accent, 0.35f), true, 0.5f);
                // Both arrows wrap: stepping back from 0 goes to the last option, and stepping
                // forward from the last goes to 0. Each step saves.
                clipHit(bx, by, bw / 2, 16, b -> { set.accept(Math.floorMod(cur - 1, options.length)); LyricsConfig.save(); });
                clipHit(bx + bw / 2, by, bw / 2, 16, b -> { set.accept(Math.floorMod(cur + 1, options.length)); LyricsConfig.save(); });
                // the rest of the row also cycles; button 3 steps backwards
                clipHit(x, y, w - bw - 6, h, b -> {
                    set.accept(Math.floorMod(cur + (b == 3 ? -1 : 1), options.length));
                    LyricsConfig.save();
                });
            }
            y += h + 4;
        }

        void slider(String label, int min, int max, int step, IntSupplier get, IntConsumer set,
                    IntFunction<String> fmt) {
            // Fixed 32-unit row: label and value on top, track at y + 21.
            float h = 32f;
            if (visible(h)) {
                bg(h, label);
                int v = get.getAsInt();
                String value = fmt.apply(v);
                // The value is right-aligned (align 1). Its returned width limits the room for the
                // label.
                float vw = gfx.text(value, x + w - 10, y + 6, 7.5f, Gfx.mix(TEXT, accent, 0.4f), true, 1);
                gfx.text(gfx.fit(label, w - vw - 30, 8f, false), x + 10, y + 6, 8f, TEXT, false, 0);

                float tx = x + 10, tw = w - 20, ty = y + 21;
                // Example: value 45 on 0–100 gives 0.45. The eased copy drives the drawn fill.
                float p = (float) (v - min) / (max - min);
                float ap = anim("sl" + label, p, 22f);
                // Also counts as hovered while this slider's own hit is being dragged. It is
                // recognised by the hit's y, which is ty − 7.
                boolean hover = inClip(tx - 4, ty - 6, tw + 8, 14) || dragging != null && dragging.y() == ty - 7;
                gfx.rect(tx, ty, tw, 3, 1.5f, TRACK);
                gfx.rect(tx, ty, Math.max(3, tw * ap), 3, 1.5f, accent);
                float kx = tx + tw * ap;
                float kr = hover ? 5f : 4f;
                gfx.circle(kx, ty + 1.5f, kr + 3, Gfx.withAlpha(accent, hover ? 0.25f : 0f));
                gfx.circle(kx, ty + 1.5f, kr, 0xFFFFFFFF);
                // A slider's hit is added only when it fits wholly inside the clip band. Sliders
                // use a drag hit, not clipHit.
                if (ty - 7 >= clipTop && ty + 9 <= clipBottom) {
                    // The drag receives the design-space x and is also called on the initial
                    // click, so a click jumps the knob.
                    hits.add(new Hit(tx - 6, ty - 7, tw + 12, 16, null, mouseX -> {
                        float q = (float) ((mouseX - tx) / tw);
                        q = Math.max(0, Math.min(1, q));
                        // Snaps relative to min. Example: opacity 0–100 step 5 at q 0.43 gives
                        // round(8.6) = 9, which is 45. Offset −3000–3000 step 50 at q 0.5 gives 60
                        // × 50 − 3000 = 0.
                        int raw = min + Math.round(q * (max - min) / step) * step;
                        // Clamped again after rounding. Saving happens once, on release, through
                        // LyricsConfig::save.
                        set.accept(Math.max(min, Math.min(max, raw)));
                    }, LyricsConfig::save));
                }
            }
            y += h + 4;
        }

        /**
         * One swatch per entry in ACCENTS, 17 units apart and right-aligned. The label gets the
         * remaining width.
         */
        void palette(LyricsConfig cfg) {
            float h = 26f;
            if (visible(h)) {
                bg(h, "palette");
                int n = LyricsConfig.ACCENTS.length;
                gfx.text(gfx.fit(I18n.tr("set.accent"), w - n * 17 - 24, 8f, false), x + 10, y + h / 2 - 4, 8f, TEXT, false, 0);
                float sx = x + w - n * 17 - 4;
                for (int i = 0; i < n; i++) {
                    float cx = sx + i * 17 + 6, cy = y + h / 2;
                    // The selected swatch gets an animated white ring behind it.
                    boolean sel = cfg.accent == i;
                    float t = anim("pal" + i, sel ? 1 : 0, 16f);
                    boolean hover = in(cx - 7, cy - 7, 14, 14);
                    if (t > 0.01f) {
                        gfx.circle(cx, cy, 7.5f, Gfx.withAlpha(0xFFFFFF, t));
                    }
                    gfx.circle(cx, cy, hover ? 6.2f : 5.6f, LyricsConfig.ACCENTS[i]);
                    int idx = i;
                    // Stores the index, not the colour, then saves.
                    clipHit(cx - 7, cy - 7, 14, 14, b -> { cfg.accent = idx; LyricsConfig.save(); });
                }
            }
            y += h + 4;
        }

        /**
         * Info rows are not interactive and take 15 units.
         */
        void info(String text) {
            if (visible(14f)) {
                gfx.text(gfx.fit(text, w - 20, 7f, false), x + 10, y + 2, 7f, DIM, false, 0);
            }
            y += 15;
        }

        /**
         * Shows the current key names through ElvanexLyrics, so rebinding a key shows here.
         */
        void keys() {
            float h = 58f;
            if (visible(h)) {
                gfx.rect(x, y, w, h, 10f, Gfx.withAlpha(accent, 0.10f));
                gfx.icon(Icons.KEYBOARD, x + 16, y + 14, 12f, accent);
                gfx.text(I18n.tr("keys.title"), x + 28, y + 10, 8f, TEXT, true, 0);
                gfx.text(gfx.fit(ElvanexLyrics.openKeyName() + "  " + I18n.tr("keys.open"), w - 24, 7f, false),
                        x + 12, y + 25, 7f, DIM, false, 0);
                gfx.text(gfx.fit(ElvanexLyrics.toggleKeyName() + "  " + I18n.tr("keys.toggle"), w - 24, 7f, false),
                        x + 12, y + 35, 7f, DIM, false, 0);
                gfx.text(gfx.fit(I18n.tr("keys.change"), w - 24, 6.5f, false), x + 12, y + 45, 6.5f, FAINT, false, 0);
            }
            y += h + 4;
        }
    }

    // ---- player bar -------------------------------------------------------

    private void drawPlayerBar(MusicBridge.Status st, MusicBridge.Status elvanex, int accent, float x, float y, float w, float h) {
        // The left block is track info, the centre holds the transport and seek bar, and the right
        // has volume or a source badge.
        gfx.rect(x, y, w, h, 14f, 0x10FFFFFF);
        gfx.stroke(x, y, w, h, 14f, 1, 0x12FFFFFF);

        // Track controls need both a connection and a known track id.
        boolean ok = st.connected() && st.id() != null;
        float cs = 40f;
        float tw = 128f;
        // The hit spans from the bar's left edge to the end of the text column: 9 + 40 + 10 + 128
        // = 187 units, full bar height.
        if (ok) {
            cover(st.id(), x + 9, y + 9, cs, 9f, accent);
            float tx = x + 9 + cs + 10;
            gfx.text(gfx.fit(st.title(), tw, 8.5f, true), tx, y + 15, 8.5f, TEXT, true, 0);
            gfx.text(gfx.fit(st.artist() == null ? "" : st.artist(), tw, 7f, false), tx, y + 27, 7f, DIM, false, 0);
            // clicking the track info jumps to Now Playing
            hits.add(new Hit(x, y, tx + tw - x, h, b -> setPage(Page.NOW), null, null));
        } else {
            // Placeholder tile. A link-off icon means no app is connected; a note icon means the
            // app is connected but no track is loaded.
            gfx.rect(x + 9, y + 9, cs, cs, 9f, LINE);
            boolean noElvanex = !st.connected();
            gfx.icon(noElvanex ? Icons.LINK_OFF : Icons.NOTE, x + 9 + cs / 2, y + 9 + cs / 2, 16f, FAINT);
            // The subtitle has three cases: not connected, connected with elvanex, or connected
            // without it.
            String title = I18n.tr(!st.connected() ? "bar.none" : "bar.pick");
            String sub = I18n.tr(!st.connected() ? "bar.noneSub"
                    : (elvanex.connected() ? "bar.pickSub" : "bar.pickSubSpotify"));
            gfx.text(gfx.fit(title, tw, 8.5f, true), x + 59, y + 15, 8.5f, DIM, true, 0);
            gfx.text(gfx.fit(sub, tw + 20, 7f, false), x + 59, y + 27, 7f, FAINT, false, 0);
        }

        // transport
        float mid = x + w / 2 + 20;
        // Transport row is centred 20 units right of the bar's middle, at y + 19.
        float cy = y + 19;
        // Disabled controls use a fainter grey than DIM.
        int dim = ok ? DIM : 0x38FFFFFF;
        // Shuffle and repeat are toggleIcon buttons. Prev and next are roundIcon buttons. Each
        // sends a command string through Music.control.
        toggleIcon(mid - 66, cy, Icons.SHUFFLE, st.shuffle(), accent, ok, () -> Music.control("shuffle"));
        roundIcon(mid - 34, cy, 11f, Icons.PREV, ok ? TEXT : dim, 0, ok, () -> Music.control("prev"));
        // The play button is hit-tested as a 28-unit square.
        boolean hp = ok && in(mid - 14, cy - 14, 28, 28);
        float ht = anim("playhover", hp ? 1 : 0, 18f);
        gfx.circle(mid, cy, 13f + ht * 1.2f, ok ? 0xFFFFFFFF : 0x18FFFFFF);
        // The play glyph is nudged 1 unit right when paused; the pause glyph is not.
        gfx.icon(st.playing() ? Icons.PAUSE : Icons.PLAY, mid + (st.playing() ? 0 : 1), cy, 16f, ok ? 0xFF0D0D13 : dim);
        if (ok) {
            // Clickable only when a track is loaded.
            hits.add(new Hit(mid - 14, cy - 14, 28, 28, b -> Music.control("toggle"), null, null));
        }
        roundIcon(mid + 34, cy, 11f, Icons.NEXT, ok ? TEXT : dim, 0, ok, () -> Music.control("next"));
        // Any state other than "off" counts as on. "one" switches to the single-repeat icon.
        boolean repOn = !"off".equals(st.repeat());
        toggleIcon(mid + 66, cy, "one".equals(st.repeat()) ? Icons.REPEAT_ONE : Icons.REPEAT,
                repOn, accent, ok, () -> Music.control("repeat"));

        // seek bar
        float sx = mid - 120f;
        // The seek track is 240 units wide, centred on the transport.
        float sw = 240f;
        float sy = y + 41;
        long dur = st.durationMs();
        long pos = st.estimatedPositionMs();
        // Clamped to 1 when the estimated position runs past the duration. With no duration the
        // bar stays empty.
        float p = dur > 0 ? Math.min(1f, (float) pos / dur) : 0f;
        // While dragging, the preview fraction replaces playback progress.
        if (seekPreview >= 0) {
            p = seekPreview;
        }
        // Seeking needs a track, a positive duration and st.canSeek().
        boolean seekable = ok && dur > 0 && st.canSeek();
        // Hover stays on for the whole drag even if the pointer leaves the bar.
        boolean hs = seekable && (in(sx - 4, sy - 5, sw + 8, 12) || seekPreview >= 0);
        float hst = anim("seekhover", hs ? 1 : 0, 18f);
        // The track thickens from 3 to 4 units on hover.
        float th = 3f + hst;
        gfx.rect(sx, sy - th / 2, sw, th, th / 2, TRACK);
        gfx.rect(sx, sy - th / 2, Math.max(th, sw * p), th, th / 2, ok ? (hs ? accent : 0xFFFFFFFF) : 0x30FFFFFF);
        if (hst > 0.01f) {
            gfx.circle(sx + sw * p, sy, 4.5f * hst, 0xFFFFFFFF);
        }
        // The left label shows the previewed time while dragging, and the raw position when there
        // is no duration.
        gfx.text(time(dur > 0 ? (long) (p * dur) : pos), sx - 6, sy - 3.5f, 6.5f, FAINT, false, 1);
        gfx.text(dur > 0 ? time(dur) : "--:--", sx + sw + 6, sy - 3.5f, 6.5f, FAINT, false, 0);
        if (seekable) {
            // Dragging only updates seekPreview. One seek is sent on release, and the preview is
            // cleared. A plain click counts too, since mouseClicked calls the drag consumer first.
            hits.add(new Hit(sx - 4, sy - 6, sw + 8, 12, null, mouseX ->
                    seekPreview = (float) Math.max(0, Math.min(1, (mouseX - sx) / sw)), () -> {
                        if (seekPreview >= 0) {
                            Music.seek((long) (seekPreview * dur));
                        }
                        seekPreview = -1;
                    }));
        }

        // volume + source badge on the right
        if (st.connected() && st.spotify()) {
            // When st reports spotify(), a badge replaces the volume slider and the method returns
            // early.
            float bx = x + w - 90, bw = 70f;
            gfx.rect(bx, y + h / 2 - 9, bw, 18, 9f, Gfx.withAlpha(0xFF1ED760, 0.14f));
            gfx.circle(bx + 11, y + h / 2, 3f, 0xFF1ED760);
            gfx.text("Spotify", bx + 19, y + h / 2 - 4, 7.5f, Gfx.mix(0xFF1ED760, 0xFFFFFFFF, 0.4f), true, 0);
            return;
        }
        // The volume track is 68 units wide, with its icon to the left.
        float vx = x + w - 92, vw = 68f;
        float vy = y + h / 2;
        // The previewed value is shown while dragging, otherwise the reported volume.
        float vol = volumePreview >= 0 ? volumePreview : st.volume();
        // Volume icon thresholds: muted at or below 0.001, low below 0.5, otherwise full.
        int vicon = vol <= 0.001f ? Icons.VOLUME_OFF : vol < 0.5f ? Icons.VOLUME_LOW : Icons.VOLUME;
        gfx.icon(vicon, vx - 10, vy, 12f, st.connected() ? DIM : dim);
        // Hover is shown only when connected, and it stays on during a drag.
        boolean hv = st.connected() && (in(vx - 2, vy - 6, vw + 4, 12) || volumePreview >= 0);
        gfx.rect(vx, vy - 1.5f, vw, 3, 1.5f, TRACK);
        if (st.connected()) {
            gfx.rect(vx, vy - 1.5f, Math.max(3, vw * vol), 3, 1.5f, hv ? accent : 0xFFDDDDE6);
        }
        if (hv) {
            gfx.circle(vx + vw * vol, vy, 4.5f, 0xFFFFFFFF);
        }
        if (st.connected()) {
            // Sends volume during the drag at most every 70 ms (70_000_000 ns), then always sends
            // the final value on release.
            hits.add(new Hit(vx - 4, vy - 7, vw + 8, 14, null, mouseX -> {
                volumePreview = (float) Math.max(0, Math.min(1, (mouseX - vx) / vw));
                long now = System.nanoTime();
                if (now - volumeSentAt > 70_000_000L) {
                    volumeSentAt = now;
                    Music.volume(volumePreview);
                }
            }, () -> {
                if (volumePreview >= 0) {
                    Music.volume(volumePreview);
                }
                volumePreview = -1;
            }));
        }
    }

    // ---- small widgets ----------------------------------------------------

    private void header(float x, float y, String title, String sub) {
        // Subtitle sits 8 units after the title, lowered to line up with the smaller text.
        float tw = gfx.text(title, x + 16, y + 15, 13f, TEXT, true, 0);
        if (sub != null) {
            gfx.text(sub, x + 16 + tw + 8, y + 19.5f, 7f, DIM, false, 0);
        }
    }

    private void emptyState(float x, float y, float w, float h, int icon, String title, String sub,
                            String button, Runnable action, int accent) {
        // Content is centred slightly above the middle. The optional button goes under the text.
        float cx = x + w / 2, cy = y + h / 2 - 14;
        gfx.glow(cx, cy - 10, 60f, Gfx.withAlpha(accent, 0.18f));
        gfx.circle(cx, cy - 10, 20f, LINE);
        gfx.icon(icon, cx, cy - 10, 20f, DIM);
        gfx.text(title, cx, cy + 18, 10f, TEXT, true, 0.5f);
        gfx.text(sub, cx, cy + 32, 7.5f, DIM, false, 0.5f);
        if (button != null) {
            float bw = gfx.width(button, 7.5f, true) + 28;
            // Passing −1 as the icon makes pillButton draw a label without an icon.
            pillButton(cx - bw / 2, cy + 46, bw, 20, button, -1, accent, true, action);
        }
    }

    /**
     * Width is the label plus 22 for the icon and padding. The right edge is returned so callers
     * can place chips in a row.
     */
    private float chip(float x, float y, String label, int icon, int bg, int fg) {
        float w = gfx.width(label, 6.5f, false) + 22;
        gfx.rect(x, y, w, 15, 7.5f, bg);
        gfx.icon(icon, x + 8.5f, y + 7.5f, 8.5f, fg);
        gfx.text(label, x + 15, y + 4.2f, 6.5f, fg, false, 0);
        return x + w;
    }

    private void pillButton(float x, float y, float w, float h, String label, int icon, int accent,
                            boolean primary, Runnable run) {
        boolean hover = in(x, y, w, h);
        // The key combines label and x, so two buttons with the same label at different places
        // animate on their own.
        float t = anim("pb" + label + x, hover ? 1 : 0, 18f);
        // The primary button moves from the opaque accent toward a lighter mix on hover. The
        // secondary button brightens a translucent white.
        int bg = primary ? Gfx.mix(accent | 0xFF000000, Gfx.mix(accent | 0xFF000000, 0xFFFFFFFF, 0.18f), t)
                : Gfx.withAlpha(0xFFFFFF, 0.07f + 0.06f * t);
        gfx.rect(x, y, w, h, h / 2, bg);
        float lw = gfx.width(label, 7.5f, true);
        // The icon and label are centred together; the icon adds 13 units.
        float total = lw + (icon >= 0 ? 13 : 0);
        float sx = x + (w - total) / 2;
        if (icon >= 0) {
            gfx.icon(icon, sx + 5, y + h / 2, 10f, 0xFFFFFFFF);
            sx += 13;
        }
        gfx.text(label, sx, y + h / 2 - 4, 7.5f, 0xFFFFFFFF, true, 0);
        // The hit ignores the button button, so any mouse button triggers it.
        hits.add(new Hit(x, y, w, h, b -> run.run(), null, null));
    }

    private void iconButton(float x, float y, float size, int icon, int color, int accent, Runnable run) {
        boolean hover = in(x, y, size, size);
        // The key combines icon and position, so identical icons in different places keep separate
        // hover states.
        float t = anim("ib" + icon + x + y, hover ? 1 : 0, 18f);
        gfx.circle(x + size / 2, y + size / 2, size / 2, Gfx.withAlpha(0xFFFFFF, 0.08f * t));
        gfx.icon(icon, x + size / 2, y + size / 2, size * 0.55f, Gfx.mix(color, 0xFFFFFFFF, t));
        hits.add(new Hit(x, y, size, size, b -> run.run(), null, null));
    }

    private void roundIcon(float cx, float cy, float r, int icon, int color, int unused, boolean enabled, Runnable run) {
        boolean hover = enabled && in(cx - r, cy - r, r * 2, r * 2);
        // The hover key depends only on the icon, so two round buttons with the same icon would
        // share one animation.
        float t = anim("ri" + icon, hover ? 1 : 0, 18f);
        gfx.circle(cx, cy, r, Gfx.withAlpha(0xFFFFFF, 0.09f * t));
        gfx.icon(icon, cx, cy, 15f, color);
        if (enabled) {
            hits.add(new Hit(cx - r, cy - r, r * 2, r * 2, b -> run.run(), null, null));
        }
    }

    private void toggleIcon(float cx, float cy, int icon, boolean on, int accent, boolean enabled, Runnable run) {
        boolean hover = enabled && in(cx - 10, cy - 10, 20, 20);
        // The hover key is the centre x, which is distinct for the shuffle and repeat buttons.
        float t = anim("ti" + cx, hover ? 1 : 0, 18f);
        gfx.circle(cx, cy, 10f, Gfx.withAlpha(0xFFFFFF, 0.08f * t));
        // The icon is faint when disabled, opaque accent when on, and otherwise brightens with
        // hover. The dot under the icon marks the on state.
        int c = !enabled ? 0x40FFFFFF : on ? accent | 0xFF000000 : Gfx.mix(DIM, TEXT, t);
        gfx.icon(icon, cx, cy, 12f, c);
        if (on && enabled) {
            gfx.circle(cx, cy + 9, 1.3f, accent | 0xFF000000);
        }
        if (enabled) {
            hits.add(new Hit(cx - 10, cy - 10, 20, 20, b -> run.run(), null, null));
        }
    }

    private void switchDraw(float x, float y, float t, int accent) {
        // The knob moves from x + 6 to x + 18 as t goes from 0 to 1, and the track colour fades
        // toward the accent.
        gfx.rect(x, y, 24, 12, 6f, Gfx.mix(0x33FFFFFF, accent | 0xFF000000, t));
        gfx.circle(x + 6 + 12 * t, y + 6, 4.4f, 0xFFFFFFFF);
    }

    /** Album art via the CoverCache; a tinted placeholder tile until it is available. */
    private void cover(String songId, float x, float y, float size, float radius, int accent) {
        // Asks CoverCache at the physical pixel size. A null result means the art is not ready,
        // and a placeholder is drawn for this frame.
        int px = gfx.pixels(size);
        Identifier id = CoverCache.get(songId, px, gfx.pixels(radius));
        if (id != null) {
            // The texture size passed to gfx.image comes from CoverCache.sizeFor for the requested
            // pixel size.
            int tex = CoverCache.sizeFor(px);
            gfx.image(id, x, y, size, size, tex, tex, 0xFFFFFFFF);
            return;
        }
        // The placeholder hue comes from the low 16 bits of the id's hash, so a given song always
        // gets the same tint. A null id uses the accent.
        int tint = songId == null ? accent : (0xFF000000 | hsv((songId.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.55f));
        gfx.rect(x, y, size, size, radius, tint);
        gfx.gradient(x, y + size * 0.5f, size, size * 0.5f - radius, 0x00000000, 0x30000000);
        gfx.icon(Icons.NOTE, x + size / 2, y + size / 2, size * 0.45f, 0xB0FFFFFF);
    }

    /**
     * Three bars with different sine frequencies and phases. The idle height is fixed at 30%.
     */
    private void eqBars(float x, float y, float h, int accent, boolean moving) {
        float t = accentGlowPhase;
        for (int i = 0; i < 3; i++) {
            // Moving bars stay between 35% and 100% of h. Each bar is at least 2 units tall.
            float v = moving ? (float) (0.35 + 0.65 * Math.abs(Math.sin(t * (3.1 + i * 1.3) + i * 1.7))) : 0.3f;
            float bh = Math.max(2f, h * v);
            gfx.rect(x + i * 3.4f, y + h - bh, 2.2f, bh, 1.1f, accent | 0xFF000000);
        }
    }

    // ---- scroll state -----------------------------------------------------

    /** Per-list smooth scroll state. */
    private static final class Scroll {
        /**
         * pos is the drawn offset, target is where easing heads, and content and view are the
         * sizes from the last beginList.
         */
        float pos, target, content, view;

        /**
         * Keeps target within 0 and max(0, content − view). Content shorter than the view pins it
         * to 0.
         */
        void clamp() {
            target = Math.max(0, Math.min(target, Math.max(0, content - view)));
        }
    }

    /**
     * Created lazily on first use, with all values starting at zero.
     */
    private Scroll scroll(String key) {
        return scrolls.computeIfAbsent(key, k -> new Scroll());
    }

    /**
     * Cuts the hit to the clip band and drops it if nothing remains. Example: a row at y 90,
     * height 24, with clipTop 100 gives a hit at y 100, height 14.
     */
    private void clipHit(float x, float y, float w, float h, IntConsumer click) {
        float top = Math.max(y, clipTop);
        float bottom = Math.min(y + h, clipBottom);
        if (bottom > top) {
            hits.add(new Hit(x, top, w, bottom - top, click, null, null));
        }
    }

    // ---- shared frame plumbing -------------------------------------------

    private boolean in(float x, float y, float w, float h) {
        // The same half-open test as Hit.contains, applied to the current mx/my.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Also requires the pointer to be inside the current list's band, so rows scrolled behind a
     * header do not react to hover.
     */
    private boolean inClip(float x, float y, float w, float h) {
        return in(x, y, w, h) && my >= clipTop && my < clipBottom;
    }

    /**
     * An unseen key starts at its target, so new widgets appear without animating from zero.
     * Easing is framerate-independent: speed 16 at 60 fps covers about 23% of the gap per frame,
     * and it snaps within 0.001.
     */
    private float anim(String key, float target, float speed) {
        float v = anims.getOrDefault(key, target);
        v += (target - v) * (1 - (float) Math.exp(-dt * speed));
        if (Math.abs(target - v) < 0.001f) {
            v = target;
        }
        anims.put(key, v);
        return v;
    }

    /**
     * Uses lastGuiX/Y, which mouseClicked stores before dispatching, and the unscaled winX/Y, so
     * the grab offset is in GUI units.
     */
    private void beginMove() {
        movingWindow = true;
        grabX = (float) (lastGuiX - winX);
        grabY = (float) (lastGuiY - winY);
    }

    /**
     * Whole minutes, not wrapped into hours. 185000 ms shows "3:05", 3725000 shows "62:05", and
     * negative values show "0:00".
     */
    private static String time(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /**
     * Cubic ease-out. For example, t = 0.5 gives 0.875.
     */
    private static float easeOut(float t) {
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /**
     * Rotates the accent's hue by 0.15 of a turn while keeping saturation and brightness, for the
     * second glow.
     */
    private static int shiftHue(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        return hsv(hsb[0] + 0.15f, hsb[1], hsb[2]);
    }

    private static int hsv(float h, float s, float v) {
        // Wraps the hue into [0, 1) and masks off the alpha byte, so callers add their own alpha.
        return Color.HSBtoRGB(h - (float) Math.floor(h), s, v) & 0xFFFFFF;
    }

    /** GUI-space -> design coordinates. */
    private float designX(double guiX) {
        // Returns 0 before the first frame has created gfx.
        return gfx == null ? 0 : gfx.toX(guiX);
    }

    private float designY(double guiY) {
        return gfx == null ? 0 : gfx.toY(guiY);
    }

    // ---- input ------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Refreshes mx/my from the event so hover checks in any callback match the click position.
        float px = designX(event.x());
        float py = designY(event.y());
        mx = px;
        my = py;
        // Stored before dispatch because the drag strip's click calls beginMove, which reads these
        // values.
        lastGuiX = event.x();
        lastGuiY = event.y();

        // clicking elsewhere blurs the search box
        boolean wasFocused = searchFocus;
        // Focus is cleared first. The search box's own hit sets it true again, so only clicks
        // outside the box blur it.
        searchFocus = false;

        // topmost hit first (later rects were drawn on top)
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (!hit.contains(px, py)) {
                continue;
            }
            // Drag takes precedence: a Hit with a drag consumer starts a drag and is called at
            // once with the click x. Its click consumer is never run.
            if (hit.drag() != null) {
                dragging = hit;
                hit.drag().accept(px);
            } else if (hit.click() != null) {
                hit.click().accept(event.button());
            }
            // The first matching hit consumes the click, even if its click consumer is null.
            return true;
        }
        // A click that only removed search focus is consumed instead of reaching the superclass.
        if (wasFocused && !searchFocus) {
            // clicking off the search box only blurs it; we don't close
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Window moves happen in GUI units. The next frame clamps the new position.
        if (movingWindow) {
            winX = (float) (event.x() - grabX);
            winY = (float) (event.y() - grabY);
            return true;
        }
        // Keeps mx/my current, so slider and scrollbar closures reading my follow the pointer.
        if (dragging != null) {
            mx = designX(event.x());
            my = designY(event.y());
            dragging.drag().accept(mx);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing any button ends a window move. The drag field is cleared before its release
        // action runs.
        movingWindow = false;
        if (dragging != null) {
            Hit d = dragging;
            dragging = null;
            if (d.release() != null) {
                d.release().run();
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A wheel notch moves the target 40 design units. The event is always consumed, even with
        // no list under the mouse.
        if (activeScroll != null) {
            activeScroll.target -= (float) scrollY * 40f;
            activeScroll.clamp();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the search box has focus, every key is consumed, so Escape blurs the box instead
        // of closing the screen.
        if (searchFocus) {
            boolean ctrl = event.hasControlDown();
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (!search.isEmpty()) {
                    if (ctrl) {
                        // delete the previous word
                        String t = search.stripTrailing();
                        // Ctrl+Backspace removes the last word. "daft punk  " becomes "daft punk",
                        // the cut lands at index 4, and the result is "daft ".
                        int cut = t.lastIndexOf(' ');
                        search = cut < 0 ? "" : t.substring(0, cut + 1);
                    } else {
                        // Removes one whole code point, so a surrogate pair is deleted together.
                        search = search.substring(0, search.offsetByCodePoints(search.length(), -1));
                    }
                }
            } else if (key == GLFW.GLFW_KEY_A) { // ctrl+A clears the box
                // Only Ctrl+A acts. Plain A is consumed here, and the letter itself arrives
                // through charTyped.
                if (ctrl) {
                    search = "";
                }
            } else if (key == GLFW.GLFW_KEY_V && ctrl) { // ctrl+V pastes
                // A null clipboard result is ignored.
                String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                if (clip != null) {
                    // Tabs and line breaks become spaces one-for-one, then the result is cut to 80
                    // characters. For example, 70 + 20 characters keeps the first 80.
                    search = (search + clip.replaceAll("[\\r\\n\\t]", " "))
                            .substring(0, Math.min(80, search.length() + clip.length()));
                }
            } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { // plays the first result
                // Enter plays the first filtered result from the library context, marks it
                // pending, and blurs the box.
                List<MusicBridge.Song> list = filteredLibrary();
                if (!list.isEmpty()) {
                    MusicBridge.play(list.get(0).id(), "library", false);
                    pendingPlay = list.get(0).id();
                    pendingAt = System.nanoTime();
                }
                searchFocus = false;
            } else if (key == GLFW.GLFW_KEY_ESCAPE) {
                searchFocus = false;
            }
            return true;
        }
        // The open key, checked through ElvanexLyrics.openKeyMatches, also closes the window.
        if (ElvanexLyrics.openKeyMatches(event)) {
            onClose();
            return true;
        }
        // ctrl+F focuses the search box
        if (page == Page.LIBRARY && key == GLFW.GLFW_KEY_F && event.hasControlDown()) {
            // Ctrl+F focuses search only on the library page.
            searchFocus = true;
            return true;
        }
        // space / arrows drive playback even outside the player bar
        MusicBridge.Status st = Music.status();
        // Playback keys need a connected status with a known track. Arrow keys are consumed even
        // when seeking is not allowed.
        if (st.connected() && st.id() != null) {
            if (key == GLFW.GLFW_KEY_SPACE) {
                Music.control("toggle");
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT) {
                if (st.canSeek()) {
                    // Seeks 5 s either way from the estimated position.
                    Music.seek(st.estimatedPositionMs() + 5000);
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_LEFT) {
                if (st.canSeek()) {
                    Music.seek(st.estimatedPositionMs() - 5000);
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to search only when focused, allowed by isAllowedChatCharacter, and
        // under 80 characters.
        if (searchFocus && event.isAllowedChatCharacter() && search.length() < 80) {
            search += event.codepointAsString();
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the window is open.
        return false;
    }

    @Override
    public void onClose() {
        // Saves the config before going back to the parent screen.
        LyricsConfig.save();
        Minecraft.getInstance().setScreen(parent);
    }
}
