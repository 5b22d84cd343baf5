// Stand-in for Minecraft's resource identifier (not the game).
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	/** "ns:path", or "minecraft:path" when no namespace is given. */
	public static Identifier parse(String id) {
		int i = id.indexOf(':');
		return i < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, i), id.substring(i + 1));
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
