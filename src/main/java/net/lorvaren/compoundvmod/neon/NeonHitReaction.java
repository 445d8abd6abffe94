/*
 * Gives a struck living target a knockback impulse sized by the hit kind, using only the
 * horizontal part of the hit direction. Grounded targets get more lift than airborne ones, except
 * under HOBBLE, which presses grounded targets down. HOBBLE also applies 50 ticks of slowness.
 */
package net.lorvaren.compoundvmod.neon;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class NeonHitReaction {
    public enum Kind { STAGGER, HOBBLE, SNAP, HEAVY, STRIKE, FINISH }
    private NeonHitReaction() {}

    public static void apply(LivingEntity target, Vec3 direction, Kind kind) {
        // A direction that is nearly vertical gives no horizontal push.
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z); flat = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize();
        boolean air = !target.onGround();
        Vec3 push = switch (kind) {
            case STAGGER -> flat.scale(0.07); case HOBBLE -> flat.scale(air ? 0.05 : 0.10).add(0, air ? 0.0 : -0.08, 0);
            case SNAP -> flat.scale(0.30).add(0, air ? 0.04 : 0.14, 0); case HEAVY -> flat.scale(0.45).add(0, air ? 0.05 : 0.12, 0);
            case STRIKE -> flat.scale(0.16).add(0, air ? 0.0 : 0.04, 0); case FINISH -> flat.scale(0.26).add(0, air ? 0.02 : 0.10, 0);
        };
        // hurtMarked flags the entity so the changed motion is sent to clients; a zero push is
        // skipped.
        if (push.lengthSqr() > 0) { target.push(push.x, push.y, push.z); target.hurtMarked = true; }
        if (kind == Kind.HOBBLE) hobble(target, 50, 0);
    }

    public static void hobble(LivingEntity target, int ticks, int amplifier) {
        // The amplifier is clamped to 0–3; the effect is not ambient and shows particles and an
        // icon.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, Math.clamp(amplifier, 0, 3), false, true, true));
    }
}
