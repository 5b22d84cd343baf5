// Stand-in for Minecraft's typed character event (not the game).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
	/** As in chat: no control characters, no DEL and no section sign. */
	public boolean isAllowedChatCharacter() {
		return codepoint >= 32 && codepoint != 127 && codepoint != 0xA7;
	}

	public String codepointAsString() {
		return Character.toString(codepoint);
	}
}
