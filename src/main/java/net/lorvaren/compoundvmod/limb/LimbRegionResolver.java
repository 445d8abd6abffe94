/*
 * Rotates a world hit into the entity's body-yaw frame and classifies it by height and sideways
 * offset. Resolved also returns the local point and the 0..1 height.
 */
package net.lorvaren.compoundvmod.limb;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Maps a world-space hit to a body region in the entity's body-yaw frame.
public final class LimbRegionResolver {
	public record Resolved(
			LimbRegion region,
			Vec3 localHit,
			double normalizedHeight
	) {
	}

	private LimbRegionResolver() {
	}

	public static Resolved resolve(LivingEntity entity, Vec3 worldHit) {
		return resolve(entity.getBoundingBox(), entity.yBodyRot, worldHit);
	}

	public static Resolved resolve(AABB box, float bodyRotationDegrees, Vec3 worldHit) {
		double yaw = Math.toRadians(bodyRotationDegrees);
		double offsetX = worldHit.x - (box.minX + box.maxX) * 0.5;
		double offsetZ = worldHit.z - (box.minZ + box.maxZ) * 0.5;
		// At yaw 0 localX equals offsetX, and at yaw 90 it equals offsetZ; positive side maps to
		// the left limbs.
		double localX = offsetX * Math.cos(yaw) + offsetZ * Math.sin(yaw);
		double localZ = -offsetX * Math.sin(yaw) + offsetZ * Math.cos(yaw);
		// Denominators are floored at 0.001 so a flat box cannot divide by zero; side is scaled by
		// the wider horizontal edge.
		double height = Math.clamp((worldHit.y - box.minY) / Math.max(0.001, box.getYsize()), 0.0, 1.0);
		double side = localX / Math.max(0.001, Math.max(box.getXsize(), box.getZsize()));

		LimbRegion region;
		// A 0.6-wide box hit 0.2 off centre at half height gives side 0.33, which is at least
		// 0.24, so it resolves to an arm.
		if (height >= 0.78) {
			region = LimbRegion.HEAD;
		} else if (height < 0.45) {
			region = side >= 0.0 ? LimbRegion.LEFT_LEG : LimbRegion.RIGHT_LEG;
		} else if (Math.abs(side) >= 0.24) {
			region = side >= 0.0 ? LimbRegion.LEFT_ARM : LimbRegion.RIGHT_ARM;
		} else {
			region = LimbRegion.TORSO;
		}

		return new Resolved(region, new Vec3(localX, worldHit.y - box.minY, localZ), height);
	}
}
