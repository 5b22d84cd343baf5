// Stand-in for Minecraft's vector (not the game).
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {}
