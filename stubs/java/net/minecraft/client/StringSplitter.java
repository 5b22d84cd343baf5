// Stand-in for the game's text measurer (not the game).
package net.minecraft.client;

import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.FormattedText;

public class StringSplitter {
	private final ToDoubleFunction<FormattedText> width;

	public StringSplitter(ToDoubleFunction<FormattedText> width) {
		this.width = width;
	}

	/** Width in font units (a glyph of the default font is 9 units tall). */
	public float stringWidth(FormattedText text) {
		return (float) width.applyAsDouble(text);
	}
}
