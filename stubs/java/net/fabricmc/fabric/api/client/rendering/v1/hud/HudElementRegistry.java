// Stand-in for Fabric API's HUD element registry (not the real Fabric API).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	private HudElementRegistry() {}

	public static void addLast(Identifier id, HudElement element) {
		ELEMENTS.put(id, element);
	}

	/** The stand-in game draws these in order after the world, each frame. */
	public static Iterable<HudElement> elements() {
		return ELEMENTS.values();
	}
}
