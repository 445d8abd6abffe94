package net.lorvaren.compoundvmod.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-dimension, in-memory record of recent noises with a loudness and an expiry
 * time, which can be queried for the loudest one near a position.
 */
public final class TheThingNoise {
    /** Ticks a recorded noise stays actionable. */
    private static final int NOISE_LIFETIME_TICKS = 120;
    /** Per-dimension memory cap; the oldest entry is dropped first. */
    private static final int MAX_TRACKED = 32;

    public record Noise(Vec3 pos, double loudness, long expiryTime) {
    }

    private static final Map<ResourceKey<Level>, List<Noise>> NOISES = new HashMap<>();

    private TheThingNoise() {
    }

    /** Records a noise of the given {@code loudness}. */
    public static void report(ServerLevel level, Vec3 pos, double loudness) {
        // Each dimension keeps its own list, created the first time a noise is reported there.
        List<Noise> list = NOISES.computeIfAbsent(level.dimension(), k -> new ArrayList<>());
        if (list.size() >= MAX_TRACKED) {
            // Once 32 noises are held, the oldest is dropped so there is room for the new one.
            list.remove(0);
        }
        // Expiry is in level game time: a noise lasts 120 ticks from when it is reported.
        list.add(new Noise(pos, loudness, level.getGameTime() + NOISE_LIFETIME_TICKS));
    }

    /**
     * The loudest live noise within {@code radius} of {@code center}, or
     * {@code null} if nothing is heard there. Louder and closer beats
     * remoter and softer. Expired noises are dropped along the way.
     */
    public static Noise loudestNear(ServerLevel level, Vec3 center, double radius) {
        List<Noise> list = NOISES.get(level.dimension());
        if (list == null || list.isEmpty()) {
            return null;
        }
        long now = level.getGameTime();
        Noise best = null;
        double bestVolume = 0.0;
        Iterator<Noise> it = list.iterator();
        while (it.hasNext()) {
            Noise n = it.next();
            // Expired noises are removed only when this runs, so the list can hold stale ones
            // until then.
            if (n.expiryTime() <= now) {
                it.remove();
                continue;
            }
            double dist = n.pos().distanceTo(center);
            if (dist > radius) {
                continue;
            }
            // Loudness falls off linearly to zero at the radius. With loudness 10 at 6 blocks in a
            // radius of 12, volume is 5.
            double volume = n.loudness() * (1.0 - dist / radius);
            // Since the best volume starts at zero, a noise right at the edge or with loudness of
            // zero or below is never returned.
            if (volume > bestVolume) {
                bestVolume = volume;
                best = n;
            }
        }
        return best;
    }

    /** Clears any noise within {@code radius} of {@code center}. */
    public static void consumeNear(ServerLevel level, Vec3 center, double radius) {
        List<Noise> list = NOISES.get(level.dimension());
        if (list == null) {
            return;
        }
        // Removes every noise in range, expired or not.
        list.removeIf(n -> n.pos().distanceTo(center) <= radius);
    }
}
