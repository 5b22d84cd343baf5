// Stand-in for Minecraft's chat component (not the game): one string with one style.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
	Style getStyle();

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}
}
