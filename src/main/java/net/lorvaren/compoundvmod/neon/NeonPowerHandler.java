/*
 * Runs a player power called Neon on the server. Three static maps hold the shared state: live
 * per-player Runtime objects, mobs held in stasis, and light sources that a drain has spent.
 * register hooks Fabric events so that each server tick runs tick for every player, moves or frees
 * held mobs, and now and then relights spent sources; death, level change, disconnect and shutdown
 * all go through clear. Client input arrives through handleNeonAction and handleAction, which
 * check canUse and isActive and then start drains, rushes, bolts, stasis casts or the ultimate on
 * the Runtime. save writes lasting state to a player attachment, and sync plus the beam, drain and
 * ultimate senders mirror it to nearby clients.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.NeonBeamPayload;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.network.NeonDrainPayload;
import net.lorvaren.compoundvmod.network.NeonMissilePayload;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.network.NeonUltimatePayload;
import net.lorvaren.compoundvmod.network.TraversalInputPayload;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static, so state lasts between ticks only in the three maps below and in the
 * player attachments that save writes.
 */
public final class NeonPowerHandler {
    /**
     * Action codes for handleAction. handleNeonAction maps HEAVY_RELEASE and CONTROL_RELEASE to
     * these two, which sit above the small codes used by the other switch cases.
     */
    public static final int HEAVY_RELEASE = 14;
    public static final int STASIS_RELEASE = 15;
    /**
     * Shortest rush in ticks. A stop that arrives within this window after runStarted is deferred
     * to runStarted + 4 through stopAt, and a failed rush request is retried by tick for up to
     * this many ticks after runBufferedAt.
     */
    static final int MIN_RUN_TICKS = 4;
    /**
     * Drain lengths in ticks; any QUICK_DRAIN stat above zero picks the shorter one.
     */
    private static final int DRAIN_TICKS = 24;
    private static final int QUICK_DRAIN_TICKS = 16;
    /**
     * How long a completed drain keeps its source spent; endDrain passes now plus one of these to
     * spend as readyAt.
     */
    private static final int DARK_TICKS = 180;
    private static final int QUICK_DARK_TICKS = 120;
    /**
     * Live per-player state. runtime creates entries on demand and clear removes them; when an
     * entry is missing, readers fall back to the stored attachment.
     */
    private static final Map<UUID, Runtime> RUNTIMES = new HashMap<>();
    /**
     * Mobs held in stasis, keyed by mob UUID. Each Frozen keeps the mob's gravity and AI flags
     * from before stasis so restore can put them back; freeze refuses new entries once 256 are
     * held.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Sources spent by completed drains, keyed by dimension and position, each with the block
     * state captured before it was darkened and the tick it may relight.
     */
    private static final Map<SourceKey, Dark> DARK = new HashMap<>();

