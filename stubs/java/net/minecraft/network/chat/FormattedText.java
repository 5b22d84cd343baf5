// Stand-in for Minecraft's formatted text (not the game).
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();
}
