// Stand-in for the game's font renderer (not the game). A style's font must exist as
// assets/<namespace>/font/<path>.json on the classpath, as in the game; "reference" and "space"
// providers are read. The game's own minecraft:default is drawn with the system's sans-serif font.
// A glyph that no provider has draws as a missing-glyph box.
package net.minecraft.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
	public final int lineHeight = 9;
	private static final java.awt.Font SYSTEM = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(9f);
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final float BASELINE = 7.5f;
	private static final float MISSING = 6f;
	/** The game's default font: every glyph the system font has. */
	private static final Map<Integer, Float> SYSTEM_GLYPHS = null;

	private final Map<Identifier, List<Map<Integer, Float>>> sets = new HashMap<>();
	private final Map<Integer, Float> systemAdvances = new HashMap<>();
	private final StringSplitter splitter = new StringSplitter(this::width);

	public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

	public StringSplitter getSplitter() {
		return splitter;
	}

	public int width(String text) {
		return (int) Math.ceil(width(Component.literal(text)));
	}

	private float width(FormattedText text) {
		List<Map<Integer, Float>> set = providers(text);
		float w = 0;
		// Each code point adds its advance, § formatting codes included and bold adding nothing,
		// where the game skips those codes and widens bold glyphs.
		for (int cp : text.getString().codePoints().toArray()) w += advance(set, cp);
		return w;
	}

	private List<Map<Integer, Float>> providers(FormattedText text) {
		FontDescription font = text instanceof Component c ? c.getStyle().font() : FontDescription.DEFAULT;
		return providers(((FontDescription.Resource) font).id(), 0);
	}

	/** Each provider maps glyphs to advances; null stands for the system font. */
	private List<Map<Integer, Float>> providers(Identifier id, int depth) {
		List<Map<Integer, Float>> known = sets.get(id);
		if (known != null) return known;
		List<Map<Integer, Float>> out = new ArrayList<>();
		if (id.equals(((FontDescription.Resource) FontDescription.DEFAULT).id())) {
			out.add(SYSTEM_GLYPHS);
		} else if (depth < 8) {
			String path = "/assets/" + id.namespace() + "/font/" + id.path() + ".json";
			try (InputStream in = Font.class.getResourceAsStream(path)) {
				if (in != null) {
					JsonObject def = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
					for (JsonElement e : def.getAsJsonArray("providers")) {
						JsonObject p = e.getAsJsonObject();
						switch (p.get("type").getAsString()) {
							case "reference" -> out.addAll(providers(Identifier.parse(p.get("id").getAsString()), depth + 1));
							case "space" -> {
								Map<Integer, Float> space = new HashMap<>();
								for (Map.Entry<String, JsonElement> a : p.getAsJsonObject("advances").entrySet()) {
									space.put(a.getKey().codePointAt(0), a.getValue().getAsFloat());
								}
								out.add(space);
							}
							default -> { }
						}
					}
				}
			} catch (Exception ignored) {
				// A broken definition leaves the font empty: its glyphs draw as missing.
			}
		}
		sets.put(id, out);
		return out;
	}

	private Map<Integer, Float> providerOf(List<Map<Integer, Float>> set, int cp) {
		for (Map<Integer, Float> p : set) {
			if (p == SYSTEM_GLYPHS ? SYSTEM.canDisplay(cp) : p.containsKey(cp)) return p;
		}
		return Map.of();
	}

	private float advance(List<Map<Integer, Float>> set, int cp) {
		Map<Integer, Float> p = providerOf(set, cp);
		if (p == SYSTEM_GLYPHS) {
			return systemAdvances.computeIfAbsent(cp, c -> (float) SYSTEM.getStringBounds(Character.toString(c), FRC).getWidth());
		}
		return p.getOrDefault(cp, MISSING);
	}

	/** Draws under {@code transform} onto g, whose clip is already set. */
	public void draw(Graphics2D g, AffineTransform transform, Component text, float x, float y, int color,
	                 boolean shadow, int background) {
		g.setTransform(transform);
		if ((background >>> 24) != 0) {
			g.setColor(new Color(background, true));
			g.fill(new Rectangle2D.Float(x - 1, y - 1, width(text) + 1, lineHeight + 1));
		}
		if (shadow) glyphs(g, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
		glyphs(g, text, x, y, color);
		Point2D at = transform.transform(new Point2D.Float(x, y), null);
		// Unlike the game, each drawn string is also recorded with its start in window pixels for
		// Minecraft.drawnText.
		Minecraft.getInstance().recordText(text.getString(), (float) at.getX(), (float) at.getY(), color);
	}

	private void glyphs(Graphics2D g, Component text, float x, float y, int color) {
		List<Map<Integer, Float>> set = providers(text);
		g.setColor(new Color(color, true));
		g.setFont(SYSTEM);
		StringBuilder run = new StringBuilder();
		float runX = x;
		float cx = x;
		for (int cp : text.getString().codePoints().toArray()) {
			Map<Integer, Float> p = providerOf(set, cp);
			if (p == SYSTEM_GLYPHS) {
				if (run.length() == 0) runX = cx;
				run.appendCodePoint(cp);
			} else {
				if (run.length() > 0) g.drawString(run.toString(), runX, y + BASELINE);
				run.setLength(0);
				if (p.isEmpty()) {
					g.setStroke(new BasicStroke(0.6f));
					g.draw(new Rectangle2D.Float(cx + 0.5f, y + 0.5f, MISSING - 2, lineHeight - 2));
				}
			}
			cx += advance(set, cp);
		}
		if (run.length() > 0) g.drawString(run.toString(), runX, y + BASELINE);
	}

	/** World text: the pose maps text units to camera-relative blocks; the frame projects them. */
	public void drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
	                        MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		// The display mode and light are ignored here, unlike the game, which uses them for
		// see-through or offset text and for lighting; buffers other than this stub's BufferSource
		// fail the cast.
		MultiBufferSource.BufferSource target = (MultiBufferSource.BufferSource) buffers;
		Point2D.Float o = target.project(pose.transformPosition(new Vector3f(0, 0, 0)));
		Point2D.Float ux = target.project(pose.transformPosition(new Vector3f(1, 0, 0)));
		Point2D.Float uy = target.project(pose.transformPosition(new Vector3f(0, 1, 0)));
		if (o == null || ux == null || uy == null) return;
		Graphics2D g = target.graphics;
		g.setTransform(new AffineTransform());
		g.setClip(null);
		draw(g, new AffineTransform(ux.x - o.x, ux.y - o.y, uy.x - o.x, uy.y - o.y, o.x, o.y),
				text, x, y, color, shadow, background);
	}

	public void drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
	                        MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		drawInBatch(Component.literal(text), x, y, color, shadow, pose, buffers, mode, background, light);
	}
}
