// Stand-in for Fabric API's key mapping registry (not the real Fabric API).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	/** Adds the mapping to the game's list; a binding saved in options.txt replaces its default key. */
	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		KeyMapping.register(mapping, Minecraft.getInstance().option("key_" + mapping.getName()));
		return mapping;
	}
}
