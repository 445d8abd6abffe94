/*
 * Runs each player's radiation beam as a server-side state machine whose per-player State lives in
 * a map keyed by UUID. startGather or startOverload creates the entry, and tick must then be
 * called every server tick to advance it from a gather phase to DISCHARGE, then COLLAPSE, until
 * clear removes it and closes the beam. release turns a normal gather into a discharge or vents
 * it, while an overload discharges on its own timer. During discharge the beam direction eases
 * toward the live aim, swept targets take pulsed damage, and blocks along the trace may break. hud
 * and burst report this state to clients.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.PowerFeedback;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.combat.beam.BeamInstance;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamSystem;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.PowerGriefingMode;
import net.lorvaren.compoundvmod.network.RadiationBurstPayload;
import net.lorvaren.compoundvmod.power.radiation.RadiationTuning;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Radiation discharge of a player: gather (or charge an overload), fire a steered beam that
 * irradiates swept targets and may break blocks, then collapse.
 */
final class RadiationDischarge {
    /**
     * Blend weight for steering: each discharge tick the direction becomes 0.82 times the old
     * direction plus 0.18 times the live aim, renormalised, so the beam lags behind fast turns.
     */
    private static final double STEERING = 0.18;
    /** Ticks between damage pulses while discharging. */
    private static final int DAMAGE_INTERVAL = 4;
    /**
     * Block breaking runs on ticks where ticks % 4 == 0, which keeps it offset from the damage
     * pulses at ticks % 4 == 1.
     */
    private static final int BLOCK_INTERVAL = 4;
    /**
     * Stored as a float so the division in overloadGather gives a fractional build: 0.05 per tick,
     * reaching 1.0 at tick 20.
     */
    private static final float OVERLOAD_BUILD_TICKS = 20.0F;
    /**
     * Checked twice, once when the overload starts and again when the build finishes, so spending
     * charge in between can abort the overload.
     */
    private static final float OVERLOAD_MIN_CHARGE = 85.0F;
    /**
     * An overload always discharges for this many ticks, whatever its build.
     */
    private static final int OVERLOAD_DISCHARGE_TICKS = 14;
    private static final float OVERLOAD_IMPACT_DAMAGE = 13.0F;

    private RadiationDischarge() {
    }

    /** Phases of a discharge; GATHER and OVERLOAD_GATHER build up before DISCHARGE fires and COLLAPSE fades out. */
    private enum Mode {
        GATHER,
        OVERLOAD_GATHER,
        DISCHARGE,
        COLLAPSE
    }

    /**
     * Mutable per-player record, created by startGather or startOverload and changed in place by
     * every phase. direction stays null until discharge sets it.
     */
    private static final class State {
        Mode mode;
        /**
         * Incremented at the top of tick, so the first tick of a phase sees 1. discharge resets it
         * to 0.
         */
        int ticks;
        /** Gathered build amount, 0..1. */
        float build;
        /** Damage multiplier taken from the stored charge at release, raised when overcharged. */
        float strength;
        /** Whether this is an overload discharge. */
        boolean overload;
        /** Ticks left in the current discharge or collapse phase. */
        int remaining;
        /** Unit direction the discharge is currently being steered along; slews toward the live aim. */
        Vec3 direction;

        State(Mode mode) {
            this.mode = mode;
        }
    }

    /**
     * At most one entry per player, and an entry existing is what busy and aiming report. Both
     * start methods refuse while one exists.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    static boolean busy(ServerPlayer player) {
        return STATES.containsKey(player.getUUID());
    }

    static void clear(ServerPlayer player) {
        // The beam is closed only when an entry was actually removed, so calling this for an idle
        // player does nothing.
        if (STATES.remove(player.getUUID()) != null) {
            BeamSystem.close(player, BeamKind.RADIATION);
        }
    }

    /** Begin gathering. Refused while busy, unable to use the power, on blast cooldown, or with insufficient charge. */
    static void startGather(ServerPlayer player) {
        if (busy(player) || !RadioactivePowerHandler.canUseRadioactive(player)
                || RadioactivePowerHandler.blastCoolingDown(player)) {
            return;
        }
        int stored = RadioactivePowerHandler.charge(player);
        // 35 is the minimum stored charge for a normal gather. gather re-checks the same threshold
        // on every tick.
        if (stored < 35) {
            RadioactivePowerHandler.overlay(player, Component.translatable(
                    "compoundvmod.radioactive.need_charge", 35, stored));
            RadioactivePowerHandler.fail(player);
            return;
        }
        // Starts with ticks 0 and build 0. The first tick call then advances it.
        STATES.put(player.getUUID(), new State(Mode.GATHER));
    }

