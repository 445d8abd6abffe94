/*
 * Resolves the server side of the neon bolt and the charged heavy shot: each traces a converged
 * aim ray from the player's palm, deals damage, updates the shared runtime state and broadcasts a
 * combat payload that clients use to draw the shot. bolt chooses between mercy, execute and plain
 * damage from the hit zone and the karma-driven weakness, and routes execute hits through critical
 * and execute. execute wraps its lethal hit between beginTakedownKill and endTakedownKill.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.function.Predicate;

import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

final class NeonShot {
    /**
     * Base bolt damage, the unfocused multiplier for a CRITICAL zone, and the floor multiplier for
     * an EXECUTE weakness.
     */
    static final float BOLT_DAMAGE = 4, HEAD_MULTIPLIER = 1.25f, ELITE_CRITICAL = 1.65f;

    private NeonShot() {
    }

    /**
     * Non-allied mobs always pass; another player passes only if not allied and canHarmPlayer
     * allows it.
     */
    static Predicate<LivingEntity> targets(ServerPlayer p) {
        return e -> !p.isAlliedTo(e) && (!(e instanceof ServerPlayer other) || p.canHarmPlayer(other));
    }

    /**
     * The offset (look.z*side, -0.22, -look.x*side) is horizontal and at right angles to the look;
     * looking along +x, hand 0 gives (0, -0.22, -0.25), and other hands the mirror.
     */
    static Vec3 palm(ServerPlayer p, int hand) {
        Vec3 look = p.getLookAngle();
        double side = hand == 0 ? 0.25 : -0.25;
        return p.getEyePosition().add(look.scale(0.4)).add(look.z * side, -0.22, -look.x * side);
    }

    static void bolt(ServerPlayer p, NeonPowerHandler.Runtime s, NeonFireCadence.Shot shot, long now) {
        boolean focus = NeonPowerHandler.focusing(p, s);
        NeonKarma.Profile karma = NeonKarma.of(ConduitPowerHandler.karma(p));
        Vec3 look = p.getLookAngle();
        // Unfocused ULTRAVIOLENT shots jitter each axis by up to ±0.0125 before renormalizing.
        if (!focus && NeonPowerHandler.stat(p, NeonSkills.Stat.ULTRAVIOLENT) > 0.0) {
            look = look.add((p.getRandom().nextDouble() - 0.5) * 0.025, (p.getRandom().nextDouble() - 0.5) * 0.025,
                    (p.getRandom().nextDouble() - 0.5) * 0.025).normalize();
        }
        // True when now is at most 8 past the end of the rush; it picks the extra sound and sets a
        // payload flag.
        boolean rushExit = now - s.rushEndedAt <= 8;
        NeonSounds.layer(p, NeonSounds.Cue.SHOT, p.getEyePosition(), 0.55f, shot.rapid() ? 1.08f : 1f);
        if (rushExit) NeonSounds.layer(p, NeonSounds.Cue.RUSH_COMBAT_EXIT, p.position(), 0.5f, 1f);

        NeonAim.Trace trace = NeonAim.converged(p.level(), p, PowerAim.ray(p, look), palm(p, shot.hand()), 40, 0.08,
                targets(p));
        NeonAim.EntityHit hit = trace.first();
        // Impact code: 2 entity, 1 surface, 0 nothing; packed into the payload flags.
        int impact = hit != null ? 2 : trace.surface() ? 1 : 0;
        int weakness = 0, outcome = 0;
        Vec3 contact = trace.contact();

        if (hit != null) {
            LivingEntity target = hit.entity();
            NeonAnatomy.Zone zone = NeonAnatomy.zone(target, hit.point());
            NeonAnatomy.Weakness weak = NeonAnatomy.weakness(karma.side(), zone, NeonAnatomy.eligible(target));
            // Pressure adds 0.35 per stack, so at the cap of 4 a bolt deals 5.4.
            float damage = BOLT_DAMAGE + s.pressure * 0.35f;
            boolean landed;
            switch (weak) {
                case RESTRAIN -> {
                    weakness = 1;
                    // Caps damage so the target keeps at least 1 health: health 3 and damage 5.4
                    // give 2; at 1 health or less it is 0 and counts as landed without a hurt
                    // call.
                    float mercy = Math.min(damage, Math.max(0, target.getHealth() - 1));
                    landed = mercy <= 0 || target.hurtServer(p.level(), p.damageSources().source(ModDamageTypes.NEON_BOLT, p), mercy);
                    if (landed) {
                        NeonRestraint.Outcome result = NeonRestraint.precision(p, target, look,
                                (int) NeonPowerHandler.stat(p, NeonSkills.Stat.RESTRAINT), now);
                        outcome = switch (result) {
                            case HOBBLED -> 5;
                            case BOUND -> 2;
                            case MARKED -> 1;
                            default -> 0;
                        };
                        if (result == NeonRestraint.Outcome.BOUND) {
                            // A BOUND restraint refunds MERCY_RECOVERY energy, clamped to
                            // capacity.
                            s.energy = Math.min(NeonPowerHandler.capacity(p), s.energy + (int) NeonPowerHandler.stat(p, NeonSkills.Stat.MERCY_RECOVERY));
                        }
                        NeonSounds.layer(p, NeonSounds.Cue.PRECISION_GOOD, contact, 0.7f, 1f);
                    }
                }
                case EXECUTE -> {
                    weakness = 2;
                    // Focus uses PRECISION×1.1 but never below ELITE_CRITICAL.
                    float multiplier = focus ? Math.max(ELITE_CRITICAL, (float) NeonPowerHandler.stat(p,
                            NeonSkills.Stat.PRECISION) * 1.1f) : ELITE_CRITICAL;
                    landed = critical(p, target, damage * multiplier, contact, look);
                    // Outcome 3 if the target is dead afterwards, 4 if alive, whether or not the
                    // hit landed.
                    outcome = target.isAlive() ? 4 : 3;
                    if (landed) NeonSounds.layer(p, NeonSounds.Cue.PRECISION_EVIL, contact, 0.75f, 1f);
                }
                default -> {
                    if (zone == NeonAnatomy.Zone.CRITICAL) damage *= focus
                            ? (float) NeonPowerHandler.stat(p, NeonSkills.Stat.PRECISION) : HEAD_MULTIPLIER;
                    landed = target.hurtServer(p.level(), p.damageSources().source(ModDamageTypes.NEON_BOLT, p), damage);
                    if (landed) NeonHitReaction.apply(target, look, NeonHitReaction.Kind.STAGGER);
                }
            }
            if (landed) {
                s.lastHit = now;
                // Pressure builds by one per landed hit up to 4 only with the PRESSURE stat; any
                // miss or failed hit resets it to 0.
                s.pressure = NeonPowerHandler.stat(p, NeonSkills.Stat.PRESSURE) > 0
                        ? Math.min(4, s.pressure + 1) : 0;
                NeonPowerHandler.reward(p, target, false);
                // Focused hits on non-BODY zones recharge focus by WEAK_RECHARGE, capped at
                // FOCUS_CAP.
                if (zone != NeonAnatomy.Zone.BODY && focus) {
                    s.focus = Math.min((int) NeonPowerHandler.stat(p, NeonSkills.Stat.FOCUS_CAP),
                            s.focus + (int) NeonPowerHandler.stat(p, NeonSkills.Stat.WEAK_RECHARGE));
                }
                NeonSounds.layer(p, NeonSounds.Cue.IMPACT_ENTITY, contact, 0.5f, 1f);
            } else {
                s.pressure = 0;
            }
        } else {
            s.pressure = 0;
            if (impact == 1) NeonSounds.layer(p, NeonSounds.Cue.IMPACT_SURFACE, contact, 0.45f, 1f);
        }

        // Payload kind 0 marks a bolt; target id is -1 on a miss.
        NeonPowerHandler.broadcast(p, new NeonCombatPayload(0, p.getId(), hit == null ? -1 : hit.entity().getId(),
                shot.hand(), NeonCombatPayload.shotFlags(impact, weakness, outcome, rushExit),
                palm(p, shot.hand()), contact, trace.normal(), ConduitPowerHandler.karma(p), shot.heat()));
    }

    private static boolean critical(ServerPlayer p, LivingEntity target, float damage, Vec3 contact, Vec3 look) {
        // Non-elite takedown targets are executed outright; elites take the damage first and are
        // executed only if left alive at or below max(6, 24% of max health), so max 50 gives 12.
        boolean takedown = target instanceof Enemy && target instanceof Mob && !NeonAnatomy.takedownImmune(target);
        if (takedown && !NeonAnatomy.elite(target)) return execute(p, target, contact, look);
        boolean hurt = target.hurtServer(p.level(), p.damageSources().source(ModDamageTypes.NEON_BOLT, p), damage);
        if (hurt) NeonHitReaction.apply(target, look, NeonHitReaction.Kind.SNAP);
        if (hurt && takedown && target.isAlive()
                && target.getHealth() <= Math.max(6f, target.getMaxHealth() * 0.24f)) {
            return execute(p, target, contact, look);
        }
        return hurt;
    }

    /**
     * Deals health + 4×max health + 2 to overwhelm reductions; killed only when the hit registers
     * and the target is no longer alive.
     */
    static boolean execute(ServerPlayer p, LivingEntity target, Vec3 at, Vec3 direction) {
        NeonHitReaction.apply(target, direction, NeonHitReaction.Kind.SNAP);
        // Payload kind 4 announces the execute, ending one direction length past the point.
        NeonPowerHandler.broadcast(p, new NeonCombatPayload(4, p.getId(), target.getId(), 0, 0, at,
                at.add(direction), Vec3.ZERO, ConduitPowerHandler.karma(p), 0));
        ConduitPowerHandler.beginTakedownKill(target);
        boolean killed;
        try {
            killed = target.hurtServer(p.level(), p.damageSources().source(ModDamageTypes.NEON_BOLT, p),
                    target.getHealth() + target.getMaxHealth() * 4 + 2) && !target.isAlive();
        } finally {
            ConduitPowerHandler.endTakedownKill(target);
        }
        if (killed) {
            ConduitPowerHandler.recordTakedown(p, target, false);
            NeonSounds.layer(p, NeonSounds.Cue.EXECUTE, at, 0.8f, 1f);
            NeonPowerHandler.rewardTakedown(p, false);
        }
        return killed;
    }

    /**
     * Damage is 8 plus 0.3 per charge, so charge 40 gives 20; it uses a plain player attack source
     * rather than the neon bolt type.
     */
    static void heavy(ServerPlayer p, NeonPowerHandler.Runtime s, int charge, long now) {
        float damage = 8 + charge * 0.3f;
        Vec3 look = p.getLookAngle();
        NeonAim.Trace trace = NeonAim.converged(p.level(), p, PowerAim.ray(p, look), palm(p, 0), 48, 0.2, targets(p));
        // Hits at most 1 + PENETRATION bodies, in the trace's body order.
        int cap = 1 + (int) NeonPowerHandler.stat(p, NeonSkills.Stat.PENETRATION);
        // Starts at the trace end and moves to each damaged body's point, so the blast and sound
        // centre on the last body reached.
        Vec3 contact = trace.end();
        int target = -1;
        boolean mercy = NeonPowerHandler.stat(p, NeonSkills.Stat.HEAVY_MERCY) > 0;
        for (int i = 0; i < Math.min(cap, trace.bodies().size()); i++) {
            NeonAim.EntityHit hit = trace.bodies().get(i);
            LivingEntity body = hit.entity();
            contact = hit.point();
            // The first body is reported as target even if its hurt call fails.
            if (i == 0) target = body.getId();
            if (body.hurtServer(p.level(), p.damageSources().playerAttack(p), damage)) {
                NeonHitReaction.apply(body, look, NeonHitReaction.Kind.HEAVY);
                // With HEAVY_MERCY, hostile mobs are frozen for 40; success is passed to reward as
                // the restrained flag.
                boolean restrained = mercy && body instanceof Mob m
                        && NeonPowerHandler.hostile(p, m) && NeonPowerHandler.freeze(p, m, 40);
                NeonPowerHandler.reward(p, body, restrained);
            }
        }
        int impact = target >= 0 ? 2 : trace.surface() ? 1 : 0;
        double radius = NeonPowerHandler.stat(p, NeonSkills.Stat.HEAVY_RADIUS);
        // A positive HEAVY_RADIUS adds an area blast at 30% of the shot damage.
        if (radius > 0) NeonPowerHandler.blast(p, contact, radius, damage * 0.3f);
        NeonSounds.layer(p, impact == 1 ? NeonSounds.Cue.IMPACT_SURFACE : NeonSounds.Cue.IMPACT_ENTITY, contact, 0.7f, 0.85f);
        // Charge is sent as a percent of 40 clamped to 0..100 (charge 20 gives 50), and the last
        // field is radius/4 capped at 1.
        NeonPowerHandler.broadcast(p, new NeonCombatPayload(1, p.getId(), target,
                Math.clamp(charge * 100 / 40, 0, 100),
                NeonCombatPayload.shotFlags(impact, 0, 0, false), palm(p, 0), contact, trace.normal(),
                ConduitPowerHandler.karma(p), (float) Math.min(1, radius / 4)));
    }
}
