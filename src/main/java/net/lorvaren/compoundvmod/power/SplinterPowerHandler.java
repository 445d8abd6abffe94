/*
 * Splits a player's health into up to five bodies: the player plus clone entities that share one
 * fixed health pool, which is taken from the player's maximum health at the first split. Each
 * player's Session sits in a static map and holds the clone list, the shared command and the
 * attack target, while a second map counts down per-player action cooldowns. Client actions arrive
 * through handleAction. Each clone's own tick calls tickClone to move or attack, and the
 * end-of-tick server hook prunes dead clones, merges bodies that have changed dimension, refreshes
 * attack targets and syncs state to the client. Every body's maximum health is held at pool / body
 * count: clones store it directly, and the player gets it through a transient MAX_HEALTH attribute
 * modifier.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.lorvaren.compoundvmod.entity.SplinterCloneEntity;
import net.lorvaren.compoundvmod.network.SplinterSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side owner of all Splinter actions, state and cross-system integrations.
 */
public final class SplinterPowerHandler {
    /**
     * Key of the transient MAX_HEALTH modifier that cuts the player's maximum down to their share
     * of the pool. Every add first removes this key, so at most one copy exists, and removing it
     * restores the player's normal maximum.
     */
    private static final Identifier BODY_CAPACITY_MODIFIER =
            Identifier.fromNamespaceAndPath("compoundvmod", "splinter_body_capacity");

    /**
     * Set after each dispatched action and counted down once per server tick in tickServer, so the
     * next action is accepted about six ticks later.
     */
    private static final int ACTION_COOLDOWN_TICKS = 6;
    /**
     * Used squared (576) against the player-to-clone distance, and as the eye-to-eye range for
     * look-based clone picking.
     */
    private static final double SWITCH_RANGE = 24.0D;
    private static final double MERGE_RANGE = 4.5D;
    /**
     * Replaces MERGE_RANGE for mergeNearest when the player holds the "splinter.one_mind" node, so
     * merging works from 12 blocks instead of 4.5.
     */
    private static final double MASTERY_MERGE_RANGE = 12.0D;
    /**
     * Search radius for look targeting and for the nearest-enemy fallback in selectAttackTarget;
     * the other target checks there use 1296, which is 36 squared.
     */
    private static final double TARGET_RANGE = 24.0D;

    /**
     * One Session per player UUID while that player has at least one clone or is mid-split; each
     * path that leaves no clones removes the entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Entries are removed once they count down to zero, so a missing entry means no cooldown.
     */
    private static final Map<UUID, Integer> ACTION_COOLDOWNS = new HashMap<>();
    /**
     * Keeps register idempotent, so the event listeners are never added twice.
     */
    private static boolean registered;