    /** Fire the gathered build-up. A too-short hold vents what was gathered without firing. */
    static void release(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        // Only a normal gather responds to release. An overload gather ignores it and fires on its
        // own timer.
        if (state == null || state.mode != Mode.GATHER) {
            return;
        }
        // A too-short hold removes the state before closing the beam and sends a small burst (kind
        // 3, radius 1.2) at the beam source. No charge is spent and no cooldown starts.
        if (!RadiationTuning.canRelease(state.ticks)) {
            STATES.remove(player.getUUID());
            BeamSystem.close(player, BeamKind.RADIATION);
            burst(player, 3, RadiationTuning.PROFILE.source().at(player), 1.2F);
            RadioactivePowerHandler.overlay(player,
                    Component.translatable("compoundvmod.radioactive.blast.fizzled"));
            return;
        }
        discharge(player, state, false);
    }

    /**
     * Begin charging an overload. Refused while busy, unable to use the power, on overload cooldown, or below the
     * required charge.
     */
    static void startOverload(ServerPlayer player) {
        if (busy(player) || !RadioactivePowerHandler.canUseRadioactive(player)
                || RadioactivePowerHandler.overloadCoolingDown(player)) {
            return;
        }
        int stored = RadioactivePowerHandler.charge(player);
        // The int charge is compared against the float threshold, so 84 fails and 85 passes.
        if (stored < OVERLOAD_MIN_CHARGE) {
            RadioactivePowerHandler.overlay(player, Component.translatable(
                    "compoundvmod.radioactive.need_charge", (int) OVERLOAD_MIN_CHARGE, stored));
            RadioactivePowerHandler.fail(player);
            return;
        }
        State state = new State(Mode.OVERLOAD_GATHER);
        state.overload = true;
        STATES.put(player.getUUID(), state);
        RadioactivePowerHandler.overlay(player, Component.translatable(
                "compoundvmod.radioactive.overload.charging", 1.0F));
    }

