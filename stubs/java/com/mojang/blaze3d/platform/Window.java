// Stand-in for the game's window (not the game): its size in pixels and the GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
	private int width;
	private int height;
	private final int maxScale;

	/** {@code maxScale} is the guiScale option, 0 for automatic. */
	public Window(int width, int height, int maxScale) {
		this.width = width;
		this.height = height;
		this.maxScale = maxScale;
	}

	public void setSize(int width, int height) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** As in the game: the largest scale that leaves at least 320×240 GUI units. */
	public int getGuiScale() {
		int scale = 1;
		while ((maxScale == 0 || scale < maxScale) && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
			scale++;
		}
		return scale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / (double) getGuiScale());
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / (double) getGuiScale());
	}
}
