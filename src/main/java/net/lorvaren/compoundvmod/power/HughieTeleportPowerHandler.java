/*
 * Server-side logic for a teleport power that only players with the HUGHIE_TELEPORT effect can
 * use. A manual teleport does one of three things: a solo blink along the player's view, a carry
 * teleport that brings a nearby living entity along, or a phase attack that jumps past a targeted
 * entity and damages it. Two automatic reflex dodges also move the player. One runs from the
 * damage event and one from the per-level tick scan for projectiles. Every destination search ends
 * in isSafeLivingSpot. Two UUID-keyed maps hold the game time when each cooldown ends, and syncHud
 * reads both maps to update the client display.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.TeleportationSyncPayload;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HughieTeleportPowerHandler {
    /**
     * Ranges are in blocks. Solo blinks reach farther than carries, and GRAB_RANGE limits how far
     * away a carry target may be picked.
     */
    private static final double SOLO_RANGE = 18.0;
    private static final double CARRY_RANGE = 12.0;
    private static final double GRAB_RANGE = 4.25;
    private static final double PHASE_ATTACK_RANGE = 11.5;
    /**
     * Mobs take the larger fixed damage, and players take a flat 7 before perk scaling in
     * applyPhaseAttack.
     */
    private static final float PHASE_ATTACK_MOB_DAMAGE = 22.0f;
    private static final float PHASE_ATTACK_PLAYER_DAMAGE = 7.0f;
    private static final double REFLEX_MIN_RANGE = 3.25;
    private static final double REFLEX_MAX_RANGE = 7.25;
    /**
     * Cooldowns are in ticks at 20 per second: 7 s solo, 12 s carry and 4 s reflex. Each goes
     * through GenericNodePerks.scaleCooldown before it is stored.
     */
    private static final int SOLO_COOLDOWN_TICKS = 140;
    private static final int CARRY_COOLDOWN_TICKS = 240;
    private static final int REFLEX_DODGE_COOLDOWN_TICKS = 80;
    /**
     * Health points used only by shouldReflexDodgeDamage to decide when a melee or other
     * non-projectile hit is dangerous enough to dodge.
     */
    private static final float LOW_HEALTH_THRESHOLD = 8.0f;
    private static final float CRITICAL_DAMAGE_THRESHOLD = 4.0f;
    /**
     * Holds the game tick when the manual teleport is usable again. A missing entry reads as 0, so
     * a player who has never teleported is ready at once.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Kept apart from COOLDOWN_UNTIL so that reflex dodges and manual teleports never block each
     * other.
     */
    private static final Map<UUID, Long> REFLEX_COOLDOWN_UNTIL = new HashMap<>();

    /**
     * Only static members, so this class is never instantiated.
     */
    private HughieTeleportPowerHandler() {
    }

    /**
     * Each call registers both listeners again, so this should run once during mod setup.
     */
    public static void register() {
        // Cancel the damage when a reflex dodge succeeds
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, damageSource, amount) -> {
            // The cheap state checks run first and reflexDodge runs last, because it really
            // teleports the player and starts the reflex cooldown. Returning false cancels the
            // damage, and that happens only when the dodge actually moved the player.
            if (entity instanceof ServerPlayer player
                    && hasTeleportation(player)
                    && !player.isCreative()
                    && !player.isSpectator()
                    && amount > 0.0f
                    && !PowerSuppressionHandler.isSuppressed(player)
                    && !InkPowerHandler.blocksPowers(player)
                    && shouldReflexDodgeDamage(player, damageSource, amount)
                    && reflexDodge(player, "compoundvmod.teleportation.dodge_critical", true)) {
                return false;
            }
            return true;
        });
        // END_LEVEL_TICK fires once per loaded level each server tick, so tickLevel only sees that
        // level's players.
        ServerTickEvents.END_LEVEL_TICK.register(HughieTeleportPowerHandler::tickLevel);
    }

    /**
     * Every failure path shows an action-bar message, sends status 0 to the HUD and returns
     * without touching the cooldown. Only a completed teleport starts the cooldown.
     */
    public static void teleport(ServerPlayer player, boolean carryTarget) {
        if (!hasTeleportation(player)) {
            return;
        }
        ServerLevel level = player.level();
        long gameTime = level.getGameTime();
        long readyAt = COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L);
        if (readyAt > gameTime) {
            // Converts the remaining ticks to whole seconds, rounding up. For example, 21 ticks
            // left gives 1.05, which rounds up to 2 seconds.
            int seconds = (int) Math.ceil((readyAt - gameTime) / 20.0);
            sendOverlay(player, Component.translatable("compoundvmod.teleportation.cooldown", seconds).withStyle(ChatFormatting.GRAY));
            syncHud(player, 0);
            return;
        }

        LivingEntity carried = null;
        LivingEntity phaseTarget = null;
        double range = SOLO_RANGE;
        // Carry mode fails outright when nothing is in reach and does not fall back to a solo
        // blink.
        if (carryTarget) {
            carried = findCarryTarget(player);
            if (carried == null) {
                sendOverlay(player, Component.translatable("compoundvmod.teleportation.no_target").withStyle(ChatFormatting.GRAY));
                syncHud(player, 0);
                return;
            }
            range = CARRY_RANGE;
        } else {
            // A null phase target means this teleport becomes a plain solo blink.
            phaseTarget = findPhaseAttackTarget(player);
        }

        Vec3 destination;
        if (carried != null) {
            destination = findSafeDestinationForCarry(level, player, carried, range);
        } else if (phaseTarget != null) {
            destination = findPhaseAttackDestination(level, player, phaseTarget);
        } else {
            destination = findSafeDestination(level, player, range);
        }
        if (destination == null) {
            sendOverlay(player, Component.translatable("compoundvmod.teleportation.no_space").withStyle(ChatFormatting.GRAY));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.45f, 0.55f);
            syncHud(player, 0);
            return;
        }

        // findSafeDestinationForCarry already checked that a companion spot exists at this
        // destination. This call works out the actual spot, and the null check below still guards
        // the move.
        Vec3 passengerSpot = carried == null ? null : findCompanionSpot(level, player, carried, destination);
        if (carried != null && passengerSpot == null) {
            sendOverlay(player, Component.translatable("compoundvmod.teleportation.no_space").withStyle(ChatFormatting.GRAY));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.45f, 0.55f);
            syncHud(player, 0);
            return;
        }

        // The departure point is saved before any movement so that stripped armor lands where the
        // teleport started.
        Vec3 from = player.position();
        // Armor comes off before teleportBody, so the dropped items stay behind at the origin
        // instead of following the player.
        boolean playerClothesDropped = stripArmorToGround(player, level, from);
        boolean carriedClothesDropped = false;
        if (carried != null) {
            // The carried entity's armor spawns 0.15 above its feet at its old position.
            carriedClothesDropped = stripArmorToGround(carried, level, carried.position().add(0.0, 0.15, 0.0));
        }
        teleportBody(player, destination, true);
        // The attack is applied after the player has moved to the exit point past the target. The
        // isAlive check skips a target that died during the same call.
        if (phaseTarget != null && phaseTarget.isAlive()) {
            applyPhaseAttack(level, player, phaseTarget);
        }

        // The carried entity moves after the player, to the companion spot chosen next to the
        // player's new position.
        if (carried != null && carried.isAlive()) {
            teleportCarriedEntity(level, player, carried, passengerSpot);
            carried.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 1, false, true, true));
        }

        // Carry teleports cost more: 80 ticks of nausea and 70 of weakness, against 45 and 35
        // otherwise.
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, carryTarget ? 80 : 45, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, carryTarget ? 70 : 35, 0, false, true, true));
        // The cooldown starts only here, after a successful move. Its base length is 240 ticks for
        // a carry and 140 for a solo blink or phase attack.
        COOLDOWN_UNTIL.put(player.getUUID(), gameTime + GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.hughie_teleport", carryTarget ? CARRY_COOLDOWN_TICKS : SOLO_COOLDOWN_TICKS));
        // The message depends on the mode. In carry mode the clothes variant is shown when either
        // the player or the carried entity lost armor.
        String messageKey; if (carryTarget) { messageKey = (!playerClothesDropped && !carriedClothesDropped) ? "compoundvmod.teleportation.carried" : "compoundvmod.teleportation.carried_clothes"; } else if (phaseTarget != null) { messageKey = playerClothesDropped ? "compoundvmod.teleportation.phase_attack_clothes" : "compoundvmod.teleportation.phase_attack"; } else { messageKey = playerClothesDropped ? "compoundvmod.teleportation.blinked_clothes" : "compoundvmod.teleportation.blinked"; } sendOverlay(player, Component.translatable(messageKey).withStyle(ChatFormatting.LIGHT_PURPLE));
        // HUD status codes: 1 means solo blink, 2 carry and 5 phase attack. reflexDodge sends 3
        // and 4, and 0 is a plain refresh.
        syncHud(player, carryTarget ? 2 : phaseTarget != null ? 5 : 1);
    }

    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (!hasTeleportation(player)) {
                continue;
            }
            // The projectile scan runs every other tick, only for players who are not suppressed
            // or in creative or spectator mode.
            if (!player.isCreative()
                    && !player.isSpectator()
                    && !PowerSuppressionHandler.isSuppressed(player)
                    && !InkPowerHandler.blocksPowers(player)
                    && player.tickCount % 2 == 0) {
                dodgeIncomingProjectile(player);
            }
            // The periodic refresh keeps the client's cooldown display counting down even when
            // nothing happens.
            if (player.tickCount % 10 == 0) {
                syncHud(player, 0);
            }
        }
    }

    /**
     * The power depends only on the active effect. Removing the effect disables both manual and
     * reflex teleports.
     */
    private static boolean hasTeleportation(ServerPlayer player) {
        return player.hasEffect(ModEffects.HUGHIE_TELEPORT);
    }

    /**
     * A projectile hit always counts, whatever its amount. Any other hit must deal at least 4 and
     * either find the player at 8 health or less or leave them at 4 or less. For example, health
     * 12 and a hit of 5 leaves 7, so no dodge. Health 7 and a hit of 4 dodges, but health 7 and a
     * hit of 3 does not, because 3 is below 4.
     */
    private static boolean shouldReflexDodgeDamage(ServerPlayer player, DamageSource damageSource, float amount) {
        Entity direct = damageSource.getDirectEntity();
        if (direct instanceof Projectile) {
            return true;
        }
        boolean lowHealth = player.getHealth() <= LOW_HEALTH_THRESHOLD || player.getHealth() - amount <= CRITICAL_DAMAGE_THRESHOLD;
        return lowHealth && amount >= CRITICAL_DAMAGE_THRESHOLD;
    }

    private static void dodgeIncomingProjectile(ServerPlayer player) {
        ServerLevel level = player.level();
        // Projectiles are searched within 5 blocks of the player's box, and isIncoming then limits
        // them to 6 blocks from the eyes.
        AABB scan = player.getBoundingBox().inflate(5.0);
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), scan, Entity::isAlive)) {
            // Projectiles fired by the player, or whose owner is the entity the player rides, are
            // ignored.
            if (projectile.getOwner() == player || projectile.getOwner() == player.getVehicle()) {
                continue;
            }
            // The method returns after the first successful dodge. If a dodge fails, for example
            // on cooldown, the loop keeps trying the remaining projectiles.
            if (isIncoming(projectile, player) && reflexDodge(player, "compoundvmod.teleportation.dodge_arrow", false)) {
                return;
            }
        }
    }

    // A projectile counts as incoming when it is close, moving towards the eyes and its swept box hits the player
    private static boolean isIncoming(Projectile projectile, ServerPlayer player) {
        Vec3 velocity = projectile.getDeltaMovement();
        // A squared speed under 0.015, roughly 0.12 blocks per tick, counts as drifting and is not
        // treated as a threat.
        if (velocity.lengthSqr() < 0.015) {
            return false;
        }
        Vec3 target = player.getEyePosition().subtract(projectile.position());
        double distSqr = target.lengthSqr();
        // The limit 36 is a 6-block radius squared. The lower bound excludes projectiles already
        // almost at the eye point, where the direction would be unstable.
        if (distSqr > 36.0 || distSqr < 0.05) {
            return false;
        }
        double dot = velocity.normalize().dot(target.normalize());
        // A dot product of 0.62 or more means the flight direction is within about 52 degrees of
        // the line to the eyes.
        if (dot < 0.62) {
            return false;
        }
        // The projectile box is stretched 5.5 blocks along its flight and padded by 0.75, and the
        // player box by 0.45. Near misses that pass close by still trigger a dodge.
        AABB path = projectile.getBoundingBox().expandTowards(velocity.normalize().scale(5.5)).inflate(0.75);
        return path.intersects(player.getBoundingBox().inflate(0.45));
    }

    /**
     * Returns true only when the player was actually moved. dangerDodge is true for the
     * damage-event path, which gives longer nausea and speed and HUD status 4 instead of 3.
     */
    private static boolean reflexDodge(ServerPlayer player, String messageKey, boolean dangerDodge) {
        ServerLevel level = player.level();
        long gameTime = level.getGameTime();
        long readyAt = REFLEX_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L);
        if (readyAt > gameTime) {
            syncHud(player, 0);
            return false;
        }
        Vec3 destination = findReflexDestination(level, player);
        // If no landing spot is found, the reflex cooldown is not consumed, so the next tick or
        // hit can try again.
        if (destination == null) {
            syncHud(player, 0);
            return false;
        }
        teleportBody(player, destination, true);
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, dangerDodge ? 34 : 22, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, dangerDodge ? 30 : 20, 0, false, false, true));
        // The reflex cooldown starts only after a successful move, from an 80-tick base passed
        // through scaleCooldown.
        REFLEX_COOLDOWN_UNTIL.put(player.getUUID(), gameTime + GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.hughie_teleport", REFLEX_DODGE_COOLDOWN_TICKS));
        sendOverlay(player, Component.translatable(messageKey).withStyle(ChatFormatting.LIGHT_PURPLE));
        syncHud(player, dangerDodge ? 4 : 3);
        return true;
    }

    /**
     * The reflex flag only selects the particle counts and sound volume and pitch. Reflex effects
     * are sparser and higher pitched.
     */
    private static void teleportBody(ServerPlayer player, Vec3 destination, boolean reflex) {
        ServerLevel level = player.level();
        Vec3 from = player.position();
        level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0, from.z, reflex ? 28 : 48, 0.35, 0.55, 0.35, reflex ? 0.08 : 0.12);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, reflex ? 0.65f : 0.85f, reflex ? 1.9f : 1.35f);
        // An empty relative-movement set makes the coordinates absolute. The player's own yaw and
        // pitch are passed back, so the view direction does not change.
        player.teleportTo(level, destination.x, destination.y, destination.z, Collections.emptySet(), player.getYRot(), player.getXRot(), true);
        // Clearing velocity and fall distance stops momentum or built-up fall damage from carrying
        // over to the new spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        level.sendParticles(ParticleTypes.PORTAL, destination.x, destination.y + 1.0, destination.z, reflex ? 38 : 60, 0.45, 0.65, 0.45, reflex ? 0.1 : 0.15);
        level.playSound(null, destination.x, destination.y, destination.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, reflex ? 0.75f : 0.9f, reflex ? 2.0f : 1.65f);
    }

    /**
     * Casts a block ray from the eyes along the view. When a block is hit, the search starts 0.9
     * short of the impact, but never below 1.5. It then walks back toward the player in 0.5 steps,
     * trying heights from +2 to -4 around feet level at each step. For example, range 18 with
     * nothing hit tries 33 distances from 18 down to 2.0. An impact at 2.5 gives a start of 1.6,
     * which is below the 2.0 loop floor, so the method returns null.
     */
    private static Vec3 findSafeDestination(ServerLevel level, ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maxDistance = range;
        if (hit.getType() == HitResult.Type.BLOCK) {
            maxDistance = Math.max(1.5, hit.getLocation().distanceTo(start) - 0.9);
        }

        for (double dist = maxDistance; dist >= 2.0; dist -= 0.5) {
            Vec3 raw = start.add(look.scale(dist));
            // Samples are taken along the eye ray, so the eye height is subtracted to get the feet
            // height for the safety check.
            double yBase = raw.y - player.getEyeHeight();
            for (int dy = 2; dy >= -4; dy--) {
                final Vec3 candidate = new Vec3(raw.x, yBase + dy, raw.z);
                if (isSafePlayerSpot(level, player, candidate.x, candidate.y, candidate.z)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same search as findSafeDestination, but a spot is accepted only if the carried
     * entity also fits beside it. The player's spot is returned, and the companion spot is worked
     * out again by the caller.
     */
    private static Vec3 findSafeDestinationForCarry(ServerLevel level, ServerPlayer player, LivingEntity carried, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maxDistance = range;
        if (hit.getType() == HitResult.Type.BLOCK) {
            maxDistance = Math.max(1.5, hit.getLocation().distanceTo(start) - 0.9);
        }

        for (double dist = maxDistance; dist >= 2.0; dist -= 0.5) {
            Vec3 raw = start.add(look.scale(dist));
            double yBase = raw.y - player.getEyeHeight();
            for (int dy = 2; dy >= -4; dy--) {
                final Vec3 candidate = new Vec3(raw.x, yBase + dy, raw.z);
                if (isSafePlayerSpot(level, player, candidate.x, candidate.y, candidate.z)) {
                    Vec3 spot = findCompanionSpot(level, player, carried, candidate);
                    if (spot != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches six horizontal directions around the player's facing: both sides, back, front and
     * the two back diagonals. It tries distances from 7.25 down to 3.25 and heights from +2 to -3
     * at each one, and returns the first safe spot. When the player looks almost straight up or
     * down, the horizontal facing falls back to the yaw.
     */
    private static Vec3 findReflexDestination(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 0.001) {
            forward = Vec3.directionFromRotation(0.0f, player.getYRot());
        } else {
            forward = forward.normalize();
        }
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3[] directions = new Vec3[] {
                right,
                right.scale(-1.0),
                forward.scale(-1.0),
                forward,
                right.add(forward.scale(-1.0)).normalize(),
                right.scale(-1.0).add(forward.scale(-1.0)).normalize()
        };

        double[] distances = new double[] {REFLEX_MAX_RANGE, 5.75, 4.5, REFLEX_MIN_RANGE};
        // A random starting index rotates the direction order, so repeated dodges do not always
        // land on the same side.
        int offset = player.getRandom().nextInt(directions.length);
        for (int start = 0; start < directions.length; start++) {
            Vec3 dir = directions[(start + offset) % directions.length];
            for (double dist : distances) {
                Vec3 raw = player.position().add(dir.scale(dist));
                for (int dy = 2; dy >= -3; dy--) {
                    final Vec3 candidate = new Vec3(raw.x, raw.y + dy, raw.z);
                    if (isSafePlayerSpot(level, player, candidate.x, candidate.y, candidate.z)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the first living entity hit along the view within 11.5 blocks, and rejects it when
     * blocks stand between the eyes and its center.
     */
    private static LivingEntity findPhaseAttackTarget(ServerPlayer player) {
        LivingEntity target = raycastLiving(player, PHASE_ATTACK_RANGE);
        if (target == null || !hasClearPhasePath(player, target)) {
            return null;
        }
        return target;
    }

    /**
     * The path counts as clear if no block is hit, or if the hit lies within 0.65 of the target's
     * center distance. For example, a target 8 away with a block hit at 7.5 gives 8.15, which is
     * at least 8, so it passes.
     */
    private static boolean hasClearPhasePath(ServerPlayer player, LivingEntity target) {
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        double targetDistance = targetCenter.distanceTo(player.getEyePosition());
        BlockHitResult blockHit = player.level().clip(new ClipContext(player.getEyePosition(), targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return blockHit.getType() != HitResult.Type.BLOCK || blockHit.getLocation().distanceTo(player.getEyePosition()) + 0.65 >= targetDistance;
    }

    /**
     * Looks for a landing spot beyond the target along the horizontal view. If the view is
     * vertical, it uses the flat direction to the target, and if that is also near zero, the yaw.
     * The offset is half the two widths plus 0.85, with a minimum of 1.25. For example, two
     * 0.6-wide bodies give 0.6 + 0.85 = 1.45. Each option is tried at the target's feet height
     * from +1 to -3.
     */
    private static Vec3 findPhaseAttackDestination(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 0.001) {
            forward = target.position().subtract(player.position());
            forward = new Vec3(forward.x, 0.0, forward.z);
        }
        if (forward.lengthSqr() < 0.001) {
            forward = Vec3.directionFromRotation(0.0f, player.getYRot());
        } else {
            forward = forward.normalize();
        }

        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double exitOffset = Math.max(1.25, (player.getBbWidth() + target.getBbWidth()) * 0.5 + 0.85);
        Vec3 exit = target.position().add(forward.scale(exitOffset));
        Vec3[] options = new Vec3[] {
                exit,
                exit.add(right.scale(0.45)),
                exit.subtract(right.scale(0.45)),
                exit.add(forward.scale(0.65)),
                exit.add(right.scale(0.85)),
                exit.subtract(right.scale(0.85)),
                target.position().add(forward.scale(exitOffset + 1.15))
        };

        for (Vec3 option : options) {
            for (int dy = 1; dy >= -3; dy--) {
                Vec3 adjusted = new Vec3(option.x, target.getY() + dy, option.z);
                if (isSafePlayerSpot(level, player, adjusted.x, adjusted.y, adjusted.z)) {
                    return adjusted;
                }
            }
        }
        return null;
    }

    /**
     * Mobs take 45% of their max health, clamped between 22 and 30. For example, 20 max health
     * gives 9, which is raised to 22, and 100 gives 45, which is capped at 30. Players take 7. The
     * amount then goes through scaleDamage.
     */
    private static void applyPhaseAttack(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 impulse = player.getLookAngle();
        impulse = new Vec3(impulse.x, 0.0, impulse.z);
        if (impulse.lengthSqr() < 0.001) {
            impulse = Vec3.directionFromRotation(0.0f, player.getYRot());
        } else {
            impulse = impulse.normalize();
        }

        boolean playerTarget = target instanceof ServerPlayer;
        float damage = playerTarget ? PHASE_ATTACK_PLAYER_DAMAGE : Math.max(PHASE_ATTACK_MOB_DAMAGE, Math.min(30.0f, target.getMaxHealth() * 0.45f));
        boolean aliveBefore = target.isAlive();
        target.hurtServer(level, player.damageSources().source(ModDamageTypes.TELEPORTATION, player), GenericNodePerks.scaleDamage(player, "effect.compoundvmod.hughie_teleport", damage));
        // The alive flag is compared before and after hurtServer, so the head burst plays only
        // when this hit did the killing.
        boolean killedByRupture = aliveBefore && !target.isAlive();
        target.push(impulse.scale(playerTarget ? 0.85 : 1.35).add(0.0, playerTarget ? 0.18 : 0.32, 0.0));
        // Setting hurtMarked makes the server send the new velocity from push to clients.
        target.hurtMarked = true;
        // Weakness and slowness are applied only to targets that survived the hit.
        if (target.isAlive()) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, playerTarget ? 55 : 80, 0, false, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, playerTarget ? 40 : 65, 1, false, true, true));
        }

        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
        level.sendParticles(ParticleTypes.PORTAL, center.x, center.y, center.z, 44, 0.45, 0.55, 0.45, 0.17);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x, center.y, center.z, 12, 0.35, 0.25, 0.35, 0.08);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8f, 0.65f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.55f, 0.8f);
        if (killedByRupture) {
            Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.88, 0.0);
            GoreEffects.headBurst(level, target, 55);
            level.playSound(null, head.x, head.y, head.z, ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 1.75f, playerTarget ? 1.05f : 0.92f);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.32f, 1.35f);
        }
        // The gore call gets the unscaled damage value, and it runs for any target that was alive
        // before the hit, including one this hit killed.
        if (aliveBefore) {
            GoreEffects.impactGore(level, target, impulse, damage);
        }
    }

    /**
     * Tries spots around the player's destination: behind, either side and in front at the offset,
     * then behind and both sides 0.65 farther out. Each is tried at heights +1 to -2, and the
     * carried entity's own size is checked. For example, widths 0.6 and 0.9 give 0.75 + 0.45 =
     * 1.2, which is above the 1.15 floor.
     */
    private static Vec3 findCompanionSpot(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 base) {
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 0.001) {
            forward = Vec3.directionFromRotation(0.0f, player.getYRot());
        } else {
            forward = forward.normalize();
        }
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double offset = Math.max(1.15, (player.getBbWidth() + target.getBbWidth()) * 0.5 + 0.45);
        Vec3[] options = new Vec3[] {
                base.subtract(forward.scale(offset)),
                base.add(right.scale(offset)),
                base.subtract(right.scale(offset)),
                base.add(forward.scale(offset)),
                base.subtract(forward.scale(offset + 0.65)),
                base.add(right.scale(offset + 0.65)),
                base.subtract(right.scale(offset + 0.65))
        };

        for (Vec3 option : options) {
            for (int dy = 1; dy >= -2; dy--) {
                Vec3 adjusted = option.add(0.0, dy, 0.0);
                if (isSafeLivingSpot(level, target, adjusted.x, adjusted.y, adjusted.z)) {
                    return adjusted;
                }
            }
        }
        return null;
    }

    private static boolean isSafePlayerSpot(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        return isSafeLivingSpot(level, player, x, y, z);
    }

    /**
     * A spot is safe when it is inside the world height and loaded, the feet and head blocks have
     * no collision shape and no fluid, the block 0.1 below the feet is solid, and the entity's
     * full posed box collides with nothing.
     */
    private static boolean isSafeLivingSpot(ServerLevel level, LivingEntity entity, double x, double y, double z) {
        if (y < level.getMinY() || y + entity.getBbHeight() > level.getMaxY()) {
            return false;
        }
        BlockPos feet = BlockPos.containing(x, y, z);
        BlockPos head = feet.above();
        BlockPos floor = BlockPos.containing(x, y - 0.1, z);
        if (!level.isLoaded(feet) || !level.isLoaded(head) || !level.isLoaded(floor)) {
            return false;
        }
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        // Only two block cells are checked here. Taller or wider bodies are covered by the full
        // bounding-box test at the end.
        if (!feetState.getCollisionShape(level, feet).isEmpty() || !headState.getCollisionShape(level, head).isEmpty()) {
            return false;
        }
        if (!feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()) {
            return false;
        }
        if (floorState.getCollisionShape(level, floor).isEmpty()) {
            return false;
        }
        // The tiny deflate keeps a box that merely touches neighbouring blocks from counting as a
        // collision.
        AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(x, y, z).deflate(0.00001);
        return level.noCollision(entity, box);
    }

    /**
     * An entity directly in the line of sight wins. Otherwise the best-scored entity nearby within
     * GRAB_RANGE is chosen.
     */
    private static LivingEntity findCarryTarget(ServerPlayer player) {
        LivingEntity direct = raycastLiving(player, GRAB_RANGE);
        if (direct != null) {
            return direct;
        }
        return nearestCarryTarget(player, GRAB_RANGE);
    }

    /**
     * The scan box reaches 2 blocks up and down. A candidate must lie within range plus half its
     * width, measured from the eyes to its center, and must have a clear block path. Candidates
     * more than about 74 degrees off the view (dot below 0.28) are skipped unless they are within
     * 1.65 of the player. The score is distance - 1.35 * dot, and the lowest wins. For example,
     * dead ahead at 3 scores 1.65, which beats 2.5 away at dot 0.5, which scores 1.825.
     */
    private static LivingEntity nearestCarryTarget(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB scan = player.getBoundingBox().inflate(range, 2.0, range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), scan, t -> t != player && t.isAlive() && !t.isSpectator())) {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 toTarget = center.subtract(start);
            double distance = toTarget.length();
            if (distance > range + Math.max(0.0, target.getBbWidth() * 0.5)) {
                continue;
            }

            double dot = distance < 0.001 ? 1.0 : look.dot(toTarget.normalize());
            if ((dot < 0.28 && player.distanceTo(target) > 1.65f) || !hasClearCarryPath(player, center, distance)) {
                continue;
            }

            double score = distance - dot * 1.35;
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Uses the same test as hasClearPhasePath but with a looser 0.75 tolerance near the target.
     */
    private static boolean hasClearCarryPath(ServerPlayer player, Vec3 targetCenter, double targetDistance) {
        BlockHitResult blockHit = player.level().clip(new ClipContext(player.getEyePosition(), targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return blockHit.getType() != HitResult.Type.BLOCK || blockHit.getLocation().distanceTo(player.getEyePosition()) + 0.75 >= targetDistance;
    }

    /**
     * Each candidate's box is widened by 0.35 and clipped against the eye segment, and the nearest
     * hit wins. bestDist starts at range, so only hits closer than range count.
     */
    private static LivingEntity raycastLiving(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.15);
        LivingEntity best = null;
        double bestDist = range;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), scan, t -> t != player && t.isAlive() && !t.isSpectator())) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.35).clip(start, end);
            if (clip.isEmpty()) {
                continue;
            }
            double d = clip.get().distanceTo(start);
            if (d < bestDist) {
                bestDist = d;
                best = target;
            }
        }
        return best;
    }

    /**
     * Dismounting and ejecting passengers first makes the entity move alone. Players go through
     * the level-aware teleportTo, which keeps their own pitch but takes the carrier's yaw. Other
     * entities are moved and then given the carrier's yaw for body and head.
     */
    private static void teleportCarriedEntity(ServerLevel level, ServerPlayer carrier, LivingEntity carried, Vec3 passengerSpot) {
        carried.stopRiding();
        carried.ejectPassengers();
        if (carried instanceof ServerPlayer carriedPlayer) {
            carriedPlayer.teleportTo(level, passengerSpot.x, passengerSpot.y, passengerSpot.z, Collections.emptySet(), carrier.getYRot(), carriedPlayer.getXRot(), true);
        } else {
            carried.teleportTo(passengerSpot.x, passengerSpot.y, passengerSpot.z);
            carried.setYRot(carrier.getYRot());
            carried.setYHeadRot(carrier.getYRot());
        }
        carried.setDeltaMovement(Vec3.ZERO);
        carried.fallDistance = 0.0;
        // Setting hurtMarked makes the server send the cleared velocity to clients.
        carried.hurtMarked = true;
        level.sendParticles(ParticleTypes.PORTAL, passengerSpot.x, passengerSpot.y + carried.getBbHeight() * 0.5, passengerSpot.z, 34, 0.35, 0.45, 0.35, 0.12);
    }

    /**
     * Removes every item in the slots of type HUMANOID_ARMOR and drops it at the origin, lifted by
     * 0.25, with a small random pop: up to ±0.09 sideways and 0.22 to 0.34 upward. Returns true if
     * any slot held an item, even when spawning the drop returned null.
     */
    private static boolean stripArmorToGround(LivingEntity entity, ServerLevel level, Vec3 origin) {
        boolean droppedAnyClothes = false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                continue;
            }
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) {
                continue;
            }

            // The stack is copied before the slot is cleared, so the dropped item keeps the
            // original contents.
            ItemStack dropped = stack.copy();
            entity.setItemSlot(slot, ItemStack.EMPTY);
            droppedAnyClothes = true;
            ItemEntity item = entity.spawnAtLocation(level, dropped);
            if (item != null) {
                item.teleportTo(origin.x, origin.y + 0.25, origin.z);
                item.setDeltaMovement((entity.getRandom().nextDouble() - 0.5) * 0.18, 0.22 + entity.getRandom().nextDouble() * 0.12, (entity.getRandom().nextDouble() - 0.5) * 0.18);
                item.hurtMarked = true;
            }
        }
        return droppedAnyClothes;
    }

    private static void sendOverlay(ServerPlayer player, Component message) {
        // Passing true shows the message in the action bar instead of chat.
        player.sendSystemMessage(message, true);
    }

    /**
     * Sends nothing unless the client has registered this payload type. Both cooldowns are sent as
     * remaining ticks, clamped at zero. The third field is 30 for any nonzero status and 0 for a
     * plain refresh.
     */
    private static void syncHud(ServerPlayer player, int status) {
        if (ServerPlayNetworking.canSend(player, TeleportationSyncPayload.TYPE)) {
            long now = player.level().getGameTime();
            int blinkCooldown = (int) Math.max(0L, COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L) - now);
            int dodgeCooldown = (int) Math.max(0L, REFLEX_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L) - now);
            ServerPlayNetworking.send(player, new TeleportationSyncPayload(blinkCooldown, dodgeCooldown, status == 0 ? 0 : 30, status));
        }
    }
}
