// Stand-in for the game's screen base class (not the game).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;

	protected Screen(Component title) {
		this.title = title;
	}

	/** Called by the game when the screen opens or the window is resized. */
	public final void init(int width, int height) {
		this.minecraft = Minecraft.getInstance();
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		init();
	}

	protected void init() {}

	public Component getTitle() {
		return title;
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

	/**
	 * Always false, as are the other input handlers, whereas the game's screen passes input on to
	 * its child widgets.
	 */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return false;
	}

	/** Escape closes the screen through onClose, as in the game. */
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return false;
	}

	public boolean charTyped(CharacterEvent event) {
		return false;
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public boolean isPauseScreen() {
		return true;
	}

	public void onClose() {
		minecraft.setScreen(null);
	}
}
