// Stand-in for Fabric API's level render events (not the real Fabric API).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
	public static final Event<EndMain> END_MAIN = new Event<>();

	private LevelRenderEvents() {}

	@FunctionalInterface
	public interface EndMain {
		void endMain(LevelRenderContext context);
	}
}
