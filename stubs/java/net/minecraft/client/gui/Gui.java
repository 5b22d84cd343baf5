// Stand-in for the game's in-game HUD (not the game): only the message above the hotbar.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
	private Component overlay;
	private int overlayTime;

	/** Shown for 60 ticks, fading out over the last 20, as in the game. */
	public void setOverlayMessage(Component message, boolean animateColor) {
		overlay = message;
		overlayTime = 60;
	}

	public void tick() {
		if (overlayTime > 0) overlayTime--;
	}

	public void render(GuiGraphicsExtractor g, Font font) {
		if (overlayTime <= 0 || overlay == null) return;
		int alpha = Math.min(255, overlayTime * 255 / 20);
		String text = overlay.getString().replaceAll("§.", "");
		g.text(font, Component.literal(text), (g.guiWidth() - font.width(text)) / 2, g.guiHeight() - 68,
				alpha << 24 | 0xFFFFFF, true);
	}

	/** What the overlay shows now, or null. */
	public Component overlayMessage() {
		return overlayTime > 0 ? overlay : null;
	}
}
