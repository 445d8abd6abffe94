package net.lorvaren.compoundvmod.entity;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Drives the "is something there?" audio dread outside the entity itself. While a player has a
 * living Thing within range, this schedules a randomized stream of environmental "wrongness":
 * disembodied scrapes, faint growls and steps played at <i>offset positions</i> around the player
 * (so the source stays ambiguous), plus a heavy cue overhead if it is close or aggressive.
 *
 * <p>It is purely server-side and event-driven off the server tick; it touches no block and
 * spawns no world entity — every effect is a sound packet. The offsets are the key trick: the
 * player cannot tell whether they're hearing the real thing coiled behind a wall or nothing at all.
 */
public final class TheThingAmbience {
    private static final RandomSource RNG = RandomSource.create();
    private static final double SENSE_RADIUS = 34.0;
    private static boolean registered;

    private TheThingAmbience() {
    }

    public static void register() {
        // Guard so repeated calls do not add a second tick listener, which would double every
        // sound.
        if (registered) {
            return;
        }
        registered = true;

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                for (ServerPlayer player : level.players()) {
                    tickPlayer(level, player);
                }
            }
        });
    }

    private static void tickPlayer(ServerLevel level, ServerPlayer player) {
        // Cheap gate first: only do the per-tick range scan a few times per second per player.
        if ((level.getGameTime() + player.getId() * 13L) % 5L != 0L) {
            return;
        }

        // Inflating the box by 34 gives a cube-ish region, so corners reach past 34 blocks; dist
        // below is true Euclidean, and anything beyond 18 falls into the slowest band.
        List<TheThingEntity> things = level.getEntitiesOfClass(
                TheThingEntity.class,
                player.getBoundingBox().inflate(SENSE_RADIUS),
                thing -> thing.isAlive());
        if (things.isEmpty()) {
            return;
        }

        // Linear scan for the nearest; the list is non-empty here, so get(0) is a valid seed.
        TheThingEntity nearest = things.get(0);
        double bestSqr = nearest.distanceToSqr(player);
        for (TheThingEntity t : things) {
            double d = t.distanceToSqr(player);
            if (d < bestSqr) {
                bestSqr = d;
                nearest = t;
            }
        }

        double dist = Math.sqrt(bestSqr);
        // The closer it is, the more often we sow doubt. The base interval is in ticks;
        // closeness shrinks it.
        int interval = dist < 9 ? 55 : dist < 18 ? 100 : 170;
        // Same per-player phase as the 5-tick gate, so only ticks that passed it can match here;
        // 55 and 170 are multiples of 5, but 100 lines up with it too, so each interval is a plain
        // period in ticks.
        if ((level.getGameTime() + player.getId() * 13L) % interval != 0L) {
            return;
        }

        boolean aggressive = nearest.isProvoked()
                || nearest.getState() == TheThingState.SPRINT
                || nearest.getState() == TheThingState.ATTACK;

        double roll = RNG.nextDouble();

        // One roll drives all branches, so their odds overlap: 0.18 goes to the scrape first, the
        // overhead cue then takes 0.18 to 0.50 only when aggressive or within 9, and the growl
        // only sees rolls above 0.94.
        if (roll < 0.18) {
            // A scrape from somewhere else entirely — the vents, the walls, the dark.
            SoundEvent sound = ModSounds.THE_THING_VENT_SCRAPE;
            float volume = 0.6F + RNG.nextFloat() * 0.4F;
            float pitch = 0.6F + RNG.nextFloat() * 0.25F;
            playOffset(level, player, randomDir(), 4 + RNG.nextInt(4), 2 + RNG.nextInt(3), sound, volume, pitch);
            return;
        }

        // This branch returns before the growl check, so when aggressive a roll in 0.18–0.50
        // always yields the overhead cue rather than anything else.
        if ((aggressive || dist < 9) && roll < 0.50) {
            // It is coming / it is here. Loud and right overhead — the one time we stop hiding.
            SoundEvent sound = aggressive ? ModSounds.THE_THING_CHASE : ModSounds.THE_THING_CRAWL;
            float volume = 0.9F + RNG.nextFloat() * 0.5F;
            float pitch = 0.7F + RNG.nextFloat() * 0.2F;
            level.playSound(null, player.getX(), player.getY() + 4.0, player.getZ(), sound, SoundSource.HOSTILE, volume,
                    pitch);
            return;
        }

        // Reached only when the overhead branch did not fire; with neither condition met, a high
        // roll falls through to footsteps.
        if (roll > 0.94 && (aggressive || nearest.getAdaptation() >= 3)) {
            // A guttural warning from its real direction.
            SoundEvent sound = ModSounds.THE_THING_GROWL;
            float volume = 0.5F + RNG.nextFloat() * 0.3F;
            float pitch = 0.45F + RNG.nextFloat() * 0.2F;
            playOffset(level, player, dirToward(player, nearest), 2 + RNG.nextInt(3), 2 + RNG.nextInt(3), sound, volume, pitch);
            return;
        }

        // Default: footsteps / faint approach — at an offset so it could come from anywhere.
        SoundEvent sound = RNG.nextBoolean() ? ModSounds.THE_THING_STALK : ModSounds.THE_THING_CLICK;
        float volume = 0.45F + RNG.nextFloat() * 0.3F;
        float pitch = 0.55F + RNG.nextFloat() * 0.25F;
        playOffset(level, player, jitterDir(dirToward(player, nearest)), 4 + RNG.nextInt(5), 2 + RNG.nextInt(4), sound, volume, pitch);
    }

    /** Plays a sound packet at a position offset horizontally from the player by `horiz` along
     *  `dir`, and `up` blocks above their feet. Played with no source player so everyone nearby
     *  hears it. */
    private static void playOffset(ServerLevel level, ServerPlayer player, double[] dir, int horiz, int up,
            SoundEvent sound, float volume, float pitch) {
        double x = player.getX() + dir[0] * horiz;
        double y = player.getY() + up;
        double z = player.getZ() + dir[1] * horiz;
        level.playSound(null, x, y, z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static double[] dirToward(ServerPlayer player, TheThingEntity thing) {
        double dx = thing.getX() - player.getX();
        double dz = thing.getZ() - player.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Player and Thing share nearly the same x/z; dividing by len would blow up, so any
        // horizontal direction is used instead.
        if (len < 0.001) {
            return randomDir();
        }
        return new double[]{dx / len, dz / len};
    }

    /** Rotates a direction by up to ~45 degrees so the sound never points exactly at the source. */
    private static double[] jitterDir(double[] dir) {
        // ang spans -0.8 to 0.8 radians, about ±46 degrees; e.g. 0.8 rotates (1, 0) to about
        // (0.70, 0.72).
        double ang = (RNG.nextDouble() - 0.5) * 1.6;
        double cos = Math.cos(ang);
        double sin = Math.sin(ang);
        // Standard 2D rotation; the result keeps unit length, so horiz in playOffset stays a
        // distance in blocks.
        return new double[]{dir[0] * cos - dir[1] * sin, dir[0] * sin + dir[1] * cos};
    }

    private static double[] randomDir() {
        double angle = RNG.nextDouble() * Math.PI * 2.0;
        return new double[]{Math.cos(angle), Math.sin(angle)};
    }
}
