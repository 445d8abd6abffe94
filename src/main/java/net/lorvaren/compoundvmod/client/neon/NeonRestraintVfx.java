/*
 * Keeps per-target restraint visuals in a static map keyed by entity id: accept creates or updates
 * a record from each combat payload, tick ages every record and drops expired or orphaned ones,
 * and render looks each body up in the client level and draws the effect for its stage. The band,
 * wrap and locked helpers draw the geometry, while bound lets other code ask whether an id is
 * wrapped or locked. All state is static, so clear is the only reset.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * World drawing of restraint effects on bodies: the marks left by hits, the wrap that
 * climbs the body, the held lock, its collapse and its release. Each stage is set by
 * combat payloads from the server.
 */
final class NeonRestraintVfx {
    /**
     * Marks live until age passes 100 ticks, and render starts fading them at age 80, so FADE
     * spans the last 20 ticks; at time 90 the alpha factor is (100 - 90) / 20 = 0.5.
     */
    private static final int MARK_LIFE = 100;
    private static final int FADE = 20;
    private static final int RESOLVE = 7;
    /**
     * Height fractions for up to four mark bands; hits beyond four add no further band.
     */
    private static final double[] BANDS = {0.12, 0.24, 0.34, 0.42};

    private static final class Bound {
        int owner;
        int stage; // 0 marks, 1 wrapping, 2 locked, 3 collapse, 4 release
        /**
         * wrap is the climb length in ticks, 10 by default; age counts from the last variant 0
         * payload, stageAge from the last payload of any variant.
         */
        int hits, required, wrap = 10, age, stageAge;
        int karma;
        KarmaPalette palette;
    }

    /**
     * Keyed by target entity id.
     */
    private static final Map<Integer, Bound> BODIES = new HashMap<>();

    private NeonRestraintVfx() {
    }

    static void clear() {
        BODIES.clear();
    }

    static void accept(NeonCombatPayload payload) {
        Bound b = BODIES.get(payload.target());
        if (b == null) {
            // At most 48 bodies are tracked: a payload for a new target past that cap is ignored,
            // but updates to bodies already present still apply.
            if (BODIES.size() >= 48) {
                return;
            }
            b = new Bound();
            BODIES.put(payload.target(), b);
        }
        b.owner = payload.source();
        b.karma = payload.karma();
        b.palette = KarmaPalette.neon(payload.karma());
        // A variant 0 payload resets age, so each new hit restarts the marks' 100-tick life;
        // required is floored at 1.
        if (payload.variant() == 0) {
            b.hits = payload.hits();
            b.required = Math.max(1, payload.required());
            b.age = 0;
        }
        if (payload.variant() == 1) {
            // A quick wrap climbs in 6 ticks instead of 10.
            b.wrap = payload.quick() ? 6 : 10;
        }
        // The variant becomes the stage directly, so payload variants follow the stage numbering
        // in Bound; resetting stageAge restarts every timed stage.
        b.stage = payload.variant();
        b.stageAge = 0;
    }