    private SplinterPowerHandler() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ServerTickEvents.END_SERVER_TICK.register(SplinterPowerHandler::tickServer);
        // A disconnect pools clone health back into the player before the clones are discarded.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                clear(handler.player, true));
        // After a respawn the old entity's session is dropped without pooling, and the new player
        // entity gets any leftover capacity modifier stripped and a single-body sync.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            removeCapacityModifier(newPlayer);
            sync(newPlayer, null);
        });
        // Clone deaths shrink the session and enlarge the remaining bodies' share; a player death
        // ends the session without pooling.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof SplinterCloneEntity clone) {
                onCloneDeath(clone);
            } else if (entity instanceof ServerPlayer player) {
                clear(player, false);
            }
        });
        // Returning false from ALLOW_DEATH cancels the death, so a successful instinctive transfer
        // keeps the player alive in a clone's place.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, damageAmount) -> {
            if (entity instanceof ServerPlayer player) {
                return !tryInstinctiveTransfer(player);
            }
            return true;
        });
    }

    /**
     * Codes 0 to 4 select split, cycle command, switch, merge nearest and merge all. Unknown codes
     * return before the cooldown is set, but a known action starts the cooldown even if it only
     * sent a failure message.
     */
    public static void handleAction(ServerPlayer player, int action) {
        if (!canUse(player) || onCooldown(player)) {
            return;
        }

        switch (action) {
            case 0 -> split(player);
            case 1 -> cycleCommand(player);
            case 2 -> switchBody(player);
            case 3 -> mergeNearest(player);
            case 4 -> mergeAll(player);
            default -> {
                return;
            }
        }
        ACTION_COOLDOWNS.put(player.getUUID(), ACTION_COOLDOWN_TICKS);
    }

    /**
     * The first split creates the session after stripping any leftover modifier, so the pool
     * equals the player's unreduced maximum (at least 1). Example: max 20, health 14, first split
     * gives two bodies, cap 20/2 = 10, and each body gets min(10, 14/2) = 7. A later split to
     * three bodies gives cap 6.67 each.
     */
    public static void split(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            removeCapacityModifier(player);
            session = new Session(Math.max(1.0F, player.getMaxHealth()));
            SESSIONS.put(player.getUUID(), session);
        }
        // Dead or removed clones are dropped first so they don't count against the body limit.
        prune(session);

        int maximumBodies = maximumBodies(player);
        if (session.bodyCount() >= maximumBodies) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.splinter.limit", maximumBodies
            ), true);
            sync(player, session);
            return;
        }

        // Pooled before the new clone exists, so the health being shared out is the current
        // bodies' total, capped at the pool.
        float biologicalHealth = totalHealth(player, session);
        int newBodyCount = session.bodyCount() + 1;
        float bodyCapacity = session.biologicalCapacity / newBodyCount;

        SplinterCloneEntity clone = ModEntities.SPLINTER_CLONE.create(
                player.level(), EntitySpawnReason.TRIGGERED
        );
        // If the session was just created and has no clones, it is removed so no empty session
        // lingers. The player's max is untouched here because no modifier has been applied yet.
        if (clone == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.failed"), true);
            if (session.clones.isEmpty()) {
                SESSIONS.remove(player.getUUID());
            }
            return;
        }

        Vec3 spawn = findSpawnPosition(player, newBodyCount);
        clone.setPos(spawn.x, spawn.y, spawn.z);
        clone.setYRot(player.getYRot());
        clone.setXRot(player.getXRot());
        clone.setYHeadRot(player.getYHeadRot());
        // The index equals the list position the clone is about to take; redistributeEvenly
        // renumbers all clones anyway.
        clone.configure(player, session.clones.size() + 1, bodyCapacity);
        clone.setCommand(session.command);
        // A clone the level refuses is discarded, and the same empty-session cleanup as above
        // applies.
        if (!player.level().addFreshEntity(clone)) {
            clone.discard();
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.failed"), true);
            if (session.clones.isEmpty()) {
                SESSIONS.remove(player.getUUID());
            }
            return;
        }

        // The clone must be listed before redistribution so it receives its share, and before the
        // scatter ring is rebuilt so it gets an anchor.
        session.clones.add(clone);
        redistributeEvenly(player, session, biologicalHealth);
        configureScatterAnchors(player, session);
        splitBurst(player.level(), player.position().add(0.0D, 0.95D, 0.0D), spawn);
        player.level().playSound(
                null, player.blockPosition(), SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.PLAYERS, 0.82F, 0.72F
        );
        sync(player, session);
    }

    /**
     * Advances the shared command for every clone. Entering ATTACK picks a target, preferring what
     * the player is looking at. STAY pins each clone's anchor to where it stands now, and SCATTER
     * rebuilds the anchor ring around the player.
     */
    public static void cycleCommand(ServerPlayer player) {
        Session session = activeSession(player);
        if (session == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_clones"), true);
            return;
        }

        session.command = session.command.next();
        session.targetUuid = session.command == SplinterCommand.ATTACK
                ? selectAttackTarget(player, player.level(), null, true) : null;
        for (SplinterCloneEntity clone : session.clones) {
            clone.setCommand(session.command);
            if (session.command == SplinterCommand.STAY) {
                clone.setAnchor(clone.getX(), clone.getY(), clone.getZ());
            }
        }
        if (session.command == SplinterCommand.SCATTER) {
            configureScatterAnchors(player, session);
        }
        player.sendSystemMessage(Component.translatable(
                "compoundvmod.splinter.command",
                Component.translatable("compoundvmod.splinter.command." + session.command.name().toLowerCase())
        ), true);
        sync(player, session);
    }

    /**
     * Picks a clone inside the player's view cone first and falls back to the nearest living
     * clone. The range test below is what rejects a fallback clone beyond 24 blocks. After the
     * swap the attack target is cleared, so the next ATTACK retarget starts from the player's new
     * position.
     */
    public static void switchBody(ServerPlayer player) {
        Session session = activeSession(player);
        if (session == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_clones"), true);
            return;
        }

        SplinterCloneEntity clone = findLookClone(player, session, SWITCH_RANGE);
        if (clone == null) {
            clone = session.clones.stream()
                    .filter(LivingEntity::isAlive)
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);
        }
        if (clone == null || player.distanceToSqr(clone) > SWITCH_RANGE * SWITCH_RANGE) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_switch_target"), true);
            return;
        }

        swapBodies(player, clone);
        session.targetUuid = null;
        burst(player.level(), player.position().add(0.0D, 1.0D, 0.0D));
        sync(player, session);
    }

    /**
     * Merges only the single closest living clone within range. Its health goes back into the pool
     * and is spread over the bodies that remain.
     */
    public static void mergeNearest(ServerPlayer player) {
        Session session = activeSession(player);
        if (session == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_clones"), true);
            return;
        }

        double range = hasNode(player, "splinter.one_mind") ? MASTERY_MERGE_RANGE : MERGE_RANGE;
        SplinterCloneEntity target = session.clones.stream()
                .filter(LivingEntity::isAlive)
                .filter(clone -> player.distanceToSqr(clone) <= range * range)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (target == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_merge_target"), true);
            return;
        }
        mergeClone(player, session, target);
    }

    /**
     * Folds every clone back into the player and pools their health, ending the session.
     */
    public static void mergeAll(ServerPlayer player) {
        Session session = activeSession(player);
        if (session == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.splinter.no_clones"), true);
            return;
        }
        mergeAllInternal(player, session, true);
    }

    /** Called from the clone's tick; discards clones whose owner or session is no longer valid. */
    public static void tickClone(SplinterCloneEntity clone) {
        if (!(clone.level() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerId = clone.ownerUuid();
        Session session = ownerId == null ? null : SESSIONS.get(ownerId);
        ServerPlayer owner = clone.owner(level);
        // A clone discards itself when its owner, session or power no longer matches, or when the
        // session no longer lists it, so orphaned clones cannot linger.
        if (session == null || owner == null || !canUse(owner) || !session.clones.contains(clone)) {
            clone.discard();
            return;
        }
        // A clone whose owner is in another dimension waits for the server tick merge, so its
        // health is pooled back instead of lost.
        if (owner.level() != level) {
            return;
        }

        // The clone's attack cooldown is advanced once per clone tick, before it can attack below.
        clone.tickAttackCooldown();
        SplinterCommand command = session.command;
        // Re-applied every tick so the clone's own copy follows the session even for clones
        // spawned before a command change.
        clone.setCommand(command);

        // Under ATTACK the clone chases the session's shared target, chosen on the server tick.
        // Under GUARD each clone looks for the nearest Enemy within 9 blocks of the owner on every
        // tick. Other commands never fight.
        LivingEntity hostile = command == SplinterCommand.ATTACK
                ? resolveTarget(level, session.targetUuid)
                : command == SplinterCommand.GUARD ? findGuardTarget(owner, level) : null;
        if (hostile != null && canAttack(owner, hostile)) {
            steerTo(clone, hostile.position(), 1.18D, 2.2D);
            // 6.25 is 2.5 squared, so a clone hits from within 2.5 blocks. The damage is credited
            // to the owner as a player attack, and the clone waits 14 ticks before it can hit
            // again.
            if (clone.distanceToSqr(hostile) <= 6.25D && clone.attackCooldown() == 0) {
                float damage = hasNode(owner, "splinter.coordinated_assault") ? 3.5F : 2.5F;
                hostile.hurtServer(level, level.damageSources().playerAttack(owner), damage);
                clone.swing(InteractionHand.MAIN_HAND);
                clone.setAttackCooldown(14);
            }
            return;
        }

        // Without a target, STAY and SCATTER walk to their anchors and REGROUP uses a tight
        // 1.25-block formation. FOLLOW and any other command use a 2.2-block formation with a
        // looser 2.0 stop distance.
        switch (command) {
            case STAY -> steerTo(clone, new Vec3(clone.anchorX(), clone.anchorY(), clone.anchorZ()), 0.90D, 0.8D);
            case SCATTER -> steerTo(clone, new Vec3(clone.anchorX(), clone.anchorY(), clone.anchorZ()), 1.05D, 1.0D);
            case REGROUP -> steerTo(clone, formationPoint(owner, clone.bodyIndex(), 1.25D), 1.25D, 1.1D);
            default -> steerTo(clone, formationPoint(owner, clone.bodyIndex(), 2.2D), 1.10D, 2.0D);
        }
    }

    /**
     * Ends the session with mergeHealth choosing between pooling clone health back and keeping
     * only the player's own health. The modifier is removed before the clamp, so health is bounded
     * by the full normal maximum and raised to at least 1. A dead player is left dead. A reset
     * sync is always sent, even when there was no session.
     */
    public static void clear(ServerPlayer player, boolean mergeHealth) {
        Session session = SESSIONS.remove(player.getUUID());
        ACTION_COOLDOWNS.remove(player.getUUID());
        if (session != null) {
            float health = mergeHealth ? totalHealth(player, session) : player.getHealth();
            for (SplinterCloneEntity clone : List.copyOf(session.clones)) {
                clone.discard();
            }
            session.clones.clear();
            removeCapacityModifier(player);
            if (player.isAlive()) {
                player.setHealth(Math.min(Math.max(1.0F, health), player.getMaxHealth()));
            }
        } else {
            removeCapacityModifier(player);
        }
        sync(player, null);
    }

    /**
     * Prunes first so the count includes only living, unremoved clones.
     */
    public static int activeCloneCount(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return 0;
        }
        prune(session);
        return session.clones.size();
    }

    /**
     * With no session, reports one body holding the player's own health and maximum under FOLLOW.
     */
    public static DebugSnapshot debugSnapshot(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return new DebugSnapshot(1, maximumBodies(player), player.getHealth(),
                    player.getMaxHealth(), SplinterCommand.FOLLOW);
        }
        prune(session);
        return new DebugSnapshot(session.bodyCount(), maximumBodies(player),
                totalHealth(player, session), session.biologicalCapacity, session.command);
    }

    /**
     * Cooldowns are decremented and expired entries dropped before any player is processed.
     */
    private static void tickServer(MinecraftServer server) {
        ACTION_COOLDOWNS.replaceAll((id, ticks) -> ticks - 1);
        ACTION_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= 0);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Session session = SESSIONS.get(player.getUUID());
            // A player without a session who has lost the power keeps no stray capacity modifier.
            if (session == null) {
                if (!ModPowers.hasSplinterPower(player)) {
                    removeCapacityModifier(player);
                }
                continue;
            }
            prune(session);
            // Computed before the power check, but a player who can no longer use the power is
            // cleared without pooling. Only otherwise does a dimension mismatch pool every clone
            // back into the player.
            boolean wrongDimension = session.clones.stream()
                    .anyMatch(clone -> clone.level() != player.level());

            if (!canUse(player)) {
                clear(player, false);
                continue;
            }
            if (wrongDimension) {
                mergeAllInternal(player, session, true);
                continue;
            }
            // All clones died or were pruned, so the session ends and the player's full maximum
            // returns.
            if (session.clones.isEmpty()) {
                SESSIONS.remove(player.getUUID());
                removeCapacityModifier(player);
                sync(player, null);
                continue;
            }

            // Retargets every 10 ticks, offset by the player's entity id so different players
            // search on different ticks. preferLook is false, so a still-valid current target is
            // kept.
            if (session.command == SplinterCommand.ATTACK
                    && (server.getTickCount() + player.getId()) % 10 == 0) {
                session.targetUuid = selectAttackTarget(
                        player, player.level(), session.targetUuid, false
                );
            }

            // Periodic sync on every fourth player tick keeps the client's pooled health current
            // between action-driven syncs.
            if ((player.tickCount & 3) == 0) {
                sync(player, session);
            }
        }
    }

    /**
     * Acts only while the dead clone is still listed, so a clone already pruned is not handled
     * twice. Its health is not returned: the survivors keep their own health while each body's cap
     * grows. Example: pool 20, three bodies at cap 6.67 each; one dies, so two bodies remain at
     * cap 10 each.
     */
    private static void onCloneDeath(SplinterCloneEntity clone) {
        UUID ownerId = clone.ownerUuid();
        Session session = ownerId == null ? null : SESSIONS.get(ownerId);
        if (session == null || !session.clones.remove(clone)) {
            return;
        }

        ServerPlayer owner = clone.level() instanceof ServerLevel level ? clone.owner(level) : null;
        if (owner == null) {
            return;
        }
        updateCapacitiesPreservingHealth(owner, session);
        owner.sendSystemMessage(Component.translatable("compoundvmod.splinter.body_lost"), true);
        // The last clone's death ends the multi-body state, so the client gets a single-body sync.
        sync(owner, session.clones.isEmpty() ? null : session);
    }

    /**
     * Needs a living clone and the "splinter.instinctive_transfer" node. The player moves into the
     * healthiest clone's place and facing, takes its health (at least 1), and that clone is
     * consumed. The remaining bodies' caps then grow while their health stays as it was.
     */
    private static boolean tryInstinctiveTransfer(ServerPlayer player) {
        Session session = activeSession(player);
        if (session == null || !hasNode(player, "splinter.instinctive_transfer")) {
            return false;
        }

        SplinterCloneEntity survivor = session.clones.stream()
                .filter(LivingEntity::isAlive)
                .max(Comparator.comparingDouble(LivingEntity::getHealth))
                .orElse(null);
        if (survivor == null) {
            return false;
        }

        Vec3 destination = survivor.position();
        float yRot = survivor.getYRot();
        float xRot = survivor.getXRot();
        float inheritedHealth = Math.max(1.0F, survivor.getHealth());
        session.clones.remove(survivor);
        survivor.discard();

        // Same-level teleport with no relative flags, so the position and rotation are absolute.
        player.teleportTo(player.level(), destination.x, destination.y, destination.z,
                Set.of(), yRot, xRot, false);
        player.setHealth(inheritedHealth);
        updateCapacitiesPreservingHealth(player, session);
        player.sendSystemMessage(Component.translatable("compoundvmod.splinter.instinctive_transfer"), true);
        burst(player.level(), destination.add(0.0D, 1.0D, 0.0D));
        sync(player, session.clones.isEmpty() ? null : session);
        return true;
    }

    /**
     * The pool is totalled while the target is still listed, so its health returns before
     * redistribution. Example: pool 20, player 4 and clone 9, total 13. With no clones left,
     * redistributeEvenly ends the session and sets the player to min(13, 20) = 13.
     */
    private static void mergeClone(ServerPlayer player, Session session, SplinterCloneEntity target) {
        float health = totalHealth(player, session);
        Vec3 position = target.position();
        session.clones.remove(target);
        target.discard();

        redistributeEvenly(player, session, health);
        burst(player.level(), position.add(0.0D, 1.0D, 0.0D));
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.8F, 0.85F);
        sync(player, session.clones.isEmpty() ? null : session);
    }

    /**
     * Like clear, but it leaves cooldowns alone and plays a burst. Health is clamped to between 1
     * and the restored full maximum after the modifier is removed.
     */
    private static void mergeAllInternal(ServerPlayer player, Session session, boolean recoverHealth) {
        float health = recoverHealth ? totalHealth(player, session) : player.getHealth();
        for (SplinterCloneEntity clone : List.copyOf(session.clones)) {
            clone.discard();
        }
        session.clones.clear();
        SESSIONS.remove(player.getUUID());
        removeCapacityModifier(player);
        player.setHealth(Math.min(Math.max(1.0F, health), player.getMaxHealth()));
        burst(player.level(), player.position().add(0.0D, 1.0D, 0.0D));
        sync(player, null);
    }

    /**
     * Every position, velocity, health and rotation value is captured before either teleport,
     * since moving one body first would overwrite the values the other needs. Each health is
     * clamped to the receiving body's maximum. Fall distance is reset on both bodies so the swap
     * doesn't carry a pending fall onto the other body.
     */
    private static void swapBodies(ServerPlayer player, SplinterCloneEntity clone) {
        ServerLevel level = player.level();
        Vec3 playerPosition = player.position();
        Vec3 clonePosition = clone.position();
        Vec3 playerVelocity = player.getDeltaMovement();
        Vec3 cloneVelocity = clone.getDeltaMovement();
        float playerHealth = player.getHealth();
        float cloneHealth = clone.getHealth();
        float playerYRot = player.getYRot();
        float playerXRot = player.getXRot();
        float cloneYRot = clone.getYRot();
        float cloneXRot = clone.getXRot();

        player.stopRiding();
        clone.stopRiding();
        clone.teleportTo(playerPosition.x, playerPosition.y, playerPosition.z);
        clone.setYRot(playerYRot);
        clone.setXRot(playerXRot);
        clone.setYHeadRot(playerYRot);
        clone.setDeltaMovement(playerVelocity);
        clone.setHealth(Math.min(playerHealth, clone.getMaxHealth()));

        player.teleportTo(level, clonePosition.x, clonePosition.y, clonePosition.z,
                Set.of(), cloneYRot, cloneXRot, false);
        player.setDeltaMovement(cloneVelocity);
        player.setHealth(Math.min(cloneHealth, player.getMaxHealth()));
        player.resetFallDistance();
        clone.resetFallDistance();
    }

    /**
     * The cap is pool / bodies, and the total is clamped to between 1 and the pool before being
     * split evenly. Example: pool 20, three bodies, 15 health: cap 6.67 and each body gets 5. The
     * player's cap is applied before setHealth so the new value fits, and clones are renumbered
     * 1..n in list order.
     */
    private static void redistributeEvenly(ServerPlayer player, Session session, float biologicalHealth) {
        prune(session);
        int bodies = session.bodyCount();
        float cap = session.biologicalCapacity / bodies;
        float total = Math.min(Math.max(1.0F, biologicalHealth), session.biologicalCapacity);
        float each = Math.min(cap, total / bodies);
        applyPlayerCapacity(player, cap);
        player.setHealth(Math.max(1.0F, each));

        for (int i = 0; i < session.clones.size(); i++) {
            SplinterCloneEntity clone = session.clones.get(i);
            clone.setBodyIndex(i + 1);
            clone.setBodyCapacity(cap);
            clone.setHealth(Math.max(1.0F, each));
        }

        // Reached when no clones survive the prune; the player keeps the whole clamped total,
        // bounded by their restored maximum.
        if (session.clones.isEmpty()) {
            SESSIONS.remove(player.getUUID());
            removeCapacityModifier(player);
            player.setHealth(Math.min(total, player.getMaxHealth()));
        }
    }

    /**
     * Recomputes caps for the current body count without moving health between bodies. Only the
     * player's health is clamped to the new cap; clone health is not set here.
     */
    private static void updateCapacitiesPreservingHealth(ServerPlayer player, Session session) {
        prune(session);
        if (session.clones.isEmpty()) {
            SESSIONS.remove(player.getUUID());
            removeCapacityModifier(player);
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            return;
        }

        float cap = session.biologicalCapacity / session.bodyCount();
        applyPlayerCapacity(player, cap);
        player.setHealth(Math.min(player.getHealth(), cap));
        for (int i = 0; i < session.clones.size(); i++) {
            SplinterCloneEntity clone = session.clones.get(i);
            clone.setBodyIndex(i + 1);
            clone.setBodyCapacity(cap);
        }
    }

    /**
     * The old modifier is removed first so getMaxHealth reads the maximum without the split, and
     * the new offset is desired minus that value. Example: normal max 24, desired 10, so the
     * modifier adds -14.
     */
    private static void applyPlayerCapacity(ServerPlayer player, float desiredCapacity) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        health.removeModifier(BODY_CAPACITY_MODIFIER);
        double withoutSplinter = player.getMaxHealth();
        health.addOrUpdateTransientModifier(new AttributeModifier(
                BODY_CAPACITY_MODIFIER, desiredCapacity - withoutSplinter,
                AttributeModifier.Operation.ADD_VALUE
        ));
        // Keeps current health from exceeding a lowered maximum.
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
    }

    private static void removeCapacityModifier(ServerPlayer player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.removeModifier(BODY_CAPACITY_MODIFIER);
        }
    }

    /**
     * Sums the player's health and every living, unremoved clone's health, treating negatives as
     * 0, and caps the sum at the pool.
     */
    private static float totalHealth(ServerPlayer player, Session session) {
        float total = Math.max(0.0F, player.getHealth());
        for (SplinterCloneEntity clone : session.clones) {
            if (clone.isAlive() && !clone.isRemoved()) {
                total += Math.max(0.0F, clone.getHealth());
            }
        }
        return Math.min(total, session.biologicalCapacity);
    }

    /**
     * Returns null both when there is no session and when every clone is gone; in the second case
     * the session entry itself is left in the map.
     */
    private static @Nullable Session activeSession(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return null;
        }
        prune(session);
        return session.clones.isEmpty() ? null : session;
    }

    private static void prune(Session session) {
        // A clone counts as a body only while it is alive and still in the world.
        session.clones.removeIf(clone -> clone.isRemoved() || !clone.isAlive());
    }

    /**
     * Each node check is independent and later ones win, so the result is 2 to 5, and
     * "splinter.fifth_body" alone already gives 5.
     */
    private static int maximumBodies(ServerPlayer player) {
        int maximum = 2;
        if (hasNode(player, "splinter.third_body")) {
            maximum = 3;
        }
        if (hasNode(player, "splinter.fourth_body")) {
            maximum = 4;
        }
        if (hasNode(player, "splinter.fifth_body")) {
            maximum = 5;
        }
        return maximum;
    }

    /**
     * Every action, clone tick and server tick relies on this check; a failure on the server tick
     * clears the session.
     */
    private static boolean canUse(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && ModPowers.hasSplinterPower(player)
                && !PowerSuppressionHandler.isSuppressed(player)
                && !InkPowerHandler.blocksPowers(player);
    }

    private static boolean hasNode(ServerPlayer player, String node) {
        return PowerProgression.hasNode(player, node);
    }

    private static boolean onCooldown(ServerPlayer player) {
        return ACTION_COOLDOWNS.getOrDefault(player.getUUID(), 0) > 0;
    }

    /**
     * In this cos/sin form, yaw + 90° points where the player faces, so the first candidate is
     * 1.25 blocks straight ahead. Each later try turns 45° further. Integer division moves
     * attempts 4 to 7 out to 1.70 blocks. The first 0.6 by 1.8 box with no collision wins, else
     * the clone spawns 0.1 above the player.
     */
    private static Vec3 findSpawnPosition(ServerPlayer player, int bodyIndex) {
        double baseAngle = Math.toRadians(player.getYRot() + 90.0F);
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = baseAngle + attempt * (Math.PI / 4.0D);
            double distance = 1.25D + (attempt / 4) * 0.45D;
            Vec3 candidate = player.position().add(
                    Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance
            );
            AABB box = new AABB(
                    candidate.x - 0.30D, candidate.y, candidate.z - 0.30D,
                    candidate.x + 0.30D, candidate.y + 1.8D, candidate.z + 0.30D
            );
            if (player.level().noCollision(box)) {
                return candidate;
            }
        }
        return player.position().add(0.0D, 0.1D, 0.0D);
    }

    /**
     * Relative to the facing direction, body i sits at 60 + 42·i degrees, so bodies 1 to 4 fan out
     * at 102°, 144°, 186° and 228° around the owner's back.
     */
    private static Vec3 formationPoint(ServerPlayer owner, int bodyIndex, double radius) {
        double angle = Math.toRadians(owner.getYRot() + 150.0D + bodyIndex * 42.0D);
        return owner.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    /**
     * Spaces anchors evenly on a ring at the owner's height, starting on the +X axis; two clones
     * get 0° and 180°. The radius is 7 with "splinter.tactical_scatter", otherwise 4.5.
     */
    private static void configureScatterAnchors(ServerPlayer owner, Session session) {
        double radius = hasNode(owner, "splinter.tactical_scatter") ? 7.0D : 4.5D;
        for (int i = 0; i < session.clones.size(); i++) {
            double angle = Math.PI * 2.0D * i / Math.max(1, session.clones.size());
            SplinterCloneEntity clone = session.clones.get(i);
            clone.setAnchor(
                    owner.getX() + Math.cos(angle) * radius,
                    owner.getY(),
                    owner.getZ() + Math.sin(angle) * radius
            );
        }
    }

    /**
     * Keeps issuing path requests until the clone is within stopDistance, then halts it so it
     * doesn't jitter around the exact point.
     */
    private static void steerTo(SplinterCloneEntity clone, Vec3 destination, double speed, double stopDistance) {
        if (clone.position().distanceToSqr(destination) > stopDistance * stopDistance) {
            clone.getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
        } else {
            clone.getNavigation().stop();
        }
    }

    /**
     * Each candidate's score is the cosine between the look vector and the direction to its eyes,
     * minus 0.002 per block, and it must beat 0.84. Example: a target dead ahead at 10 blocks
     * scores 0.98, while one at 24 blocks must lie within about 27° of the look vector. Candidates
     * are any attackable living entity, not only enemies.
     */
    private static @Nullable UUID findLookTarget(ServerPlayer player, double range) {
        LivingEntity best = null;
        double bestScore = 0.84D;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();

        for (LivingEntity target : player.level().getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(range),
                candidate -> canAttack(player, candidate)
        )) {
            Vec3 toTarget = target.getEyePosition().subtract(eye);
            double distance = toTarget.length();
            if (distance > 0.01D && distance <= range) {
                double score = look.dot(toTarget.scale(1.0D / distance)) - distance * 0.002D;
                if (score > bestScore) {
                    bestScore = score;
                    best = target;
                }
            }
        }
        return best == null ? null : best.getUUID();
    }

    /**
     * A clone must be within about 26° of the look direction (cosine above 0.90), with no distance
     * penalty; the most centred clone wins.
     */
    private static @Nullable SplinterCloneEntity findLookClone(
            ServerPlayer player, Session session, double range
    ) {
        SplinterCloneEntity best = null;
        double bestScore = 0.90D;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        for (SplinterCloneEntity clone : session.clones) {
            if (!clone.isAlive()) {
                continue;
            }
            Vec3 toClone = clone.getEyePosition().subtract(eye);
            double distance = toClone.length();
            if (distance > 0.01D && distance <= range) {
                double score = look.dot(toClone.scale(1.0D / distance));
                if (score > bestScore) {
                    bestScore = score;
                    best = clone;
                }
            }
        }
        return best;
    }

    /**
     * Yields null for an unknown UUID, a non-living entity or a dead one, which makes the stored
     * target lapse.
     */
    private static @Nullable LivingEntity resolveTarget(ServerLevel level, @Nullable UUID targetUuid) {
        if (targetUuid == null) {
            return null;
        }
        Entity entity = level.getEntity(targetUuid);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * Boxes 9 blocks around the owner and keeps only Enemy instances, choosing the one nearest the
     * owner.
     */
    private static @Nullable LivingEntity findGuardTarget(ServerPlayer owner, ServerLevel level) {
        return level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                owner.getBoundingBox().inflate(9.0D),
                target -> target instanceof Enemy && canAttack(owner, target)
        ).stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
    }

    /**
     * Tries, in order, the looked-at entity (only when preferLook), the current target, the
     * owner's last victim, then the owner's last attacker. The last three must be attackable and
     * within 36 blocks. If none qualifies, the nearest Enemy within the 24-block box is used, else
     * null.
     */
    private static @Nullable UUID selectAttackTarget(
            ServerPlayer owner, ServerLevel level, @Nullable UUID currentTarget, boolean preferLook
    ) {
        if (preferLook) {
            UUID looked = findLookTarget(owner, TARGET_RANGE);
            if (looked != null) {
                return looked;
            }
        }
        LivingEntity current = resolveTarget(level, currentTarget);
        if (current != null && canAttack(owner, current)
                && owner.distanceToSqr(current) <= 1296.0D) {
            return current.getUUID();
        }

        LivingEntity attacked = owner.getLastHurtMob();
        if (attacked != null && canAttack(owner, attacked)
                && owner.distanceToSqr(attacked) <= 1296.0D) {
            return attacked.getUUID();
        }

        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker != null && canAttack(owner, attacker)
                && owner.distanceToSqr(attacker) <= 1296.0D) {
            return attacker.getUUID();
        }

        return level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                owner.getBoundingBox().inflate(TARGET_RANGE),
                target -> target instanceof Enemy && canAttack(owner, target)
        ).stream().min(Comparator.comparingDouble(owner::distanceToSqr))
                .map(Entity::getUUID).orElse(null);
    }

    /**
     * Excludes the owner, dead entities, spectators and the owner's own clones; clones of other
     * players stay attackable.
     */
    private static boolean canAttack(ServerPlayer owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target instanceof SplinterCloneEntity clone && clone.belongsTo(owner.getUUID())) {
            return false;
        }
        return true;
    }

    /**
     * Shared merge and switch effect.
     */
    private static void burst(ServerLevel level, Vec3 position) {
        level.sendParticles(ParticleTypes.POOF, position.x, position.y, position.z,
                18, 0.35D, 0.65D, 0.35D, 0.05D);
        level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z,
                8, 0.25D, 0.55D, 0.25D, 0.015D);
    }

    // Draws a trail of flesh particles from the player to the new clone, then a burst at the clone.
    private static void splitBurst(ServerLevel level, Vec3 origin, Vec3 clonePosition) {
        Vec3 destination = clonePosition.add(0.0D, 0.9D, 0.0D);
        Vec3 delta = destination.subtract(origin);
        // Steps 0 through 5 place six puffs, including both endpoints.
        for (int step = 0; step <= 5; step++) {
            Vec3 point = origin.add(delta.scale(step / 5.0D));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            ModBlocks.FLESH_BLOCK.defaultBlockState()),
                    point.x, point.y, point.z, 5, 0.16D, 0.28D, 0.16D, 0.045D);
        }
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                destination.x, destination.y, destination.z, 8, 0.24D, 0.42D, 0.24D, 0.035D);
        level.sendParticles(ParticleTypes.POOF,
                destination.x, destination.y, destination.z, 9, 0.25D, 0.48D, 0.25D, 0.025D);
    }

    /**
     * Skips clients that cannot receive the payload. Without an active session or power, it
     * reports one body, FOLLOW and the player's own health; otherwise it reports the pooled total
     * against the pool size.
     */
    private static void sync(ServerPlayer player, @Nullable Session session) {
        if (!ServerPlayNetworking.canSend(player, SplinterSyncPayload.TYPE)) {
            return;
        }
        if (session == null || session.clones.isEmpty() || !ModPowers.hasSplinterPower(player)) {
            ServerPlayNetworking.send(player, new SplinterSyncPayload(
                    ModPowers.hasSplinterPower(player), 1, maximumBodies(player),
                    SplinterCommand.FOLLOW.ordinal(), player.getHealth(), player.getMaxHealth()
            ));
            return;
        }
        ServerPlayNetworking.send(player, new SplinterSyncPayload(
                true, session.bodyCount(), maximumBodies(player), session.command.ordinal(),
                totalHealth(player, session), session.biologicalCapacity
        ));
    }

    /**
     * Read-only view of a player's split state; when no session exists, biologicalHealth is just
     * the player's own health.
     */
    public record DebugSnapshot(
            int bodies, int maximumBodies, float biologicalHealth,
            float biologicalCapacity, SplinterCommand command
    ) {
    }

    /**
     * The pool is fixed at the first split and never changes afterwards. Clone list order sets
     * each clone's body index (position + 1), and targetUuid is assigned only when entering ATTACK
     * or during ATTACK retargeting.
     */
    private static final class Session {
        private final float biologicalCapacity;
        private final List<SplinterCloneEntity> clones = new ArrayList<>();
        private SplinterCommand command = SplinterCommand.FOLLOW;
        private @Nullable UUID targetUuid;

        private Session(float biologicalCapacity) {
            this.biologicalCapacity = biologicalCapacity;
        }

        /**
         * The player counts as one body, so a session with k clones has k + 1 bodies.
         */
        private int bodyCount() {
            return clones.size() + 1;
        }
    }
}
