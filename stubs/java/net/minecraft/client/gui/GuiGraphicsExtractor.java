// Stand-in for the game's GUI drawing surface (not the game): fills, gradients, scissor, text and
// tinted texture blits, all through the pose stack, drawn with Java 2D onto the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
	private static final Map<AbstractTexture, Map<Integer, BufferedImage>> TINTED = new WeakHashMap<>();

	private final Graphics2D g;
	private final int guiScale;
	private final int guiWidth;
	private final int guiHeight;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
	private final Deque<Rectangle2D> scissors = new ArrayDeque<>();

	public GuiGraphicsExtractor(Graphics2D g, int guiScale, int guiWidth, int guiHeight) {
		this.g = g;
		this.guiScale = guiScale;
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	public int guiWidth() {
		return guiWidth;
	}

	public int guiHeight() {
		return guiHeight;
	}

	private AffineTransform transform() {
		AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
		t.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
		return t;
	}

	private void prepare() {
		g.setTransform(new AffineTransform());
		g.setClip(scissors.peek());
		g.setTransform(transform());
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		prepare();
		g.setColor(new Color(color, true));
		g.fill(new Rectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		prepare();
		g.setPaint(new GradientPaint(0, y0, new Color(top, true), 0, y1, new Color(bottom, true)));
		g.fill(new Rectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
	}

	/** As in the game: the rectangle goes through the pose, and nested scissors intersect. */
	public void enableScissor(int x0, int y0, int x1, int y1) {
		Rectangle2D r = transform().createTransformedShape(new Rectangle(x0, y0, x1 - x0, y1 - y0)).getBounds2D();
		if (!scissors.isEmpty()) r = r.createIntersection(scissors.peek());
		scissors.push(r);
	}

	public void disableScissor() {
		scissors.pop();
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		prepare();
		font.draw(g, transform(), text, x, y, color, shadow, 0);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
	                 int textureWidth, int textureHeight, int color) {
		blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
	}

	/** Draws the uWidth×vHeight region at (u, v) of the texture into width×height, tinted by color. */
	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
	                 int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
		// The pipeline argument is ignored here, and an unregistered texture draws nothing below,
		// while the game blends by the pipeline and shows its missing-texture pattern.
		AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
		if (tex == null || width <= 0 || height <= 0 || uWidth <= 0 || vHeight <= 0) return;
		BufferedImage img = tinted(tex, color);
		double sx = img.getWidth() / (double) textureWidth;
		double sy = img.getHeight() / (double) textureHeight;
		prepare();
		g.clip(new Rectangle(x, y, width, height));
		// Bilinear smoothing here, whereas the game samples GUI textures with nearest filtering,
		// so scaled pixel art stays sharp there.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform at = AffineTransform.getTranslateInstance(x, y);
		at.scale(width / (uWidth * sx), height / (vHeight * sy));
		at.translate(-u * sx, -v * sy);
		g.drawImage(img, at, null);
	}

	private static BufferedImage tinted(AbstractTexture tex, int color) {
		BufferedImage base = tex.image();
		if (color == 0xFFFFFFFF) return base;
		Map<Integer, BufferedImage> cache = TINTED.computeIfAbsent(tex, t -> new LinkedHashMap<>(8, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, BufferedImage> eldest) {
				return size() > 8;
			}
		});
		return cache.computeIfAbsent(color, c -> {
			int w = base.getWidth(), h = base.getHeight();
			int[] px = base.getRGB(0, 0, w, h, null, 0, w);
			int[] m = {c >>> 24, c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF};
			for (int i = 0; i < px.length; i++) {
				int p = px[i];
				px[i] = (p >>> 24) * m[0] / 255 << 24 | (p >> 16 & 0xFF) * m[1] / 255 << 16
						| (p >> 8 & 0xFF) * m[2] / 255 << 8 | (p & 0xFF) * m[3] / 255;
			}
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			out.setRGB(0, 0, w, h, px, 0, w);
			return out;
		});
	}
}