    static void tick(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            return;
        }
        // This check applies in every mode, not only to overloads. A failure drops the state
        // through clear, which also closes the beam.
        if (!RadioactivePowerHandler.canFinishOverload(player)) {
            clear(player);
            return;
        }
        state.ticks++;
        // The beam is reopened every tick with a bit-flag variant: bit 0 for golden and bit 1 for
        // overload, so a golden overload uses variant 3.
        BeamInstance beam = BeamSystem.open(player, RadiationTuning.PROFILE).variant(
                (RadioactivePowerHandler.golden(player) ? 1 : 0) | (state.overload ? 2 : 0));
        switch (state.mode) {
            case GATHER -> gather(player, state, beam);
            case OVERLOAD_GATHER -> overloadGather(player, state, beam);
            case DISCHARGE -> dischargeTick(player, state, beam);
            case COLLAPSE -> {
                beam.phase(BeamPhase.COLLAPSE);
                // Counts down the 8 ticks set when the discharge ends, then removes the state.
                if (--state.remaining <= 0) {
                    clear(player);
                }
            }
        }
    }

    private static void gather(ServerPlayer player, State state, BeamInstance beam) {
        // A normal gather is cancelled if the stored charge drops below 35 partway through.
        if (RadioactivePowerHandler.charge(player) < 35) {
            clear(player);
            RadioactivePowerHandler.overlay(player,
                    Component.translatable("compoundvmod.radioactive.blast.cancelled"));
            RadioactivePowerHandler.fail(player);
            return;
        }
        state.build = RadiationTuning.build(state.ticks);
        float instability = RadiationTuning.instability(state.ticks);
        beam.phase(BeamPhase.CHARGING).charge(state.build).output(instability);
        // No beam path is shown while charging.
        beam.trace(null);
        // The 6-tick slowness is refreshed every tick, so it wears off shortly after the phase
        // ends. Its amplifier rises from 1 to 2 once build passes 0.6.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6,
                state.build > 0.6F ? 2 : 1, false, false, true));
        // Holding until instability reaches 1 forces the shot. The player takes 3 magic damage and
        // nausea, build is forced to 1, and overcharged raises strength by 1.2 times.
        if (instability >= 1.0F) {
            player.hurtServer(player.level(), player.damageSources().magic(), 3.0F);
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 60, 0, false, true, true));
            RadioactivePowerHandler.overlay(player,
                    Component.translatable("compoundvmod.radioactive.blast.overcharged"));
            state.build = 1.0F;
            discharge(player, state, true);
        }
    }

    /** Build up over a fixed time, then discharge if enough charge is still stored. */
    private static void overloadGather(ServerPlayer player, State state, BeamInstance beam) {
        // Example: at tick 10, build is 0.5 and the beam output is 0.35 + 0.65 × 0.5 = 0.675.
        state.build = Math.min(1.0F, state.ticks / OVERLOAD_BUILD_TICKS);
        beam.phase(BeamPhase.CHARGING).charge(state.build).output(0.35F + 0.65F * state.build);
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 2, false, false, true));
        // At tick 20 the charge is checked again. Below 85 the overload is cancelled without
        // firing; otherwise it discharges at full build, never counted as overcharged.
        if (state.ticks >= (int) OVERLOAD_BUILD_TICKS) {
            if (RadioactivePowerHandler.charge(player) < OVERLOAD_MIN_CHARGE) {
                clear(player);
                RadioactivePowerHandler.fail(player);
                return;
            }
            state.build = 1.0F;
            discharge(player, state, false);
        }
    }

    /**
     * Switch to the discharge phase: fix strength and duration, pay the charge and cooldown, play the impact feedback
     * and push the player back against the aim.
     */
    private static void discharge(ServerPlayer player, State state, boolean overcharged) {
        // Charge is read before anything is spent, so strength reflects the amount held at
        // release.
        int stored = RadioactivePowerHandler.charge(player);
        state.mode = Mode.DISCHARGE;
        state.ticks = 0;
        // Examples: stored 60 and overcharged gives 0.6 × 1.2 = 0.72. Stored 20 clamps to 0.35.
        // Stored 150 clamps to 1.0, or 1.2 if overcharged.
        state.strength = Math.clamp(stored / 100.0F, 0.35F, 1.0F) * (overcharged ? 1.2F : 1.0F);
        state.remaining = state.overload
                ? OVERLOAD_DISCHARGE_TICKS
                : RadiationTuning.dischargeTicks(state.build);
        Vec3 source = RadiationTuning.PROFILE.source().at(player);
        // The starting direction comes from the aim at release, so steering begins from where the
        // player pointed. range(state) depends on build, which the callers have already set.
        state.direction = PowerAim.solve(player, source, range(state), 0.4, t -> true).direction();

        ServerLevel level = player.level();
        if (state.overload) {
            // An overload empties all charge, starts its own cooldown, and applies the area
            // effect, whose affected count is shown in the overlay. It also debuffs the player and
            // sends a radius-22 burst at chest height.
            RadioactivePowerHandler.setCharge(player, 0);
            RadioactivePowerHandler.startOverloadCooldown(player);
            int affected = RadioactivePowerHandler.overloadArea(player);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 0, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, true, true));
            burst(player, 1, player.position().add(0.0, 0.95, 0.0), 22.0F);
            PowerFeedback.impact(level, source, 40.0F, 1.0F, 7.0F);
            RadioactivePowerHandler.overlay(player, Component.translatable(
                    "compoundvmod.radioactive.overload.hit", affected, 0));
        } else {
            // A normal shot spends a cost and starts a blast cooldown, both derived from build by
            // RadiationTuning.
            RadioactivePowerHandler.spendCharge(player, RadiationTuning.cost(state.build));
            RadioactivePowerHandler.startBlastCooldown(player, RadiationTuning.cooldown(state.build));
            PowerFeedback.impact(level, source, 18.0F + 10.0F * state.build,
                    0.45F + 0.35F * state.build, 3.0F + 3.0F * state.build);
        }
        // Recoil points opposite the beam with size 0.25 + 0.35 × build, for example 0.6 at full
        // build. Only the upward part of the vertical component is kept, plus a 0.05 lift, so the
        // player is never pushed downward. hurtMarked flags the velocity change so it reaches the
        // client.
        Vec3 recoil = state.direction.scale(-(0.25 + 0.35 * state.build));
        player.push(recoil.x, Math.max(0.0, recoil.y) + 0.05, recoil.z);
        player.hurtMarked = true;
    }

    private static void dischargeTick(ServerPlayer player, State state, BeamInstance beam) {
        ServerLevel level = player.level();
        double range = range(state);
        // Overloads use a fixed radius of 2.1. Normal shots take their radius from build.
        double radius = state.overload ? 2.1 : RadiationTuning.radius(state.build);
        Vec3 source = RadiationTuning.PROFILE.source().at(player);

        AimFrame.Solution aim = PowerAim.solve(player, source, range, 0.4, t -> true);
        // The aim is solved fresh each tick and blended into the stored direction. Only the
        // direction is steered; camera and target come from the live aim.
        state.direction = state.direction.scale(1.0 - STEERING).add(aim.direction().scale(STEERING)).normalize();
        AimFrame.Solution steered = new AimFrame.Solution(aim.camera(), aim.target(), aim.targetEntity(), source,
                state.direction);
        // The caster is excluded from the trace, and irradiate skips them again.
        BeamTrace trace = BeamTrace.cast(level, player, steered, range, RadiationTuning.PROFILE.entityInflate(),
                radius, entity -> entity != player);

        // Beam output is capped at 1, although an overcharged strength can reach 1.2.
        beam.phase(BeamPhase.DISCHARGE).charge(state.build)
                .output(Math.min(1.0F, state.strength)).trace(trace);
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 2, false, false, true));

        // ticks restarts at 0 in discharge, so damage pulses land on discharge ticks 1, 5, 9, and
        // so on, starting immediately.
        if (state.ticks % DAMAGE_INTERVAL == 1) {
            irradiate(player, state, trace, radius);
        }
        // Blocks break only from a build of at least 0.4 or from an overload. An overload uses a
        // block radius of 2.
        if (state.ticks % BLOCK_INTERVAL == 0 && (state.build >= 0.4F || state.overload)) {
            burnThrough(level, player, trace, state.overload ? 2 : 1);
        }
        // When the discharge runs out it switches to an 8-tick collapse. A normal shot also
        // reports the charge left over.
        if (--state.remaining <= 0) {
            state.mode = Mode.COLLAPSE;
            state.remaining = 8;
            if (!state.overload) {
                RadioactivePowerHandler.overlay(player, Component.translatable(
                        "compoundvmod.radioactive.blast.finished", RadioactivePowerHandler.charge(player)));
            }
        }
    }

    /** Reach of this discharge: an overload has a fixed long reach, a normal burst climbs with the build. */
    private static double range(State state) {
        // Example: a normal shot reaches 29.4 blocks at build 0, 35.7 at build 0.5, and 42 at
        // build 1.
        return state.overload ? 56.0 : 42.0 * (0.7 + 0.3 * state.build);
    }

    /** Damages every swept target, weaker further along the beam and further off its axis. */
    private static void irradiate(ServerPlayer player, State state, BeamTrace trace, double radius) {
        ServerLevel level = player.level();
        // Base damage is 13 for an overload or 4 + 7 × build otherwise, multiplied by strength and
        // then by the progression perk scaling.
        float base = (state.overload ? OVERLOAD_IMPACT_DAMAGE
                : 4.0F + 7.0F * state.build) * state.strength;
        base = GenericNodePerks.scaleDamage(player, "effect.compoundvmod.radioactive", base);
        // The length is floored at 1 so the falloff division below never divides by zero or a tiny
        // number.
        double length = Math.max(1.0, trace.length());
        for (LivingEntity target : trace.swept()) {
            if (!target.isAlive() || target == player) {
                continue;
            }
            Vec3 center = target.getBoundingBox().getCenter();
            // along is the target centre's projection onto the beam axis, clamped to the traced
            // length. offCenter is its distance from the axis divided by the radius plus half the
            // target's width, capped at 1.
            double along = Math.clamp(center.subtract(trace.source()).dot(trace.direction()), 0.0, length);
            Vec3 axisPoint = trace.source().add(trace.direction().scale(along));
            double offCenter = Math.min(1.0,
                    center.distanceTo(axisPoint) / Math.max(0.1, radius + target.getBbWidth() * 0.5));
            // Example: base 10, a target at the far end (along / length = 1) and fully off-axis
            // (offCenter = 1) gives 10 × 0.78 × 0.6 = 4.68. Damage never falls below 2.
            float damage = (float) (base * (1.0 - 0.22 * along / length) * (1.0 - 0.4 * offCenter));
            // Also passes 0.9 + 0.9 × build, a flag that is set at build 0.6 or above or for an
            // overload, and a final value from 160 to 200 that grows with build.
            RadioactivePowerHandler.irradiate(player, target, Math.max(2.0F, damage), trace.direction(),
                    0.9 + 0.9 * state.build, state.build >= 0.6F || state.overload,
                    160 + Math.round(40.0F * state.build));
        }
    }

    /**
     * Breaks blocks around points along the beam, as far as the griefing mode and the block hardness allow, up to a
     * fixed number of blocks per call.
     */
    private static void burnThrough(ServerLevel level, ServerPlayer owner, BeamTrace trace, int blockRadius) {
        PowerGriefingMode grief = ModConfig.get().griefingMode();
        // OFF and MOBS_ONLY break no blocks at all. LIMITED allows hardness up to 3, and every
        // other mode allows up to 18.
        if (grief == PowerGriefingMode.OFF || grief == PowerGriefingMode.MOBS_ONLY) {
            return;
        }
        float maxHardness = grief == PowerGriefingMode.LIMITED ? 3.0F : 18.0F;
        double length = trace.length();
        // Traces shorter than half a block break nothing.
        if (length < 0.5) {
            return;
        }
        // Roughly 1.65 samples per block, both ends included. For example, a 20-block trace gives
        // 33 steps and 34 sample points.
        int steps = Math.max(1, (int) Math.ceil(length * 1.65));
        int broken = 0;
        // At most 72 blocks break per call, counted across all sample points.
        for (int i = 0; i <= steps && broken < 72; i++) {
            Vec3 point = trace.source().add(trace.direction().scale(length * ((double) i / steps)));
            BlockPos center = BlockPos.containing(point);
            for (BlockPos pos : BlockPos.betweenClosed(
                    center.offset(-blockRadius, -blockRadius, -blockRadius),
                    center.offset(blockRadius, blockRadius, blockRadius))) {
                if (broken >= 72) {
                    return;
                }
                // Trims each cube to a rounded shape. With radius 1, blocks whose centre lies more
                // than √2.35 from the sample are skipped; with radius 2 the limit is √6.4.
                if (pos.distToCenterSqr(point.x, point.y, point.z) > 1.35 * blockRadius * blockRadius + 1.0) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                // Nearby sample cubes overlap, but a block that was already destroyed is now air,
                // so breakable rejects it on later passes.
                if (!breakable(level, pos, state, maxHardness)) {
                    continue;
                }
                // Drops items, credits the owner as the breaker, and uses 512 as the update limit.
                level.destroyBlock(pos, true, owner, 512);
                broken++;
            }
        }
    }

    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state, float maxHardness) {
        if (state.isAir()) {
            return false;
        }
        // Negative hardness marks unbreakable blocks, and those are refused along with the listed
        // blocks.
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F && hardness <= maxHardness
                && !state.is(Blocks.BEDROCK) && !state.is(Blocks.BARRIER)
                && !state.is(Blocks.END_PORTAL_FRAME) && !state.is(Blocks.END_PORTAL)
                && !state.is(Blocks.NETHER_PORTAL) && !state.is(Blocks.COMMAND_BLOCK)
                && !state.is(Blocks.CHAIN_COMMAND_BLOCK) && !state.is(Blocks.REPEATING_COMMAND_BLOCK)
                && !state.is(Blocks.STRUCTURE_BLOCK) && !state.is(Blocks.STRUCTURE_VOID);
    }

    static void burst(ServerPlayer player, int kind, Vec3 origin, float radius) {
        // Every player in the same level within 128 blocks of the origin receives the burst, if
        // their client can accept the payload type. The golden state travels with it as 1 or 0.
        RadiationBurstPayload payload = new RadiationBurstPayload(kind, origin, radius,
                RadioactivePowerHandler.golden(player) ? 1 : 0);
        for (ServerPlayer other : player.level().players()) {
            if (other.distanceToSqr(origin) < 128.0 * 128.0
                    && ServerPlayNetworking.canSend(other, RadiationBurstPayload.TYPE)) {
                ServerPlayNetworking.send(other, payload);
            }
        }
    }

    /** Synced HUD state as {@code {mode, build*255, instability*255}}; zeros when idle. */
    static int[] hud(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            return new int[] {0, 0, 0};
        }
        // Codes are 1 for gather, 2 for discharge or collapse, and 3 for overload gather.
        // Instability is only non-zero during a normal gather.
        int mode = switch (state.mode) {
            case GATHER -> 1;
            case DISCHARGE, COLLAPSE -> 2;
            case OVERLOAD_GATHER -> 3;
        };
        float instability = state.mode == Mode.GATHER ? RadiationTuning.instability(state.ticks) : 0.0F;
        return new int[] {mode, Math.round(state.build * 255.0F), Math.round(instability * 255.0F)};
    }

    static boolean aiming(ServerPlayer player) {
        // True in every phase, including collapse, exactly like busy.
        return STATES.containsKey(player.getUUID());
    }

    static AimSource source() {
        return RadiationTuning.PROFILE.source();
    }
}
