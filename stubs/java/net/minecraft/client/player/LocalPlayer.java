// Stand-in for Minecraft's client player (not the game): only the overlay message.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
	/** Shown above the hotbar for a few seconds, as the game does. */
	public void sendOverlayMessage(Component message) {
		Minecraft.getInstance().gui.setOverlayMessage(message, false);
	}
}
