// Stand-in for the game's renderer (not the game): the camera and a perspective projection of
// camera-relative points onto the window, 70° of vertical field of view.
package net.minecraft.client.renderer;

import java.awt.geom.Point2D;

import net.minecraft.client.Camera;

import org.joml.Vector3f;

public class GameRenderer {
	public static final float FOV = 70f;
	private final Camera camera = new Camera();

	public Camera getMainCamera() {
		return camera;
	}

	/** Window pixel of a camera-relative point, or null when it is behind the camera. */
	public Point2D.Float project(Vector3f p, int width, int height) {
		Vector3f f = camera.forwardVector();
		double yaw = Math.toRadians(camera.yRot());
		Vector3f right = new Vector3f((float) -Math.cos(yaw), 0f, (float) -Math.sin(yaw));
		Vector3f up = new Vector3f(right).cross(f);
		float depth = p.dot(f);
		if (depth < 0.05f) return null;
		double focal = height / 2.0 / Math.tan(Math.toRadians(FOV) / 2);
		return new Point2D.Float((float) (width / 2.0 + p.dot(right) / depth * focal),
				(float) (height / 2.0 - p.dot(up) / depth * focal));
	}

	/** Window row of the horizon: above the centre when looking down. */
	public float horizon(int height) {
		double focal = height / 2.0 / Math.tan(Math.toRadians(FOV) / 2);
		return (float) (height / 2.0 - Math.tan(Math.toRadians(camera.xRot())) * focal);
	}
}
