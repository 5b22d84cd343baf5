// Stand-in for the game's camera (not the game): the player's eyes, turned by yaw and pitch.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	private final Vec3 position = new Vec3(0.5, 65.62, 0.5);
	private float yRot;
	private float xRot;

	public Vec3 position() {
		return position;
	}

	public float yRot() {
		return yRot;
	}

	public float xRot() {
		return xRot;
	}

	/** As the game turns the player: pitch stays within ±90°. */
	public void turn(float dYaw, float dPitch) {
		yRot += dYaw;
		xRot = Math.max(-90f, Math.min(90f, xRot + dPitch));
	}

	/** The orientation that makes a flat quad face the camera, as the game's. */
	public Quaternionf rotation() {
		return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
	}

	public Vector3f forwardVector() {
		double y = Math.toRadians(yRot), x = Math.toRadians(xRot);
		return new Vector3f((float) (-Math.sin(y) * Math.cos(x)), (float) -Math.sin(x), (float) (Math.cos(y) * Math.cos(x)));
	}
}
