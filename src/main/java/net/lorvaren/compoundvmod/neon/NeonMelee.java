/*
 * Server-side Neon melee: strike checks a hit request and then either buffers it or resolves one
 * chain step, applying damage, a karma-driven takedown, movement, sound and a broadcast. swing
 * runs a missed swing through the same chain and combo gates with no cost and no damage, and
 * tickBuffer replays a buffered target once the chain step is past its cancel frame. All state,
 * including energy, the finisher stack, the chain, the combo and the buffered target, lives in the
 * shared NeonPowerHandler.Runtime. Every resolved strike or swing ends in announce, which
 * broadcasts the step ordinal and flag bits.
 */
package net.lorvaren.compoundvmod.neon;

import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.network.TraversalInputPayload;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/** The three-hit chain, dash strike, air strike and karma-aware finisher. */
final class NeonMelee {
    /**
     * Progression node that unlocked checks before any strike or swing is allowed.
     */
    static final String MELEE_NODE = "conduit.neon_melee";
    /**
     * Ticks a buffered strike stays valid, compared as now - meleeBufferedAt > BUFFER, so a strike
     * buffered at tick 10 can still fire at tick 14 and is dropped at tick 15.
     */
    static final int BUFFER = 4;

    private NeonMelee() {
    }

    /**
     * Base damage per chain step, so the third ground hit is the heaviest; strike swaps in 12 for
     * a finisher and adds the surface-opener bonus on top.
     */
    private static float damage(NeonMeleeChain.Step step) {
        return switch (step) {
            case STRIKE_1 -> 4.0f;
            case STRIKE_2 -> 4.5f;
            case STRIKE_3 -> 6.0f;
            case AIR, DASH -> 5.0f;
        };
    }

    /** True while a run or dash carries the player fast enough to turn a strike into a dash strike. */
    static boolean dashing(ServerPlayer p, NeonPowerHandler.Runtime s, long now) {
        // The 0.12 bound is on squared traversal velocity, so speed must exceed about 0.35 blocks
        // per tick, and the DASH_STRIKE skill must be present.
        NeonComboState.Action action = s.combo.action(now);
        return (s.running || action == NeonComboState.Action.AIR_DASH || action == NeonComboState.Action.DOUBLE_DASH)
                && s.traversal.velocity.lengthSqr() > 0.12
                && NeonPowerHandler.stat(p, NeonSkills.Stat.DASH_STRIKE) > 0.0;
    }

