// Stand-in for Minecraft's language manager (not the game): the "lang" option of options.txt.
package net.minecraft.client.resources.language;

public class LanguageManager {
	private final String selected;

	public LanguageManager(String selected) {
		this.selected = selected;
	}

	/** A game language code such as en_us or tr_tr. */
	public String getSelected() {
		return selected;
	}
}
