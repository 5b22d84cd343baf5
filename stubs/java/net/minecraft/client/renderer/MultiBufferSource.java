// Stand-in for the game's vertex buffers (not the game): world draws go straight onto the frame.
package net.minecraft.client.renderer;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import org.joml.Vector3f;

public interface MultiBufferSource {

	class BufferSource implements MultiBufferSource {
		public final Graphics2D graphics;
		private final GameRenderer renderer;
		private final int width;
		private final int height;

		public BufferSource(Graphics2D graphics, GameRenderer renderer, int width, int height) {
			this.graphics = graphics;
			this.renderer = renderer;
			this.width = width;
			this.height = height;
		}

		public Point2D.Float project(Vector3f cameraRelative) {
			return renderer.project(cameraRelative, width, height);
		}

		public void endBatch() {}
	}
}