    /** Server arbitrated primary attack. The client never names the damage source. */
    static InteractionResult strike(ServerPlayer p, NeonPowerHandler.Runtime s, LivingEntity target, long now) {
        // During the ultimate, melee returns FAIL instead of the PASS used by the checks below.
        if (s.ultimateTicks > 0) return InteractionResult.FAIL;
        // The 16.0 is a squared distance, so the target must be within 4 blocks; energy must cover
        // the 2-point cost taken further down.
        if (!unlocked(p) || !p.getMainHandItem().isEmpty() || s.energy < 2 || !target.isAlive()
                || p.distanceToSqr(target) > 16.0 || !p.hasLineOfSight(target) || p.isAlliedTo(target)) {
            return InteractionResult.PASS;
        }
        if (target instanceof ServerPlayer other && !p.canHarmPlayer(other)) return InteractionResult.FAIL;
        // A full finisher stack spent while crouching turns the strike into the finisher.
        boolean finisher = p.isShiftKeyDown() && s.finisher >= 100
                && NeonPowerHandler.stat(p, NeonSkills.Stat.FINISHER) > 0.0;
        boolean dash = dashing(p, s, now);
        boolean airborne = !p.onGround();
        // A finisher is gated on the FINISHER combo action, any other strike on MELEE_2.
        if (s.chain.committed(now)
                || !s.combo.allows(finisher ? NeonComboState.Action.FINISHER : NeonComboState.Action.MELEE_2, now)) {
            // Not ready yet: buffer the target so tickBuffer can retry shortly.
            s.meleeTarget = target;
            // Timestamp read by tickBuffer to expire the buffered target after BUFFER ticks.
            s.meleeBufferedAt = now;
            // SUCCESS reports the attack as handled even though it is only queued.
            return InteractionResult.SUCCESS;
        }
        s.meleeTarget = null;
        // The chain advances before begin is checked, so a refused begin still moves the chain on;
        // dash wins over airborne inside next.
        NeonMeleeChain.Step step = s.chain.next(now, airborne, dash);
        NeonComboState.Action action = finisher
                ? (NeonPowerHandler.stat(p, NeonSkills.Stat.MEGA) > 0.0
                ? NeonComboState.Action.MEGA_FINISHER : NeonComboState.Action.FINISHER)
                : NeonComboState.Action.melee(step);
        // A refused begin returns before energy or the finisher stack is spent.
        if (!NeonPowerHandler.begin(s, action, now)) return InteractionResult.FAIL;
        s.energy -= 2;
        if (finisher) s.finisher -= 100;
        s.cadence.interrupt();
        NeonKarma.Profile karma = NeonKarma.of(ConduitPowerHandler.karma(p));
        // Left unnormalized for hit reaction and environment; only execute gets the normalized
        // vector.
        Vec3 direction = target.position().subtract(p.position());
        // Only hostile mobs that are not takedown-immune can be taken down.
        boolean spare = target instanceof Mob mob && mob instanceof Enemy
                && !NeonAnatomy.takedownImmune(target);
        // Example: STRIKE_3 inside the surface-opener window deals 6 + 2 = 8, and a finisher in
        // the same window deals 14.
        float damage = (finisher ? 12.0f : damage(step)) + (now <= s.surfaceOpenerUntil ? 2.0f : 0.0f);
        // Good karma never kills a takedown target outright.
        if (spare && karma.good()) damage = Math.min(damage, Math.max(0.0f, target.getHealth() - 1.0f));
        boolean hit = damage > 0.0f && target.hurtServer(p.level(),
                p.damageSources().source(ModDamageTypes.NEON_BOLT, p), damage);
        // Below the karma threshold (or on a finisher) good karma restrains, evil karma executes.
        boolean finished = false;
        // Checking damage == 0 lets good karma still bind a target already held at 1 health;
        // neutral karma never reaches a takedown.
        if ((hit || damage == 0.0f) && spare && target.isAlive()
                && !karma.side().equals(NeonKarma.Side.NEUTRAL)) {
            // Example: a 20-health mob gets threshold 8 for good karma (max of 8 and 6.4) and 6
            // for evil; a 50-health mob gets 16 and 12.
            float threshold = karma.good()
                    ? Math.max(8.0f, target.getMaxHealth() * 0.32f)
                    : Math.max(6.0f, target.getMaxHealth() * 0.24f);
            if (finisher || target.getHealth() <= threshold) {
                s.combo.force(NeonComboState.Action.KARMA_FINISH, now);
                // The Mob cast holds because spare already required target to be a Mob.
                finished = karma.good()
                        ? NeonRestraint.bind(p, (Mob) target, now, true)
                        : NeonShot.execute(p, target, target.getEyePosition(), direction.normalize());
            }
        }
        // Reward also fires when the takedown succeeded even though the hit itself did not land.
        if (hit || finished) {
            NeonPowerHandler.reward(p, target, false);
            // A dash strike refills part of the finisher stack, up to the cap.
            if (dash && NeonPowerHandler.stat(p, NeonSkills.Stat.DASH_RECHARGE) > 0.0)
                s.finisher = Math.min((int) NeonPowerHandler.stat(p, NeonSkills.Stat.FINISHER_CAP) * 100, s.finisher + 20);
            // A bound or executed target skips the knockback reaction.
            if (!finished) NeonHitReaction.apply(target, direction,
                    finisher ? NeonHitReaction.Kind.FINISH : NeonHitReaction.Kind.STRIKE);
            // Environment effects only on heavier hits: dash strikes, finishers and the third
            // chain step.
            if (dash || finisher || step == NeonMeleeChain.Step.STRIKE_3) {
                NeonPowerHandler.environment(p, target, direction, true, karma.good());
            }
        }
        if (dash) {
            // A dash strike ends the run.
            s.running = false;
            s.coast = 0;
            NeonLightSpeedController.stop(p, s.traversal);
            // The next run can start 4 ticks later.
            s.runReady = now + 4L;
            // Contact bleeds off horizontal speed; vertical motion is left alone.
            Vec3 carried = p.getDeltaMovement();
            p.setDeltaMovement(carried.x * 0.55, carried.y, carried.z * 0.55);
            // Marks the changed motion so it is sent to the client.
            p.hurtMarked = true;
        } else {
            // Non-dash strikes, including finishers, get the step-based lunge.
            lunge(p, step);
        }
        NeonSounds.layer(p, finisher ? NeonSounds.Cue.FINISHER
                : dash ? NeonSounds.Cue.DASH_STRIKE : NeonSounds.Cue.MELEE_HIT, target.position(), 0.6f, 1.0f);
        if (finisher && NeonPowerHandler.stat(p, NeonSkills.Stat.MEGA) > 0.0)
            NeonPowerHandler.impact(p, target.position(), 3.0, 6.0f);
        announce(p, step, target, true, finished, finisher);
        // Persists the spent energy and finisher stack.
        NeonPowerHandler.save(p, s);
        return InteractionResult.SUCCESS;
    }

