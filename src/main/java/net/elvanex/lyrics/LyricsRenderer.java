package net.elvanex.lyrics;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.util.List;

import net.elvanex.lyrics.LyricsTimeline.Item;
import net.elvanex.lyrics.LyricsTimeline.Role;
import net.elvanex.lyrics.ui.CoverCache;
import net.elvanex.lyrics.ui.Fonts;
import net.elvanex.lyrics.ui.Gfx;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Söz çizicisi: zaman motorunun satırlarını dünyada ya da HUD'da, şimdi çalıyor kartını da
 * HUD'un bir köşesinde çizer.
 */
public final class LyricsRenderer {

	/** Blocks per text unit at size 100%. */
	static final float WORLD_SCALE = 0.015f;
	/** Height of one text line, in text units. */
	static final float LINE = 9f;
	/** NEXT sits this far below the current line, PREVIOUS this far above. */
	static final float NEXT_Y = 15f;
	static final float PREV_Y = -14f;
	static final float SIDE_SCALE = 0.72f;
	/** PREVIOUS's alpha, where OUTGOING ends when the previous line is shown. */
	static final float PREV_ALPHA = 0.45f;
	private static final int FULL_BRIGHT = 0xF000F0;
	private static final int DIM = 0xFF9C9CAD;

	/** Where a line sits around the centre, in text units, its scale and its alpha. */
	record Place(float x, float y, float scale, float alpha) {}

	private final LyricsTimeline timeline = new LyricsTimeline();
	private List<Item> items = List.of();
	/** World position of the lines; null until they are placed. */
	private Vec3 anchor;
	private long lastFrame;

	public LyricsTimeline timeline() {
		return timeline;
	}

	/**
	 * LevelRenderEvents.END_MAIN: advances the timeline once a frame, and in world mode draws the
	 * lines facing the camera. renderHud runs after it in the same frame and uses the same items.
	 */
	public void renderWorld(LevelRenderContext context) {
		items = timeline.frame();
		long now = System.nanoTime();
		float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1e9f);
		lastFrame = now;
		LyricsConfig cfg = LyricsConfig.get();
		float vis = timeline.visibility();
		if (vis <= 0f) anchor = null;
		if (cfg.displayMode != 0 || vis <= 0f || items.isEmpty()) return;

		Minecraft mc = Minecraft.getInstance();
		Camera cam = mc.gameRenderer.getMainCamera();
		Vec3 eye = cam.position();
		Vector3f look = cam.forwardVector();
		float ahead = cfg.distance / 10f;
		Vec3 target = new Vec3(eye.x() + look.x() * ahead, eye.y() + look.y() * ahead + cfg.height / 10f, eye.z() + look.z() * ahead);
		anchor = follow(anchor, target, cfg.follow, dt);

