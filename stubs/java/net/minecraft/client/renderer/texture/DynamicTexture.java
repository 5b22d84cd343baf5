// Stand-in for the game's texture made from a NativeImage (not the game).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private final Supplier<String> label;
	private final NativeImage pixels;
	private BufferedImage image;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.label = label;
		this.pixels = pixels;
	}

	public NativeImage getPixels() {
		return pixels;
	}

	@Override
	public BufferedImage image() {
		// Converted once; later pixel edits never show, unlike the game after upload().
		if (image == null) image = pixels.toBufferedImage();
		return image;
	}

	@Override
	public void close() {
		pixels.close();
	}

	@Override
	public String toString() {
		return label.get();
	}
}
