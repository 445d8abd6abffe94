/*
 * Tracks precision hits on mobs in a static MARKS map. Once enough hits land from one player
 * within MARK_LIFE ticks, the mob is placed in a timed bind in BINDS. tick() must run every server
 * tick to damp bound mobs, announce the lock after the wrap phase and resolve the bind into a
 * lethal takedown. Both maps are keyed by target UUID and shared across all players. release,
 * forget and clearAll restore each mob before dropping its entry. Clients get NeonCombatPayload
 * kind 3 events with state 0 marked, 1 bound, 2 locked, 3 resolved and 4 broken.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Precision marks that build up to a timed restraint ending in a takedown. */
final class NeonRestraint {
    /**
     * A bind sends its locked event after wrap ticks and resolves after wrap + hold: 34 ticks
     * normally, 18 when quick.
     */
    static final int WRAP = 10;
    static final int HOLD = 24;
    static final int QUICK_WRAP = 6;
    static final int QUICK_HOLD = 12;
    /**
     * A mark chain restarts if more than 100 ticks pass between hits.
     */
    static final int MARK_LIFE = 100;

    enum Outcome { NONE, MARKED, BOUND, HOBBLED }

    private record Mark(UUID owner, int hits, int required, long last) {
    }

    /**
     * Holds the level captured at creation, so a target or owner changing level ends the bind.
     * noAi keeps the target's original flag for restore. Suspended binds resolve at resolveAt
     * instead of after wrap + hold.
     */
    private static final class Bind {
        final Mob target;
        final ServerPlayer owner;
        final ServerLevel level;
        final long start;
        final int wrap;
        final int hold;
        final boolean noAi;
        final boolean suspended;
        final long resolveAt;
        boolean locked;

        Bind(Mob target, ServerPlayer owner, long start, boolean quick) {
            this(target, owner, start, quick, false, -1L);
        }

        Bind(Mob target, ServerPlayer owner, long start, boolean quick,
             boolean suspended, long resolveAt) {
            this.target = target;
            this.owner = owner;
            this.level = owner.level();
            this.start = start;
            this.wrap = quick ? QUICK_WRAP : WRAP;
            this.hold = quick ? QUICK_HOLD : HOLD;
            this.noAi = target.isNoAi();
            this.suspended = suspended;
            this.resolveAt = resolveAt;
        }

        /**
         * Example: a quick, non-suspended bind started at tick 100 is due at tick 118.
         */
        boolean due(long now) {
            return suspended ? now >= resolveAt : now - start >= wrap + hold;
        }
    }

    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    private static final Map<UUID, Bind> BINDS = new HashMap<>();

    private NeonRestraint() {
    }

    /**
     * Example: 40 max health with 10 armor scores 40 * 1.4 = 56, and ceil(56 / 24) = 3. One red
     * combo hit lowers that to 2. The result is always 1 to 4, and negative inputs count as 0.
     */
    static int required(float maxHealth, int armor, int redComboHits) {
        double score = maxHealth * (1.0D + Math.max(0, armor) * 0.04D);
        return Math.clamp((int) Math.ceil(score / 24.0D) - Math.max(0, redComboHits), 1, 4);
    }

    static boolean bound(LivingEntity target) {
        return BINDS.containsKey(target.getUUID());
    }