		float s = WORLD_SCALE * cfg.size / 100f;
		PoseStack pose = context.poseStack();
		pose.pushPose();
		pose.translate(anchor.x() - eye.x(), anchor.y() - eye.y(), anchor.z() - eye.z());
		pose.mulPose(cam.rotation());
		pose.scale(s, -s, s);
		Font font = mc.font;
		Font.DisplayMode mode = cfg.throughWalls ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL;
		draw(new Surface() {
			@Override
			public float width(String text, float scale) {
				return font.getSplitter().stringWidth(styled(text, cfg)) * scale;
			}

			@Override
			public void text(String text, float x, float y, float scale, int color, boolean shadow, int background) {
				pose.pushPose();
				pose.translate(x, y, 0);
				pose.scale(scale, scale, 1f);
				font.drawInBatch(styled(text, cfg), 0, 0, color, shadow, pose.last().pose(), context.bufferSource(),
						mode, background, FULL_BRIGHT);
				pose.popPose();
			}
		}, cfg, vis, cfg.sideGap / 10f / s);
		pose.popPose();
	}

	/** HudElementRegistry: the lines in HUD mode, and the now-playing card in both modes. */
	public void renderHud(GuiGraphicsExtractor g, DeltaTracker delta) {
		LyricsConfig cfg = LyricsConfig.get();
		float vis = timeline.visibility();
		if (cfg.displayMode == 1 && vis > 0f && !items.isEmpty()) {
			float k = cfg.size / 100f;
			float ox = g.guiWidth() / 2f, oy = g.guiHeight() * 0.72f;
			Gfx gfx = new Gfx(g);
			gfx.begin(ox, oy, k);
			int gs = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
			draw(new Surface() {
				@Override
				public float width(String text, float scale) {
					return cfg.font == 0 ? gfx.width(text, Fonts.SIZE * scale, false)
							: Minecraft.getInstance().font.getSplitter().stringWidth(Component.literal(text)) * scale;
				}

				@Override
				public void text(String text, float x, float y, float scale, int color, boolean shadow, int background) {
					if (Gfx.alpha(background) > 0) {
						gfx.rect(x - 3 * scale, y - 2 * scale, width(text, scale) + 6 * scale, (LINE + 3) * scale, 3f, background);
					}
					if (cfg.font == 0) {
						gfx.text(text, x, y, Fonts.SIZE * scale, color, false, 0, shadow);
						return;
					}
					// The game's own font, drawn in the same screen-pixel space as Gfx.
					gfx.g.pose().pushMatrix();
					gfx.g.pose().translate(Math.round((ox + x * k) * gs), Math.round((oy + y * k) * gs));
					gfx.g.pose().scale(gs * k * scale, gs * k * scale);
					if (Gfx.alpha(color) >= 6) gfx.g.text(Minecraft.getInstance().font, Component.literal(text), 0, 0, color, shadow);
					gfx.g.pose().popMatrix();
				}
			}, cfg, vis, cfg.sideGap / 10f / WORLD_SCALE / k);
			gfx.end();
		}
		if (cfg.nowPlaying) card(g, cfg, vis);
	}

	// ---- the lines, on either surface ---------------------------------------------------------

	/** A place to draw text in text units: one unit is one font unit at scale 1. */
	private interface Surface {
		/** Width in text units of the text drawn at this scale. */
		float width(String text, float scale);

		void text(String text, float x, float y, float scale, int color, boolean shadow, int background);
	}

	private static MutableComponent styled(String text, LyricsConfig cfg) {
		MutableComponent c = Component.literal(text);
		return cfg.font == 0 ? c.withStyle(Fonts.text(false, 1f)) : c;
	}

	private void draw(Surface surface, LyricsConfig cfg, float vis, float gap) {
		float time = (System.nanoTime() / 1_000_000L % 100_000L) / 1000f;
		int accent = cfg.accentColor() & 0xFFFFFF;
		// The line's single colour, the same for every item of the frame.
		int hl = highlight(cfg.colorMode, accent, 0.5f, time);
		for (Item item : items) {
			Place p = place(item, cfg.animation);
			float alpha = p.alpha() * vis;
			if (alpha <= 0.01f) continue;
			String full = item.text();
			float w = surface.width(full, p.scale());
			float x = lineX(cfg.layout, item.seed(), w, gap) + p.x();
			float y = p.y() - LINE * p.scale() / 2;
			String shown = item.role() == Role.CURRENT && cfg.animation == 4 ? typed(full, item.age()) : full;
			if (shown.isEmpty()) continue;
			boolean lead = item.role() == Role.CURRENT || item.role() == Role.OUTGOING || item.role() == Role.VANISH;
			boolean neon = cfg.colorMode == 4;
			int bg = cfg.background ? Gfx.withAlpha(0, cfg.backgroundOpacity / 100f * alpha) : 0;
			if (lead && (cfg.glow || neon)) {
				int halo = Gfx.withAlpha(hl, (neon ? 0.30f : 0.16f) * alpha);
				for (int i = 0; i < 8; i++) {
					double a = Math.PI / 4 * i;
					surface.text(shown, x + (float) Math.cos(a) * 0.9f, y + (float) Math.sin(a) * 0.9f, p.scale(), halo, false, 0);
				}
			}
			if (!lead) {
				int c = Gfx.mix(0xFFFFFFFF, 0xFF000000 | hl, 0.3f);
				surface.text(shown, x, y, p.scale(), Gfx.fade(c, alpha), cfg.shadow, bg);
				continue;
			}
			boolean karaoke = cfg.karaoke && item.role() == Role.CURRENT;
			int sung = karaoke ? sung(shown, item.karaoke()) : shown.length();
			boolean perChar = cfg.colorMode == 2 || cfg.colorMode == 3;
			int base = karaoke || perChar ? Gfx.withAlpha(DIM, 0.75f * alpha)
					: Gfx.withAlpha(hl, alpha);
			surface.text(shown, x, y, p.scale(), base, cfg.shadow, bg);
			if (!karaoke && !perChar) continue;
			// The sung share, or the whole line in the per-character colour modes, drawn over it.
			String head = shown.substring(0, sung);
			if (!perChar) {
				surface.text(head, x, y, p.scale(), Gfx.withAlpha(hl, alpha), false, 0);
				continue;
			}
			int n = shown.length();
			for (int i = 0; i < sung; i = shown.offsetByCodePoints(i, 1)) {
				int j = shown.offsetByCodePoints(i, 1);
				float cx = x + surface.width(shown.substring(0, i), p.scale());
				int c = highlight(cfg.colorMode, accent, n <= 1 ? 0f : (float) i / (n - 1), time);
				surface.text(shown.substring(i, j), cx, y, p.scale(), Gfx.withAlpha(c, alpha), false, 0);
			}
		}
	}

	/**
	 * Placement by role. CURRENT enters over ENTER with the chosen animation (0 fly, 1 rise, 2 pop,
	 * 3 slide, 4 typewriter); OUTGOING, PREVIOUS_LEAVING and VANISH leave over LEAVE. OUTGOING fades
	 * out, or to PREVIOUS's alpha when the previous line is shown.
	 */
	static Place place(Item item, int animation) {
		float in = LyricsTimeline.clamp(item.age() / LyricsTimeline.ENTER);
		float e = easeOut(in);
		float out = LyricsTimeline.clamp(item.age() / LyricsTimeline.LEAVE);
		float o = easeOut(out);
		return switch (item.role()) {
			case NEXT -> new Place(0, NEXT_Y, SIDE_SCALE, 0.55f * Math.min(1f, in * 2));
			case PREVIOUS -> new Place(0, PREV_Y, SIDE_SCALE, PREV_ALPHA);
			case OUTGOING -> new Place(0, lerp(0, PREV_Y, o), lerp(1f, SIDE_SCALE, o),
					lerp(1f, LyricsConfig.get().showPrevious ? PREV_ALPHA : 0f, out));
			case PREVIOUS_LEAVING -> new Place(0, lerp(PREV_Y, 2 * PREV_Y, o), SIDE_SCALE, PREV_ALPHA * (1f - out));
			case VANISH -> new Place(0, 0, 1f + 0.15f * o, 1f - out);
			case CURRENT -> switch (animation) {
				case 0 -> new Place(0, lerp(NEXT_Y, 0, e), lerp(SIDE_SCALE, 1f, e), lerp(0.55f, 1f, e));
				case 1 -> new Place(0, lerp(LINE, 0, e), 1f, in);
				case 2 -> new Place(0, 0, lerp(0.5f, 1f, backOut(in)), in);
				case 3 -> new Place(lerp(-4 * LINE, 0, e), 0, 1f, in);
				default -> new Place(0, 0, 1f, 1f);
			};
		};
	}

	/**
	 * Left edge of a line of width w around the centre. Sides puts even line indexes left and odd
	 * ones right of the centre, gap apart; left and right put every line on that side.
	 */
	static float lineX(int layout, int seed, float w, float gap) {
		int side = switch (layout) {
			case 0 -> Math.floorMod(seed, 2) == 0 ? -1 : 1;
			case 1 -> -1;
			case 2 -> 1;
			default -> 0;
		};
		return side < 0 ? -gap / 2 - w : side > 0 ? gap / 2 : -w / 2;
	}

	/** How many chars of the line are sung at karaoke share 0..1, never splitting a code point. */
	static int sung(String text, float share) {
		int cps = text.codePointCount(0, text.length());
		return text.offsetByCodePoints(0, Math.round(cps * LyricsTimeline.clamp(share)));
	}

	/** The typewriter shows the characters one by one over ENTER. */
	static String typed(String text, float age) {
		int cps = text.codePointCount(0, text.length());
		int n = (int) Math.ceil(cps * LyricsTimeline.clamp(age / LyricsTimeline.ENTER));
		return text.substring(0, text.offsetByCodePoints(0, n));
	}

	/** The highlight colour (RGB) of a colour mode at position 0..1 along the line. */
	static int highlight(int colorMode, int accent, float along, float time) {
		return switch (colorMode) {
			case 1 -> 0xFFFFFF;
			case 2 -> Color.HSBtoRGB(time * 0.25f + along * 0.8f, 0.6f, 1f) & 0xFFFFFF;
			case 3 -> Gfx.mix(0xFF000000 | accent, 0xFF000000 | hueShift(accent), along) & 0xFFFFFF;
			case 4 -> Gfx.mix(0xFF000000 | accent, 0xFFFFFFFF, 0.35f) & 0xFFFFFF;
			default -> accent;
		};
	}

	private static int hueShift(int rgb) {
		float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
		return Color.HSBtoRGB(hsb[0] + 0.15f, hsb[1], hsb[2]) & 0xFFFFFF;
	}

	/**
	 * Moves the anchor toward the target: 0 % keeps it where it was put, 100 % locks it to the view.
	 */
	static Vec3 follow(Vec3 anchor, Vec3 target, int followPct, float dt) {
		if (anchor == null || followPct >= 100) return target;
		float t = 1f - (float) Math.exp(-dt * 10f * followPct / 100f);
		return new Vec3(anchor.x() + (target.x() - anchor.x()) * t, anchor.y() + (target.y() - anchor.y()) * t,
				anchor.z() + (target.z() - anchor.z()) * t);
	}

	// ---- now playing card ---------------------------------------------------------------------

	private void card(GuiGraphicsExtractor g, LyricsConfig cfg, float vis) {
		MusicBridge.Status st = Music.status();
		if (vis <= 0f || !st.connected() || st.id() == null) return;
		float w = 150, h = 44, m = 6;
		float x = cfg.hudCorner % 2 == 0 ? m : g.guiWidth() - w - m;
		float y = cfg.hudCorner < 2 ? m : g.guiHeight() - h - m;
		int accent = cfg.accentColor();
		Gfx gfx = new Gfx(g);
		gfx.begin(x, y, 1f);
		gfx.rect(0, 0, w, h, 8f, Gfx.withAlpha(0x0D0D13, 0.82f * vis));
		Identifier cover = CoverCache.get(st.id(), gfx.pixels(32), gfx.pixels(6));
		if (cover != null) {
			int tex = CoverCache.sizeFor(gfx.pixels(32));
			gfx.image(cover, 6, 6, 32, 32, tex, tex, Gfx.withAlpha(0xFFFFFF, vis));
		} else {
			gfx.rect(6, 6, 32, 32, 6f, Gfx.withAlpha(accent, 0.6f * vis));
		}
		gfx.text(gfx.fit(st.title(), w - 52, 8f, true), 44, 8, 8f, Gfx.withAlpha(0xFFFFFF, vis), true, 0);
		String artist = st.artist() == null ? "" : st.artist();
		gfx.text(gfx.fit(artist, w - 52, 6.5f, false), 44, 19, 6.5f, Gfx.fade(DIM, vis), false, 0);
		float p = st.durationMs() > 0 ? Math.min(1f, (float) st.estimatedPositionMs() / st.durationMs()) : 0f;
		gfx.rect(44, 32, w - 52, 2.5f, 1.25f, Gfx.withAlpha(0xFFFFFF, 0.15f * vis));
		gfx.rect(44, 32, Math.max(2.5f, (w - 52) * p), 2.5f, 1.25f, Gfx.withAlpha(accent, vis));
		gfx.end();
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static float easeOut(float t) {
		float u = 1 - t;
		return 1 - u * u * u;
	}

	private static float backOut(float t) {
		float c = 1.70158f, u = t - 1;
		return 1 + (c + 1) * u * u * u + c * u * u;
	}
}
