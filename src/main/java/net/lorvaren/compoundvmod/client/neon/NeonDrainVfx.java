/*
 * Draws one drain channel as neon geometry from a point beside the source block face to the
 * holder's hand. The geometry is built from NeonLight filaments and dots written into the given
 * vertex consumer. render derives the face, intake point and detail level, then draws several
 * cubic Bezier streams with travelling flecks. It adds sparks converging on the stream roots at
 * the face, and a glow that runs from palm up the arm to the chest. A completed channel also gets
 * an expanding ring and a white flash. All animation comes from the channel's age, progress,
 * weight and retract values at the partial tick.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class NeonDrainVfx {
    private NeonDrainVfx() {
    }

    static void render(VertexConsumer out, PoseStack.Pose pose, NeonDrainClientState.Channel channel, Player holder, float partial, boolean first) {
        float weight = channel.weight(partial);
        // Nearly invisible channels and channels without a source draw nothing.
        if (weight <= 0.02F || channel.source() == null) return;
        KarmaPalette palette = KarmaPalette.neon(channel.karma());
        int ember = NeonLight.ember(palette, channel.karma());
        float progress = Math.clamp(channel.progress(partial), 0F, 1F);
        float time = channel.age(partial);
        float retract = channel.retract(partial);

        Vec3 block = channel.source();
        Vec3 to = intake(holder, partial, first);
        Vec3 reach = to.subtract(block);
        double distance = reach.length();
        // Hands closer than 0.25 or farther than 14 units from the source, or non-finite
        // positions, are skipped.
        if (distance < 0.25 || distance > 14.0 || !Double.isFinite(distance)) return;
        Vec3 toward = reach.scale(1.0 / distance);
        Vec3 face = faceNormal(toward);
        // The chosen face axis is the one nearest the direction from source to hand, and the
        // streams start 0.53 units out along it.
        Vec3 origin = block.add(face.scale(0.53));
        Vec3 u1 = NeonLight.perpendicular(face);
        Vec3 u2 = face.cross(u1).normalize();

        LocalPlayer viewer = Minecraft.getInstance().player;
        // Each level of thinning (low scale, first person, distance to viewer) drops detail.
        int thin = (ClientPresentationConfig.get().vfxScale() < 0.9 ? 1 : 0) + (first ? 1 : 0)
                + (viewer == null ? 0 : (int) Math.min(2.0, holder.distanceToSqr(viewer) / 576.0));
        // For example, a scale of 0.8, third person and a viewer 30 units away (900 / 576 = 1.56,
        // so 1) give thin 2: 2 streams of 12 steps. The floors of 2 streams and 10 steps hold at
        // the maximum thin of 4.
        int streams = Math.max(2, 4 - thin);
        int steps = Math.max(10, 18 - thin * 3);

        // The holder's movement since the last tick; control points are pushed against it so the
        // streams trail behind motion.
        Vec3 motion = new Vec3(
                holder.getX() - holder.xo,
                holder.getY() - holder.yo,
                holder.getZ() - holder.zo);
        Vec3 axis = to.subtract(origin);
        double span = axis.length();
        if (span < 0.1 || !Double.isFinite(span)) return;
        Vec3 dir = axis.scale(1.0 / span);
        Vec3 side = NeonLight.perpendicular(dir);
        Vec3 lift = side.cross(dir).normalize();
        Vec3 arrival = arrival(holder, to, dir, partial, first);

        float source = weight * (1F - retract);
        // Stream roots tighten from radius 0.30 to 0.105 as progress reaches 1.
        double spread = 0.30 * (1.0 - 0.65 * progress);
        for (int k = 0; k < streams; k++) {
            // This is the same angle formula reaction uses for its spark targets, so the sparks
            // land on these roots.
            double angle = k * Math.PI * 2.0 / streams + time * 0.02 + 0.4;
            Vec3 root = origin
                    .add(u1.scale(Math.cos(angle) * spread))
                    .add(u2.scale(Math.sin(angle) * spread));
            // After completion the roots slide toward the hand by retract squared, slow at first
            // and then quicker.
            if (channel.completed()) root = root.lerp(to, retract * retract);
            double fan = k * Math.PI * 2.0 / streams + 0.7
                    + Math.sin(time * 0.05 + k * 1.3) * 0.25;
            Vec3 bow = side.scale(Math.cos(fan)).add(lift.scale(Math.sin(fan)));
            double swell = Math.min(0.9, span * 0.22) * (1.0 + 0.25 * Math.sin(time * 0.07 + k * 2.1));
            // The first control point lifts the stream off the face and bows it sideways. The
            // second control point approaches the hand along the arrival direction, so each stream
            // leaves the block and enters the palm smoothly.
            Vec3 c1 = root.add(face.scale(Math.min(0.8, span * 0.25)))
                    .add(bow.scale(swell))
                    .subtract(motion.scale(1.4));
            Vec3 c2 = to.subtract(arrival.scale(Math.min(0.9, span * 0.30)))
                    .add(bow.scale(swell * 0.35))
                    .subtract(motion.scale(0.6));
            stream(out, pose, root, c1, c2, to, k, time, steps, progress, weight, palette, ember);
        }

        // Sparks at the face fade as the channel retracts, because source is weight times (1 -
        // retract).
        if (source > 0.02F) reaction(out, pose, origin, face, u1, u2, spread, streams, time, progress, source, palette, thin);

        absorb(out, pose, holder, to, arrival, time, progress, weight, retract, channel.completed(), palette, ember, partial, first);

        // The closing ring expands from radius 0.20 to 1.30 as retract goes from 0 to 1, while its
        // alpha fades.
        if (channel.completed() && retract > 0F) {
            float fade = 1F - retract;
            double radius = 0.20 + retract * 1.10;
            Vec3 last = null;
            for (int i = 0; i <= 18; i++) {
                double a = i / 18.0 * Math.PI * 2.0;
                Vec3 at = origin.add(u1.scale(Math.cos(a) * radius)).add(u2.scale(Math.sin(a) * radius));
                if (last != null) NeonLight.filament(out, pose, last, at, 0.006, palette.highlight(), (int) (170F * fade));
                last = at;
            }
            NeonLight.dot(out, pose, to, 0.05 + 0.06 * retract, 0xFFFFFF, (int) (230F * fade * fade));
        }
    }

    private static void stream(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 c1, Vec3 c2, Vec3 b,
            int k, float time, int steps, float progress, float weight, KarmaPalette palette, int ember) {
        double thinning = 1.0 - 0.55 * progress;
        Vec3 last = null;
        for (int i = 0; i <= steps; i++) {
            double u = (double) i / steps;
            Vec3 at = cubic(a, c1, c2, b, u).add(turbulence(k, u, time));
            if (last != null) {
                double m = (i - 0.5) / steps;
                // The width peaks mid-stream (the sin^0.8 profile) and narrows toward both ends.
                // Progress thins it down to 45%, and a travelling ripple varies it by up to 28%.
                double width = (0.018 + 0.032 * Math.pow(Math.sin(Math.PI * m), 0.8))
                        * thinning * (1.0 + 0.28 * Math.sin(m * 9.0 - time * 0.45 + k * 1.7));
                // Two passes over the same segment: a wide bloom layer and a narrow hot core, both
                // brightening toward the hand.
                NeonLight.filament(out, pose, last, at, width,
                        NeonLight.bloom(palette, 0.35 + 0.45 * m), (int) (115F * weight * (0.55 + 0.45 * m)));
                NeonLight.filament(out, pose, last, at, Math.max(0.004, width * 0.24),
                        NeonLight.heat(palette, ember, 0.7 + 0.28 * m), (int) (225F * weight * (0.45 + 0.55 * m)));
            }
            last = at;
        }
        for (int f = 0; f < 3; f++) {
            double phase = (time * 0.045 + f / 3.0 + k * 0.137) % 1.0;
            // Raising the phase to the power 1.7 makes each fleck start slowly at the block and
            // speed up toward the hand. The three flecks are a third of a cycle apart.
            double u = Math.pow(phase, 1.7);
            double behind = Math.max(0.0, u - 0.04 - 0.10 * phase);
            Vec3 at = cubic(a, c1, c2, b, u).add(turbulence(k, u, time));
            Vec3 tail = cubic(a, c1, c2, b, behind).add(turbulence(k, behind, time));
            float bright = weight * (float) (0.35 + 0.65 * phase);
            NeonLight.filament(out, pose, tail, at, 0.006, palette.highlight(), (int) (230F * bright));
            NeonLight.dot(out, pose, at, 0.018 + 0.012 * (1.0 - phase), 0xFFFFFF, (int) (200F * bright));
        }
    }

    private static void reaction(VertexConsumer out, PoseStack.Pose pose, Vec3 origin, Vec3 face,
            Vec3 u1, Vec3 u2, double spread, int streams, float time, float progress, float strength,
            KarmaPalette palette, int thin) {
        // The spark count drops with detail: 7 at thin 0, 5 at thin 1 and 3 from thin 2 on.
        int peels = Math.max(3, 7 - thin * 2);
        float flicker = (float) (0.78 + 0.22 * Math.sin(time * 0.9 + Math.cos(time * 0.31) * 2.0));
        for (int i = 0; i < peels; i++) {
            double cycle = (time * 0.060 + i * 0.173) % 1.0;
            // The integer part of the cycle counter changes the seed at each wrap, so every new
            // spark starts from a fresh angle on a ring of radius 0.18 to 0.44.
            double a0 = NeonLight.grain(i * 37 + (int) (time * 0.06 + i * 0.173) * 11) * Math.PI * 2.0;
            double r0 = 0.18 + 0.26 * NeonLight.grain(i * 53 + 3);
            int target = i % streams;
            double aT = target * Math.PI * 2.0 / streams + time * 0.02 + 0.4;
            Vec3 start = origin.add(u1.scale(Math.cos(a0) * r0)).add(u2.scale(Math.sin(a0) * r0));
            Vec3 end = origin.add(u1.scale(Math.cos(aT) * spread))
                    .add(u2.scale(Math.sin(aT) * spread)).add(face.scale(0.02));
            Vec3 head = start.lerp(end, NeonLight.smooth(cycle));
            Vec3 tail = start.lerp(end, Math.max(0.0, NeonLight.smooth(cycle) - 0.35));
            // sin(PI * cycle) fades each spark in and out over its trip, and higher progress dims
            // the sparks to as little as 30%.
            int alpha = (int) (200F * strength * flicker * (1.0 - progress * 0.7) * Math.sin(Math.PI * cycle));
            NeonLight.filament(out, pose, tail, head, 0.0055, palette.highlight(), alpha);
        }
        NeonLight.dot(out, pose, origin.add(face.scale(0.02)),
                (0.10 - 0.06 * progress) * flicker + 0.02, palette.primary(), (int) (110F * strength));
        NeonLight.dot(out, pose, origin.add(face.scale(0.02)),
                (0.04 - 0.025 * progress) * flicker + 0.01, palette.highlight(), (int) (220F * strength));
    }

    private static void absorb(VertexConsumer out, PoseStack.Pose pose, Player holder, Vec3 palm, Vec3 arrival,
            float time, float progress, float weight, float retract, boolean completed,
            KarmaPalette palette, int ember, float partial, boolean first) {
        float fill = weight * (0.45F + 0.55F * progress);
        NeonLight.dot(out, pose, palm, 0.07 + 0.03 * progress, palette.primary(), (int) (95F * weight));
        NeonLight.dot(out, pose, palm, 0.026 + 0.010 * (float) Math.sin(time * 0.55), 0xFFFFFF, (int) (240F * weight));

        // Arm joints come from NeonVfxRenderer in third person only; first person always takes the
        // short palm-to-elbow fallback.
        Vec3 shoulder = first ? null : NeonVfxRenderer.shoulder(holder.getId(), 1, partial);
        Vec3 chest = first ? null : NeonVfxRenderer.chest(holder.getId(), partial);
        // Without a shoulder, the elbow is placed 0.32 units back from the palm along the arrival
        // direction.
        Vec3 elbow = shoulder != null ? palm.lerp(shoulder, 0.5) : palm.subtract(arrival.scale(0.32));
        int hot = NeonLight.heat(palette, ember, 0.9);
        for (int k = 0; k < (first ? 2 : 3); k++) {
            NeonLight.crackle(out, pose, palm, palm.lerp(elbow,
                    0.55 + 0.45 * NeonLight.grain(k * 29 + (int) (time / 3F))),
                    k * 313 + holder.getId(), time, 2, 0.016, 0.004,
                    k == 0 ? 0xFFFFFF : palette.highlight(), (int) (180F * fill), 5);
        }

        if (shoulder == null || chest == null) {
            NeonLight.filament(out, pose, palm, elbow, 0.014, palette.primary(), (int) (90F * fill));
            return;
        }

        Vec3[] path = {palm, elbow, shoulder, chest};
        for (int i = 1; i < path.length; i++) {
            NeonLight.filament(out, pose, path[i - 1], path[i], 0.014, palette.primary(), (int) (85F * fill));
            NeonLight.filament(out, pose, path[i - 1], path[i], 0.0045, hot, (int) (170F * fill));
        }
        int pulses = completed ? 1 : 2;
        for (int p = 0; p < pulses; p++) {
            // A completed channel sends one pulse that reaches the chest when retract reaches
            // about 0.71. An open channel cycles two pulses half a loop apart.
            double u = completed ? Math.min(1.0, retract * 1.4) : (time * 0.045 + p * 0.5) % 1.0;
            Vec3 at = along(path, u);
            NeonLight.dot(out, pose, at, completed ? 0.05 : 0.028, 0xFFFFFF,
                    (int) (220 * (completed ? 1.0 - retract * 0.6 : weight)));
        }
        NeonLight.dot(out, pose, chest, 0.035 + 0.045 * progress, palette.primary(), (int) (90F * fill));
        NeonLight.dot(out, pose, chest, 0.014 + 0.018 * progress,
                KarmaPalette.mix(0xFFFFFF, palette.highlight(), 0.3F), (int) (220F * fill));
    }

    /**
     * Maps u in [0, 1] to a point by arc length along the polyline. For example, with segment
     * lengths 0.5, 0.3 and 0.2, u = 0.6 passes the first segment and lands one third into the
     * second.
     */
    private static Vec3 along(Vec3[] path, double u) {
        double total = 0;
        for (int i = 1; i < path.length; i++) total += path[i].distanceTo(path[i - 1]);
        double d = Math.clamp(u, 0.0, 1.0) * total;
        for (int i = 1; i < path.length; i++) {
            double seg = path[i].distanceTo(path[i - 1]);
            // The last segment catches any rounding overshoot, and a zero-length segment returns
            // its end point.
            if (d <= seg || i == path.length - 1) {
                return path[i - 1].lerp(path[i], seg < 1e-6 ? 1.0 : Math.min(1.0, d / seg));
            }
            d -= seg;
        }
        return path[path.length - 1];
    }

    /**
     * Direction in which streams enter the hand. In first person it is the look vector tilted
     * down. In third person it blends the forearm direction with the stream axis, and it falls
     * back to the axis when no shoulder is known or the forearm is too short.
     */
    private static Vec3 arrival(Player holder, Vec3 palm, Vec3 fallback, float partial, boolean first) {
        if (first) {
            Vec3 look = holder.getViewVector(partial);
            return look.add(0, -0.35, 0).normalize();
        }
        Vec3 shoulder = NeonVfxRenderer.shoulder(holder.getId(), 1, partial);
        if (shoulder == null) return fallback;
        Vec3 forearm = palm.subtract(shoulder);
        return forearm.lengthSqr() < 1e-4 ? fallback : forearm.normalize().add(fallback).normalize();
    }

    private static Vec3 turbulence(int k, double u, float time) {
        // Zero at both ends, so the streams stay pinned to their root and the hand while wobbling
        // up to 0.045 in between.
        double envelope = Math.sin(Math.PI * u);
        return new Vec3(Math.sin(u * 7.1 + time * 0.21 + k * 1.9),
                Math.sin(u * 5.3 - time * 0.17 + k * 2.7),
                Math.cos(u * 6.2 + time * 0.19 + k * 0.8)).scale(0.045 * envelope);
    }

    private static Vec3 cubic(Vec3 a, Vec3 c1, Vec3 c2, Vec3 b, double t) {
        double u = 1.0 - t;
        return a.scale(u * u * u).add(c1.scale(3.0 * u * u * t)).add(c2.scale(3.0 * u * t * t)).add(b.scale(t * t * t));
    }

    private static Vec3 faceNormal(Vec3 direction) {
        double ax = Math.abs(direction.x), ay = Math.abs(direction.y), az = Math.abs(direction.z);
        // Picks the dominant axis with its sign; ties go to x, then y.
        if (ax >= ay && ax >= az) return new Vec3(Math.signum(direction.x), 0, 0);
        if (ay >= az) return new Vec3(0, Math.signum(direction.y), 0);
        return new Vec3(0, 0, Math.signum(direction.z));
    }

    private static Vec3 intake(Player holder, float partial, boolean first) {
        Vec3 eye = holder.getEyePosition(partial);
        Vec3 look = holder.getViewVector(partial);
        if (first) {
            // Looking straight up or down leaves no horizontal side vector, so x is used instead.
            Vec3 side = look.cross(new Vec3(0, 1, 0));
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // Places the hand 0.6 ahead, 0.3 to the right and 0.3 below the eye.
            return eye.add(look.scale(0.60)).add(side.scale(0.30)).add(0, -0.30, 0);
        }
        Vec3 captured = NeonVfxRenderer.hand(holder.getId(), 1, partial);
        if (captured != null) return captured;
        // With no captured hand, the point is estimated 0.4 ahead of the eye, 0.22 down and 0.25
        // sideways, perpendicular to the look.
        return eye.add(look.scale(0.40)).add(look.z * 0.25, -0.22, -look.x * 0.25);
    }
}
