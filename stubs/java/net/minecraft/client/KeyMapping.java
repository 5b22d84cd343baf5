// Stand-in for the game's key mapping (not the game): a bound key and its queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

	private final String name;
	private final Category category;
	private InputConstants.Key key;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
		this.name = name;
		this.category = category;
		this.key = InputConstants.ofCode(keyCode);
	}

	/** Registers a mapping; {@code saved} is its options.txt value, or null for the default key. */
	public static void register(KeyMapping mapping, String saved) {
		if (saved != null) mapping.key = InputConstants.getKey(saved);
		ALL.add(mapping);
	}

	public static List<KeyMapping> all() {
		return ALL;
	}

	/** A key press with no screen open clicks every mapping bound to that key. */
	public static void click(int keyCode) {
		if (keyCode == InputConstants.UNKNOWN.getValue()) return;
		for (KeyMapping m : ALL) {
			if (m.key.getValue() == keyCode) m.clickCount++;
		}
	}

	public String getName() {
		return name;
	}

	public Category getCategory() {
		return category;
	}

	public InputConstants.Key getKey() {
		return key;
	}

	public boolean matches(KeyEvent event) {
		return key.getValue() != InputConstants.UNKNOWN.getValue() && key.getValue() == event.key();
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public Component getTranslatedKeyMessage() {
		return key.getDisplayName();
	}

	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
