// Stand-in for the game's texture type (not the game).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
	/** The stand-in draws textures with Java 2D. */
	public abstract BufferedImage image();

	@Override
	public void close() {}
}
