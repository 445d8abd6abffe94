/*
 * Makes mobs near each TheThingEntity react to it. On every eighth server tick, the handler
 * installed by register visits each level and collects the living Things within 40 blocks of any
 * player. A per-level set makes sure a Thing near several players is handled once per pass. For
 * each Thing, applyPresence takes the other living mobs within FEAR_RADIUS that lack the stashed
 * tag: brave mobs target the Thing, and animals and villagers are sent running by flee.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.phys.Vec3;

/**
 * Reactions of nearby mobs to {@link TheThingEntity}: animals and villagers run
 * away from it, while iron golems, wolves and a few other mobs turn to fight it.
 * Only Things near a player are processed, every few ticks rather than every tick.
 */
public final class TheThingPresence {
    private static final double FEAR_RADIUS = 11.0;
    private static final double FLEE_DISTANCE = 9.0;

    /**
     * Repeated register calls return early, so the handler is added only once and mobs are not
     * processed twice per pass.
     */
    private static boolean registered;

    private TheThingPresence() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % 8 != 0) {
                return;
            }
            for (ServerLevel level : server.getAllLevels()) {
                // Created fresh for each level, so dedup only applies within one level in one
                // pass.
                Set<TheThingEntity> processed = new HashSet<>();
                for (ServerPlayer player : level.players()) {
                    List<TheThingEntity> things = level.getEntitiesOfClass(
                            TheThingEntity.class,
                            player.getBoundingBox().inflate(40.0),
                            LivingEntity::isAlive);
                    for (TheThingEntity thing : things) {
                        if (processed.add(thing)) {
                            applyPresence(level, thing);
                        }
                    }
                }
            }
        });
    }

    private static void applyPresence(ServerLevel level, TheThingEntity thing) {
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                thing.getBoundingBox().inflate(FEAR_RADIUS),
                mob -> mob.isAlive()
                        && !(mob instanceof TheThingEntity)
                        && !mob.entityTags().contains("compoundv_the_thing_stashed"));

        for (Mob mob : mobs) {
            // Besides golems and wolves, any non-villager mob whose entity id is a multiple of 7
            // is brave; the id does not change, so the same mob makes the same choice on every
            // pass (for example, a cow with id 14 attacks).
            boolean brave = mob instanceof IronGolem
                    || mob instanceof Wolf
                    || (mob.getId() % 7 == 0 && !(mob instanceof AbstractVillager));
            if (brave) {
                // Set only when the target differs, so a mob already chasing this Thing is not
                // re-targeted every eight ticks.
                if (mob.getTarget() != thing) {
                    mob.setTarget(thing);
                }
                continue;
            }
            // Mobs that are neither brave nor animals nor villagers are not affected.
            if (mob instanceof Animal || mob instanceof AbstractVillager) {
                flee(level, mob, thing);
            }
        }
    }

    private static void flee(ServerLevel level, Mob mob, TheThingEntity thing) {
        if (!(mob instanceof PathfinderMob pathfinder)) {
            return;
        }
        // A mob still walking a path gets a new one only on game times divisible by 16; an idle
        // mob gets one on every call.
        if (!pathfinder.getNavigation().isDone() && level.getGameTime() % 16L != 0L) {
            return;
        }
        Vec3 away = mob.position().subtract(thing.position());
        // Only horizontal distance is used, so the mob flees sideways even if it stands above or
        // below the Thing.
        double len = Math.sqrt(away.x * away.x + away.z * away.z);
        // When the mob stands almost exactly on the Thing, no direction can be derived, so it runs
        // toward +x.
        double dx = len < 0.001 ? 1.0 : away.x / len;
        double dz = len < 0.001 ? 0.0 : away.z / len;
        // Picks a point 9 blocks farther away at the mob's height: a mob offset (3, 4) from the
        // Thing gets a direction of (0.6, 0.8) and heads 5.4 and 7.2 blocks out, at speed 1.6.
        pathfinder.getNavigation().moveTo(mob.getX() + dx * FLEE_DISTANCE, mob.getY(), mob.getZ() + dz * FLEE_DISTANCE, 1.6);
    }
}
