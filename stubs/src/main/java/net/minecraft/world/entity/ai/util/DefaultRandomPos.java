// Stand-in for Minecraft's DefaultRandomPos: a random spot within the given ranges around the mob (no walkability check).
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.getRandom();
        // Never null here; Minecraft returns null when no suitable spot is found.
        return mob.position().add(random.nextInt(2 * horizontalRange + 1) - horizontalRange,
            random.nextInt(2 * verticalRange + 1) - verticalRange, random.nextInt(2 * horizontalRange + 1) - horizontalRange);
    }

    /** A random spot whose horizontal direction lies within maxAngle of the direction towards the given point. */
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 towards, double maxAngle) {
        RandomSource random = mob.getRandom();
        Vec3 direction = towards.subtract(mob.position());
        double angle = Math.atan2(direction.z, direction.x) + (random.nextDouble() * 2.0D - 1.0D) * maxAngle / 2.0D;
        double distance = Math.sqrt(random.nextDouble()) * horizontalRange;
        return mob.position().add(Math.cos(angle) * distance, random.nextInt(2 * verticalRange + 1) - verticalRange,
            Math.sin(angle) * distance);
    }
}