    public static void register() {
        NeonMemory.register();
        NeonSounds.register();
        // freeze also writes the pre-stasis flags onto the mob as a NeonStasisMemory attachment. A
        // mob that loads still carrying it gets those flags back and loses the attachment, so it
        // is not left floating without AI when no FROZEN entry exists for it.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof Mob mob) {
                var saved = mob.getAttached(NeonStasisMemory.TYPE);
                if (saved != null) {
                    mob.setNoGravity(saved.gravity());
                    mob.setNoAi(saved.noAi());
                    mob.removeAttached(NeonStasisMemory.TYPE);
                }
            }
        });
        // Unloading ends stasis at once, so no FROZEN entry refers to an entity that no longer
        // ticks; restraint data for the entity is dropped as well.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            var f = FROZEN.remove(entity.getUUID());
            if (f != null) {
                restore(f);
            }
            NeonRestraint.forget(entity.getUUID());
        });
        // Order within each server tick: per-player ticks, the restraint tick, a relight pass
        // every 20 server ticks, then the pass over held mobs.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (var player : server.getPlayerList().getPlayers()) {
                tick(player);
            }
            NeonRestraint.tick(server);
            if (server.getTickCount() % 20 == 0) {
                relightSpentSources(server, false);
            }
            // Detonations are gathered during removeIf and run after it finishes, so their damage
            // and rewards happen outside the iteration over FROZEN; no more than 8 run per tick.
            var detonations = new ArrayList<Frozen>();
            FROZEN.values().removeIf(f -> {
                // An entry is kept while the mob lives in the same level, its end time has not
                // passed, and its owner can still use the power, is active and is in that level.
                // Otherwise the mob is restored and the entry dropped.
                if (f.entity.isAlive() && f.entity.level() == f.level && f.level.getGameTime() < f.until
                        && canUse(f.owner) && isActive(f.owner) && f.owner.level() == f.level) {
                    // With no anchor the mob rises 0.07 per tick until liftUntil, which freeze
                    // sets 5 ticks after the first freeze, and then hangs still. With an anchor it
                    // moves a quarter of the remaining gap each tick.
                    var drift = f.anchor == null
                            ? new Vec3(0, f.level.getGameTime() < f.liftUntil ? 0.07D : 0, 0)
                            : f.anchor.subtract(f.entity.position()).scale(0.25D);
                    // Drift speed is capped at 0.22 blocks per tick. For example, an anchor 2
                    // blocks away gives 0.5, which is scaled down to 0.22.
                    if (drift.lengthSqr() > 0.22D * 0.22D) {
                        drift = drift.normalize().scale(0.22D);
                    }
                    // If the moved box would overlap blocks, the mob is held still for this tick
                    // instead of being pushed into them.
                    if (!f.level.noCollision(f.entity, f.entity.getBoundingBox().move(drift))) {
                        drift = Vec3.ZERO;
                    }
                    f.entity.setDeltaMovement(drift);
                    // hurtMarked makes the server send the new velocity to clients this tick.
                    f.entity.hurtMarked = true;
                    return false;
                }
                restore(f);
                // Only a mob that died while held detonates, and only when its owner can still use
                // the power, is active, is in the same level and has the DETONATION stat.
                if (!f.entity.isAlive() && canUse(f.owner) && isActive(f.owner) && f.owner.level() == f.level
                        && stat(f.owner, NeonSkills.Stat.DETONATION) > 0D && detonations.size() < 8) {
                    detonations.add(f);
                }
                return true;
            });
            for (var f : detonations) {
                // Each detonation deals 4 damage within 2.5 blocks of the body and draws a beam
                // 2.5 blocks straight up.
                blast(f.owner, f.entity.position(), 2.5D, 4.0F);
                beam(f.owner, f.entity.position(), f.entity.position().add(0D, 2.5D, 0D), 8);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A joining player who can use the power gets a state packet at once; runtime may
            // build a fresh Runtime from the attachment here.
            if (canUse(handler.getPlayer())) {
                sync(handler.getPlayer(), runtime(handler.getPlayer()));
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                clear(player);
            }
        });
        // Death, level change and disconnect all use clear, which saves and ends every transient
        // effect; runtime later rebuilds the state against the new player object or level.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> clear(player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.getPlayer()));
        // Shutdown frees every held mob, including any whose owner is gone, and relights every
        // spent source by passing true to relightSpentSources.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (var player : server.getPlayerList().getPlayers()) {
                clear(player);
            }
            FROZEN.values().forEach(NeonPowerHandler::restore);
            FROZEN.clear();
            NeonRestraint.clearAll();
            RUNTIMES.clear();
            relightSpentSources(server, true);
        });
    }

    /**
     * Gate for using the power at all: a living player who is not a spectator, not riding
     * anything, has the CONDUIT effect and is not suppressed. A null player gives false.
     */
    private static boolean canUse(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && player.hasEffect(ModEffects.CONDUIT)
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    /**
     * Whether the power is switched on. Video mode or a missing CONDUIT effect count as off.
     * Without a Runtime the stored flag is read, so the answer holds across reloads.
     */
    public static boolean isActive(ServerPlayer player) {
        if (player == null || !player.hasEffect(ModEffects.CONDUIT) || ConduitVideoPowerHandler.isVideoMode(player)) {
            return false;
        }
        var runtime = RUNTIMES.get(player.getUUID());
        return runtime != null ? runtime.active : player.getAttachedOrCreate(NeonAttachments.TYPE).active();
    }

    /**
     * Live energy when a Runtime exists, otherwise the stored value.
     */
    public static int energy(ServerPlayer player) {
        var runtime = RUNTIMES.get(player.getUUID());
        return runtime != null ? runtime.energy : player.getAttachedOrCreate(NeonAttachments.TYPE).energy();
    }

    /**
     * Heavy charge exists only in the Runtime, so without one this reads 0.
     */
    public static int charge(ServerPlayer player) {
        var runtime = RUNTIMES.get(player.getUUID());
        return runtime == null ? 0 : runtime.charge;
    }

    /**
     * Returns the Runtime and replaces it when it belongs to an older ServerPlayer object or
     * another level. clear saves and resets the old one first, and the new one loads from the
     * attachment that save just wrote.
     */
    private static Runtime runtime(ServerPlayer player) {
        var runtime = RUNTIMES.get(player.getUUID());
        if (runtime != null && (runtime.player != player || runtime.level != player.level())) {
            clear(runtime.player);
            runtime = null;
        }
        if (runtime == null) {
            runtime = new Runtime(player);
            RUNTIMES.put(player.getUUID(), runtime);
        }
        return runtime;
    }

    /**
     * Turns the power off. An unfinished drain ends with no reward, transient actions reset,
     * traversal stops, state is saved and synced, and then every mob this player holds is let go.
     */
    public static void deactivate(ServerPlayer player) {
        var runtime = runtime(player);
        runtime.active = false;
        endDrain(player, runtime, false);
        resetTransient(runtime);
        NeonLightSpeedController.stop(player, runtime.traversal);
        save(player, runtime);
        sync(player, runtime);
        releaseStasis(player);
    }

    /**
     * Per-player tick. Early exits handle lost eligibility and video mode. After them it runs the
     * drain, rush and traversal, charge build-up, stasis, focus, ultimate, air strike, missiles
     * and firing. It then clamps resources, saves, and syncs every third tick or whenever phase or
     * running changed.
     */
    private static void tick(ServerPlayer player) {
        var runtime = RUNTIMES.get(player.getUUID());
        // When the player may not use the power, any Runtime is cleared. Losing the CONDUIT effect
        // also turns active off first. A stored active flag with no Runtime loads one here only so
        // that clear can save it as off.
        if (!canUse(player)) {
            if (runtime == null && !player.hasEffect(ModEffects.CONDUIT)
                    && player.getAttachedOrCreate(NeonAttachments.TYPE).active()) {
                runtime = runtime(player);
            }
            if (runtime != null) {
                if (!player.hasEffect(ModEffects.CONDUIT)) runtime.active = false;
                clear(player);
            }
            return;
        }
        // Video mode deactivates once if anything is still on or draining, then skips the rest of
        // the tick.
        if (ConduitVideoPowerHandler.isVideoMode(player)) {
            if (runtime != null && (runtime.active || runtime.drain != null)
                    || runtime == null && player.getAttachedOrCreate(NeonAttachments.TYPE).active()) deactivate(player);
            return;
        }
        // An inactive player with no Runtime costs nothing per tick; a Runtime is built only when
        // the stored flag says active.
        if (runtime == null) {
            if (!player.getAttachedOrCreate(NeonAttachments.TYPE).active()) return;
            runtime = runtime(player);
        }
        // A Runtime left over from an older player object or another level is cleared here and
        // rebuilt on a later call.
        if (runtime.level != player.level() || runtime.player != player) {
            clear(runtime.player);
            return;
        }
        long now = player.level().getGameTime();
        var input = ConduitTraversal.input(player);
        if (runtime.drain != null) drainTick(player, runtime, now);
        // Transient actions are dropped whenever input flag 8 is clear or the power is off, before
        // anything else reads them.
        if ((input.flags() & 8) == 0 || !runtime.active) resetTransient(runtime);
        if (!runtime.active) return;
        // Without ENDLESS a rush lasts 160 ticks. It then turns into a 10-tick coast, and a new
        // rush is blocked for 10 ticks.
        if (runtime.running && stat(player, NeonSkills.Stat.ENDLESS) == 0D && now - runtime.runStarted >= 160L) {
            runtime.running = false; runtime.coast = 10; runtime.runReady = now + 10L;
        }
        // Water ends both rushing and coasting and cancels any deferred stop.
        if (player.isInWater() && (runtime.running || runtime.coast > 0)) {
            runtime.running = false; runtime.coast = 0; runtime.stopAt = -1L;
        }
        // runEndedAt marks the tick running turned false; startRush uses it to skip the start
        // sound when a rush resumes within 20 ticks.
        if (runtime.wasRunning && !runtime.running) runtime.runEndedAt = now;
        runtime.wasRunning = runtime.running;
        // Air dashes recharge on the ground or in traversal phase 3.
        if (player.onGround() || runtime.traversal.phase == 3) runtime.airDashes = 0;
        if (runtime.boostTicks > 0) runtime.boostTicks--;
        // Boost: while running with the BOOST stat, a check every 5 ticks once boostReady has
        // passed grants BOOST-stat ticks of boost when a boost source is near. It also sets a
        // 100-tick cooldown and restores air dashes.
        if (runtime.running && stat(player, NeonSkills.Stat.BOOST) > 0D && now >= runtime.boostReady
                && now % 5L == 0L && NeonBoostSources.nearby(player.level(), player.position())) {
            runtime.boostTicks = (int) stat(player, NeonSkills.Stat.BOOST);
            runtime.boostReady = now + 100L;
            runtime.airDashes = 0;
        }
        // traversal.boost eases 15% of the way toward 1 each tick while boost lasts and toward 0
        // after it. From 0 it goes to 0.15, then 0.2775.
        runtime.traversal.boost += ((runtime.boostTicks > 0 ? 1F : 0F) - runtime.traversal.boost) * 0.15F;
        // Landing after falling faster than 0.48 per tick forces LANDING, but only from an idle
        // combo. lastVertical holds the previous tick's vertical movement for this test.
        if (player.onGround() && !runtime.wasGrounded && runtime.lastVertical < -0.48D
                && runtime.combo.action(now) == NeonComboState.Action.IDLE) runtime.combo.force(NeonComboState.Action.LANDING, now);
        runtime.wasGrounded = player.onGround();
        runtime.lastVertical = player.getKnownMovement().y;
        boolean jumpDown = (input.flags() & 1) != 0;
        // jumpPressedAt records the rising edge of the jump flag; the controller only counts a
        // jump within 4 ticks of it.
        if (jumpDown && !runtime.jumpWasDown) runtime.jumpPressedAt = now;
        runtime.jumpWasDown = jumpDown;
        // A buffered rush request retries every tick for up to MIN_RUN_TICKS; success clears the
        // buffer.
        if (now - runtime.runBufferedAt <= MIN_RUN_TICKS && !runtime.running && startRush(player, runtime, now)) runtime.runBufferedAt = -100L;
        // A deferred stop fires once its tick arrives and is then cleared.
        if (runtime.stopAt >= 0L && now >= runtime.stopAt) {
            runtime.stopAt = -1L;
            stopRush(player, runtime, now);
        }

        // Light-speed traversal runs while running or coasting with energy, out of water and with
        // the light_speed node; the else branch shuts it down otherwise.
        if ((runtime.running || runtime.coast > 0) && runtime.energy > 0 && !player.isInWater() && node(player, "conduit.light_speed")) {
            // Phase and surface normal from before the controller tick, used to spot transitions
            // below.
            int oldPhase = runtime.traversal.phase; var oldNormal = runtime.traversal.normal;
            boolean sprint = runtime.sprintLatched || (input.flags() & 4) != 0;
            boolean comboFree = runtime.combo.allows(NeonComboState.Action.PHOTON_START, now);
            // The controller gets move input, running and sprint state, a fresh jump press, and
            // whether an ascent is allowed: jumpReady passed, 5 energy, the neon_ascent node and a
            // free combo. Backward input goes in as the last flag. A true return is handled as an
            // ascent.
            boolean jumped = NeonLightSpeedController.tick(player, runtime.traversal, input.forward(), input.strafe(), runtime.running, sprint,
                    jumpDown && now - runtime.jumpPressedAt <= 4L && comboFree,
                    now >= runtime.jumpReady && runtime.energy >= 5 && node(player, "conduit.neon_ascent") && comboFree,
                    input.forward() < 0);
            // Entering phase 4 forces PHOTON_START and uses up the jump press.
            if (runtime.traversal.phase == 4 && oldPhase != 4) {
                runtime.combo.force(NeonComboState.Action.PHOTON_START, now);
                runtime.jumpPressedAt = -100L;
            }
            // An ascent costs 5 energy and has a 16-tick cooldown before the next one.
            if (jumped) {
                runtime.energy -= 5;
                runtime.jumpReady = now + 16L;
                runtime.jumpPressedAt = -100L;
                runtime.combo.force(NeonComboState.Action.PHOTON_ASCENT, now);
                launch(player, runtime);
            }
            if (runtime.traversal.hopped) {
                runtime.traversal.hopped = false;
                runtime.jumpPressedAt = -100L;
            }
            if (runtime.traversal.phase == 3 && oldPhase != 3) NeonSounds.play(player, NeonSounds.Cue.WALL_CONTACT);
            if (runtime.traversal.phase == 2 && oldPhase != 2) NeonSounds.play(player, NeonSounds.Cue.WALL_TRANSITION);
            // Two non-floor normals (y below 0.7) whose dot product is under 0.7, about 46 degrees
            // apart, count as a surface change. It opens surfaceOpenerUntil for 12 ticks.
            if (oldNormal.y < 0.7D && runtime.traversal.normal.y < 0.7D && oldNormal.dot(runtime.traversal.normal) < 0.7D) {
                runtime.surfaceOpenerUntil = now + 12L;
                NeonSounds.play(player, NeonSounds.Cue.WALL_TRANSITION);
            }
            if ((runtime.traversal.crestTicks > 0 || oldPhase == 3)) runtime.surfaceOpenerUntil = now + 10L;
            // Going from phase 3 into phase 5 without an ascent forces WALL_EXIT and draws a beam
            // along the exit velocity.
            if (!jumped && oldPhase == 3 && runtime.traversal.phase == 5) {
                runtime.combo.force(NeonComboState.Action.WALL_EXIT, now);
                beam(player, player.position().add(0D, 0.4D, 0D), player.position().add(runtime.traversal.velocity), 3);
            }
            // A coast counts down once per tick. It ends early in phase 1 once horizontal speed
            // drops below 0.05.
            if (!runtime.running) runtime.coast--;
            if (!runtime.running && runtime.coast > 0 && runtime.traversal.phase == 1
                    && runtime.traversal.velocity.horizontalDistanceSqr() < 0.05D * 0.05D) runtime.coast = 0;
            intercept(player, runtime, now);
            ConduitTraversal.publishMotion(player, 4, runtime.traversal.bank, runtime.traversal.acceleration);
            // Traversal costs one energy every 10 ticks, so a full 160-tick rush spends 16.
            if (now % 10L == 0L) runtime.energy--;
        } else {
            // Leaving traversal draws a short beam and records rushEndedAt. Running itself ends
            // here only once energy runs out.
            if (runtime.traversal.phase != 0) {
                beam(player, player.position().add(0D, 0.2D, 0D), player.position().add(player.getLookAngle().scale(0.2D)), 6);
                runtime.rushEndedAt = now;
            }
            NeonLightSpeedController.stop(player, runtime.traversal);
            if (runtime.energy <= 0) runtime.running = false;
            if (!runtime.running) runtime.sprintLatched = false;
        }

        // Heavy charge rises by HEAVY_RATE per tick up to 40 and releases on its own at 40. With a
        // rate of 3, starting from 1, it takes 13 ticks.
        if (runtime.charge > 0) {
            runtime.charge = Math.min(40, runtime.charge + (int) stat(player, NeonSkills.Stat.HEAVY_RATE));
            if (runtime.charge == 40) release(player, runtime);
        }
        // Stasis charge builds the same way, at STASIS_RATE, and casts on its own at 40.
        if (runtime.stasisCharge > 0) {
            runtime.stasisCharge = Math.min(40, runtime.stasisCharge + (int) stat(player, NeonSkills.Stat.STASIS_RATE));
            if (runtime.stasisCharge == 40) stasis(player, runtime);
        }

        if (runtime.cast != null) stasisTick(player, runtime);
        // Focus drains one per tick while focusing. Otherwise, every other tick it regains 1, plus
        // SPEED_LOADER while rushing faster than about 0.32 per tick, up to FOCUS_CAP.
        if (focusing(player, runtime)) runtime.focus--;
        else if (now % 2L == 0L) runtime.focus = Math.min((int) stat(player, NeonSkills.Stat.FOCUS_CAP),
                runtime.focus + 1 + (runtime.running && runtime.traversal.velocity.lengthSqr() > 0.1D ? (int) stat(player, NeonSkills.Stat.SPEED_LOADER) : 0));
        if (runtime.ultimateTicks > 0) ultimateTick(player, runtime);
        // An air strike lasts up to 80 ticks. It adds 0.12 of downward speed per tick down to -1.2
        // and keeps 98% of horizontal speed. On touching ground it hits for 6 within 2.8 blocks;
        // holding jump with 3 energy bounces the player up at 0.48.
        if (runtime.airStrikeTicks > 0) {
            runtime.airStrikeTicks--;
            Vec3 movement = player.getDeltaMovement();
            player.setDeltaMovement(movement.x * 0.98D, Math.max(-1.2D, movement.y - 0.12D), movement.z * 0.98D);
            player.hurtMarked = true;
            if (player.onGround()) {
                impact(player, player.position(), 2.8D, 6.0F);
                beam(player, player.position(), player.position().add(0D, 2.8D, 0D), 8);
                runtime.airStrikeTicks = 0;
                if ((input.flags() & 1) != 0 && runtime.energy >= 3) {
                    runtime.energy -= 3; player.setDeltaMovement(movement.x * 0.85D, 0.48D, movement.z * 0.85D);
                    player.hurtMarked = true; runtime.combo.force(NeonComboState.Action.PHOTON_ASCENT, now);
                } else runtime.combo.force(NeonComboState.Action.LANDING, now);
            }
        }
        if (runtime.salvo.activeCount() > 0) {
            // Karma is read once so every missile landing this tick uses the same profile.
            int karma = ConduitPowerHandler.karma(player);
            var flight = runtime.salvo.tick(player, karma, impact -> missileImpact(player, karma, impact, now),
                    () -> { NeonSounds.play(player, NeonSounds.Cue.MISSILE_LAUNCH); NeonSounds.play(player, NeonSounds.Cue.MISSILE_FLY); });
            // Flight payloads go to the player and to others within 96 blocks that can receive
            // them.
            if (flight != null) for (var other : player.level().players()) if ((other == player || other.distanceToSqr(player) < 96.0D * 96.0D) && ServerPlayNetworking.canSend(other, NeonMissilePayload.TYPE)) ServerPlayNetworking.send(other, flight);
        }
        combat(player, runtime, input, now);
        NeonMelee.tickBuffer(player, runtime, now);
        // Pressure resets 40 ticks after the last hit.
        if (now - runtime.lastHit > 40L) runtime.pressure = 0;
        // Clamping runs after every system has acted, so the gains and costs above never leave a
        // resource outside its stat-derived range when saved.
        runtime.energy = Math.clamp(runtime.energy, 0, capacity(player));
        runtime.heavy = Math.clamp(runtime.heavy, 0, (int) stat(player, NeonSkills.Stat.HEAVY_CAP));
        runtime.focus = Math.clamp(runtime.focus, 0, (int) stat(player, NeonSkills.Stat.FOCUS_CAP));
        save(player, runtime);
        // The state packet goes every 3 ticks, and at once on a phase or running change so clients
        // see starts and stops without lag.
        if (now % 3L == 0L || runtime.traversal.phase != runtime.syncedPhase || runtime.running != runtime.syncedRunning) sync(player, runtime);
        // Every 20 ticks, reward records older than 40 ticks are pruned; reward only looks back 30
        // ticks.
        if (now % 20L == 0L) runtime.rewardAt.entrySet().removeIf(entry -> entry.getValue() < now - 40L);
    }

    /**
     * The outcome depends on the karma profile. Good against a lockable target deals up to 3.5 but
     * leaves at least 1 health (health 3 takes 2), then restrains. Evil against a lockable target
     * at or below max(6, 24% of max health) executes it. Anything else takes 4, or 5 for evil,
     * plus a hit reaction. A MISSILE_BLAST stat adds an area blast at every impact, surface hits
     * included.
     */
    private static void missileImpact(ServerPlayer player, int karma, NeonMissileSalvo.Impact impact, long now) {
        var target = impact.target();
        var profile = NeonKarma.of(karma);
        if (target != null) {
            boolean lockable = NeonAnatomy.eligible(target) && !NeonAnatomy.takedownImmune(target);
            if (profile.good() && lockable) {
                float mercy = Math.min(3.5F, Math.max(0F, target.getHealth() - 1F));
                if (mercy > 0F) target.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), mercy);
                NeonRestraint.precision(player, target, impact.direction(), 0, now);
                reward(player, target, true);
            } else if (profile.evil() && lockable && target.getHealth() <= Math.max(6F, target.getMaxHealth() * 0.24F)) {
                NeonShot.execute(player, target, impact.position(), impact.direction());
            } else {
                if (target.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), profile.evil() ? 5F : 4F)) reward(player, target, false);
                NeonHitReaction.apply(target, impact.direction(), profile.evil() ? NeonHitReaction.Kind.HEAVY : NeonHitReaction.Kind.STAGGER);
            }
            NeonSounds.layer(player, NeonSounds.Cue.MISSILE_IMPACT_ENTITY, impact.position(), 0.7F, 1F);
        } else NeonSounds.layer(player, NeonSounds.Cue.MISSILE_IMPACT_SURFACE, impact.position(), 0.6F, 1F);
        double radius = stat(player, NeonSkills.Stat.MISSILE_BLAST);
        if (radius > 0D) blast(player, impact.position(), radius, 4.0F);
    }

    private static Vec3 palm(ServerPlayer player) {
        return NeonShot.palm(player, 0);
    }

    /**
     * Holding aim (flag 0x10) with FOCUS_UNLOCK and focus left keeps focusUntil two ticks ahead,
     * so focus lapses soon after aim input stops arriving. Dropping aim ends it with a sound. A
     * bolt fires on aim plus trigger, or on a press buffered in cadence.
     */
    private static void combat(ServerPlayer player, Runtime runtime, TraversalInputPayload input, long now) {
        boolean aim = (input.flags() & 0x10) != 0;
        boolean trigger = aim && (input.flags() & 0x20) != 0;
        if (aim && runtime.ultimateTicks == 0 && stat(player, NeonSkills.Stat.FOCUS_UNLOCK) > 0D && runtime.focus > 0) {
            if (runtime.focusUntil == 0L) NeonSounds.play(player, NeonSounds.Cue.FOCUS_START);
            runtime.focusUntil = now + 2L;
        } else if (!aim && runtime.focusUntil > 0L) {
            runtime.focusUntil = 0L; NeonSounds.play(player, NeonSounds.Cue.FOCUS_END);
        }
        if (trigger || runtime.cadence.buffered(now)) fire(player, runtime, now);
    }

    /**
     * Fires when cadence is ready, the neon_beam node is held and the combo allows BOLT. Interval
     * is 5 minus CADENCE and ULTRAVIOLENT, at least 2. Cost is max(1, 3 - BOLT_SAVING), plus
     * ULTRAVIOLENT, plus 1 for a rapid follow-up. With all three stats at 1 and a rapid shot,
     * interval is 3 and cost 2 + 1 + 1 = 4. Too little energy returns before begin, so nothing is
     * spent or interrupted.
     */
    private static void fire(ServerPlayer player, Runtime runtime, long now) {
        if (runtime.cadence.ready(now) && node(player, "conduit.neon_beam")
                && runtime.combo.allows(NeonComboState.Action.BOLT, now)) {
            int interval = Math.max(2, 5 - (int) stat(player, NeonSkills.Stat.CADENCE)
                    - (int) stat(player, NeonSkills.Stat.ULTRAVIOLENT));
            var karma = NeonKarma.of(ConduitPowerHandler.karma(player));
            int tier = karma.refireTier();
            int cost = Math.max(1, 3 - (int) stat(player, NeonSkills.Stat.BOLT_SAVING))
                    + (int) stat(player, NeonSkills.Stat.ULTRAVIOLENT) + (runtime.cadence.nextIsRapid(now, interval, tier) ? 1 : 0);
            if (runtime.energy < cost) return;
            begin(runtime, NeonComboState.Action.BOLT, now);
            runtime.energy -= cost;
            var shot = runtime.cadence.fire(now, interval, (int) stat(player, NeonSkills.Stat.CLIP), tier);
            NeonShot.bolt(player, runtime, shot, now);
            save(player, runtime);
        }
    }

    /**
     * Starts absorbing a live source. The first drain grants neon_core and shows a message. It
     * also sets active, so a drain is what switches the power on. Crystal sources give 60 energy
     * (85 quick), others 35 (50 quick), spread over 24 or 16 ticks.
     */
    private static void startDrain(ServerPlayer player, Runtime runtime, BlockPos pos, long now) {
        boolean first = !node(player, "conduit.neon_core");
        ConduitVideoPowerHandler.activateSmokeFromSource(player);
        if (first) PowerProgression.grantNode(player, ModEffects.CONDUIT, "conduit.neon_core");
        boolean quick = stat(player, NeonSkills.Stat.QUICK_DRAIN) > 0D;
        runtime.active = true;
        boolean crystal = NeonSources.crystal(player.level().getBlockState(pos));
        runtime.drain = new Drain(pos, Vec3.atCenterOf(pos), quick ? QUICK_DRAIN_TICKS : DRAIN_TICKS,
                crystal ? (quick ? 85 : 60) : (quick ? 50 : 35), crystal);
        NeonSounds.play(player, NeonSounds.Cue.DRAIN_START, pos, 0.7F, 1F);
        if (first) overlay(player, "compoundvmod.conduit.neon.absorbed");
        syncDrain(player, runtime, 0);
        save(player, runtime); sync(player, runtime);
    }

    private static void drainTick(ServerPlayer player, Runtime runtime, long now) {
        var drain = runtime.drain;
        if (drain == null) return;
        // A drain continues only while active, with no ultimate running, crouching on the ground,
        // out of water, without the sanguine swarm, and while the block is still a live source.
        if (!runtime.active || runtime.ultimateTicks > 0 || !player.isShiftKeyDown() || !player.onGround()
                || player.isInWater() || BloodPathHandler.sanguineSwarmActive(player)
                || !NeonSources.live(player.level().getBlockState(drain.pos))) {
            endDrain(player, runtime, false); return;
        }
        // Looking away for more than 6 ticks in a row ends the drain; one aimed tick resets the
        // count.
        if (aimedAt(player, drain)) drain.miss = 0;
        else if (++drain.miss > 6) { endDrain(player, runtime, false); return; }
        drain.age++;
        // Granted energy follows ceil(total * age / ticks), which spreads it evenly and reaches
        // the total on the last tick. For 35 over 24 ticks, age 1 gives 2 and age 2 gives 3, a
        // delta of 1; age 24 gives 35.
        int target = (int) Math.ceil(drain.total * Math.min(drain.age, drain.ticks) / (double) drain.ticks);
        int delta = Math.max(0, target - drain.pulled);
        drain.pulled = target;
        if (delta > 0) runtime.energy = Math.min(capacity(player), runtime.energy + delta);
        if (drain.age % 8 == 0) NeonSounds.play(player, NeonSounds.Cue.DRAIN_LOOP, drain.pos, 0.5F, 1F);
        // Completion is checked after this tick's energy is added, so the final share is paid
        // before endDrain.
        if (drain.age >= drain.ticks) { endDrain(player, runtime, true); return; }
        if (drain.age % 2 == 0) syncDrain(player, runtime, 0);
        if (drain.age % 3 == 0) sync(player, runtime);
    }

    /**
     * A completed drain grants heavy charges (2 for a crystal, 1 otherwise) and missiles (5 or 3)
     * up to their caps, refills boost, sets an 8- or 20-tick drain cooldown, and darkens the
     * source for 120 or 180 ticks. An aborted drain only moves drainReady at least 6 ticks out.
     */
    private static void endDrain(ServerPlayer player, Runtime runtime, boolean completed) {
        var drain = runtime.drain; if (drain == null) return;
        long now = player.level().getGameTime();
        boolean quick = stat(player, NeonSkills.Stat.QUICK_DRAIN) > 0D;
        if (completed) {
            runtime.heavy = Math.min((int) stat(player, NeonSkills.Stat.HEAVY_CAP), runtime.heavy + (drain.crystal ? 2 : 1));
            runtime.missiles = Math.min((int) stat(player, NeonSkills.Stat.MISSILE_CAP), runtime.missiles + (drain.crystal ? 5 : 3));
            runtime.boostTicks = (int) stat(player, NeonSkills.Stat.BOOST);
            if (runtime.boostTicks > 0) runtime.airDashes = 0;
            runtime.drainReady = now + (quick ? 8L : 20L); spend(player.level(), drain.pos, now + (quick ? QUICK_DARK_TICKS : DARK_TICKS));
            NeonSounds.play(player, NeonSounds.Cue.DRAIN_END, drain.pos, 0.75F, 1F);
        } else runtime.drainReady = Math.max(runtime.drainReady, now + 6L);
        // The last drain packet, stage 1 for complete or 2 for aborted, is sent before drain is
        // nulled, because syncDrain reads it.
        syncDrain(player, runtime, completed ? 1 : 2); runtime.drain = null;
        save(player, runtime); sync(player, runtime);
    }

    /**
     * True when the eye is within 10 blocks of the source centre and either the 7-block pick lands
     * on that block or the view points within about 31 degrees of the centre (dot product above
     * 0.86).
     */
    private static boolean aimedAt(ServerPlayer player, Drain drain) {
        if (player.getEyePosition().distanceToSqr(drain.center) > 10.0D * 10.0D) return false;
        var hit = player.pick(7.0D, 1.0F, false);
        if (hit instanceof net.minecraft.world.phys.BlockHitResult block && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && block.getBlockPos().equals(drain.pos)) return true;
        var toward = drain.center.subtract(player.getEyePosition());
        return toward.lengthSqr() > 1.0E-6D && toward.normalize().dot(player.getLookAngle()) > 0.86D;
    }

    private static void syncDrain(ServerPlayer player, Runtime runtime, int stage) {
        var drain = runtime.drain; if (drain == null) return;
        var packet = new NeonDrainPayload(player.getId(), drain.center,
                Math.clamp((float) drain.age / drain.ticks, 0F, 1F), stage, ConduitPowerHandler.karma(player));
        for (var other : player.level().players()) if ((other == player || other.distanceToSqr(player) < 64D * 64D) && ServerPlayNetworking.canSend(other, NeonDrainPayload.TYPE)) ServerPlayNetworking.send(other, packet);
    }

    /**
     * A source is spent until its readyAt. An expired entry still waiting in DARK counts as
     * usable.
     */
    private static boolean spent(Level level, BlockPos pos, long now) {
        var dark = DARK.get(new SourceKey(level.dimension(), pos));
        return dark != null && dark.readyAt > now;
    }

    /**
     * Records the original state and turns off a lit redstone lamp; other source blocks are only
     * recorded. At 512 entries a relight pass runs first to drop the expired ones. Flag 3 updates
     * neighbours and clients.
     */
    private static void spend(ServerLevel level, BlockPos pos, long until) {
        var state = level.getBlockState(pos);
        if (DARK.size() >= 512) relightSpentSources(level.getServer(), false);
        DARK.put(new SourceKey(level.dimension(), pos), new Dark(until, state));
        if (state.is(Blocks.REDSTONE_LAMP) && state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), 3);
        }
    }

    /**
     * Drops expired entries, or all of them when all is true. An entry in an unloaded chunk waits
     * unless all is true, and an entry whose level is gone is dropped. Only a lamp that was lit
     * and is still an unlit lamp gets relit, so a block changed in the meantime is left alone.
     */
    private static void relightSpentSources(MinecraftServer server, boolean all) {
        if (DARK.isEmpty()) return;
        DARK.entrySet().removeIf(entry -> {
            var key = entry.getKey(); var level = server.getLevel(key.dimension());
            if (level == null) return true;
            if (!all && level.getGameTime() < entry.getValue().readyAt) return false;
            var original = entry.getValue().state;
            if (!level.isLoaded(key.pos())) return all;
            if (original.is(Blocks.REDSTONE_LAMP) && original.hasProperty(BlockStateProperties.LIT)
                    && original.getValue(BlockStateProperties.LIT)) {
                var current = level.getBlockState(key.pos());
                if (current.is(Blocks.REDSTONE_LAMP) && current.hasProperty(BlockStateProperties.LIT)
                        && !current.getValue(BlockStateProperties.LIT)) {
                    level.setBlock(key.pos(), current.setValue(BlockStateProperties.LIT, true), 3);
                }
            }
            return true;
        });
    }

    private static void overlay(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Map key for DARK; record equality matches the same position in the same dimension.
     */
    private record SourceKey(ResourceKey<Level> dimension, BlockPos pos) {}
    private record Dark(long readyAt, BlockState state) {}

    /**
     * State of one drain: age counts ticks, pulled is the energy already granted, and miss counts
     * consecutive ticks spent not aiming at the source.
     */
    private static final class Drain {
        final BlockPos pos; final Vec3 center; final int ticks, total; final boolean crystal; int age, pulled, miss;
        Drain(BlockPos pos, Vec3 center, int ticks, int total, boolean crystal) {
            this.pos = pos; this.center = center; this.ticks = ticks; this.total = total; this.crystal = crystal;
        }
    }

    /**
     * Only Enemy targets give rewards, and only once per target per 30 ticks. A reward grants 2 XP
     * when restrained or 3 otherwise, plus 20 finisher points; the cap is FINISHER_CAP * 100 and
     * sync sends finisher / 100. It also adds 8 or 5 ultimate meter unless an ultimate is running.
     */
    static void reward(ServerPlayer player, LivingEntity target, boolean restrained) {
        var runtime = runtime(player);
        long now = player.level().getGameTime();
        if (!(target instanceof Enemy)) return;
        if (runtime.rewardAt.getOrDefault(target.getUUID(), -100L) > now - 30L) return;
        // At 64 entries the table is emptied in one go, which also forgets the active cooldowns.
        if (runtime.rewardAt.size() >= 64) runtime.rewardAt.clear();
        runtime.rewardAt.put(target.getUUID(), now);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, restrained ? 2 : 3);
        runtime.finisher = Math.min((int) stat(player, NeonSkills.Stat.FINISHER_CAP) * 100, runtime.finisher + 20);
        if (runtime.ultimateTicks == 0) runtime.ultimate = Math.min(100, runtime.ultimate + (restrained ? 8 : 5));
        // A restrained target that is still alive adds MERCY_RECOVERY energy; a killed target with
        // KILL_CHAIN adds 5 energy and 15 finisher.
        if (restrained && target.isAlive()) {
            ConduitPowerHandler.recordVideoCombatAction(player, target, true);
            runtime.energy = Math.min(capacity(player), runtime.energy + (int) stat(player, NeonSkills.Stat.MERCY_RECOVERY));
        }
        if (!target.isAlive() && stat(player, NeonSkills.Stat.KILL_CHAIN) > 0D) {
            runtime.energy = Math.min(capacity(player), runtime.energy + 5);
            runtime.finisher = Math.min((int) stat(player, NeonSkills.Stat.FINISHER_CAP) * 100, runtime.finisher + 15);
        }
    }

    /**
     * Needs an existing Runtime. It adds 30 finisher and, outside an ultimate, 10 or 8 meter.
     */
    static void rewardTakedown(ServerPlayer player, boolean good) {
        var runtime = RUNTIMES.get(player.getUUID());
        if (runtime == null) return;
        runtime.finisher = Math.min((int) stat(player, NeonSkills.Stat.FINISHER_CAP) * 100, runtime.finisher + 30);
        if (runtime.ultimateTicks == 0) runtime.ultimate = Math.min(100, runtime.ultimate + (good ? 10 : 8));
    }

    /**
     * Melee goes to NeonMelee only while the power can be used and is active; otherwise it returns
     * PASS.
     */
    public static InteractionResult melee(ServerPlayer player, LivingEntity target) {
        return canUse(player) && isActive(player)
                ? NeonMelee.strike(player, runtime(player), target, player.level().getGameTime())
                : InteractionResult.PASS;
    }

    /**
     * Entry point for combo actions. It refuses during an ultimate or when the combo rejects the
     * action. Starting anything else cancels an air strike, a heavy charge (stopping its sound)
     * and a stasis charge, so only one charged action is held at a time.
     */
    static boolean begin(Runtime runtime, NeonComboState.Action action, long now) {
        if (runtime.ultimateTicks > 0) return false;
        if (!runtime.combo.enter(action, now)) return false;
        if (action != NeonComboState.Action.AIR_STRIKE) runtime.airStrikeTicks = 0;
        if (action != NeonComboState.Action.HEAVY_CHARGE
                && action != NeonComboState.Action.HEAVY_RELEASE
                && runtime.charge > 0) { runtime.charge = 0; NeonSounds.stop(runtime.player, runtime.heavyTake ? NeonSounds.Cue.HEAVY_CHARGE_B : NeonSounds.Cue.HEAVY_CHARGE); }
        if (action != NeonComboState.Action.STASIS_CHARGE
                && action != NeonComboState.Action.STASIS_CAST) runtime.stasisCharge = 0;
        return true;
    }

    public static void handleNeonAction(ServerPlayer player, NeonAction action) {
        if (!canUse(player) || !isActive(player)) return;
        var runtime = runtime(player);
        long now = player.level().getGameTime();
        if (action == NeonAction.MISSILES) {
            // A salvo needs the MISSILES stat, stored missiles, its 30-tick cooldown and fewer
            // than 12 missiles in flight. It fires min(stored, 12, SALVO); with 5 stored and SALVO
            // 8 it fires 5.
            if (stat(player, NeonSkills.Stat.MISSILES) > 0D && runtime.missiles > 0 && now >= runtime.missileReady
                    && runtime.salvo.activeCount() < 12
                    && begin(runtime, NeonComboState.Action.MISSILE_SALVO, now)) {
                int count = Math.min(runtime.missiles, Math.min(12, (int) stat(player, NeonSkills.Stat.SALVO)));
                runtime.missiles -= count; runtime.missileReady = now + 30L; runtime.salvo.start(player, count);
                NeonSounds.play(player, NeonSounds.Cue.MISSILE_CHARGE);
                if (count > 1) NeonSounds.play(player, NeonSounds.Cue.MISSILE_SALVO);
                if (runtime.salvo.locked()) NeonSounds.play(player, NeonSounds.Cue.MISSILE_LOCK);
                save(player, runtime); sync(player, runtime);
            }
            return;
        }
        if (action == NeonAction.AIR_STRIKE) {
            // An air strike needs the player off the ground, the AIR_STRIKE stat, 6 energy and no
            // strike already running; it ends any rush.
            if (!player.onGround() && stat(player, NeonSkills.Stat.AIR_STRIKE) > 0D && runtime.energy >= 6
                    && runtime.airStrikeTicks == 0 && begin(runtime, NeonComboState.Action.AIR_STRIKE, now)) {
                runtime.energy -= 6; runtime.airStrikeTicks = 80; runtime.running = false; runtime.coast = 0;
                NeonLightSpeedController.stop(player, runtime.traversal);
                NeonSounds.play(player, NeonSounds.Cue.DASH_STRIKE);
                save(player, runtime); sync(player, runtime);
            }
            return;
        }
        if (action == NeonAction.MELEE_SWING) { NeonMelee.swing(player, runtime, now); return; }
        // The remaining actions are mapped to numeric codes for handleAction; unmapped ones do
        // nothing.
        int legacy = switch (action) {
            case TRAVERSAL -> 0;
            case PRIMARY -> 1;
            case HEAVY_START -> 5;
            case HEAVY_RELEASE -> HEAVY_RELEASE;
            case CONTROL_START -> 2;
            case CONTROL_RELEASE -> STASIS_RELEASE;
            case ULTIMATE -> 3;
            case STOP -> 7;
            default -> -1;
        };
        if (legacy >= 0) handleAction(player, legacy);
    }

    /**
     * Code 6 starts a drain and works while the power is off, since it only checks canUse. It
     * returns true whenever the picked block is a live source, even if the drain is refused, and
     * false otherwise. Other codes need the power active and do nothing during an ultimate.
     */
    public static boolean handleAction(ServerPlayer player, int action) {
        if (!player.hasEffect(ModEffects.CONDUIT) || !canUse(player)) return false;
        if (action == 6) {
            var hit = player.pick(7.0D, 1.0F, false);
            if (hit instanceof net.minecraft.world.phys.BlockHitResult block
                    && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && NeonSources.live(player.level().getBlockState(block.getBlockPos()))) {
                var pos = block.getBlockPos().immutable(); var runtime = runtime(player); long now = player.level().getGameTime();
                // Refusals still return true so the press counts as handled: a drain in progress,
                // the drain cooldown, a running ultimate or the sanguine swarm.
                if (runtime.drain != null) return true;
                if (now < runtime.drainReady || runtime.ultimateTicks > 0) return true;
                if (BloodPathHandler.sanguineSwarmActive(player)) return true;
                // A spent source shows its message at most once per 40 ticks for the same
                // position.
                if (spent(player.level(), pos, now)) { if (!pos.equals(runtime.refusedPos) || now - runtime.refusedAt > 40L) { runtime.refusedPos = pos; runtime.refusedAt = now; overlay(player, "compoundvmod.conduit.neon.source.dark"); } return true; }
                startDrain(player, runtime, pos, now); return true;
            }
            return false;
        }
        if (!isActive(player)) return false;
        var runtime = runtime(player);
        long now = player.level().getGameTime();
        if (runtime.ultimateTicks > 0) return true;
        switch (action) {
            case 3 -> {
                // The ultimate needs a full meter, its cooldown passed, the RADIANT or SINGULARITY
                // stat, and the player out of water.
                if (runtime.ultimate >= 100 && now >= runtime.ultimateReady && runtime.ultimateTicks == 0
                        && (stat(player, NeonSkills.Stat.RADIANT) > 0D || stat(player, NeonSkills.Stat.SINGULARITY) > 0D)
                        && !player.isInWater()
                        && begin(runtime, NeonComboState.Action.ULTIMATE_START, now)) {
                    startUltimate(player, runtime, now);
                }
            }
            case 0 -> {
                // A rush request cancels any deferred stop. If the start fails while energy and
                // the node are present, the request is buffered for tick to retry.
                runtime.stopAt = -1L;
                if (!startRush(player, runtime, now) && runtime.energy > 0 && node(player, "conduit.light_speed")) {
                    runtime.runBufferedAt = now;
                } else runtime.runBufferedAt = -100L;
            }
            case 7 -> {
                runtime.runBufferedAt = -100L;
                // A stop within MIN_RUN_TICKS of the start is deferred to exactly runStarted + 4,
                // so very short taps still give a minimum rush.
                if (runtime.running && now - runtime.runStarted < MIN_RUN_TICKS) runtime.stopAt = runtime.runStarted + MIN_RUN_TICKS;
                else stopRush(player, runtime, now);
            }
            case 1, 8 -> {
                // The press is recorded in cadence before fire, so a press during cooldown can be
                // replayed later through cadence.buffered in combat. fire saves by itself, so this
                // case returns before the shared save.
                runtime.cadence.press(now);
                fire(player, runtime, now);
                return true;
            }
            case 5 -> {
                // A heavy charge needs cadence ready, a stored heavy, no charge in progress and
                // the stagger_blast node. It interrupts cadence and picks one of two sound takes
                // at random; release later stops the same take.
                if (runtime.cadence.ready(now) && runtime.heavy > 0 && runtime.charge == 0 && node(player, "conduit.stagger_blast")
                        && begin(runtime, NeonComboState.Action.HEAVY_CHARGE, now)) {
                    runtime.charge = 1; runtime.cadence.interrupt();
                    runtime.heavyTake = player.getRandom().nextBoolean();
                    NeonSounds.play(player, runtime.heavyTake ? NeonSounds.Cue.HEAVY_CHARGE_B : NeonSounds.Cue.HEAVY_CHARGE);
                }
            }
            case HEAVY_RELEASE -> release(player, runtime);
            case 2 -> {
                // Stasis needs its cooldown passed, 20 energy, no charge building and the node.
                // With CHARGED_STASIS it builds in tick up to 40; without it, it casts at once
                // with charge 1.
                if (now >= runtime.stasisReady && runtime.energy >= 20 && runtime.stasisCharge == 0 && node(player, "conduit.stasis_bubble")
                        && begin(runtime, stat(player, NeonSkills.Stat.CHARGED_STASIS) > 0D ? NeonComboState.Action.STASIS_CHARGE : NeonComboState.Action.STASIS_CAST, now)) {
                    runtime.stasisCharge = 1; if (stat(player, NeonSkills.Stat.CHARGED_STASIS) == 0D) stasis(player, runtime);
                }
            }
            case STASIS_RELEASE -> stasis(player, runtime);
            default -> { }
        }
        save(player, runtime); sync(player, runtime); return true;
    }

    /**
     * Stopping coasts for 10 ticks unless traversal is in phase 0, and blocks a new rush for 2
     * ticks.
     */
    private static void stopRush(ServerPlayer player, Runtime runtime, long now) {
        if (!runtime.running) return;
        runtime.running = false;
        runtime.coast = runtime.traversal.phase == 0 ? 0 : 10;
        runtime.runReady = now + 2L;
        NeonSounds.play(player, NeonSounds.Cue.STOP);
    }

    /**
     * Returns false only from the gates at the top; past them it starts or continues the rush and
     * returns true. Airborne, outside phase 3, with dashes left, jumpReady passed and 7 energy, it
     * also performs an air dash that sets phase 5 with 6 detach ticks and costs 7 energy.
     */
    private static boolean startRush(ServerPlayer player, Runtime runtime, long now) {
        if (runtime.ultimateTicks > 0 || runtime.energy <= 0 || player.isInWater() || !node(player, "conduit.light_speed")) return false;
        if (now < runtime.runReady) return false;
        var requested = !player.onGround() && stat(player, NeonSkills.Stat.AIR_DASHES) > 0D
                ? runtime.airDashes == 0 ? NeonComboState.Action.AIR_DASH : NeonComboState.Action.DOUBLE_DASH
                : NeonComboState.Action.RUN;
        if (!runtime.combo.allows(requested, now)) return false;
        if (!player.onGround() && runtime.traversal.phase != 3
                && runtime.airDashes < (int) stat(player, NeonSkills.Stat.AIR_DASHES) && now >= runtime.jumpReady && runtime.energy >= 7) {
            var look = player.getLookAngle();
            var flat = new Vec3(look.x, 0D, look.z).normalize();
            // Looking straight up or down leaves no horizontal look, so the flat direction falls
            // back to the body yaw.
            if (flat.lengthSqr() < 0.01D) flat = new Vec3(0D, 0D, 1D).yRot((float) Math.toRadians(-player.getYRot()));
            runtime.traversal.velocity = NeonSurfaceMotion.airDash(runtime.traversal.phase == 0
                    ? player.getKnownMovement() : runtime.traversal.velocity, look, flat);
            player.setDeltaMovement(runtime.traversal.velocity);
            player.hurtMarked = true;
            runtime.traversal.phase = 5;
            runtime.traversal.detachTicks = 6;
            runtime.airDashes++;
            runtime.energy -= 7;
            runtime.jumpReady = now + 5L;
            begin(runtime, runtime.airDashes == 1 ? NeonComboState.Action.AIR_DASH : NeonComboState.Action.DOUBLE_DASH, now);
            beam(player, player.position().add(0D, 0.5D, 0D), player.position().add(runtime.traversal.velocity), 3);
            NeonSounds.play(player, runtime.airDashes == 1 ? NeonSounds.Cue.AIR_DASH : NeonSounds.Cue.DOUBLE_DASH);
        }
        if (!runtime.running) {
            runtime.runStarted = now;
            runtime.sprintLatched = player.isSprinting();
            // The start sound is skipped when the last rush ended within 20 ticks; a standing
            // start plays the bigger cue.
            if (now - runtime.runEndedAt > 20L)
                NeonSounds.play(player, player.onGround() && player.getKnownMovement().horizontalDistance() < 0.08D ? NeonSounds.Cue.START_BIG : NeonSounds.Cue.START);
        }
        // RUN enters the combo only on the ground or in phase 3; airborne dashes entered their own
        // actions above.
        if (player.onGround() || runtime.traversal.phase == 3) begin(runtime, NeonComboState.Action.RUN, now);
        runtime.running = true; runtime.coast = 0;
        return true;
    }

    private static boolean node(ServerPlayer player, String id) { return PowerProgression.hasNode(player, id); }
    public static int capacity(ServerPlayer player) { return (int) stat(player, NeonSkills.Stat.ENERGY); }

    /**
     * Skill values depend on owned nodes and on karma, so they are worked out again on every call.
     */
    static double stat(ServerPlayer player, NeonSkills.Stat stat) {
        return NeonSkills.value(id -> PowerProgression.hasNode(player, id), ConduitPowerHandler.karma(player), stat);
    }

    static boolean focusing(ServerPlayer player, Runtime runtime) {
        // Focusing needs focusUntil not yet passed, focus left and FOCUS_UNLOCK.
        return runtime.focusUntil >= player.level().getGameTime() && runtime.focus > 0 && stat(player, NeonSkills.Stat.FOCUS_UNLOCK) > 0D;
    }

    /**
     * Cancels an ultimate first, which frees its held mobs, then zeroes every short-lived action.
     * Energy, heavy, focus, missiles and meters stay.
     */
    private static void resetTransient(Runtime runtime) {
        if (runtime.ultimateTicks > 0) cancelUltimate(runtime.player, runtime);
        runtime.running = false;
        runtime.coast = 0;
        runtime.stopAt = -1L;
        runtime.sprintLatched = false;
        runtime.charge = 0;
        runtime.stasisCharge = 0;
        runtime.focusUntil = 0L;
        runtime.ultimateTicks = 0;
        runtime.boostTicks = 0;
        runtime.traversal.boost = 0F;
        runtime.cast = null;
        runtime.combo.clear();
        runtime.salvo.clear();
        runtime.airStrikeTicks = 0;
    }

    private static void launch(ServerPlayer player, Runtime runtime) {
        beam(player, player.position().add(0D, 0.25D, 0D), player.position().add(runtime.traversal.velocity), 3);
        NeonSounds.play(player, NeonSounds.Cue.PHOTON_JUMP);
    }

    /**
     * Counts Enemy types, or any mob targeting this player, that are alive, not allied and in line
     * of sight.
     */
    static boolean hostile(ServerPlayer player, LivingEntity target) {
        return ((target instanceof Enemy) || (target instanceof Mob mob && mob.getTarget() == player))
                && target.isAlive() && !player.isAlliedTo(target) && player.hasLineOfSight(target);
    }

    /**
     * Dash strike during a rush. It needs DASH_STRIKE, 4 energy, squared speed of at least 0.3,
     * its 18-tick cooldown and combo room. It sweeps the next tick of motion for the closest
     * hostile, unheld mob in front of any wall.
     */
    private static void intercept(ServerPlayer player, Runtime runtime, long now) {
        if (!runtime.running || now < runtime.interceptReady || runtime.energy < 4 || stat(player, NeonSkills.Stat.DASH_STRIKE) <= 0D
                || runtime.traversal.velocity.lengthSqr() < 0.3D
                || !runtime.combo.allows(NeonComboState.Action.DASH_STRIKE, now)) return;
        var start = player.position().add(0D, player.getBbHeight() * 0.5D, 0D);
        var motion = runtime.traversal.velocity; var end = start.add(motion);
        var wall = player.level().clip(new net.minecraft.world.level.ClipContext(start, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // nearest starts at the wall hit, so only mobs closer than the wall can be chosen. A mob
        // whose widened box already holds the start point is hit at distance 0.
        double nearest = start.distanceToSqr(wall.getLocation()); Mob chosen = null; Vec3 contact = null;
        for (var candidate : player.level().getEntitiesOfClass(Mob.class, new AABB(start, end).inflate(0.8D),
                entity -> hostile(player, entity) && !FROZEN.containsKey(entity.getUUID()))) {
            var box = candidate.getBoundingBox().inflate(player.getBbWidth() * 0.5D, 0.25D, player.getBbWidth() * 0.5D);
            var hit = box.contains(start) ? java.util.Optional.of(start) : box.clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) <= nearest) {
                nearest = start.distanceToSqr(hit.get()); chosen = candidate; contact = hit.get();
            }
        }
        if (chosen == null) return;
        runtime.running = false; runtime.coast = 0; runtime.energy -= 4; runtime.interceptReady = now + 18L; runtime.runReady = now + 4L;
        runtime.combo.force(NeonComboState.Action.DASH_STRIKE, now);
        NeonLightSpeedController.stop(player, runtime.traversal);
        // The player is set to stop just short of contact. At 1 block to contact and motion of 2
        // per tick, fraction is 0.5 - 0.05 = 0.45.
        double fraction = Math.max(0D, Math.sqrt(nearest) / Math.max(0.001D, motion.length()) - 0.05D);
        player.setDeltaMovement(motion.scale(fraction)); player.hurtMarked = true;
        // Non-negative karma binds the mob when the profile is good and the mob is eligible and
        // not immune; otherwise it freezes the mob for 100 ticks. Negative karma deals max(12,
        // health + 2).
        boolean mercy = ConduitPowerHandler.karma(player) >= 0;
        boolean bound = mercy && NeonKarma.of(ConduitPowerHandler.karma(player)).good()
                && NeonAnatomy.eligible(chosen) && !NeonAnatomy.takedownImmune(chosen)
                && NeonRestraint.bind(player, chosen, now, true);
        if (mercy) {
            if (!bound && freeze(player, chosen, 100)) reward(player, chosen, true);
        } else if (chosen.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player),
                Math.max(12F, chosen.getHealth() + 2F))) reward(player, chosen, false);
        environment(player, chosen, motion, true, mercy);
        NeonMelee.announce(player, NeonMeleeChain.Step.DASH, chosen, true, bound || !chosen.isAlive(), false);
        NeonSounds.play(player, NeonSounds.Cue.DASH_STRIKE); sync(player, runtime);
    }

    /**
     * Only strong hits act. Within 1.4 blocks of a horizontal wall, `bad` freezes a mob for 90
     * ticks and pins it to the wall face; otherwise the target is driven into the wall. With no
     * wall and `bad` false the target is pushed, harder (0.65 against 0.35) when nothing solid
     * lies within 1.5 blocks below a point 1.2 blocks ahead.
     */
    static void environment(ServerPlayer player, LivingEntity target, Vec3 direction, boolean strong, boolean bad) {
        if (!strong) return;
        var flat = new Vec3(direction.x, 0D, direction.z).normalize(); var center = target.position().add(0D, target.getBbHeight() * 0.5D, 0D);
        var wall = player.level().clip(new net.minecraft.world.level.ClipContext(center, center.add(flat.scale(1.4D)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && wall.getDirection().getAxis().isHorizontal()) {
            if (bad && target instanceof Mob mob) {
                if (freeze(player, mob, 90)) {
                    var normal = Vec3.atLowerCornerOf(wall.getDirection().getUnitVec3i());
                    // The pin point sits half the mob's width plus 0.08 out from the face and is
                    // lowered so the mob's middle ends up near the hit point.
                    var anchor = wall.getLocation().add(normal.scale(mob.getBbWidth() * 0.5D + 0.08D))
                            .add(0D, -mob.getBbHeight() * 0.5D + 0.25D, 0D);
                    anchor(player, mob, anchor);
                }
            }
            else { target.setDeltaMovement(flat.scale(0.55D).add(0D, -0.24D, 0D)); target.hurtMarked = true; }
            beam(player, center, wall.getLocation(), bad ? 4 : 5);
        } else if (!bad) {
            var ahead = target.position().add(flat.scale(1.2D));
            var ground = player.level().clip(new net.minecraft.world.level.ClipContext(ahead, ahead.add(0D, -1.5D, 0D),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            target.push(flat.scale(ground.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? 0.65D : 0.35D).add(0D, 0.22D, 0D));
            target.hurtMarked = true;
        }
    }

    /**
     * Only moves the anchor of a mob already held, and only where its box fits; Frozen is an
     * immutable record, so a copy with the new anchor replaces it.
     */
    private static void anchor(ServerPlayer player, Mob target, Vec3 point) {
        var old = FROZEN.get(target.getUUID());
        if (old == null || !player.level().noCollision(target, target.getBoundingBox().move(point.subtract(target.position())))) return;
        FROZEN.put(target.getUUID(), new Frozen(old.entity, old.owner, old.level, old.until, old.liftUntil, old.gravity, old.noAi, point));
    }

    /**
     * With karma zero or above, `bad` is true: damage is capped to leave 1 health and each target
     * is frozen for 70 ticks. Otherwise full damage applies. It reaches the 12 nearest hostiles.
     */
    static void impact(ServerPlayer player, Vec3 center, double radius, float damage) {
        boolean bad = ConduitPowerHandler.karma(player) >= 0;
        for (var target : nearby(player, center, radius, 12)) {
            // Example: 6 damage against 4 health becomes 3 when `bad` is true.
            float amount = bad ? Math.min(damage, Math.max(0F, target.getHealth() - 1F)) : damage;
            boolean hurt = amount > 0F && target.hurtServer(player.level(), player.damageSources().playerAttack(player), amount);
            boolean held = bad && freeze(player, target, 70);
            if (hurt || held) reward(player, target, held);
            environment(player, target, target.position().subtract(center), true, bad);
        }
    }

    private static void stasis(ServerPlayer player, Runtime runtime) {
        // The charge is used up whatever happens; with charge 0, under 20 energy or without the
        // node, nothing is cast.
        int charge = runtime.stasisCharge; runtime.stasisCharge = 0;
        if (charge == 0 || runtime.energy < 20 || !node(player, "conduit.stasis_bubble")) return;
        runtime.combo.force(NeonComboState.Action.STASIS_CAST, player.level().getGameTime());
        NeonSounds.play(player, NeonSounds.Cue.STASIS);
        runtime.energy -= 20;
        runtime.stasisReady = player.level().getGameTime() + 120L;
        // Radius is 3 + STASIS_RADIUS + charge/20 + HYPER_STASIS * charge/40. At charge 40 with
        // both stats at 1 that is 3 + 1 + 2 + 1 = 7. Range grows 0.2 per charge point, so 8 at
        // full.
        double radius = 3D + stat(player, NeonSkills.Stat.STASIS_RADIUS) + charge / 20D
                + stat(player, NeonSkills.Stat.HYPER_STASIS) * charge / 40D;
        double range = stat(player, NeonSkills.Stat.STASIS_RANGE) + charge * 0.2D;
        var center = targetPoint(player, range);
        boolean precision = false;
        // If the aim point lands inside a hostile's box in its top 28%, the hold lasts 30 ticks
        // longer.
        for (var target : nearby(player, center, 2D, 4)) {
            if (target.getBoundingBox().inflate(0.25D).contains(center)
                    && center.y > target.getY() + target.getBbHeight() * 0.72D) {
                precision = true; break;
            }
        }
        runtime.cast = new StasisCast(palm(player), center, radius,
                (int) stat(player, NeonSkills.Stat.STASIS_TIME) + (int) stat(player, NeonSkills.Stat.HYPER_STASIS) * 20
                        + (precision ? 30 : 0));
    }

    /**
     * The bubble first flies from the palm to the target in flightTicks steps, stopping early at a
     * block. It then grows over 5 ticks and freezes up to 8 distinct mobs for the cast duration,
     * each anchored 0.55 higher and 22% toward the centre and then passed to environment.
     */
    private static void stasisTick(ServerPlayer player, Runtime runtime) {
        var cast = runtime.cast; cast.age++;
        if (cast.age <= cast.flightTicks) {
            var from = cast.origin.lerp(cast.target, (cast.age - 1D) / cast.flightTicks);
            var to = cast.origin.lerp(cast.target, cast.age / (double) cast.flightTicks);
            var hit = player.level().clip(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // Setting age to flightTicks makes growth start on the next tick.
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) { cast.target = hit.getLocation(); cast.age = cast.flightTicks; }
            beam(player, from, hit.getLocation(), 11); return;
        }
        int grow = cast.age - cast.flightTicks;
        if (grow == 1) beam(player, cast.target, cast.target.add(0D, cast.radius, 0D), 8);
        // The radius grows as radius * grow / 5, so a radius-5 bubble reaches 1, 2, 3, 4 and then
        // 5.
        for (var target : nearby(player, cast.target, cast.radius * Math.min(1D, grow / 5D), 8)) {
            if (cast.hit.size() < 8 && cast.hit.add(target.getUUID()) && freeze(player, target, cast.duration)) {
                reward(player, target, true);
                var toward = cast.target.subtract(target.position());
                anchor(player, target, target.position().add(toward.x * 0.22D, 0.55D, toward.z * 0.22D));
                environment(player, target, target.position().subtract(cast.origin), true, true);
            }
        }
        if (grow >= 5) runtime.cast = null;
    }

    /**
     * Aim point: the block hit along the aim ray up to range, pulled in to the nearest hostile box
     * (inflated by 0.2) on that segment.
     */
    private static Vec3 targetPoint(ServerPlayer player, double range) {
        var ray = PowerAim.ray(player, player.getLookAngle());
        var eye = ray.origin();
        var end = player.level().clip(new net.minecraft.world.level.ClipContext(eye, ray.at(range),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getLocation();
        var closest = end; double distance = eye.distanceToSqr(end);
        for (var m : player.level().getEntitiesOfClass(Mob.class, new AABB(eye, end).inflate(0.4D), e -> hostile(player, e))) {
            var hit = m.getBoundingBox().inflate(0.2D).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < distance) { closest = hit.get(); distance = eye.distanceToSqr(closest); }
        }
        return closest;
    }

    static boolean freeze(ServerPlayer player, Mob target, int duration) {
        return freeze(player, target, duration, true);
    }

    /**
     * Refuses bound mobs, and refuses new mobs once 256 are held. Refreezing keeps the later end
     * time and the first recorded gravity, AI, lift time and anchor, so restore returns the flags
     * from before stasis. The flags are also attached to the mob for ENTITY_LOAD.
     */
    static boolean freeze(ServerPlayer player, Mob target, int duration, boolean announce) {
        if (NeonRestraint.bound(target)) return false;
        var old = FROZEN.get(target.getUUID());
        if (old == null && FROZEN.size() >= 256) return false;
        long now = player.level().getGameTime();
        FROZEN.put(target.getUUID(), new Frozen(target, player, player.level(), Math.max(now + duration, old == null ? 0L : old.until),
                old == null ? now + 5L : old.liftUntil, old == null ? target.isNoGravity() : old.gravity, old == null ? target.isNoAi() : old.noAi,
                old == null ? null : old.anchor));
        var saved = FROZEN.get(target.getUUID());
        target.setAttached(NeonStasisMemory.TYPE, new NeonStasisMemory(saved.gravity, saved.noAi));
        target.setNoGravity(true); target.setNoAi(true); target.getNavigation().stop();
        // A small upward push starts the lift that the tick pass continues until liftUntil.
        target.setDeltaMovement(0D, 0.07D, 0D); target.hurtMarked = true;
        if (announce) beam(player, target.position(), target.position().add(0D, target.getBbHeight(), 0D), 4);
        return true;
    }

    /**
     * Puts the mob back as it was before stasis and stops its motion; the caller removes the
     * FROZEN entry.
     */
    private static void restore(Frozen frozen) {
        frozen.entity.setNoGravity(frozen.gravity);
        frozen.entity.setNoAi(frozen.noAi);
        frozen.entity.removeAttached(NeonStasisMemory.TYPE);
        frozen.entity.setDeltaMovement(Vec3.ZERO); frozen.entity.hurtMarked = true;
    }

    static void unfreeze(Mob target) {
        var frozen = FROZEN.remove(target.getUUID());
        if (frozen != null) restore(frozen);
    }

    /**
     * Returns hostile mobs within a true sphere of radius around center, after a box query,
     * nearest first and at most cap of them.
     */
    private static List<Mob> nearby(ServerPlayer player, Vec3 center, double radius, int cap) {
        return player.level().getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(radius),
                entity -> hostile(player, entity) && entity.position().distanceToSqr(center) <= radius * radius).stream()
                .sorted(java.util.Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .limit(cap).toList();
    }

    static void blast(ServerPlayer player, Vec3 center, double radius, float damage) {
        for (var target : nearby(player, center, radius, 12)) if (target.hurtServer(player.level(), player.damageSources().playerAttack(player), damage)) reward(player, target, false);
    }

    /**
     * The ultimate lasts 118 ticks with a 600-tick cooldown. It empties the meter and cancels
     * every other action. It fixes the origin, a radius of 8 for radiant, 10 with SUPERNOVA or 7
     * otherwise, an apex limited by headroom, and the ground up to 24 blocks below.
     */
    private static void startUltimate(ServerPlayer player, Runtime runtime, long now) {
        NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_CHARGE);
        runtime.ultimate = 0; runtime.ultimateTicks = 118; runtime.ultimateReady = now + 600L; runtime.ultimateTargets.clear();
        runtime.ultimateIds.clear(); runtime.ultimateHits.clear(); runtime.ultimateResisted = 0;
        runtime.ultimateSchedule = List.of();
        runtime.focusUntil = 0L; runtime.salvo.clear(); runtime.running = false; runtime.coast = 0; runtime.charge = 0;
        runtime.stasisCharge = 0; runtime.cast = null; NeonLightSpeedController.stop(player, runtime.traversal);
        runtime.ultimateOrigin = player.position(); runtime.radiant = stat(player, NeonSkills.Stat.RADIANT) > 0D;
        runtime.ultimateRadius = runtime.radiant ? 8D : stat(player, NeonSkills.Stat.SUPERNOVA) > 0D ? 10D : 7D;
        runtime.ultimateApex = headroom(player, runtime.radiant ? 3.0D : 3.4D);
        runtime.ultimateGround = ground(player.level(), runtime.ultimateOrigin, player);
        syncUltimate(player, runtime, 0);
    }

    /**
     * Casts upward from the top of the box for wanted + 0.5. A ceiling caps the result at its
     * distance minus 0.35, never below 0: wanting 3 under a ceiling 2 blocks up gives 1.65.
     */
    private static double headroom(net.minecraft.world.entity.Entity entity, double wanted) {
        var from = entity.position().add(0D, entity.getBbHeight(), 0D);
        var hit = entity.level().clip(new net.minecraft.world.level.ClipContext(from, from.add(0D, wanted + 0.5D, 0D),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
        return hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK ? wanted
                : Math.max(0D, Math.min(wanted, hit.getLocation().y - from.y - 0.35D));
    }

    private static double ground(net.minecraft.world.level.Level level, Vec3 origin, net.minecraft.world.entity.Entity entity) {
        var hit = level.clip(new net.minecraft.world.level.ClipContext(origin.add(0D, 0.2D, 0D), origin.subtract(0D, 24D, 0D),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit.getLocation().y : origin.y;
    }

    /**
     * age runs from 0 to 117. Moving more than 24 blocks from the origin or entering water
     * cancels. Capture runs at ages 18–28, shots are scheduled at 54 and fired during 54–83,
     * radiant pulses at 88 and otherwise overloads at 94, held mobs are freed at 100, and
     * non-radiant ends with a small blast at 114.
     */
    private static void ultimateTick(ServerPlayer player, Runtime runtime) {
        if (player.position().distanceToSqr(runtime.ultimateOrigin) > 24D * 24D || player.isInWater()) { cancelUltimate(player, runtime); return; }
        int age = 118 - runtime.ultimateTicks; long now = player.level().getGameTime();
        runtime.running = false; runtime.coast = 0; NeonLightSpeedController.stop(player, runtime.traversal);
        levitate(player, runtime, age);
        boolean targetsChanged = false;
        if (age == 18) NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_SHOCKWAVE);
        if (age == 20) NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_ASCEND);
        if (age >= 18 && age <= 28) targetsChanged = capture(player, runtime, age);
        if (age == 40 && !runtime.ultimateTargets.isEmpty()) NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_TARGET_LOCK);
        if (age == 54) { runtime.combo.force(NeonComboState.Action.ULTIMATE_RELEASE, now); runtime.ultimateSchedule = NeonUltimateSequence.schedule(runtime.radiant, runtime.ultimateIds.size()); }
        if (age < 100) holdField(player, runtime, age);
        if (age >= 54 && age < 84) barrage(player, runtime, age, now);
        if (runtime.radiant && age == 88) pulse(player, runtime);
        if (!runtime.radiant && age == 94) overload(player, runtime);
        if (age == 100) { NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_DESCENT); releaseField(player, runtime); }
        if (age == 114 && !runtime.radiant) {
            blast(player, player.position(), 2.6D, 4F);
            for (var near : nearby(player, player.position(), 2.6D, 8)) {
                var away = near.position().subtract(player.position()).multiply(1D, 0D, 1D);
                if (away.lengthSqr() > 1.0E-4D) { near.push(away.normalize().scale(0.45D).add(0D, 0.2D, 0D)); near.hurtMarked = true; }
            }
        }
        player.resetFallDistance(); player.hurtMarked = true;
        if (targetsChanged) syncUltimate(player, runtime, age);
        // On the last tick targets are forgotten and age -1 tells clients the ultimate ended; any
        // mob still held wears off on its own freeze timer.
        if (--runtime.ultimateTicks == 0) { runtime.ultimateTargets.clear(); runtime.ultimateIds.clear(); runtime.ultimateHits.clear(); runtime.ultimateSchedule = List.of(); runtime.combo.clear(); syncUltimate(player, runtime, -1); }
    }

    /**
     * Vertical speed chases the scripted height at 42% of the gap per tick, clamped to
     * -0.42..0.34. From age 100 to 114 the target eases from the origin height to the ground.
     * Horizontal speed keeps 35% per tick, and a blocked move keeps only downward speed.
     */
    private static void levitate(ServerPlayer player, Runtime runtime, int age) {
        double nominal = NeonUltimateSequence.height(age, runtime.ultimateApex);
        double landing = NeonUltimateSequence.ease(age, 100F, 114F);
        double wanted = runtime.ultimateOrigin.y + nominal
                + (runtime.ultimateGround - runtime.ultimateOrigin.y) * landing;
        var velocity = player.getDeltaMovement();
        var desired = new Vec3(velocity.x * 0.35D, Math.clamp((wanted - player.getY()) * 0.42D, -0.42D, 0.34D), velocity.z * 0.35D);
        if (!player.level().noCollision(player, player.getBoundingBox().move(desired))) desired = new Vec3(0D, Math.min(0D, desired.y), 0D);
        player.setDeltaMovement(desired);
    }

    /**
     * As the wave front grows it takes up to 16 mobs not already held, frozen or bound. Each is
     * frozen without a beam until 30 ticks past the end and lifted to its floor plus a per-index
     * height (15% higher when not radiant), limited by headroom.
     */
    private static boolean capture(ServerPlayer player, Runtime runtime, int age) {
        double front = NeonUltimateSequence.waveRadius(age, runtime.ultimateRadius);
        boolean changed = false;
        for (var target : nearby(player, runtime.ultimateOrigin, Math.min(runtime.ultimateRadius, front + 0.6D), 16)) {
            if (runtime.ultimateIds.size() >= 16) break;
            if (runtime.ultimateTargets.contains(target.getUUID()) || FROZEN.containsKey(target.getUUID())
                    || NeonRestraint.bound(target)) continue;
            int index = runtime.ultimateIds.size();
            if (!freeze(player, target, 118 - age + 30, false)) continue;
            runtime.ultimateTargets.add(target.getUUID());
            runtime.ultimateIds.add(target.getId());
            if (NeonAnatomy.takedownImmune(target) || runtime.radiant && !NeonAnatomy.eligible(target)) {
                // Resistance is one bit per capture index; the third mob taken sets bit 2, and
                // barrage and clients test that bit.
                runtime.ultimateResisted |= 1 << index;
            }
            var away = target.position().subtract(runtime.ultimateOrigin);
            NeonHitReaction.apply(target, away, runtime.radiant ? NeonHitReaction.Kind.STAGGER : NeonHitReaction.Kind.HEAVY);
            double lift = NeonUltimateSequence.liftHeight(index) * (runtime.radiant ? 1D : 1.15D);
            double floorY = Math.max(target.getY(), runtime.ultimateOrigin.y);
            var anchor = new Vec3(target.getX(), floorY + Math.min(lift, headroom(target, lift)), target.getZ());
            var old = FROZEN.get(target.getUUID());
            // old cannot be null because freeze has just stored the entry.
            FROZEN.put(target.getUUID(), new Frozen(target, player, old.level, old.until, old.liftUntil,
                    old.gravity, old.noAi, anchor));
            changed = true;
        }
        return changed;
    }

    private static void holdField(ServerPlayer player, Runtime runtime, int age) {
        for (int i = 0; i < runtime.ultimateTargets.size(); i++) {
            var id = runtime.ultimateTargets.get(i);
            var frozen = FROZEN.get(id);
            if (frozen == null || frozen.anchor == null || !frozen.owner.getUUID().equals(player.getUUID())
                    || !frozen.entity.isAlive()) continue;
            var target = frozen.entity;
            // Allied targets are released from the field.
            if (player.isAlliedTo(target)) {
                FROZEN.remove(id);
                restore(frozen);
                continue;
            }
            // Radiant sways smoothly; otherwise the anchor follows a stepped pseudo-random jitter.
            double sway = runtime.radiant ? Math.sin((age + i * 7) * 0.12D) * 0.05D : (grainOf(age / 3 + i * 13) - 0.5D) * 0.1D;
            // The anchor moves by the difference between this tick's offset and last tick's, so
            // the sway never builds up drift.
            double prior = runtime.radiant ? Math.sin((age - 1 + i * 7) * 0.12D) * 0.05D : (grainOf((age - 1) / 3 + i * 13) - 0.5D) * 0.1D;
            FROZEN.put(id, new Frozen(target, player, frozen.level, frozen.until, frozen.liftUntil,
                    frozen.gravity, frozen.noAi, frozen.anchor.add(0D, sway - prior, 0D)));
            // Held mobs are turned to face the player each tick.
            var look = player.position().subtract(target.position());
            if (look.horizontalDistanceSqr() > 1.0E-4D) {
                float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
                target.setYRot(yaw); target.setYHeadRot(yaw); target.setYBodyRot(yaw);
            }
        }
    }

    /** Stateless jitter in [0, 1] derived only from the seed. */
    private static double grainOf(int seed) {
        int hash = seed * 0x045D9F3B;
        hash = (hash ^ (hash >>> 16)) * 0x045D9F3B;
        // Keeping only the low 16 bits makes the division land exactly on 0..1.
        return ((hash ^ (hash >>> 16)) & 0xFFFF) / 65535D;
    }

    /**
     * Fires the scheduled shots whose tick equals age; shot.target indexes ultimateTargets. The
     * palm sits 0.42 to one side by hand and 0.28 below the eye. Radiant deals 5 to resisting
     * targets and binds the others once, allowing a retry if binding fails. Otherwise the last
     * scheduled shot executes a target unless it resists, and earlier shots deal 6.
     */
    private static void barrage(ServerPlayer player, Runtime runtime, int age, long now) {
        boolean any = false;
        for (var shot : runtime.ultimateSchedule) {
            if (shot.tick() != age || shot.target() >= runtime.ultimateTargets.size()) continue;
            var id = runtime.ultimateTargets.get(shot.target());
            var frozen = FROZEN.get(id);
            if (frozen == null || !frozen.owner.getUUID().equals(player.getUUID())) continue;
            var target = frozen.entity;
            if (!target.isAlive() || player.isAlliedTo(target)) continue;
            any = true;
            boolean immune = (runtime.ultimateResisted >> shot.target() & 1) != 0;
            var look = player.getLookAngle();
            var side = new Vec3(-look.z, 0D, look.x); side = side.lengthSqr() < 1.0E-4D ? new Vec3(1D, 0D, 0D) : side.normalize();
            var palm = player.getEyePosition().add(side.scale(shot.hand() == 0 ? -0.42D : 0.42D)).add(0D, -0.28D, 0D);
            var contact = target.position().add(0D, target.getBbHeight() * 0.55D, 0D);
            var direction = contact.subtract(palm).normalize();
            if (runtime.radiant) {
                if (immune) {
                    if (target.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), 5F)) reward(player, target, false);
                } else if (runtime.ultimateHits.add(id)) {
                    // now - age is the tick the ultimate began, so lockAt turns the sequence's
                    // lock tick into game time.
                    long lockAt = now - age + NeonUltimateSequence.lockTick(shot.target());
                    if (NeonRestraint.bindSuspended(player, target, now, lockAt)) reward(player, target, true);
                    else runtime.ultimateHits.remove(id);
                }
            } else {
                boolean lethal = age >= NeonUltimateSequence.lastShot(runtime.ultimateSchedule, shot.target());
                if (lethal && !immune) {
                    if (NeonShot.execute(player, target, contact, direction)) NeonSounds.layer(player, NeonSounds.Cue.ULTIMATE_EVIL_IMPACT, contact, 0.7F, 1F);
                } else if (target.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), 6F)) reward(player, target, false);
            }
        }
        if (any) NeonSounds.layer(player, runtime.radiant ? NeonSounds.Cue.ULTIMATE_GOOD_BARRAGE : NeonSounds.Cue.ULTIMATE_EVIL_BARRAGE, player.getEyePosition(), 0.55F, 1F + (age % 4) * 0.03F);
    }

    /**
     * Radiant finish at age 88: every held target that barrage did not bind takes 10.
     */
    private static void pulse(ServerPlayer player, Runtime runtime) {
        NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_FINAL_PULSE);
        if (!runtime.ultimateHits.isEmpty()) NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_GOOD_SUBDUE);
        for (var id : runtime.ultimateTargets) {
            if (runtime.ultimateHits.contains(id)) continue;
            var frozen = FROZEN.get(id);
            if (frozen != null && frozen.owner.getUUID().equals(player.getUUID()) && frozen.entity.isAlive()
                    && frozen.entity.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), 10F))
                reward(player, frozen.entity, false);
        }
    }

    /**
     * Finish at age 94: held targets are freed, take 32 when the radius is above 7 or 24
     * otherwise, and are flung outward. Other hostiles in range take 12 once, struck excluding
     * those already hit.
     */
    private static void overload(ServerPlayer player, Runtime runtime) {
        NeonSounds.play(player, NeonSounds.Cue.ULTIMATE_FINAL_PULSE);
        var core = player.position().add(0D, 1D, 0D);
        float damage = runtime.ultimateRadius > 7D ? 32F : 24F;
        var struck = new java.util.HashSet<UUID>();
        for (var id : runtime.ultimateTargets) {
            var frozen = FROZEN.get(id);
            if (frozen == null || !frozen.owner.getUUID().equals(player.getUUID())) continue;
            var target = frozen.entity;
            FROZEN.remove(id); restore(frozen); struck.add(id);
            if (!target.isAlive() || player.isAlliedTo(target)) continue;
            if (target.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), damage)) reward(player, target, false);
            var away = target.position().subtract(core).multiply(1D, 0D, 1D);
            if (away.lengthSqr() > 1.0E-4D) { target.setDeltaMovement(away.normalize().scale(0.8D).add(0D, 0.35D, 0D)); target.hurtMarked = true; }
        }
        for (var near : nearby(player, runtime.ultimateOrigin, runtime.ultimateRadius, 12)) {
            if (struck.contains(near.getUUID())) continue;
            if (near.hurtServer(player.level(), player.damageSources().source(ModDamageTypes.NEON_BOLT, player), 12F)) reward(player, near, false);
        }
    }

    /**
     * At age 100 held mobs are freed and their fall distance reset, except those suspended by this
     * player's restraint.
     */
    private static void releaseField(ServerPlayer player, Runtime runtime) {
        for (var id : runtime.ultimateTargets) {
            var frozen = FROZEN.get(id);
            if (frozen != null && frozen.owner.getUUID().equals(player.getUUID())
                    && !NeonRestraint.suspendedBy(player.getUUID(), frozen.entity)) {
                FROZEN.remove(id); restore(frozen);
                frozen.entity.resetFallDistance();
            }
        }
    }

    /**
     * Frees this player's held targets, forgets their restraint, clears all ultimate lists and
     * sends age -1.
     */
    private static void cancelUltimate(ServerPlayer player, Runtime runtime) {
        for (var id : runtime.ultimateTargets) {
            NeonRestraint.forget(id);
            var frozen = FROZEN.get(id);
            if (frozen != null && frozen.owner.getUUID().equals(player.getUUID())) { FROZEN.remove(id); restore(frozen); }
        }
        runtime.ultimateTargets.clear(); runtime.ultimateIds.clear(); runtime.ultimateHits.clear();
        runtime.ultimateSchedule = List.of();
        runtime.ultimateTicks = 0; runtime.combo.clear(); syncUltimate(player, runtime, -1);
    }

    private static void syncUltimate(ServerPlayer player, Runtime runtime, int age) {
        var packet = new NeonUltimatePayload(player.getId(), runtime.ultimateOrigin, (float) runtime.ultimateRadius,
                runtime.radiant, ConduitPowerHandler.karma(player), age, List.copyOf(runtime.ultimateIds),
                runtime.ultimateResisted, (float) runtime.ultimateApex);
        // Uses the Runtime's level and the distance to the ultimate origin, so viewers near the
        // field receive it.
        for (var other : runtime.level.players()) if ((other == player || other.position().distanceToSqr(runtime.ultimateOrigin) < 96D * 96D)
                && ServerPlayNetworking.canSend(other, NeonUltimatePayload.TYPE)) ServerPlayNetworking.send(other, packet);
    }

    /**
     * A release needs charge of at least 6, a stored heavy and the node. It uses one heavy, delays
     * cadence by 20 ticks and pushes the player 0.15 backward. A shorter charge turns an active
     * HEAVY_CHARGE into RECOVERY.
     */
    private static void release(ServerPlayer player, Runtime runtime) {
        int charge = runtime.charge; runtime.charge = 0; long now = player.level().getGameTime();
        if (charge > 0) NeonSounds.stop(player, runtime.heavyTake ? NeonSounds.Cue.HEAVY_CHARGE_B : NeonSounds.Cue.HEAVY_CHARGE);
        if (charge >= 6 && runtime.heavy >= 1 && node(player, "conduit.stagger_blast")) {
            runtime.combo.force(NeonComboState.Action.HEAVY_RELEASE, now);
            NeonSounds.layer(player, runtime.heavyTake ? NeonSounds.Cue.HEAVY_RELEASE_B : NeonSounds.Cue.HEAVY_RELEASE, player.getEyePosition(), 0.7F, 1F);
            runtime.heavy--;
            runtime.cadence.delay(now + 20L); NeonShot.heavy(player, runtime, charge, now);
            player.push(player.getLookAngle().scale(-0.15D)); player.hurtMarked = true;
        } else if (runtime.combo.action(now) == NeonComboState.Action.HEAVY_CHARGE) {
            runtime.combo.force(NeonComboState.Action.RECOVERY, now);
        }
    }

    static void broadcast(ServerPlayer player, NeonCombatPayload packet) {
        for (var other : player.level().players()) {
            if ((other == player || other.distanceToSqr(player) < 96D * 96D)
                    && ServerPlayNetworking.canSend(other, NeonCombatPayload.TYPE)) ServerPlayNetworking.send(other, packet);
        }
    }

    private static void beam(ServerPlayer player, Vec3 from, Vec3 to, int style) {
        var packet = new NeonBeamPayload(from, to, style, ConduitPowerHandler.karma(player));
        for (var viewer : player.level().players()) if (viewer.distanceToSqr(player) < 96D * 96D && ServerPlayNetworking.canSend(viewer, NeonBeamPayload.TYPE)) ServerPlayNetworking.send(viewer, packet);
    }

    /**
     * Stores lasting state in the attachment only when the record differs, so an unchanged tick
     * writes nothing.
     */
    static void save(ServerPlayer player, Runtime runtime) {
        var next = new NeonMemory(runtime.active, Math.clamp(runtime.energy, 0, capacity(player)),
                runtime.cadence.readyAt(), runtime.stasisReady, runtime.jumpReady, runtime.drainReady,
                runtime.heavy, runtime.focus, runtime.finisher, runtime.ultimate, runtime.ultimateReady,
                runtime.missiles);
        if (!next.equals(player.getAttachedOrCreate(NeonAttachments.TYPE))) player.setAttached(NeonAttachments.TYPE, next);
    }

    static void sync(ServerPlayer player, Runtime runtime) {
        // An ultimate in progress is re-sent with every state sync.
        if (runtime.ultimateTicks > 0) syncUltimate(player, runtime, 118 - runtime.ultimateTicks);
        long now = player.level().getGameTime();
        NeonComboState.Action action = runtime.airStrikeTicks > 0 ? NeonComboState.Action.AIR_STRIKE : runtime.combo.action(now);
        // During an air strike the action age counts up from 0 and stops at 10.
        int actionAge = runtime.airStrikeTicks > 0 ? Math.min(10, 80 - runtime.airStrikeTicks) : runtime.combo.age(now);
        var packet = new NeonStatePayload(player.getId(), runtime.active, runtime.energy, capacity(player),
                runtime.charge, runtime.traversal.phase, runtime.traversal.normal,
                Math.clamp(runtime.stasisReady - now, 0, 120), Math.clamp(runtime.jumpReady - now, 0, 16),
                ConduitPowerHandler.karma(player), (float) runtime.traversal.velocity.length(), runtime.heavy,
                (int) stat(player, NeonSkills.Stat.HEAVY_CAP), runtime.focus, (int) stat(player, NeonSkills.Stat.FOCUS_CAP),
                runtime.finisher / 100, runtime.ultimate >= 100 && now < runtime.ultimateReady ? 99 : runtime.ultimate,
                focusing(player, runtime), runtime.boostTicks, stat(player, NeonSkills.Stat.ENDLESS) > 0D ? 3 : 2,
                runtime.stasisCharge, action.ordinal(), actionAge, runtime.missiles,
                (int) stat(player, NeonSkills.Stat.MISSILE_CAP), runtime.cadence.remaining(now),
                Math.round(runtime.cadence.heat(now) * 100F));
        // Viewers are the player and others within 96 blocks; the phase and running values sent
        // are recorded so tick can spot changes.
        for (var viewer : player.level().players()) if ((viewer == player || viewer.distanceToSqr(player) < 96D * 96D) && ServerPlayNetworking.canSend(viewer, NeonStatePayload.TYPE)) ServerPlayNetworking.send(viewer, packet);
        runtime.syncedPhase = runtime.traversal.phase; runtime.syncedRunning = runtime.running;
    }

    /**
     * Frees every mob this player holds, wherever it was frozen.
     */
    private static void releaseStasis(ServerPlayer player) {
        FROZEN.values().removeIf(frozen -> { if (frozen.owner.getUUID().equals(player.getUUID())) { restore(frozen); return true; } return false; });
    }

    /**
     * Removes the Runtime before ending its drain and resetting it, so later calls build a new
     * one. It then frees held mobs, restraints and sounds even when no Runtime existed.
     */
    public static void clear(ServerPlayer player) {
        var runtime = RUNTIMES.remove(player.getUUID());
        if (runtime != null) {
            endDrain(runtime.player, runtime, false);
            NeonLightSpeedController.stop(runtime.player, runtime.traversal);
            resetTransient(runtime); save(runtime.player, runtime); sync(player, runtime);
        }
        releaseStasis(player);
        NeonRestraint.release(player);
        NeonSounds.forget(player);
    }

    /**
     * Immutable stasis record; changes are made by storing a new copy in FROZEN.
     */
    private record Frozen(Mob entity, ServerPlayer owner, ServerLevel level, long until, long liftUntil,
            boolean gravity, boolean noAi, Vec3 anchor) {}

    private static final class StasisCast {
        final Vec3 origin;
        Vec3 target;
        final double radius;
        final int duration;
        final int flightTicks;
        int age;
        final Set<UUID> hit = new HashSet<>();

        StasisCast(Vec3 origin, Vec3 target, double radius, int duration) {
            this.origin = origin;
            this.target = target;
            this.radius = radius;
            this.duration = duration;
            // One flight step per 3 blocks, at least one: a target 10 blocks away takes 4 ticks.
            flightTicks = Math.max(1, (int) Math.ceil(origin.distanceTo(target) / 3.0D));
        }
    }

    /** Transient per-session Neon simulation and persistence adapter. */
    static final class Runtime {
        final ServerPlayer player;
        final ServerLevel level;
        final NeonTraversalState traversal = new NeonTraversalState();
        /**
         * Tick of the last reward per target, used for reward's 30-tick cooldown.
         */
        final Map<UUID, Long> rewardAt = new HashMap<>();
        final List<UUID> ultimateTargets = new ArrayList<>();
        final java.util.Set<UUID> ultimateHits = new java.util.HashSet<>();
        /**
         * Entity ids sent to clients, in the same order as ultimateTargets, so list indexes match
         * shot targets and resistance bits.
         */
        final List<Integer> ultimateIds = new ArrayList<>();
        int ultimateResisted;
        double ultimateApex;
        double ultimateGround;
        List<NeonUltimateSequence.Shot> ultimateSchedule = List.of();
        final NeonComboState combo = new NeonComboState();
        final NeonMissileSalvo salvo = new NeonMissileSalvo();
        final NeonFireCadence cadence = new NeonFireCadence();
        final NeonMeleeChain chain = new NeonMeleeChain();
        LivingEntity meleeTarget;
        long meleeBufferedAt;
        long rushEndedAt = -100L;
        /**
         * -100 means no pending press; it is far enough back that every window check fails.
         */
        long runBufferedAt = -100L;
        long jumpPressedAt = -100L;
        boolean jumpWasDown;
        boolean active;
        boolean running;
        boolean radiant;
        boolean wasGrounded;
        boolean wasRunning;
        long runEndedAt = -100L;
        boolean heavyTake;
        int energy;
        int charge;
        int coast;
        int heavy;
        int focus;
        int finisher;
        int ultimate;
        int stasisCharge;
        int airDashes;
        int boostTicks;
        int ultimateTicks;
        int pressure;
        int missiles;
        int airStrikeTicks;
        long interceptReady;
        long surfaceOpenerUntil;
        /** Vertical motion recorded on the previous tick. */
        double lastVertical;
        /**
         * -1 means no deferred stop.
         */
        long stopAt = -1L;
        boolean sprintLatched;
        /**
         * -1 matches no phase, so the first tick after creation always syncs.
         */
        int syncedPhase = -1;
        boolean syncedRunning;
        long stasisReady;
        long jumpReady;
        long drainReady;
        long focusUntil;
        long runStarted;
        long runReady;
        long boostReady;
        long ultimateReady;
        long lastHit;
        long missileReady;
        Vec3 ultimateOrigin = Vec3.ZERO;
        double ultimateRadius;
        StasisCast cast;
        Drain drain;
        net.minecraft.core.BlockPos refusedPos;
        long refusedAt = -100L;

        /**
         * Loads only the lasting fields saved by save; everything else starts fresh.
         */
        Runtime(ServerPlayer player) {
            this.player = player;
            this.level = player.level();
            var memory = player.getAttachedOrCreate(NeonAttachments.TYPE);
            this.active = memory.active();
            this.energy = memory.energy();
            cadence.restore(memory.shotReady());
            this.stasisReady = memory.stasisReady();
            this.jumpReady = memory.jumpReady();
            this.drainReady = memory.drainReady();
            this.heavy = memory.heavy();
            this.focus = memory.focus();
            this.finisher = memory.finisher();
            this.ultimate = memory.ultimate();
            this.ultimateReady = memory.ultimateReady();
            this.missiles = memory.missiles();
        }
    }
}
