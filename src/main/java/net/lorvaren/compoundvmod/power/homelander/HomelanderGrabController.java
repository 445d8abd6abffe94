/*
 * Lets a server player grab and carry one living body. Each hold is tracked in a map keyed by
 * holder UUID and mirrored into HomelanderGrip.SERVER, keyed by holder entity id. grab freezes the
 * target and saves its earlier gravity and AI flags, both in the hold and as a persistent
 * attachment on the body. tick must run each server tick to re-seat the body or break the hold,
 * and release and breakHoldsOn give the flags back. The registered events break holds when either
 * side disconnects, dies, changes level or unloads, and a load hook restores bodies that still
 * carry the marker.
 */
package net.lorvaren.compoundvmod.power.homelander;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public final class HomelanderGrabController {
    /**
     * Aim distance for picking a target; findTarget also accepts a body whose box center lies up
     * to REACH plus the body's own width from the eye.
     */
    public static final double REACH = 4.5;

    // Hold charge: ticks until the held pose reaches its full wind-up.
    public static final int MAX_CHARGE_TICKS = 55;

    // Beyond this distance from its seat the held body breaks the grip
    // instead of being re-seated.
    private static final double BREAK_DISTANCE = 6.0;
    // Held players are only teleported back once they drift farther than
    // this.
    private static final double PLAYER_CORRECTION = 1.2;

    /**
     * Gravity and AI flags the body had before the grab; noAi is always false for anything that is
     * not a Mob.
     */
    public record Restore(boolean noGravity, boolean noAi) {
        public static final Codec<Restore> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.BOOL.fieldOf("no_gravity")
                                .forGetter(Restore::noGravity),
                        Codec.BOOL.fieldOf("no_ai")
                                .forGetter(Restore::noAi))
                        .apply(instance, Restore::new));
    }

    // Persisted on the held body so that a reload can give back its gravity
    // and AI.
    public static final AttachmentType<Restore> RESTORE = AttachmentRegistry
            .create(Identifier.fromNamespaceAndPath(
                            "compoundvmod", "homelander_grip_restore"),
                    builder -> builder.persistent(Restore.CODEC));

    /**
     * In release, DROP gives a small downward push and BREAK zeroes the motion; THROW and STRIKE
     * only restore state and leave the velocity unchanged.
     */
    public enum Release {
        DROP,
        THROW,
        STRIKE,
        BREAK
    }

    /**
     * Per-holder state. The target is kept by UUID and looked up in the holder's level on each
     * use, while grip carries the entity ids and start time shared with HomelanderGrip.
     */
    private static final class Hold {
        final UUID target;
        final HomelanderGrip.Grip grip;
        final Restore restore;
        boolean charging;
        int chargeTicks;

        Hold(UUID target, HomelanderGrip.Grip grip, Restore restore) {
            this.target = target;
            this.grip = grip;
            this.restore = restore;
        }
    }

    /**
     * Holds keyed by holder UUID and kept only in memory, so after a reload the RESTORE attachment
     * is the only record of a grab.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private HomelanderGrabController() {
    }

    /**
     * Each hook releases in both directions, because the entity leaving may be a holder, a held
     * body or both.
     */
    public static void register() {
        // A holder or a grasped body leaving the world releases the body
        // cleanly.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            release(handler.player, Release.BREAK);
            breakHoldsOn(handler.player);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                release(player, Release.BREAK);
            }
            breakHoldsOn(entity);
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL
                .register((player, origin, destination) -> {
                    release(player, Release.BREAK);
                    breakHoldsOn(player);
                });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof ServerPlayer player) {
                release(player, Release.BREAK);
            }
            breakHoldsOn(entity);
        });
        // A body loaded with the marker but without an active hold gets its
        // state back.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity.hasAttached(RESTORE) && !isHeld(entity)) {
                // With no matching hold in memory, as after a restart, the saved flags are applied
                // and the marker is removed.
                restore(entity, (Restore) entity.getAttached(RESTORE));
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                release(player, Release.BREAK);
            }
            // Clearing afterwards drops any holds whose holder is no longer in the player list.
            HOLDS.clear();
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE
                .register(HomelanderGrabController::allowDamage);
    }

    // The holder takes no damage from the held body, and the held body
    // ignores suffocation, fall and cramming damage.
    private static boolean allowDamage(LivingEntity victim, DamageSource source,
                                       float amount) {
        if (victim instanceof ServerPlayer holder) {
            Hold hold = HOLDS.get(holder.getUUID());
            // Blocks damage when the held body is the credited attacker, which covers projectiles
            // it owns, or the direct source of the hit.
            if (hold != null && (hold.target.equals(uuid(source.getEntity()))
                    || hold.target
                    .equals(uuid(source.getDirectEntity())))) {
                return false;
            }
        }
        if (isHeld(victim)
                && (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypes.CRAMMING))) {
            return false;
        }
        return true;
    }

    /**
     * Null maps to null; equals(null) is false, so a source without an entity never matches a
     * hold.
     */
    private static UUID uuid(Entity entity) {
        return entity == null ? null : entity.getUUID();
    }

    public static boolean holding(ServerPlayer holder) {
        return HOLDS.containsKey(holder.getUUID());
    }

    public static LivingEntity held(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        // Null when there is no hold, or when the target is not a living entity in the holder's
        // current level.
        return hold == null ? null : body(holder.level(), hold.target);
    }

    /**
     * Linear scan over all holds, so the answer is true for a body held by any holder.
     */
    public static boolean isHeld(Entity entity) {
        for (Hold hold : HOLDS.values()) {
            if (hold.target.equals(entity.getUUID())) {
                return true;
            }
        }
        return false;
    }

    public static boolean charging(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        return hold != null && hold.charging;
    }

    public static int chargeTicks(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        return hold == null ? 0 : hold.chargeTicks;
    }

    public static int heldId(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        // Returns -1 without a hold, otherwise the target's entity id from the grip.
        return hold == null ? -1 : hold.grip.targetId;
    }

    public static int age(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        // Game ticks since the grab, capped at Integer.MAX_VALUE before the narrowing cast.
        return hold == null ? 0 : (int) Math.min(Integer.MAX_VALUE,
                holder.level().getGameTime() - hold.grip.start);
    }

    public static boolean grab(ServerPlayer holder) {
        // A player who already holds something, or who is riding, cannot grab.
        if (holding(holder) || holder.isPassenger()) {
            return false;
        }
        LivingEntity target = findTarget(holder);
        if (target == null) {
            return false;
        }
        ServerLevel level = holder.level();
        // Riders are dropped and the body stops riding.
        target.ejectPassengers();
        target.stopRiding();
        // The flags are read before the freeze, so release gives back the body's own values; e.g.
        // a mob that already had no AI stays without AI.
        Restore restore = new Restore(target.isNoGravity(),
                target instanceof Mob mob && mob.isNoAi());
        // The restore state goes onto the body before it is frozen.
        target.setAttached(RESTORE, restore);
        target.setNoGravity(true);
        if (target instanceof Mob mob) {
            mob.setNoAi(true);
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        // Offset of the body relative to the holder at grab time.
        Vec3 startLocal = HomelanderGrip.toLocal(holder.position(),
                holder.getYRot(), target.position());
        HomelanderGrip.Grip grip = new HomelanderGrip.Grip(
                holder.getId(), target.getId(),
                level.getGameTime(), startLocal);
        // Both maps are written together here, and release and breakHoldsOn remove from both.
        HOLDS.put(holder.getUUID(), new Hold(target.getUUID(), grip, restore));
        HomelanderGrip.SERVER.put(holder.getId(), grip);
        return true;
    }

    public static void startCharge(ServerPlayer holder) {
        Hold hold = HOLDS.get(holder.getUUID());
        if (hold != null) {
            hold.charging = true;
            // Starts at least at 1 so the wind-up is above zero at once; an earlier count is kept,
            // because nothing in this class sets chargeTicks back to 0 during a hold.
            hold.chargeTicks = Math.max(1, hold.chargeTicks);
        }
    }

    public static float charge(ServerPlayer holder) {
        // Fraction of MAX_CHARGE_TICKS clamped to 0.10 to 1.0, e.g. 11 ticks gives 0.2, and no
        // hold gives 0 / 55, which is raised to 0.10.
        return Math.clamp(chargeTicks(holder) / (float) MAX_CHARGE_TICKS,
                0.10F, 1.0F);
    }

    /**
     * Returns true while the hold lasts, and false when there was no hold or the hold was broken
     * during this call; a false allowed flag breaks the hold.
     */
    public static boolean tick(ServerPlayer holder, boolean allowed) {
        Hold hold = HOLDS.get(holder.getUUID());
        if (hold == null) {
            return false;
        }
        ServerLevel level = holder.level();
        LivingEntity target = body(level, hold.target);
        // Each of these ends the hold with BREAK, which also restores the body if it can still be
        // found.
        if (!allowed || target == null || !target.isAlive()
                || target.isSpectator() || target.isRemoved()
                || holder.isSpectator() || !holder.isAlive()) {
            release(holder, Release.BREAK);
            return false;
        }
        if (hold.charging) {
            hold.chargeTicks = Math.min(MAX_CHARGE_TICKS,
                    hold.chargeTicks + 1);
        }
        float yaw = holder.getYRot();
        float pitch = holder.getXRot();
        // Wind-up is 0 when not charging, otherwise the raw charge fraction, e.g. 22 ticks gives
        // 0.4; unlike charge it has no 0.10 floor.
        float windup = hold.charging
                ? hold.chargeTicks / (float) MAX_CHARGE_TICKS : 0.0F;
        // Re-fit the grip to the holder's current scale and width.
        HomelanderGrip.fit(level, target, hold.grip, holder.position(), yaw,
                pitch, windup, holder.getScale(), holder.getBbWidth());
        Vec3 feet = HomelanderGrip.place(hold.grip, holder.position(), yaw,
                pitch, windup, holder.getScale(), holder.getBbWidth(),
                target.getBbWidth(), target.getBbHeight(),
                level.getGameTime(), 0.0F);
        // Once fully seated, a body far from its seat breaks the grip.
        if (target.position().distanceTo(feet) > BREAK_DISTANCE
                && HomelanderGrip.enter(level.getGameTime(), hold.grip.start,
                0.0F) >= 1.0F) {
            release(holder, Release.BREAK);
            return false;
        }
        if (target instanceof ServerPlayer held) {
            // Players move client-side, so only larger drift is corrected.
            if (held.position().distanceTo(feet) > PLAYER_CORRECTION) {
                // Only drift beyond 1.2 blocks is corrected, e.g. a held player 0.8 from the seat
                // is left where they are.
                held.teleportTo(feet.x, feet.y, feet.z);
            }
        } else {
            // Other bodies are put exactly on the seat every tick and turned to the facing that
            // HomelanderGrip.facing derives from the holder's yaw.
            target.setPos(feet.x, feet.y, feet.z);
            float facing = HomelanderGrip.facing(yaw);
            target.setYRot(facing);
            target.setYHeadRot(facing);
            target.setYBodyRot(facing);
        }
        // Zeroing motion and fall distance on every tick keeps a held body from building up speed
        // or fall damage.
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        return true;
    }

    public static LivingEntity release(ServerPlayer holder, Release mode) {
        // The hold and its grip are removed first, so a failed body lookup below still leaves no
        // hold behind.
        Hold hold = HOLDS.remove(holder.getUUID());
        HomelanderGrip.SERVER.remove(holder.getId());
        if (hold == null) {
            return null;
        }
        LivingEntity target = body(holder.level(), hold.target);
        if (target == null) {
            return null;
        }
        // Restoring also removes the RESTORE marker from the body.
        restore(target, hold.restore);
        target.resetFallDistance();
        // A body that is no longer alive gets no push in DROP mode.
        if (mode == Release.DROP && target.isAlive()) {
            target.setDeltaMovement(0.0, -0.05, 0.0);
            // Sets hurtMarked so the new motion is sent to clients.
            target.hurtMarked = true;
        } else if (mode == Release.BREAK) {
            target.setDeltaMovement(Vec3.ZERO);
            target.hurtMarked = true;
        }
        return target;
    }

    // Drops every hold on the given body and restores its state.
    private static void breakHoldsOn(Entity target) {
        // Holder ids are collected first, because removing from HOLDS inside forEach would throw a
        // ConcurrentModificationException.
        List<UUID> holders = new ArrayList<>();
        HOLDS.forEach((holder, hold) -> {
            if (hold.target.equals(target.getUUID())) {
                holders.add(holder);
            }
        });
        for (UUID holderId : holders) {
            Hold hold = HOLDS.remove(holderId);
            // Grips are matched by the body's entity id, so every grip on this body is removed,
            // whichever holder owns it.
            HomelanderGrip.SERVER.values()
                    .removeIf(grip -> grip.targetId == target.getId());
            if (hold != null) {
                restore(target, hold.restore);
            }
        }
    }

    private static void restore(Entity target, Restore restore) {
        if (restore == null) {
            return;
        }
        target.setNoGravity(restore.noGravity());
        if (target instanceof Mob mob) {
            mob.setNoAi(restore.noAi());
        }
        target.removeAttached(RESTORE);
    }

    private static LivingEntity findTarget(ServerPlayer holder) {
        Vec3 eye = holder.getEyePosition();
        AimFrame.Solution aim = PowerAim.solve(holder, eye, REACH, 0.55,
                HomelanderGrabController::grabbable);
        if (!(aim.targetEntity() instanceof LivingEntity living)) {
            return null;
        }
        // The aim result is checked again: it must not be the holder, must still be grabbable, and
        // its box center must lie within REACH plus its width, e.g. up to 5.1 from the eye for a
        // body 0.6 wide.
        if (living == holder || !grabbable(living)
                || eye.distanceTo(living.getBoundingBox().getCenter())
                > REACH + living.getBbWidth()) {
            return null;
        }
        return living;
    }

    private static boolean grabbable(Entity entity) {
        // Rejects the dragon, the wither and armor stands, bodies wider than 2.0 or taller than
        // 3.2, bodies already held and creative players.
        return entity instanceof LivingEntity living
                && living.isAlive()
                && !living.isSpectator()
                && !(entity instanceof EnderDragon)
                && !(entity instanceof WitherBoss)
                && !(entity instanceof ArmorStand)
                && entity.getBbWidth() <= 2.0F
                && entity.getBbHeight() <= 3.2F
                // A body can only be held by one holder at a time.
                && !isHeld(entity)
                && (!(entity instanceof ServerPlayer player) || !player.isCreative());
    }

    private static LivingEntity body(ServerLevel level, UUID id) {
        // Looks the UUID up only in the given level, so a body in another level gives null.
        return level.getEntity(id) instanceof LivingEntity living
                ? living : null;
    }
}
