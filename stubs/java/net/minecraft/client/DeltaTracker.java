// Stand-in for Minecraft's frame timing (not the game).
package net.minecraft.client;

public interface DeltaTracker {
	DeltaTracker ONE = runsNormally -> 1f;

	float getGameTimeDeltaPartialTick(boolean runsNormally);
}
