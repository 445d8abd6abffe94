/*
 * Carries one power hit's source, position, damage and scaling values into the limb system.
 */
package net.lorvaren.compoundvmod.limb;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/// Details of a power hit that may damage a limb.
public record LimbHitContext(
		Identifier sourcePower,
		DamageSource damageSource,
		Vec3 hitPosition,
		float damage,
		int powerLevel,
		float charge,
		float intensity,
		int flags
) {
	public static final int CUTTING = 1;

	/**
	 * Only sourcePower and hitPosition are required; damageSource may be null.
	 */
	public LimbHitContext {
		Objects.requireNonNull(sourcePower);
		Objects.requireNonNull(hitPosition);
	}
}
