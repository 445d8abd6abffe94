package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-side cosmetic hit reactions.
 *
 * <p>A combat payload starts a short tilt (plus a squash for buckles) on the struck body. A newer
 * reaction replaces the older one, and reactions are dropped 12 ticks after they arrive.</p>
 */
public final class NeonHitReactions {
    /** How a body answers a hit; each kind has its own peak tilt and timing. */
    public enum Kind {
        STAGGER,
        BUCKLE,
        SNAP,
        HEAVY,
        STRIKE
    }

    /**
     * The render-time tilt for one body: rotate about the world axis (axisX, axisZ) by [angle], squash the
     * silhouette by [squash].
     */
    public record Sample(float axisX, float axisZ, float angle, float squash) {}

    public static final RenderStateDataKey<Sample> KEY =
            RenderStateDataKey.create(() -> "compoundvmod:neon_reaction");

    /** One reaction: its kind, the horizontal push direction, and the tick it arrived on. */
    private record Reaction(Kind kind, double dirX, double dirZ, int born) {}

    private static final Map<Integer, Reaction> REACTIONS = new HashMap<>();
    private static int clock;

    private NeonHitReactions() {}

    /** Forget every reaction. */
    static void clear() {
        REACTIONS.clear();
    }

    static void tick() {
        clock++;
        // Reactions older than 12 ticks are dropped here, so sample() sees an age of at most 12
        // plus the partial tick. The envelope has already settled by then for every kind, since
        // attack plus settle is at most 11.
        REACTIONS.values().removeIf(reaction -> clock - reaction.born > 12);
    }

    static void accept(NeonCombatPayload payload) {
        if (payload.target() < 0) {
            return;
        }
        // Kinds 1, 2 and 4 map directly; anything else picks its reaction by weakness.
        var kind = switch (payload.kind()) {
            case 1 -> Kind.HEAVY;
            case 2 -> Kind.STRIKE;
            case 4 -> Kind.SNAP;
            default -> payload.weakness() == 1 ? Kind.BUCKLE
                    : payload.weakness() == 2 ? Kind.SNAP : Kind.STAGGER;
        };
        // Plain kind-0 hits only react on impact 2.
        if (payload.kind() == 0 && payload.impact() != 2) {
            return;
        }
        // Strikes push along the contact normal; every other kind pushes from -> to, flattened.
        Vec3 delta = payload.to().subtract(payload.from());
        if (payload.kind() == 2) delta = payload.normal();
        Vec3 horizontal = new Vec3(delta.x, 0.0, delta.z);
        // A push with no horizontal part has no tilt axis, so the hit is ignored and any earlier
        // reaction on that target is kept.
        if (horizontal.lengthSqr() < 1.0E-6) {
            return;
        }
        horizontal = horizontal.normalize();
        // This caps the map at 128 entries by dropping everything at once, so a burst of hits can
        // briefly reset reactions that are still running.
        if (REACTIONS.size() >= 128) REACTIONS.clear();
        REACTIONS.put(payload.target(),
                new Reaction(kind, horizontal.x, horizontal.z, clock));
    }

    /** Tilt in degrees at [age] ticks: an ease-out rise to the kind's peak, then a smoothstep settle to zero. */
    private static float envelope(Kind kind, float age) {
        final float peak = switch (kind) {
            case STAGGER -> 6f;
            case BUCKLE -> 11f;
            case SNAP -> 19f;
            case HEAVY -> 15f;
            case STRIKE -> 9f;
        };
        final float attack = kind == Kind.SNAP ? 1.2f : 2f;
        final float settle = kind == Kind.SNAP ? 6f : kind == Kind.BUCKLE ? 9f : 7f;
        if (age < 0f) return 0f;
        if (age < attack) {
            float t = age / attack;
            return peak * t * (2f - t); // ease-out
        }
        // Smoothstep release: starts with zero slope and reaches zero once the settle time has passed.
        float t = Math.min(1f, (age - attack) / settle);
        return peak * (1f - (t * t * (3f - 2f * t)));
    }

    /**
     * One body's tilt: the impact reaction plus a small twitch while the body is bound, sampled at
     * [partial] between ticks, or null at rest.
     */
    public static Sample sample(Entity body, float partial) {
        Reaction reaction = REACTIONS.get(body.getId());
        boolean bound = NeonRestraintVfx.bound(body.getId());
        if (reaction == null && !bound) return null;
        float angle = 0f;
        float squash = 0f;
        double ax = 0;
        double az = 0;
        if (reaction != null) {
            // The age is fractional, so the tilt moves smoothly between ticks. For example, 3
            // ticks after arrival with partial 0.5 gives an age of 3.5.
            float age = clock - reaction.born + partial;
            float degrees = envelope(reaction.kind, age) * (body.onGround() ? 1f : 0.5f);
            double side = reaction.kind == Kind.BUCKLE ? -1 : 1;
            // Tilt about the horizontal axis perpendicular to the push; buckles fold the other way.
            ax = reaction.dirZ * side;
            az = -reaction.dirX * side;
            angle = (float) Math.toRadians(degrees);
            // Buckles also squash the body, following the tilt envelope.
            if (reaction.kind() == Kind.BUCKLE) {
                // The squash is scaled by the kind's 11-degree peak, so it reaches 0.08 when the
                // tilt peaks and returns to 0 with it. This uses the full envelope, not the
                // airborne half.
                squash = 0.08f * envelope(reaction.kind(), age) / 11f;
            }
        }
        if (bound) {
            // A small zero-mean twitch driven by the clock.
            float twitch = (float) Math.sin((clock + partial) * 1.9) * 0.025f;
            // Without a reaction the twitch tilts about the world X axis.
            if (reaction == null) {
                ax = 1.0;
                az = 0.0;
            }
            angle += twitch;
        }
        return new Sample((float) ax, (float) az, angle, squash);
    }

    /**
     * Re-pose the body by [sample]. The world-axis tilt is conjugated by the body's yaw so it lands
     * correctly in the body's rotated pose.
     */
    public static void apply(PoseStack poses, Sample sample, float bodyYaw) {
        // This skips the pose change when there is no visible tilt or squash, so a rest sample
        // leaves the stack untouched.
        if (sample == null || (Math.abs(sample.angle) < 0.0001 && sample.squash <= 0f)) return;
        // The 180 - yaw rotation matches the body's rendered facing. Conjugating the tilt by it
        // turns the world-space axis into the body's local frame.
        Quaternionf bodyYawRotation = new Quaternionf().rotationY((float) Math.toRadians(180f - bodyYaw));
        Quaternionf tilt = new Quaternionf().rotationAxis(sample.angle, sample.axisX, 0f, sample.axisZ);
        poses.mulPose(new Quaternionf(bodyYawRotation).conjugate().mul(tilt).mul(bodyYawRotation));
        if (sample.squash > 0f) {
            // Widen slightly as the body flattens.
            poses.scale(1f + sample.squash * 0.3f, 1f - sample.squash, 1f + sample.squash * 0.3f);
        }
    }
}
