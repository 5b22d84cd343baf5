// Stand-in for Minecraft's text style (not the game): only the font is kept.
package net.minecraft.network.chat;

public record Style(FontDescription font) {
	public static final Style EMPTY = new Style(FontDescription.DEFAULT);

	public Style withFont(FontDescription font) {
		return new Style(font);
	}
}
