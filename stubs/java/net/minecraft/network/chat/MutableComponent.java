// Stand-in for Minecraft's mutable component (not the game).
package net.minecraft.network.chat;

public class MutableComponent implements Component {
	private final String text;
	private Style style = Style.EMPTY;

	MutableComponent(String text) {
		this.text = text;
	}

	public MutableComponent withStyle(Style style) {
		// Replaces the style, where the game merges it in.
		this.style = style;
		return this;
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public String getString() {
		return text;
	}
}
