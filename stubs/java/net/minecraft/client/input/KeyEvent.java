// Stand-in for Minecraft's key event (not the game): GLFW key code and GLFW modifier bits.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
	public boolean hasControlDown() {
		return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
	}

	public boolean hasShiftDown() {
		return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
	}
}
