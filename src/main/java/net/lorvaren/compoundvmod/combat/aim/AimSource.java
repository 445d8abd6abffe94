/*
 * Computes where a power emerges from a body, from its eye position, feet position, look vector
 * and body scale. The entity overloads read those values at a partial tick and pass them to the
 * constant's abstract method. Every offset is multiplied by the scale, so a body at scale 0.5 gets
 * points half as far out.
 */
package net.lorvaren.compoundvmod.combat.aim;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Emission points on a body. {@code scale} is the body's, so the points follow small-
 * and large-bodied entities instead of staying at full-size offsets.
 */
public enum AimSource {
    EYES {
        @Override public Vec3 at(Vec3 eye, Vec3 feet, Vec3 look, float s) {
            return eye.add(look.scale(0.18 * s));
        }
    },
    CHEST {
        @Override public Vec3 at(Vec3 eye, Vec3 feet, Vec3 look, float s) {
            return feet.add(0.0, 1.12 * s, 0.0).add(look.scale(0.55 * s));
        }
    },
    LEFT_PALM {
        @Override public Vec3 at(Vec3 eye, Vec3 feet, Vec3 look, float s) {
            return palm(eye, look, 0.25 * s, s);
        }
    },
    RIGHT_PALM {
        @Override public Vec3 at(Vec3 eye, Vec3 feet, Vec3 look, float s) {
            return palm(eye, look, -0.25 * s, s);
        }
    };

    public abstract Vec3 at(Vec3 eye, Vec3 feet, Vec3 look, float scale);

    public Vec3 at(Entity entity, float partialTick) {
        // Only living entities carry a scale; any other entity uses 1.0.
        float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0f;
        return at(entity.getEyePosition(partialTick), entity.getPosition(partialTick), entity.getViewVector(partialTick), scale);
    }

    /**
     * A partial tick of 1.0 reads the entity's current-tick position rather than an interpolated
     * one.
     */
    public Vec3 at(Entity entity) {
        return at(entity, 1.0f);
    }

    /**
     * Adds (look.z * side, 0, -look.x * side), which is horizontal and perpendicular to the look.
     * For look (0,0,1) and side 0.25, the palm moves 0.25 toward +X. A negative side mirrors it to
     * the other hand.
     */
    private static Vec3 palm(Vec3 eye, Vec3 look, double side, float s) {
        return eye.add(look.scale(0.40 * s)).add(look.z * side, -0.22 * s, -look.x * side);
    }
}