    /** A miss: advances the chain, animates and plays the swing, but hits nothing. */
    static void swing(ServerPlayer p, NeonPowerHandler.Runtime s, long now) {
        // Unlike strike, a miss needs no energy and costs none, and a committed chain simply drops
        // the swing rather than buffering it.
        if (s.ultimateTicks > 0 || !unlocked(p) || !p.getMainHandItem().isEmpty()
                || s.chain.committed(now)) return;
        NeonMeleeChain.Step step = s.chain.next(now, !p.onGround(), dashing(p, s, now));
        // A miss never reports DASH, though the chain itself has recorded DASH, so commitment uses
        // DASH's cancel frame.
        if (step == NeonMeleeChain.Step.DASH) step = NeonMeleeChain.Step.STRIKE_1;
        if (!NeonPowerHandler.begin(s, NeonComboState.Action.melee(step), now)) return;
        s.cadence.interrupt();
        lunge(p, step);
        NeonSounds.layer(p, NeonSounds.Cue.MELEE_SWING, p.position(), 0.45f, 1.0f);
        // A null target makes announce aim 2 blocks along the look direction and send target id
        // -1.
        announce(p, step, null, false, false, false);
    }

    /** Drops an expired buffered strike, or fires it once the chain and combo allow. */
    static void tickBuffer(ServerPlayer p, NeonPowerHandler.Runtime s, long now) {
        if (s.meleeTarget == null) return;
        if (now - s.meleeBufferedAt > BUFFER) {
            s.meleeTarget = null;
            return;
        }
        // Waits, possibly across several ticks, while the step is committed or combo blocks
        // MELEE_2, even for a buffered finisher.
        if (s.chain.committed(now) || !s.combo.allows(NeonComboState.Action.MELEE_2, now)) return;
        LivingEntity target = s.meleeTarget;
        // Cleared before the retry; if strike buffers it again it stamps a fresh time, and strike
        // re-checks range, line of sight and life.
        s.meleeTarget = null;
        strike(p, s, target, now);
    }

    private static void lunge(ServerPlayer p, NeonMeleeChain.Step step) {
        TraversalInputPayload input = ConduitTraversal.input(p);
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves no usable horizontal direction to normalize.
        if (flat.lengthSqr() < 1.0e-4) return;
        flat = flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
        double forward;
        if (step == NeonMeleeChain.Step.AIR) {
            // Air strike: small forward nudge with a slight downward pull.
            p.push(flat.scale(0.10).add(0.0, -0.06, 0.0));
            p.hurtMarked = true;
            return;
        }
        // Above 0.80 blocks per tick horizontally the player is already moving fast enough and
        // gets no lunge.
        if (p.getDeltaMovement().horizontalDistance() > 0.80) return;
        // Forward push needs forward input; example: STRIKE_2 with forward held and strafe 1
        // pushes 0.12 forward plus 0.08 sideways, STRIKE_3 doubles the forward part.
        forward = input.forward() > 0 ? (step == NeonMeleeChain.Step.STRIKE_3 ? 0.24 : 0.12) : 0.0;
        Vec3 push = flat.scale(forward).add(side.scale(input.strafe() * 0.08));
        // With no input the push is zero and the player is left unmarked.
        if (push.lengthSqr() > 0.0) {
            p.push(push);
            p.hurtMarked = true;
        }
    }

    static void announce(ServerPlayer p, NeonMeleeChain.Step step, LivingEntity target, boolean hit,
                         boolean finished, boolean finisher) {
        TraversalInputPayload input = ConduitTraversal.input(p);
        // 1 = hit, 2 = strafing left, 4 = finish sequence.
        int flags = (hit ? 1 : 0) | (input.strafe() < 0 ? 2 : 0)
                | ((finished || finisher) ? 4 : 0);
        // With a target, the aim point sits at 55% of its bounding-box height.
        Vec3 to = target == null ? p.getEyePosition().add(p.getLookAngle().scale(2.0))
                : target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        NeonPowerHandler.broadcast(p, new NeonCombatPayload(2, p.getId(),
                target == null ? -1 : target.getId(), step.ordinal(), flags,
                NeonShot.palm(p, 1), to, p.getLookAngle(),
                ConduitPowerHandler.karma(p), 0.0f));
    }

    private static boolean unlocked(ServerPlayer p) {
        return PowerProgression.hasNode(p, MELEE_NODE);
    }
}
