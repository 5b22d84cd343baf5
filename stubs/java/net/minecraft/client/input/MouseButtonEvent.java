// Stand-in for Minecraft's mouse button event (not the game): GUI coordinates and the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
