// Stand-in for the game's input constants (not the game): keys by GLFW code and by options.txt name.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
	public static final Key UNKNOWN = new Key("key.keyboard.unknown", GLFW.GLFW_KEY_UNKNOWN);

	private static final Map<String, Integer> NAMED = Map.ofEntries(
			Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("enter", GLFW.GLFW_KEY_ENTER),
			Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("tab", GLFW.GLFW_KEY_TAB),
			Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("left", GLFW.GLFW_KEY_LEFT),
			Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("up", GLFW.GLFW_KEY_UP),
			Map.entry("down", GLFW.GLFW_KEY_DOWN));

	private InputConstants() {}

	public enum Type { KEYSYM, SCANCODE, MOUSE }

	/** A key by its options.txt name, such as key.keyboard.p or key.keyboard.f6. */
	public static Key getKey(String name) {
		// Only letters, digits, F1 to F12 and nine named keys are known here; a name such as
		// key.keyboard.left.shift gives UNKNOWN in this stub, while the game knows its full key
		// list.
		String k = name.startsWith("key.keyboard.") ? name.substring(13) : "";
		int code = GLFW.GLFW_KEY_UNKNOWN;
		if (k.length() == 1 && Character.isLetterOrDigit(k.charAt(0))) {
			code = Character.toUpperCase(k.charAt(0));
		} else if (k.matches("f([1-9]|1[0-2])")) {
			code = GLFW.GLFW_KEY_F1 + Integer.parseInt(k.substring(1)) - 1;
		} else if (NAMED.containsKey(k)) {
			code = NAMED.get(k);
		}
		return code == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : new Key(name, code);
	}

	public static final class Key {
		private final String name;
		private final int value;

		Key(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		public Component getDisplayName() {
			String k = name.substring(name.lastIndexOf('.') + 1);
			return Component.literal(value == GLFW.GLFW_KEY_UNKNOWN ? "Not Bound"
					: k.length() <= 3 ? k.toUpperCase(Locale.ROOT)
					: Character.toUpperCase(k.charAt(0)) + k.substring(1));
		}
	}

	/** The options.txt name of a GLFW key code. */
	public static Key ofCode(int code) {
		if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
			return new Key("key.keyboard." + Character.toLowerCase((char) code), code);
		}
		if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F12) {
			return new Key("key.keyboard.f" + (code - GLFW.GLFW_KEY_F1 + 1), code);
		}
		for (Map.Entry<String, Integer> e : NAMED.entrySet()) {
			if (e.getValue() == code) return new Key("key.keyboard." + e.getKey(), code);
		}
		return UNKNOWN;
	}
}
