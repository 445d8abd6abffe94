package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.beam.BeamInstance;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamProfile;
import net.lorvaren.compoundvmod.combat.beam.BeamSystem;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.limb.LimbHitContext;
import net.lorvaren.compoundvmod.limb.LimbSystem;
import net.lorvaren.compoundvmod.network.HeatVisionActionPayload;
import net.lorvaren.compoundvmod.power.heatvision.HeatVisionBlockWork;
import net.lorvaren.compoundvmod.power.heatvision.HeatVisionClash;
import net.lorvaren.compoundvmod.power.heatvision.HeatVisionTuning;
import net.lorvaren.compoundvmod.progression.HeatVisionSkillTree;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of heat vision (plain, golden and Homelander's): the armed state the client asks
 * for, and the beam that starts up, fires and fades while the client holds use.
 */
public final class HeatVisionPowerHandler {
    /** Power id for the balance overrides in ModConfig. */
    private static final String POWER_ID = "heat_vision";
    /** Ticks from the start of a burst until the charge is full; the client caps its charge at 60 too. */
    private static final int CHARGE_TICKS = 60;
    /**
     * Entities are burned every 10 firing ticks, the length of the vanilla hurt window, so no hit
     * is swallowed by the target's invulnerability.
     */
    private static final int DAMAGE_INTERVAL = 10;
    /**
     * Level 1 starts at 2.0 and each level adds 1.2, so level 6 reaches 2.0 + 5 × 1.2 = 8.0 before
     * charge and config scaling.
     */
    private static final float BASE_DAMAGE = 2.0F;
    private static final float DAMAGE_PER_LEVEL = 1.2F;

    // Profiles are fixed per body type, so they are built once instead of every tick.
    private static final BeamProfile PROFILE = HeatVisionTuning.profile(false);
    private static final BeamProfile HOMELANDER_PROFILE = HeatVisionTuning.profile(true);

    /** Players whose client holds heat vision armed (power key down or toggled on). */
    private static final Set<UUID> ARMED = new HashSet<>();
    /** The running burst of each player that is charging or firing. */
    private static final Map<UUID, Burst> BURSTS = new HashMap<>();
    /** Fade ticks left after a beam stopped emitting. */
    private static final Map<UUID, Integer> SHUTDOWN = new HashMap<>();
    /**
     * Players stopped by force; their start requests are ignored until the client releases, so
     * the periodic resend of the start request cannot relight a beam that lost a clash.
     */
    private static final Set<UUID> LATCHED = new HashSet<>();
    /** Last level each player asked for, shown on the beam while it only smoulders. */
    private static final Map<UUID, Integer> LEVELS = new HashMap<>();

    /**
     * A burst runs wait, then startup, then firing, in that order. Charge counts only startup and
     * firing ticks, so the wait adds nothing to it.
     */
    private static final class Burst {
        int level;
        /** Fade ticks of the previous beam still to run before this one starts up. */
        int wait;
        int startup;
        int firing;

        Burst(int level, int wait) {
            this.level = level;
            this.wait = wait;
        }
    }

    private HeatVisionPowerHandler() {
    }

    /**
     * Call once: each register call adds another listener, and every listener would tick the
     * players again.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(HeatVisionPowerHandler::tickLevel);
        // Clash stamina recovers once per server tick, not once per level.
        ServerTickEvents.END_SERVER_TICK.register(server -> HeatVisionClash.recover(server.overworld().getGameTime()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        // Both the old and the new player object are cleared, because respawn hands over a new
        // ServerPlayer with the same UUID.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
        // The maps are keyed by UUID and would otherwise outlive a closed single-player world.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ARMED.clear();
            BURSTS.clear();
            SHUTDOWN.clear();
            LATCHED.clear();
            LEVELS.clear();
        });
    }

    /**
     * Arming follows the client's armed flag. Disarming always works and ends a running burst,
     * because an unarmed client cannot be firing.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        UUID id = player.getUUID();
        if (active) {
            // A request from a player who may not use the power is dropped without telling the
            // client.
            if (canUseHeatVision(player)) {
                ARMED.add(id);
            }
            return;
        }
        ARMED.remove(id);
        // Disarming lifts the latch too, so a forced stop lasts only until the client lets go.
        LATCHED.remove(id);
        Burst burst = BURSTS.remove(id);
        if (burst != null) {
            endBurst(player, burst);
        }
    }

    public static boolean isActive(ServerPlayer player) {
        // A burst alone counts as active, whether or not the armed flag is still set.
        return ARMED.contains(player.getUUID()) || BURSTS.containsKey(player.getUUID());
    }

    /** Tells the client to disarm and ignore the key until it is released. */
    public static void cancelClientArming(ServerPlayer player) {
        // Sent only to a client that registered the payload; any other client is left as it is.
        if (ServerPlayNetworking.canSend(player, HeatVisionActionPayload.TYPE)) {
            ServerPlayNetworking.send(player, new HeatVisionActionPayload(HeatVisionActionPayload.CANCEL_ARMING));
        }
    }

    /**
     * The client repeats this every 20 ticks while charging and on every level change, so a
     * running burst only takes the new level instead of starting over.
     */
    public static void startCharging(ServerPlayer player, int power) {
        if (!canUseHeatVision(player)) {
            return;
        }
        UUID id = player.getUUID();
        // The client's level is only trusted up to what this player has unlocked.
        int level = Math.max(1, Math.min(maxUnlockedLevel(player), power));
        // Stored before the early returns, so a latched or gated request still sets the
        // smouldering level.
        LEVELS.put(id, level);
        Burst burst = BURSTS.get(id);
        // A running burst keeps its wait, startup and firing counts; only its level changes.
        if (burst != null) {
            burst.level = level;
            return;
        }
        if (LATCHED.contains(id)) {
            return;
        }
        // Only Homelander's heat vision goes through his ability gate; plain and golden heat
        // vision skip it.
        if (ModPowers.hasHomelanderPower(player)
                && !HomelanderAbilities.allows(player, HomelanderAbilities.Ability.HEAT_VISION)) {
            return;
        }
        // Charging implies armed, whichever packet of the tick arrives first.
        ARMED.add(id);
        // A new burst waits out the fade of the last one, as the client's lifecycle does before
        // its next startup.
        Integer fading = SHUTDOWN.remove(id);
        // With 4 fade ticks left, the new burst shows COLLAPSE for 4 ticks before its startup
        // begins.
        BURSTS.put(id, new Burst(level, fading == null ? 0 : fading));
    }

    public static void release(ServerPlayer player) {
        UUID id = player.getUUID();
        LATCHED.remove(id);
        // Lifts the latch and ends a running burst with a fade, but keeps the armed flag, so the
        // eyes go back to smouldering.
        Burst burst = BURSTS.remove(id);
        if (burst != null) {
            endBurst(player, burst);
        }
    }

    /** True only past startup, while the beam is in the world. */
    public static boolean isFiring(ServerPlayer player) {
        Burst burst = BURSTS.get(player.getUUID());
        return burst != null && burst.firing > 0;
    }

    /** Level of the running burst, or 0 when none runs. */
    public static int firingLevel(ServerPlayer player) {
        Burst burst = BURSTS.get(player.getUUID());
        return burst == null ? 0 : burst.level;
    }

    /** Charge of the running burst, 0..1. */
    public static float charge(ServerPlayer player) {
        Burst burst = BURSTS.get(player.getUUID());
        return burst == null ? 0.0F : charge(burst);
    }

    /** Ends the beam at once, for a lost clash; it stays off until the client releases. */
    public static void forceStop(ServerPlayer player) {
        UUID id = player.getUUID();
        // A stop with no running burst latches nothing, so that player's later start requests go
        // through.
        Burst burst = BURSTS.remove(id);
        if (burst != null) {
            LATCHED.add(id);
            endBurst(player, burst);
        }
    }

    /**
     * Homelander and the golden form own every utility, as on the client; plain heat vision needs
     * the skill-tree node.
     */
    public static boolean hasHeatUtility(ServerPlayer player, String nodeId) {
        return ModPowers.hasHomelanderPower(player)
                || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)
                || PowerProgression.hasNode(player, nodeId);
    }

    private static void clear(ServerPlayer player) {
        // A null player is ignored, so a hook may call this without its own check.
        if (player == null) {
            return;
        }
        // Beyond what stop drops, the last requested level and any clash go too.
        stop(player);
        LEVELS.remove(player.getUUID());
        HeatVisionClash.clear(player.getUUID());
    }

    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // A player with no heat vision state is skipped. A player in the fade still ticks, so
            // the collapse is shown.
            if (!ARMED.contains(id) && !BURSTS.containsKey(id) && !SHUTDOWN.containsKey(id)) {
                continue;
            }
            if (!canUseHeatVision(player)) {
                // A blocked client may still predict its beam, so it is disarmed as well.
                boolean blocked = PowerSuppressionHandler.isSuppressed(player) || InkPowerHandler.blocksPowers(player);
                // Any failed gate ends the beam without a fade, water and death included; only
                // suppression and ink also disarm the client.
                stop(player);
                if (blocked) {
                    cancelClientArming(player);
                }
                continue;
            }
            tickPlayer(level, player, id);
        }
    }

    private static void tickPlayer(ServerLevel level, ServerPlayer player, UUID id) {
        boolean homelander = ModPowers.hasHomelanderPower(player);
        Burst burst = BURSTS.get(id);
        if (burst == null) {
            // One fade tick is used per tick, and the beam shows COLLAPSE with no trace until they
            // run out.
            int fading = SHUTDOWN.getOrDefault(id, 0);
            if (fading > 0) {
                SHUTDOWN.put(id, fading - 1);
                open(player, homelander).phase(BeamPhase.COLLAPSE).charge(0.0F).trace(null);
                return;
            }
            // The fade is over: an armed player goes back to smouldering, and anyone else has the
            // beam closed.
            SHUTDOWN.remove(id);
            if (!ARMED.contains(id)) {
                BeamSystem.close(player, BeamKind.HEAT_VISION);
                return;
            }
            // Armed but not charging: the eyes smoulder, like the client's own ARMED state.
            open(player, homelander).phase(BeamPhase.CHARGING)
                    .output(HeatVisionTuning.output(LEVELS.getOrDefault(id, 1)))
                    .charge(0.0F).trace(null);
            return;
        }

        // The output follows burst.level every tick, so a level change from startCharging shows at
        // once, even during the wait.
        BeamInstance beam = open(player, homelander).output(HeatVisionTuning.output(burst.level));
        // While it waits out the previous fade, the burst shows COLLAPSE and gains no charge.
        if (burst.wait > 0) {
            burst.wait--;
            beam.phase(BeamPhase.COLLAPSE).charge(0.0F).trace(null);
            return;
        }
        if (burst.startup < HeatVisionTuning.STARTUP_TICKS) {
            // The client only turns its beam ACTIVE once a STARTUP or FIRING state confirms it.
            burst.startup++;
            beam.phase(BeamPhase.STARTUP).charge(charge(burst)).trace(null);
            return;
        }
        // Counting starts at 1 on the first firing tick, and the damage check relies on that.
        burst.firing++;
        fire(level, player, burst, beam, homelander);
    }

    private static void fire(ServerLevel level, ServerPlayer player, Burst burst, BeamInstance beam, boolean homelander) {
        UUID id = player.getUUID();
        float charge = charge(burst);
        long now = level.getGameTime();
        beam.phase(BeamPhase.FIRING).charge(charge);
        // The beam never stops on its own caster.
        BeamTrace trace = BeamSystem.cast(beam, HeatVisionTuning.range(burst.level, homelander),
                target -> target != player);

        // A clash replaces the block and entity work for this tick.
        HeatVisionClash.Result clash = HeatVisionClash.find(level, player, trace, burst.level, charge, homelander);
        if (clash != null) {
            // Beams locked in a clash stop at the clash point and burn nothing behind it.
            beam.trace(trace.clashAt(clash.location()));
            // Block heating resets during a clash, so no progress carries over past it.
            HeatVisionBlockWork.clear(level, id);
            HeatVisionClash.apply(level, player, clash, now);
            // apply() force-stops the caller when it loses the clash.
            if (isFiring(player)) {
                HeatVisionClash.effects(level, player, clash, now);
            }
            return;
        }

        beam.trace(trace);
        if (trace.hit() == BeamTrace.Hit.BLOCK && trace.block() != null) {
            HeatVisionBlockWork.heat(level, player, trace.block(), trace.end(), charge, beam.output(), burst.level, now);
        } else {
            // Block progress only builds while the same block stays under the beam.
            HeatVisionBlockWork.clear(level, id);
        }
        // The first hit lands on the first firing tick, then every DAMAGE_INTERVAL ticks.
        LivingEntity target = trace.entity();
        // With firing counted from 1, hits land on ticks 1, 11, 21 and so on, so a beam held for
        // 25 firing ticks burns 3 times.
        if (target != null && burst.firing % DAMAGE_INTERVAL == 1) {
            burn(level, player, target, burst.level, charge, trace.end());
        }
    }

    private static void burn(ServerLevel level, ServerPlayer player, LivingEntity target, int powerLevel, float charge, Vec3 hit) {
        // Level 1 deals 2 and level 6 deals 8 at full charge; an uncharged beam deals 60% of that.
        float base = (BASE_DAMAGE + DAMAGE_PER_LEVEL * (HeatVisionTuning.clamp(powerLevel) - 1))
                * (0.6F + 0.4F * charge) * ModConfig.get().heatVisionDamageMultiplier();
        // scaleDamage is told whether the target is a player, so players and mobs can be scaled
        // apart.
        float damage = ModConfig.get().scaleDamage(POWER_ID, base, target instanceof Player);
        // A result of zero or less ends the hit before reflection, limb damage or ignition.
        if (damage <= 0.0F) {
            return;
        }
        // An overclocked telekinetic sends the beam back instead of taking it.
        if (target instanceof ServerPlayer defender && TelekinesisPowerHandler.reflectHeatVisionBeam(defender, player, damage)) {
            return;
        }
        DamageSource source = level.damageSources().source(ModDamageTypes.HEAT_VISION, player);
        target.hurtServer(level, source, damage);
        // The beam cuts, so a struck limb can be disabled or severed.
        LimbSystem.applyHit(target, new LimbHitContext(Identifier.fromNamespaceAndPath("compoundvmod", POWER_ID),
                source, hit, damage, powerLevel, charge, 1.0F, LimbHitContext.CUTTING));
        // Plain heat vision needs the node to ignite. The fire lasts 2, 3 or 5 seconds by tier.
        if (hasHeatUtility(player, HeatVisionSkillTree.ENTITY_IGNITION)) {
            target.igniteForSeconds(switch (HeatVisionTuning.tier(powerLevel)) {
                case LOW -> 2.0F;
                case NORMAL -> 3.0F;
                case MAXIMUM -> 5.0F;
            });
        }
    }

    /** Drops every state of the player without a fade, for a player who can no longer use the power. */
    private static void stop(ServerPlayer player) {
        UUID id = player.getUUID();
        ARMED.remove(id);
        BURSTS.remove(id);
        SHUTDOWN.remove(id);
        LATCHED.remove(id);
        // Unlike endBurst, this queues no fade and closes the beam at once.
        HeatVisionBlockWork.clear(player.level(), id);
        BeamSystem.close(player, BeamKind.HEAT_VISION);
    }

    private static void endBurst(ServerPlayer player, Burst burst) {
        UUID id = player.getUUID();
        HeatVisionBlockWork.clear(player.level(), id);
        // Only a beam that was in the world fades; a burst still waiting hands its wait on.
        if (burst.firing > 0) {
            // A beam that fired fades for the full SHUTDOWN_TICKS, however long it fired.
            SHUTDOWN.put(id, HeatVisionTuning.SHUTDOWN_TICKS);
            // Switched now rather than on the next tick, so this tick's publish already shows
            // the beam leaving FIRING and later clash checks see no trace.
            BeamInstance beam = BeamSystem.get(player, BeamKind.HEAT_VISION);
            if (beam != null) {
                beam.phase(BeamPhase.COLLAPSE).trace(null);
            }
        } else if (burst.wait > 0) {
            // A burst cut off during its wait passes the remaining ticks on, so a quick restart
            // still waits out the old fade. A burst cut off mid-startup leaves no fade.
            SHUTDOWN.put(id, burst.wait);
        }
    }

    private static BeamInstance open(ServerPlayer player, boolean homelander) {
        // The variant is set again on every open, so gaining or losing the golden effect recolours
        // a running beam.
        return BeamSystem.open(player, homelander ? HOMELANDER_PROFILE : PROFILE).variant(variant(player, homelander));
    }

    /** Same gate as the receivers' block check, without the notices, plus the client's water rule. */
    private static boolean canUseHeatVision(ServerPlayer player) {
        // These checks run every tick while the player has any state, so losing the power or
        // entering water ends the beam on the next tick.
        return ModPowers.hasHeatVisionPower(player)
                && player.isAlive()
                && !player.isSpectator()
                && !player.isInWater()
                && !InkPowerHandler.blocksPowers(player)
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    /** Homelander and golden heat vision reach level 6; plain heat vision stops at its top beam node. */
    private static int maxUnlockedLevel(ServerPlayer player) {
        if (ModPowers.hasHomelanderPower(player) || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)) {
            return HeatVisionTuning.MAX_LEVEL;
        }
        return HeatVisionSkillTree.maxUnlockedBeamLevel(node -> PowerProgression.hasNode(player, node));
    }

    private static float charge(Burst burst) {
        // Startup and firing ticks together over 60: 30 ticks gives 0.5, and 60 or more gives 1.
        return Math.min(1.0F, (burst.startup + burst.firing) / (float) CHARGE_TICKS);
    }

    /**
     * 1 draws the golden palette. Matches the client's own prediction: the golden effect or a
     * timed plain heat vision, never Homelander.
     */
    private static int variant(ServerPlayer player, boolean homelander) {
        if (homelander) {
            return 0;
        }
        MobEffectInstance heatVision = player.getEffect(ModEffects.HEAT_VISION);
        // The ternary covers the whole condition: the golden effect, or a heat vision effect with
        // a finite duration, gives 1.
        return player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)
                || heatVision != null && !heatVision.isInfiniteDuration() ? 1 : 0;
    }
}
