/*
 * Stateless helpers that compute surge-dash vectors (launch velocity, exit damping and aim
 * direction), plus a ray test for a wall in front of an entity. flat supplies the horizontal
 * direction that surgeAim bends upward when its wall flag is set.
 */
package net.lorvaren.compoundvmod.traversal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TraversalMoves {
	public static final double SURGE_SPEED = 1.34D;
	public static final double SURGE_SPEED_BOOSTED = 1.52D;

	private static final double WALL_REACH = 0.85D;
	private static final double[] WALL_HEIGHTS = {0.35D, 1.25D};

	public static final double SURGE_TAKEOFF_LIFT = 0.42D;

	private TraversalMoves() {
	}

	/**
	 * Adds 18% of the look vector to the current velocity. On the ground, vertical speed is raised
	 * to at least 0.42; for example, looking straight down from rest gives y -0.18, which is
	 * lifted to 0.42.
	 */
	public static Vec3 surgeLaunch(Vec3 velocity, Vec3 look, boolean grounded) {
		Vec3 launch = velocity.add(look.scale(0.18D));
		return grounded && launch.y < SURGE_TAKEOFF_LIFT
				? new Vec3(launch.x, SURGE_TAKEOFF_LIFT, launch.z)
				: launch;
	}

	/**
	 * An air exit keeps 78% of horizontal speed and at least 0.16 upward, capped at 0.48; the max
	 * makes the -0.08 bound unreachable. A ground exit keeps 42%, with y held in [-0.18, 0.20].
	 * For example, an air exit with y 1.0 gives 0.64, which is capped to 0.48.
	 */
	public static Vec3 surgeExit(Vec3 motion, boolean airWave) {
		return airWave
				? new Vec3(motion.x * 0.78D, Mth.clamp(Math.max(motion.y * 0.64D, 0.16D), -0.08D, 0.48D),
						motion.z * 0.78D)
				: new Vec3(motion.x * 0.42D, Mth.clamp(motion.y * 0.42D, -0.18D, 0.20D), motion.z * 0.42D);
	}

	/**
	 * Against a wall, the aim is nearly straight up with a 0.06 horizontal lean, and the result is
	 * not renormalized.
	 */
	public static Vec3 surgeAim(Vec3 look, boolean wall) {
		if (!wall) {
			return look;
		}
		return flat(look).scale(0.06D).add(0.0D, 1.0D, 0.0D);
	}

	/**
	 * Rays start 0.35 and 1.25 above the entity position and run 0.85 times the given vector, so a
	 * vector that is not unit length changes the reach. Any block collider hit counts, and fluids
	 * are ignored.
	 */
	public static boolean wallAhead(Level level, Entity body, Vec3 horizontal) {
		if (horizontal.lengthSqr() < 1.0E-4D) {
			return false;
		}

		Vec3 base = body.position();
		for (double height : WALL_HEIGHTS) {
			Vec3 from = base.add(0.0D, height, 0.0D);
			BlockHitResult hit = level.clip(new ClipContext(from, from.add(horizontal.scale(WALL_REACH)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
			if (hit.getType() == HitResult.Type.BLOCK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the vertical part and normalizes; a near-vertical input returns zero instead of
	 * dividing by a tiny length.
	 */
	public static Vec3 flat(Vec3 direction) {
		Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
		return horizontal.lengthSqr() > 1.0E-5D ? horizontal.normalize() : Vec3.ZERO;
	}
}