    /** True while a body is being wrapped or held locked. */
    static boolean bound(int id) {
        Bound b = BODIES.get(id);
        return b != null && (b.stage == 1 || b.stage == 2);
    }

    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // One pass both advances the counters and decides removal; returning true drops the entry.
        BODIES.entrySet().removeIf(entry -> {
            Bound b = entry.getValue();
            b.age++;
            b.stageAge++;
            if (level == null || level.getEntity(entry.getKey()) == null) {
                // A missing body is dropped, except a collapse which plays out first.
                return b.stage != 3 || b.stageAge > RESOLVE;
            }
            // Marks expire 100 ticks after the last hit, collapse after 7 ticks, release after 6,
            // and wrapping or locked after 80 ticks without a fresh payload.
            return switch (b.stage) {
                case 0 -> b.age > MARK_LIFE;
                case 3 -> b.stageAge > RESOLVE;
                case 4 -> b.stageAge > 6;
                default -> b.stageAge > 80;
            };
        });
    }

    static void render(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        for (Map.Entry<Integer, Bound> entry : BODIES.entrySet()) {
            Entity body = level.getEntity(entry.getKey());
            if (body == null) {
                continue;
            }
            Bound b = entry.getValue();
            Vec3 feet = body.getPosition(partial);
            // The buffer is picked by the body's centre, half its bounding height above the feet.
            VertexConsumer out = buffers.apply(feet.add(0, body.getBbHeight() * 0.5, 0));
            double height = body.getBbHeight();
            double width = body.getBbWidth() * 0.62;
            float time = b.age + partial;
            float stage = b.stageAge + partial;
            switch (b.stage) {
                case 0 -> {
                    // Marks ramp in over the first three ticks (time 1.5 gives 0.5) and, after age
                    // 80, fall linearly to zero at 100.
                    float fade = b.age > 80 ? (MARK_LIFE - time) / FADE : Math.min(1, time / 3f);
                    // Each band is 8% narrower than the one below (band 3 is 0.76 of width) and
                    // offset by 1.3 rad of spin; when hits exceed four, no drawn band gets the
                    // newest flag.
                    for (int i = 0; i < Math.min(b.hits, BANDS.length); i++) {
                        band(out, pose, feet.add(0, height * BANDS[i], 0), width * (1 - 0.08 * i),
                                time * 0.05 + i * 1.3, b.palette, (int) (170 * fade), i == b.hits - 1);
                    }
                }
                // Wrap progress is stageAge over the wrap length, capped at 1; the owner lookup
                // may be null, in which case no palm link is drawn.
                case 1 -> wrap(out, pose, b, feet, height, width,
                        Math.min(1, stage / b.wrap), time, level.getEntity(b.owner), partial);
                case 2 -> locked(out, pose, b, feet, height, width, time, 1);
                case 3 -> {
                    // Over 7 ticks t goes from 0 to 1: the rings shrink to 15% of their width and
                    // fade out, while a white spark shrinks from radius 0.38 to 0.08.
                    float t = Math.min(1, stage / RESOLVE);
                    locked(out, pose, b, feet, height, width * (1 - t * 0.85), time, 1 - t);
                    NeonLight.spark(out, pose, feet.add(0, height * 0.4, 0), 0.3 * (1 - t) + 0.08,
                            0xFFFFFF, (int) (220 * (1 - t)));
                }
                // Release, and any stage above 4: the rings widen by 10% per tick and fade to
                // nothing at 6 ticks, the same point at which tick removes the record.
                default -> locked(out, pose, b, feet, height, width * (1 + stage * 0.1),
                        time, Math.max(0, 1 - stage / 6f));
            }
        }
    }

    /** One band of four short arcs around the body at a single height; the newest band is
     *  drawn with thicker filaments. */
    private static void band(VertexConsumer out, PoseStack.Pose pose, Vec3 center, double radius,
            double spin, KarmaPalette palette, int alpha, boolean newest) {
        // Four arcs a quarter turn apart, each 1.15 rad long in five segments; even arcs use the
        // highlight colour, odd arcs the primary.
        for (int arc = 0; arc < 4; arc++) {
            Vec3 last = null;
            for (int i = 0; i <= 5; i++) {
                double a = spin + arc * Math.PI / 2 + i / 5.0 * 1.15;
                Vec3 p = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
                if (last != null) {
                    NeonLight.filament(out, pose, last, p, newest ? 0.016 : 0.012,
                            arc % 2 == 0 ? palette.highlight() : palette.primary(), alpha);
                }
                last = p;
            }
        }
    }

    /** Three threads spiral up the body as the wrap progresses; during its first half a
     *  filament links the owner's palm to the body. */
    private static void wrap(VertexConsumer out, PoseStack.Pose pose, Bound b, Vec3 feet,
            double height, double width, float t, float time, Entity owner, float partial) {
        // Each thread walks up to 19 points and stops at the first one past the smoothed climb, so
        // it reaches 0.46 of the height times climb; the radius tightens from 1.1 to 0.75 of width
        // as climb reaches 1 and narrows 15% toward the top, over 1.6 turns.
        float climb = NeonLight.smooth(t);
        for (int thread = 0; thread < 3; thread++) {
            Vec3 last = null;
            double phase = thread * Math.PI * 2 / 3 + time * 0.12;
            for (int i = 0; i <= 18; i++) {
                double u = i / 18.0;
                if (u > climb) {
                    break;
                }
                double y = height * 0.46 * u;
                double r = width * (1.1 - 0.35 * climb) * (1 - 0.15 * u);
                double a = phase + u * Math.PI * 3.2;
                Vec3 p = feet.add(Math.cos(a) * r, y, Math.sin(a) * r);
                if (last != null) {
                    NeonLight.filament(out, pose, last, p, 0.014,
                            thread == 0 ? b.palette.highlight() : b.palette.primary(), (int) (200 * (0.4 + 0.6 * u)));
                }
                last = p;
            }
            // The spark marks the leading tip of each thread.
            if (last != null) {
                NeonLight.spark(out, pose, last, 0.05, 0xFFFFFF, 200);
            }
        }
        // The link fades from full at t = 0 to zero at t = 0.5, bowing upward by a sine bump that
        // peaks 0.25 above its midpoint.
        if (owner != null && t < 0.5f) {
            Vec3 from = NeonCombatVfx.palm(owner, 0, partial);
            Vec3 to = feet.add(0, height * 0.3, 0);
            float fade = 1 - t * 2;
            Vec3 last = from;
            for (int i = 1; i <= 10; i++) {
                double u = i / 10.0;
                Vec3 p = from.lerp(to, u).add(0, Math.sin(Math.PI * u) * 0.25, 0);
                NeonLight.filament(out, pose, last, p, 0.01, b.palette.highlight(), (int) (160 * fade));
                last = p;
            }
        }
    }

    /** The held lock: three stacked rings and an upper ring, pulsing, scaled by strength. */
    private static void locked(VertexConsumer out, PoseStack.Pose pose, Bound b, Vec3 feet,
            double height, double width, float time, float strength) {
        // Zero strength draws nothing, which ends the collapse and release visuals cleanly.
        if (strength <= 0) {
            return;
        }
        // Alpha pulses between 0.82 and 1.0 of its strength-scaled value.
        float pulse = 0.82f + 0.18f * (float) Math.sin(time * 0.35);
        // Rings sit at 12%, 26% and 40% of height with radii 0.78, 0.74 and 0.70 of width; the
        // middle ring takes the highlight colour.
        for (int i = 0; i < 3; i++) {
            NeonCombatVfx.ring(out, pose, feet.add(0, height * (0.12 + 0.14 * i), 0), new Vec3(0, 1, 0),
                    width * (0.78 - 0.04 * i), i == 1 ? b.palette.highlight() : b.palette.primary(),
                    (int) (190 * strength * pulse), 14);
        }
        NeonCombatVfx.ring(out, pose, feet.add(0, height * 0.55, 0), new Vec3(0, 1, 0),
                width * 0.86, b.palette.secondary(), (int) (120 * strength * pulse), 14);
    }
}