    /**
     * A chain continues only for the same owner within MARK_LIFE; otherwise it restarts at 1. When
     * hits reach the requirement, the mark is removed before binding, so a refused bind returns
     * MARKED and the next hit starts a new chain.
     */
    static Outcome precision(ServerPlayer owner, LivingEntity target, Vec3 direction,
                             int redComboHits, long now) {
        if (bound(target)) {
            return Outcome.NONE;
        }
        if (!(target instanceof Mob mob) || NeonAnatomy.takedownImmune(target)) {
            NeonHitReaction.apply(target, direction, NeonHitReaction.Kind.HOBBLE);
            NeonHitReaction.hobble(target, 60, 1);
            return Outcome.HOBBLED;
        }
        Mark old = MARKS.get(target.getUUID());
        boolean sameChain = old != null && old.owner.equals(owner.getUUID())
                && now - old.last <= MARK_LIFE;
        int required = required(target.getMaxHealth(), target.getArmorValue(), redComboHits);
        int hits = (sameChain ? old.hits : 0) + 1;
        NeonHitReaction.apply(target, direction, NeonHitReaction.Kind.HOBBLE);
        if (hits < required) {
            // Stale marks are pruned here only once the map reaches 256 entries; the periodic
            // sweep in tick() handles the rest.
            if (MARKS.size() >= 256) {
                MARKS.entrySet().removeIf(entry -> now - entry.getValue().last > MARK_LIFE);
            }
            MARKS.put(target.getUUID(), new Mark(owner.getUUID(), hits, required, now));
            NeonHitReaction.hobble(target, 50, hits);
            event(owner, mob, 0, NeonCombatPayload.markFlags(hits, required, false));
            return Outcome.MARKED;
        }
        MARKS.remove(target.getUUID());
        return bind(owner, mob, now, false) ? Outcome.BOUND : Outcome.MARKED;
    }

    /**
     * Refuses a target that is already bound, a dead target, or any bind beyond 64. unfreeze runs
     * before the Bind is built, so the saved noAi flag reflects the state after unfreezing. The
     * gravity and AI flags are stored in the attachment before AI is disabled.
     */
    static boolean bind(ServerPlayer owner, Mob target, long now, boolean quick) {
        if (BINDS.containsKey(target.getUUID()) || BINDS.size() >= 64 || !target.isAlive()) {
            return false;
        }
        NeonPowerHandler.unfreeze(target);
        Bind state = new Bind(target, owner, now, quick);
        BINDS.put(target.getUUID(), state);
        target.setAttached(NeonStasisMemory.TYPE, new NeonStasisMemory(target.isNoGravity(), state.noAi));
        target.setNoAi(true);
        target.getNavigation().stop();
        target.setTarget(null);
        NeonSounds.layer(owner, NeonSounds.Cue.SUBDUE, target.position(), 0.55F, 1.15F);
        event(owner, target, 1, NeonCombatPayload.markFlags(0, 0, quick));
        return true;
    }

    static boolean bindSuspended(ServerPlayer owner, Mob target, long now, long resolveAt) {
        if (BINDS.containsKey(target.getUUID()) || BINDS.size() >= 64 || !target.isAlive()) {
            return false;
        }
        // Example: now 200 with resolveAt 203 resolves at 206, because a suspended bind lasts at
        // least 6 ticks. It is always quick and plays no sound.
        Bind state = new Bind(target, owner, now, true, true, Math.max(now + 6L, resolveAt));
        BINDS.put(target.getUUID(), state);
        // Suspended binds leave NoAI untouched; restore() unfreezes the target instead.
        target.getNavigation().stop();
        target.setTarget(null);
        event(owner, target, 1, NeonCombatPayload.markFlags(0, 0, true));
        return true;
    }

    /**
     * A vanished target is restored without an event, while a lost owner also sends state 4.
     */
    static void tick(MinecraftServer server) {
        if (BINDS.isEmpty() && MARKS.isEmpty()) {
            return;
        }
        BINDS.values().removeIf(state -> {
            long now = state.level.getGameTime();
            long age = now - state.start;
            if (!state.target.isAlive() || state.target.isRemoved() || state.target.level() != state.level) {
                restore(state);
                return true;
            }
            if (!state.owner.isAlive() || state.owner.hasDisconnected() || state.owner.level() != state.level) {
                restore(state);
                event(state.owner, state.target, 4, 0);
                return true;
            }
            if (!state.suspended) {
                // Keeps 35% of horizontal motion and cancels any upward motion. hurtMarked flags
                // the changed velocity for syncing.
                Vec3 motion = state.target.getDeltaMovement();
                state.target.setDeltaMovement(motion.x * 0.35D, Math.min(motion.y, 0.0D), motion.z * 0.35D);
                state.target.hurtMarked = true;
            }
            state.target.getNavigation().stop();
            if (!state.locked && age >= state.wrap) {
                state.locked = true;
                event(state.owner, state.target, 2, 0);
            }
            if (state.due(now)) {
                resolve(state);
                return true;
            }
            return false;
        });
        // The mark sweep runs every 40 server ticks using overworld time. It also drops marks
        // stamped in the future, which would otherwise never expire.
        if (server.getTickCount() % 40 == 0) {
            long now = server.overworld().getGameTime();
            MARKS.values().removeIf(mark -> now - mark.last > MARK_LIFE || now < mark.last);
        }
    }

