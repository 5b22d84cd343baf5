// Stand-in for the game's native image (not the game): ARGB pixels in a Java array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private int[] pixels;

	/**
	 * useCalloc is ignored and the array always starts zeroed, whereas the game allocates native
	 * memory and zeroes it only when useCalloc is true.
	 */
	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/** Reads a PNG (or any image Java can read). */
	public static NativeImage read(byte[] bytes) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		if (img == null) throw new IOException("not an image");
		NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
		img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
		return out;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels()[y * width + x];
	}

	public void setPixel(int x, int y, int argb) {
		pixels()[y * width + x] = argb;
	}

	private int[] pixels() {
		if (pixels == null) throw new IllegalStateException("Image is not allocated.");
		return pixels;
	}

	public BufferedImage toBufferedImage() {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, width, height, pixels(), 0, width);
		return img;
	}

	@Override
	public void close() {
		pixels = null;
	}
}
