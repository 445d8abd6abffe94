/*
 * Builds a pair of translucent wings that trail behind a moving root, using a short history of
 * frames. draw emits, for each side, two membrane surfaces as grids of quads, four filament
 * strands and a row of drifting ember quads. Every vertex position comes from point, which reads
 * frames further back in the history the closer a vertex is to the tip, so the wing bends behind
 * the motion. emit adds the per-vertex alpha and colour. frames[0] is the head frame, and its
 * spread scales both size and opacity everywhere.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.world.phys.Vec3;

public final class VideoWingMesh {
    private VideoWingMesh() {
    }

    /**
     * Each cell of divisions × 8 gets four emit calls going around its corners (t0,s0 → t1,s0 →
     * t1,s1 → t0,s1), so each run of four vertices forms one quad.
     */
    public static void draw(
            VertexConsumer light,
            PoseStack.Pose pose,
            Frame[] frames,
            KarmaPalette palette,
            float corruption,
            float ticks,
            Vec3 camera,
            int divisions
    ) {
        // Every later step reads frames[0], so an empty history draws nothing.
        if (frames.length == 0) return;
        Frame root = frames[0];
        int membranes = 8;
        // side is -1 or 1 and multiplies the sideways offset in point, which mirrors the left and
        // right wings.
        for (int side : new int[]{-1, 1}) {
            for (int surface = 0; surface < 2; surface++) {
                for (int chord = 0; chord < divisions; chord++) {
                    for (int span = 0; span < membranes; span++) {
                        double t0 = (double) chord / divisions;
                        double t1 = (double) (chord + 1) / divisions;
                        double s0 = (double) span / membranes;
                        double s1 = (double) (span + 1) / membranes;
                        emit(light, pose, frames, side, t0, s0, surface, palette, corruption, ticks, camera);
                        emit(light, pose, frames, side, t1, s0, surface, palette, corruption, ticks, camera);
                        emit(light, pose, frames, side, t1, s1, surface, palette, corruption, ticks, camera);
                        emit(light, pose, frames, side, t0, s1, surface, palette, corruption, ticks, camera);
                    }
                }
            }
            // The filaments sit at spans 0.09, 0.25, 0.41 and 0.57, and filament % 2 alternates
            // them between surface 0 and surface 1.
            for (int filament = 0; filament < 4; filament++) {
                for (int chord = 0; chord < divisions; chord++) {
                    double t0 = (double) chord / divisions;
                    double t1 = (double) (chord + 1) / divisions;
                    double span = 0.09 + filament * 0.16;
                    Vec3 a = point(frames, side, t0, span, filament % 2, ticks, camera);
                    Vec3 b = point(frames, side, t1, span, filament % 2, ticks, camera);
                    // Opacity falls toward the tip: at t0 = 0 it equals spread, and at t0 = 0.5 it
                    // is 0.5^0.65 ≈ 0.64 × spread.
                    double opacity = Math.pow(1.0 - t0, 0.65) * root.spread;
                    int alpha = (int) ((filament == 0 ? 185 : 66) * opacity);
                    double width = (filament == 0 ? 0.115 : 0.035) * opacity;
                    ConduitLightGeometry.filament(light, pose, a, b, width, palette.primary(), alpha);
                    // Only the first strand gets a thin, brighter highlight core drawn over its
                    // wide glow.
                    if (filament == 0) {
                        ConduitLightGeometry.filament(light, pose, a, b, 0.022 * opacity, palette.highlight(), (int) (215 * opacity));
                    }
                }
            }
            // There is one ember per division, spread from t = 0.14 to just under 0.98. age loops
            // from 0 to 1 about every 23 ticks, since 1 / 0.043 ≈ 23.3, and each ember is offset
            // in phase by 0.173.
            for (int ember = 0; ember < divisions; ember++) {
                double t = 0.14 + 0.84 * ember / divisions;
                // The span falls between 0.52 and 0.96, and side enters the seed so the two wings
                // scatter their embers differently.
                double span = 0.52 + 0.44 * noise(ember * 31 + side * 7);
                float age = (ticks * 0.043f + ember * 0.173f) % 1.0f;
                // As age grows, the ember slides backward along the head's forward axis by up to
                // 0.58 × spread while its alpha fades from 105 to 0.
                Vec3 center = point(frames, side, t, span, 1, ticks, camera).subtract(root.forward.scale(age * 0.58 * root.spread));
                double size = (0.012 + 0.028 * noise(ember * 13)) * root.spread;
                Vec3 across = root.right.scale(size);
                Vec3 along = root.forward.scale(size * (1.3 + noise(ember * 17)));
                int alpha = (int) (105f * (1f - age) * root.spread);
                TraversalGeometry.quad(light, pose, center.add(across).add(along), center.subtract(across).add(along), center.subtract(across).subtract(along), center.add(across).subtract(along), palette.primary(), alpha);
            }
        }
    }

    // Deterministic hash of the seed into [0, 1).
    private static double noise(int seed) {
        double x = Math.sin(seed * 127.1 + 31.7) * 43758.5453;
        // Keeping only the part after the floor also maps a negative x into [0, 1).
        return x - Math.floor(x);
    }

    /**
     * Each factor here multiplies into the vertex alpha. airfoil is 0 at both span edges and peaks
     * at span 0.5. tipTaper falls from 1 at the root to 0 at the tip. roots ramps from 0.32 to 1
     * over the first ninth of t. flow ripples between 0.6 and 1.0.
     */
    private static void emit(
            VertexConsumer light,
            PoseStack.Pose pose,
            Frame[] frames,
            int side,
            double t,
            double span,
            int surface,
            KarmaPalette palette,
            float corruption,
            float ticks,
            Vec3 camera
    ) {
        double airfoil = Math.pow(Math.max(0.0, Math.sin(Math.PI * span)), 1.2);
        double tipTaper = 1.0 - Math.pow(t, 3.0);
        double roots = 0.32 + 0.68 * Math.min(1.0, t * 9.0);
        double flow = 0.8 + 0.2 * Math.sin(t * 21.0 - span * 9.0 - ticks * 0.26 + side);
        // floor(span × 20) quantises the span into 20 strips, so the flicker comes in bands along
        // the chord.
        double karmicNoise = 0.5 + 0.5 * Math.sin(t * 73.0 + Math.floor(span * 20.0) * 1.8 - ticks * 0.11);
        // Only the outer half (span > 0.5) flickers. At corruption 1 the noise is scaled by 0.75,
        // and it never drops below 0.12.
        double corrupted = span > 0.5 ? Math.max(0.12, karmicNoise * (1.0 - corruption * 0.25)) : 1.0;
        int alpha = (int) ((surface == 0 ? 74 : 30) * airfoil * (tipTaper * roots) * flow * corrupted * frames[0].spread);
        // The blend factor is span × 0.8, so it reaches at most 0.8 at the outer edge.
        int color = KarmaPalette.mix(palette.primary(), palette.secondary(), (float) (span * 0.8));
        ConduitLightGeometry.vertex(light, pose, point(frames, side, t, span, surface, ticks, camera), color, alpha);
    }

    /**
     * delay is t² × (5 + 3 × max(0, side × bank)) frame steps. For example, t = 0.5 with no bank
     * gives delay 1.25, which reads frames[1] and frames[2] with blend 0.25. Indices are clamped
     * to the last frame, so a short history repeats its oldest entry.
     */
    public static Vec3 point(Frame[] frames, int side, double t, double span, int surface, float ticks, Vec3 camera) {
        Frame head = frames[0];
        double delay = t * t * (5f + Math.max(0f, side * head.bank) * 3f);
        int first = Math.min(frames.length - 1, (int) delay);
        int second = Math.min(frames.length - 1, first + 1);
        double blend = delay - Math.floor(delay);
        Frame a = frames[first];
        Frame b = frames[second];
        Vec3 forward = a.forward.lerp(b.forward, blend).normalize();
        Vec3 up = a.up.lerp(b.up, blend).normalize();
        Vec3 right = a.right.lerp(b.right, blend).normalize();
        // The blended trailing root is pulled 92% of the way to the head root, so the anchor
        // mostly follows the head and only lags slightly.
        Vec3 anchor = a.root.lerp(b.root, blend).lerp(head.root, 0.92).add(camera);
        double speed = Math.min(1.6, head.speed);
        // Only negative acceleration counts here, adding up to 0.6 width; a bank toward a side
        // widens that side by 17% per unit.
        double readyCompression = Math.min(0.6, Math.max(0f, -head.acceleration) * 3f);
        double width = (3.65 - speed * 0.17 + readyCompression) * (1.0 + side * head.bank * 0.17) * head.spread;
        double thickness = Math.sin(t * Math.PI) * (0.98 + Math.max(0.0, forward.y) * 0.2) - t * t * 0.2;
        double anatomicalSweep = (0.55 + speed * 0.85 + Math.max(0.0, -forward.y) * 0.45) * t * t;
        double lowProfileWing = Math.pow(Math.max(0.0, Math.sin(t * Math.PI)), 0.7) * (1.2 + speed * 0.25) * span;
        double cambered = Math.sin(span * Math.PI) * Math.sin(t * Math.PI) * (0.28 + surface * 0.19);
        double flutter = Math.sin(t * 10.0 - ticks * 0.15 + side) * 0.055 * span * t;
        // The tip sits 0.15 + width to the side, with its height and backward sweep scaled by
        // spread. Surface 1 is dropped by up to 0.12 and pushed back by up to 0.22 so it separates
        // from surface 0.
        return anchor
                .add(right.scale(side * (0.15 + width * t)))
                .add(up.scale((thickness + cambered + flutter - surface * 0.12 * t) * head.spread))
                .subtract(forward.scale((anatomicalSweep + lowProfileWing + surface * 0.22 * Math.sin(t * Math.PI)) * head.spread));
    }

    /**
     * frames[0] is treated as the head: its speed, bank, acceleration and spread shape the whole
     * wing, and later entries only supply lagged positions and axes.
     */
    public record Frame(
            Vec3 root,
            Vec3 forward,
            Vec3 up,
            Vec3 right,
            double speed,
            float bank,
            float acceleration,
            float spread
    ) {
    }
}