    /**
     * The target is restored before damage. The damage is its health plus four times its max
     * health plus 2. It only counts as a kill if the hurt call succeeds and the target is dead
     * afterward. The finally block makes endTakedownKill run even if the hurt call throws. Rewards
     * are granted only on a kill.
     */
    private static void resolve(Bind state) {
        Mob target = state.target;
        ServerPlayer owner = state.owner;
        restore(state);
        event(owner, target, 3, 0);
        boolean killed;
        ConduitPowerHandler.beginTakedownKill(target);
        try {
            killed = target.hurtServer(state.level,
                    owner.damageSources().source(ModDamageTypes.NEON_BOLT, owner),
                    target.getHealth() + target.getMaxHealth() * 4.0F + 2.0F)
                    && !target.isAlive();
        } finally {
            ConduitPowerHandler.endTakedownKill(target);
        }
        if (!killed) {
            return;
        }
        ConduitPowerHandler.recordTakedown(owner, target, true);
        PowerProgression.awardPowerXp(owner, ModEffects.CONDUIT, 5);
        NeonPowerHandler.rewardTakedown(owner, true);
    }

    /**
     * Suspended binds never saved AI state, so they are only unfrozen. Other binds get their
     * original NoAI flag back and lose the attachment.
     */
    private static void restore(Bind state) {
        if (state.suspended) {
            NeonPowerHandler.unfreeze(state.target);
            return;
        }
        state.target.setNoAi(state.noAi);
        state.target.removeAttached(NeonStasisMemory.TYPE);
    }

    static boolean suspendedBy(UUID owner, LivingEntity target) {
        Bind bind = BINDS.get(target.getUUID());
        return bind != null && bind.suspended && bind.owner.getUUID().equals(owner);
    }

    /**
     * Sends kind 3 with a line from the target's feet to the top of its bounding box.
     */
    private static void event(ServerPlayer owner, Mob target, int state, int flags) {
        Vec3 position = target.position();
        NeonPowerHandler.broadcast(owner, new NeonCombatPayload(
                3,
                owner.getId(),
                target.getId(),
                state,
                flags,
                position,
                position.add(0.0D, target.getBbHeight(), 0.0D),
                Vec3.ZERO,
                ConduitPowerHandler.karma(owner),
                0.0F));
    }

    /**
     * Ends every bind held by this owner, sending state 4 for each, and drops all of the owner's
     * marks.
     */
    static void release(ServerPlayer owner) {
        BINDS.values().removeIf(state -> {
            if (!state.owner.getUUID().equals(owner.getUUID())) {
                return false;
            }
            restore(state);
            event(state.owner, state.target, 4, 0);
            return true;
        });
        MARKS.values().removeIf(mark -> mark.owner.equals(owner.getUUID()));
    }

    /**
     * Drops the target's mark and bind without sending any event.
     */
    static void forget(UUID target) {
        MARKS.remove(target);
        Bind state = BINDS.remove(target);
        if (state != null) {
            restore(state);
        }
    }

    /**
     * Restores every bound mob before both maps are emptied.
     */
    static void clearAll() {
        BINDS.values().forEach(NeonRestraint::restore);
        BINDS.clear();
        MARKS.clear();
    }
}
