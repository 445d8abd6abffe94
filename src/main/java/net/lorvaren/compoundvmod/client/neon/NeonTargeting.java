package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.lorvaren.compoundvmod.client.ConduitAimClientState;
import net.lorvaren.compoundvmod.client.aim.AimCamera;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.neon.NeonAim;
import net.lorvaren.compoundvmod.neon.NeonAnatomy;
import net.lorvaren.compoundvmod.neon.NeonKarma;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side look-target layer of the neon conduit: resolves the entity and
 * anatomy zone under the aim ray, prices {@link NeonAnatomy#weakness} of it for
 * the local karma side, and keeps fading highlight marks on hunted zones.
 *
 * <p>The "hit confirmed" viewport flash ({@link #confirmHit}) and the venting
 * state after a shot live here too.
 */
public final class NeonTargeting {
    public enum State {
        NONE,
        BODY,
        RESTRAIN,
        EXECUTE
    }

    /** A highlighted body: which entity and which anatomy layer of it. */
    private record Mark(int entity, NeonAnatomy.Zone zone, float strength) {}

    private static State state = State.NONE;
    private static int target = -1;
    private static float good;
    private static float goodO;
    private static float evil;
    private static float evilO;
    private static float body;
    private static float bodyO;
    private static float ready;
    private static float readyO;
    /** Decaying flash: set to 1 by {@link #confirmHit}, shrinking every tick. */
    private static float confirm;
    private static float confirmO;
    /** Eases toward 1 while the shot cooldown is still high after a bolt. */
    private static float vent;
    private static float ventO;
    private static final List<Mark> MARKS = new ArrayList<>();

    /** A mark's weight as it fades between ticks. Mutated in place each tick rather than reallocated. */
    private static final class Fade {
        NeonAnatomy.Zone zone;
        /** This entity's presently-displayed weight — updated once per client tick, not per rendered frame. */
        float weight;
        /** Its weight one client tick ago — lerped against {@link #weight} by the partial tick the frame
         * is rendered at, so a fade glides smoothly between ticks. */
        float previous;
        /** The weight this entity fades toward; 0 for an entity that dropped out of {@link #MARKS}. */
        float target;
    }

    /** Per-entity weight state, pruned once a fade finishes out to zero. */
    private static final Map<Integer, Fade> FADES = new HashMap<>();
    private static int clock;

    private NeonTargeting() {}

    public static State state() {
        return state;
    }

    static void clear() {
        state = State.NONE;
        target = -1;
        ventO = vent = 0;
        confirmO = confirm = 0;
        readyO = ready = 0;
        bodyO = body = 0;
        evilO = evil = 0;
        goodO = good = 0;
        MARKS.clear();
        FADES.clear();
    }

    /** Linear interpolation between the previous and current client-tick value. */
    private static float lerp(float o, float n, float partial) {
        return o + (n - o) * partial;
    }

    public static float good(float partial) {
        return lerp(goodO, good, partial);
    }

    public static float evil(float partial) {
        return lerp(evilO, evil, partial);
    }

    public static float onBody(float partial) {
        return lerp(bodyO, body, partial);
    }

    public static float ready(float partial) {
        return lerp(readyO, ready, partial);
    }

    public static float confirm(float partial) {
        return lerp(confirmO, confirm, partial);
    }

    public static float venting(float partial) {
        return lerp(ventO, vent, partial);
    }

    /** Starts the viewport flash. */
    static void confirmHit() {
        confirm = 1;
    }

    static void tick(Minecraft c) {
        clock++;
        goodO = good;
        evilO = evil;
        bodyO = body;
        readyO = ready;
        confirmO = confirm;
        ventO = vent;
        // Decays by 0.6 per tick: after three ticks the flash is at about 0.22 of its start.
        confirm *= 0.6f;
        // State, target and marks are rebuilt from scratch every tick, so they stay NONE, -1 and
        // empty whenever aiming fails.
        state = State.NONE;
        target = -1;
        MARKS.clear();
        NeonStatePayload neon = NeonClientState.local();
        // A null payload also zeroes the ready and vent targets below, so those ease out rather
        // than freezing.
        boolean aiming = ConduitAimClientState.aiming() && NeonClientState.active()
                && c.player != null && c.level != null && neon != null;
        if (aiming) {
            NeonKarma.Profile karma = NeonKarma.of(neon.karma());
            Vec3 eye = c.player.getEyePosition();
            Vec3 look = c.player.getViewVector(1);
            AimFrame.Ray raw = AimFrame.cameraRay(eye, look, c.player.getYRot(),
                    AimCamera.lateral(), AimCamera.vertical());
            // Move the camera ray's origin to a safe pivot from the eye.
            AimFrame.Ray ray = new AimFrame.Ray(
                    AimFrame.safePivot(c.level, c.player, eye, raw.origin()), raw.direction());
            // Resolve the target along the camera ray converged with the left palm.
            NeonAim.Trace trace = NeonAim.converged(c.level, c.player, ray,
                    AimSource.LEFT_PALM.at(c.player), 40, 0.08,
                    e -> !e.isInvisible() && !c.player.isAlliedTo(e));
            // Only the first entity along the trace counts; anything behind it is ignored.
            NeonAim.EntityHit hit = trace.first();
            if (hit != null) {
                var living = hit.entity();
                target = living.getId();
                NeonAnatomy.Zone zone = NeonAnatomy.zone(living, hit.point());
                boolean eligible = NeonAnatomy.eligible(living);
                NeonAnatomy.Weakness weak = NeonAnatomy.weakness(karma.side(), zone, eligible);
                // Any weakness other than RESTRAIN or EXECUTE still counts as being on a body.
                state = weak == NeonAnatomy.Weakness.RESTRAIN ? State.RESTRAIN
                        : weak == NeonAnatomy.Weakness.EXECUTE ? State.EXECUTE : State.BODY;
                // The hunted zone of the karma side is marked on eligible targets.
                NeonAnatomy.Zone hunted = NeonAnatomy.hunted(karma.side());
                if (eligible && hunted != NeonAnatomy.Zone.NONE) {
                    MARKS.add(new Mark(living.getId(), hunted, 1f));
                }
            }
            // Insight runs after the aimed mark is added, so that mark counts toward its cap of
            // five.
            if (neon.focusing() && karma.side() != NeonKarma.Side.NEUTRAL) {
                insight(c, eye, look, karma.side());
            }
        }
        // Each meter eases a fixed fraction toward 0 or 1 per tick; at 0.38 it covers about 76% of
        // the gap in three ticks and never overshoots.
        good += ((state == State.RESTRAIN ? 1 : 0) - good) * 0.38f;
        evil += ((state == State.EXECUTE ? 1 : 0) - evil) * 0.38f;
        body += ((state != State.NONE ? 1 : 0) - body) * 0.35f;
        boolean canFire = neon != null && neon.shotCooldown() <= 1 && neon.energy() > 0;
        ready += ((aiming && canFire ? 1 : 0) - ready) * 0.3f;
        // Vent rises while cooldown is at least 6 and ready needs at most 1, so between those both
        // ease toward 0.
        vent += (((neon != null && neon.shotCooldown() >= 6) ? 1 : 0) - vent) * 0.3f;
        // Taken after good and evil are updated, so the aimed mark follows this tick's eased
        // values.
        float strength = Math.max(good, evil);
        // Mark fading happens here, on the client tick. Each entity moves one fixed step toward its target
        // per tick; render() lerps between the previous and current step by the frame's partial tick.
        for (Fade fade : FADES.values()) {
            // Previous is snapshotted before any weight moves, so render() lerps across exactly
            // one step.
            fade.previous = fade.weight;
            fade.target = 0f; // every mark fades out by default; re-targeted just below if still present
        }
        for (Mark mark : MARKS) {
            Fade fade = FADES.computeIfAbsent(mark.entity, id -> new Fade());
            fade.zone = mark.zone;
            // The aimed entity glows at no less than 0.55, rising with good or evil; insight marks
            // keep their own 0.45.
            fade.target = mark.entity == target ? Math.max(0.55f, strength) : mark.strength;
        }
        // The step and the prune share one pass; a mark leaves only once its target is 0 and
        // weight has sunk under 0.02.
        FADES.values().removeIf(fade -> {
            fade.weight += (fade.target - fade.weight) * 0.35f;
            return fade.target == 0f && fade.weight < 0.02f;
        });
    }

    /**
     * While the player focuses, marks the hunted zone on up to five nearby eligible living entities
     * (nearest first, counting marks already added) that lie roughly along the look direction within
     * 32 blocks and are visible from the eye.
     */
    private static void insight(Minecraft c, Vec3 eye, Vec3 look, NeonKarma.Side side) {
        NeonAnatomy.Zone zone = NeonAnatomy.hunted(side);
        // The box is swept 32 blocks along the look and widened by 8, a coarse prefilter before
        // the exact checks below.
        List<LivingEntity> seen = c.level.getEntitiesOfClass(LivingEntity.class,
                c.player.getBoundingBox().expandTowards(look.scale(32)).inflate(8),
                e -> e != c.player && e.getId() != target && e.isAlive() && !e.isInvisible()
                        && NeonAnatomy.eligible(e));
        // Nearest first, so the five-mark cap keeps the closest entities.
        seen.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c.player)));
        for (LivingEntity e : seen) {
            if (MARKS.size() >= 5) {
                break;
            }
            Vec3 center = NeonAnatomy.center(e.getBoundingBox(), zone);
            Vec3 to = center.subtract(eye);
            double distance = to.length();
            // Skips zone centres beyond 32 blocks, at the eye itself (avoiding division by zero),
            // or more than about 26 degrees off the look direction (cosine below 0.9).
            if (distance > 32 || distance < 0.001 || to.scale(1 / distance).dot(look) < 0.9) {
                continue;
            }
            if (NeonAim.visible(c.level, c.player, eye, center)) {
                MARKS.add(new Mark(e.getId(), zone, 0.45f));
            }
        }
    }

    /** Draws dashed reticles over every fading mark, weighted by its interpolated fade. */
    static void render(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose, float partial) {
        Minecraft c = Minecraft.getInstance();
        // Fades outlive MARKS by design, so drawing depends on FADES, not on whether anything is
        // aimed this tick.
        if (c.level == null || FADES.isEmpty()) {
            return;
        }
        NeonStatePayload neon = NeonClientState.local();
        if (neon == null) {
            return;
        }
        KarmaPalette palette = KarmaPalette.neon(neon.karma());
        for (Map.Entry<Integer, Fade> entry : FADES.entrySet()) {
            // Ids whose entity is gone from the level are skipped but stay in FADES until their
            // fade finishes.
            var e = c.level.getEntity(entry.getKey());
            if (e == null) {
                continue;
            }
            Fade mark = entry.getValue();
            float weight = mark.previous + (mark.weight - mark.previous) * partial;
            // Shifts the box from the tick position to the interpolated one, so reticles don't
            // jitter between ticks.
            AABB box = e.getBoundingBox().move(e.getPosition(partial).subtract(e.position()));
            Vec3 center = NeonAnatomy.center(box, mark.zone);
            VertexConsumer out = buffers.apply(center);
            double radius = e.getBbWidth() * 0.66;
            float spin = (clock + partial) * 0.06f;
            // Alpha peaks at 150 out of 255 when weight is 1.
            int alpha = (int) (150f * weight);
            if (mark.zone == NeonAnatomy.Zone.LOWER) {
                // Lower zone: two blue rings at leg height.
                int blue = KarmaPalette.mix(palette.highlight(), 0x6FB8FF, 0.65f);
                for (double level : new double[] { 0.14, 0.32 }) {
                    dashed(out, pose, new Vec3(center.x, box.minY + box.getYsize() * level, center.z),
                            radius, spin, blue, alpha);
                }
            } else {
                // Otherwise: a red counter-spinning ring over the head with four short spokes.
                int red = KarmaPalette.mix(palette.highlight(), 0xFF3B3B, 0.7f);
                Vec3 head = new Vec3(center.x, box.minY + box.getYsize() * 0.88, center.z);
                dashed(out, pose, head, radius * 0.78, -spin, red, alpha);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + spin * 0.5;
                    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    NeonLight.filament(out, pose, head.add(dir.scale(radius * 0.95)),
                            head.add(dir.scale(radius * 1.2)), 0.012, red, alpha);
                }
            }
        }
    }

    /** A dashed ring of six short arcs. */
    private static void dashed(VertexConsumer out, PoseStack.Pose pose, Vec3 center, double radius,
                               float spin, int color, int alpha) {
        // Dashes start π/3 apart and each spans 0.62 radians, leaving a gap of about 0.43 radians
        // between them.
        for (int dash = 0; dash < 6; dash++) {
            Vec3 last = null;
            // Four points per dash give three filament segments.
            for (int i = 0; i <= 3; i++) {
                double a = spin + dash * Math.PI / 3 + i / 3.0 * 0.62;
                Vec3 p = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
                if (last != null) {
                    NeonLight.filament(out, pose, last, p, 0.01, color, alpha);
                }
                last = p;
            }
        }
    }
}
