/*
 * Draws the Heat Vision beam for one client beam state per call, choosing by phase between a
 * charging smoulder, a startup ignition, and the two eye beams with their contact effects while
 * firing or fading out. render is the entry point. It reads output, phase and shutdown from
 * BeamClientState.Beam, picks eye anchors and asks contact for the beam end. It then passes
 * geometry to BeamLight through a vertex consumer looked up for each position. In first person,
 * NearField replaces the eye anchors with points just in front of the camera and draws thin
 * tapered beams. Colours follow Palette, and glow, motion, flash and VFX settings come from
 * ClientPresentationConfig.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.lorvaren.compoundvmod.client.aim.AimCamera;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.heatvision.HeatVisionTuning;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class HeatVisionVisual {
    /**
     * Distance passed to clipNearCamera so that third-person beams are cut back near the camera.
     */
    private static final double CAMERA_CLEARANCE = 0.42D;
    private static final int CORE = 0xFFF4E6;
    private static final int HOT = 0xFF5A26;
    private static final int GLOW = 0xE41A10;
    private static final int HAZE = 0xB0140C;
    private static final int GOLD_CORE = 0xFFFBE8;
    private static final int GOLD_HOT = 0xFFC33A;
    private static final int GOLD_GLOW = 0xFF8A12;
    private static final int GOLD_HAZE = 0xC05A0A;

    private HeatVisionVisual() {
    }

    record Palette(int core, int hot, int glow, int haze) {
        /**
         * Variant 1 selects the gold colours, and every other variant value gets the red set.
         */
        static Palette of(int variant) {
            return variant == 1
                    ? new Palette(GOLD_CORE, GOLD_HOT, GOLD_GLOW, GOLD_HAZE)
                    : new Palette(CORE, HOT, GLOW, HAZE);
        }
    }

    /**
     * The end point, hit kind and surface normal of a beam. impact substitutes straight up when
     * the normal is null.
     */
    record Contact(Vec3 end, BeamTrace.Hit hit, Vec3 normal) {
    }

    static void render(Function<Vec3, VertexConsumer> light, PoseStack.Pose pose,
                       BeamClientState.Beam beam, Player owner, float partial) {
        ClientPresentationConfig config = ClientPresentationConfig.get();
        float output = beam.output(partial);
        float time = BeamClientState.clock() + partial;
        Palette palette = Palette.of(beam.variant);
        boolean firstPerson = BeamAnchors.firstPerson(owner);
        // First person anchors the beams to screen-space points in front of the camera instead of
        // the model's eyes.
        Vec3[] eyes = firstPerson ? NearField.origins() : BeamAnchors.eyes(owner, partial);
        boolean live = !beam.ended;
        boolean firing = live && beam.phase == BeamPhase.FIRING;
        float shutdown = beam.shutdown(partial);
        // An ended beam fades out as its collapse value rises; a live beam keeps full fade.
        float fade = beam.ended ? 1F - beam.collapse(partial) : 1F;
        // A negative shutdown counts as no shutdown in progress, the same reading the guard
        // further down uses.
        if (live && beam.phase == BeamPhase.CHARGING && shutdown < 0F) {
            if (firstPerson) {
                NearField.glow(light, pose, eyes, output, palette, 0.22F, time, config);
            } else {
                smoulder(light.apply(eyes[0]), pose, eyes, output, palette,
                        time, beam.seed, 1F, config);
            }
        } else if (live && beam.phase == BeamPhase.STARTUP) {
            // Ramps from 0 to 1 over two units of phase age, so an age of 1 gives 0.5.
            float build = Math.min(1F, beam.phaseAge(partial) / 2F);
            if (firstPerson) {
                NearField.glow(light, pose, eyes, output, palette, 0.22F + 0.78F * build,
                        time, config);
            } else {
                ignition(light.apply(eyes[0]), pose, eyes, output, palette, build, config);
            }
        }

        // Past this point only a firing beam or one still in its shutdown fade is drawn.
        if (!firing && (shutdown < 0F || shutdown >= 1F)) {
            return;
        }
        // Nothing past this point is drawn without an end point.
        Contact contact = contact(beam, owner, eyes, partial);
        if (contact == null) {
            return;
        }

        float glowScale = config.heatGlowScale();
        boolean lowVfx = "low".equals(config.vfxQuality());
        // While firing, the beam tip sweeps from the eye to the contact over two units of phase
        // age. Once shutdown starts, the beam is drawn at full length.
        float ignite = firing ? Math.min(1F, beam.phaseAge(partial) / 2F) : 1F;
        float burn = firing ? 0F : shutdown;
        // Shutdown dims the beam quadratically. With fade 1 and burn 0.5, life is 0.75.
        float life = fade * (1F - burn * burn);
        if (life <= 0.01F) {
            return;
        }
        Vec3 converge = contact.end();
        // The per-eye seed offset of 97 keeps the two beams' noise out of step.
        for (int eye = 0; eye < 2; eye++) {
            Vec3 from = eyes[eye];
            Vec3 to = from.lerp(converge, ignite);
            if (burn > 0F) {
                // During shutdown the start point slides toward the contact, so the beam retracts
                // into the hit point instead of fading in place.
                from = from.lerp(converge, burn);
            }
            if (firstPerson) {
                NearField.beam(light, pose, from, to, burn, output, palette, time,
                        beam.seed + eye * 97, life, glowScale);
            } else {
                beamLine(light, pose, from, to, output, palette, time, beam.seed + eye * 97,
                        life, glowScale, lowVfx);
            }
        }
        // The eye glow dims with both life and burn. In third person, only a firing beam gets eye
        // emission.
        if (firstPerson) {
            NearField.glow(light, pose, eyes, output, palette, life * (1F - burn), time, config);
        } else if (firing) {
            eyeEmission(light.apply(eyes[0]), pose, eyes, output,
                    palette, beam.phaseAge(partial), life, config);
        }
        // The impact effects appear only once the sweeping tip has reached the contact.
        if (ignite >= 1F) {
            impact(light.apply(converge), pose, contact, output, palette, time,
                    beam.seed, life, config);
        }
    }

    /**
     * First-person beam geometry, anchored just in front of the camera and spread
     * across the view to stand in for the eyes.
     */
    static final class NearField {
        private static final double DEPTH = 0.12D;

        /**
         * Finds the half-height of the view at DEPTH from the camera FOV; a FOV of 70 gives about
         * 0.084. A window height of zero or less falls back to a 16:9 aspect. Both points sit
         * slightly below centre and 1.08 half-widths to each side, just past the screen edges.
         */
        static Vec3[] origins() {
            Minecraft client = Minecraft.getInstance();
            Camera raw = client.gameRenderer.mainCamera();
            double halfHeight = DEPTH * Math.tan(Math.toRadians(raw.getFov()) * 0.5D);
            double aspect = client.getWindow().getHeight() <= 0
                    ? 16D / 9D
                    : (double) client.getWindow().getWidth() / client.getWindow().getHeight();
            double halfWidth = halfHeight * aspect;
            Vec3 center = BeamLight.view
                    .add(BeamLight.forward.scale(DEPTH))
                    .subtract(BeamLight.up.scale(halfHeight * 0.32D));
            Vec3 side = BeamLight.right.scale(halfWidth * 1.08D);
            return new Vec3[]{center.subtract(side), center.add(side)};
        }

        /**
         * Does nothing for beams shorter than 0.02. Each layer's width blends from a fixed near
         * width to a multiple of the output-based far width along the first 2.2 blocks.
         */
        static void beam(Function<Vec3, VertexConsumer> light, PoseStack.Pose pose,
                         Vec3 from, Vec3 to, float burn, float output, Palette palette,
                         float time, int seed, float life, float glowScale) {
            double length = from.distanceTo(to);
            if (length < 0.02D) {
                return;
            }
            double far = 0.0065D + 0.0075D * output;
            double nearCore = 0.0045D + 0.0020D * output;
            double nearHot = 0.0110D + 0.0050D * output;
            double nearGlow = (0.0300D + 0.0160D * output) * glowScale;
            int segments = 12;
            // Cuts are bunched toward the eye so the near-to-far width taper stays smooth.
            double[] uniform = BeamWater.cuts(segments, -1D);
            for (int i = 0; i < uniform.length; i++) {
                // Raising each cut to 1.8 bunches the cuts near the start; 0.5 becomes about
                // 0.287.
                uniform[i] = Math.pow(uniform[i], 1.8D);
            }
            double surface = BeamWater.crossing(Minecraft.getInstance().level, from, to);
            // The water crossing becomes its own cut only when the crossing is positive.
            double[] cuts = surface > 0D ? withCut(uniform, surface) : uniform;
            Vec3 last = from;
            double lastT = 0D;
            // Each segment's consumer is looked up at its midpoint, and its end widths come from
            // the taper at its two cut positions.
            for (int i = 1; i < cuts.length; i++) {
                double t = cuts[i];
                Vec3 next = from.lerp(to, t);
                VertexConsumer out = light.apply(last.lerp(next, 0.5D));
                double w0 = taper(lastT, length);
                double w1 = taper(t, length);
                double flow = 0.86D + 0.14D * BeamLight.noise(seed, i * 0.6D - time * 0.8D);
                // The glow layer widens toward 8 times the far width, the hot layer toward 2.6
                // times and the core toward 1 times. The glow layer's alpha also carries
                // glowScale.
                BeamLight.taper(out, pose, last, next,
                        mix(nearGlow, far * 8D, w0), mix(nearGlow, far * 8D, w1),
                        palette.glow(), (int) (70F * life * glowScale));
                BeamLight.taper(out, pose, last, next,
                        mix(nearHot, far * 2.6D, w0), mix(nearHot, far * 2.6D, w1),
                        palette.hot(), (int) (170F * life * flow));
                BeamLight.taper(out, pose, last, next,
                        mix(nearCore, far, w0), mix(nearCore, far, w1),
                        palette.core(), (int) (255F * life * flow));
                last = next;
                lastT = t;
            }
        }

        /**
         * Inserts the water crossing as an extra cut, unless it lies outside the cut range
         * or coincides with an existing cut.
         */
        private static double[] withCut(double[] cuts, double extra) {
            // Finds the first cut not below extra. For example, cuts {0, 0.3, 1} with extra 0.5
            // give index 2 and the result {0, 0.3, 0.5, 1}.
            int index = 0;
            while (index < cuts.length && cuts[index] < extra) {
                index++;
            }
            // An index of 0 means extra is at or before the first cut, and an index equal to the
            // length means it is past the last cut.
            if (index == 0 || index == cuts.length
                    || Math.abs(cuts[index] - extra) < 1.0E-4D
                    || Math.abs(cuts[index - 1] - extra) < 1.0E-4D) {
                return cuts;
            }
            double[] result = new double[cuts.length + 1];
            System.arraycopy(cuts, 0, result, 0, index);
            result[index] = extra;
            System.arraycopy(cuts, index, result, index + 1, cuts.length - index);
            return result;
        }

        private static double taper(double t, double length) {
            // Reaches 1 at 2.2 blocks from the start. On an 11-block beam, t = 0.1 gives 0.5.
            return Math.min(1D, t * length / 2.2D);
        }

        private static double mix(double a, double b, double t) {
            return a + (b - a) * t;
        }

        /**
         * Stacks haze, glow and hot discs at each origin, with alphas scaled by strength. Only the
         * haze layer also scales its size and alpha by glowScale.
         */
        static void glow(Function<Vec3, VertexConsumer> light, PoseStack.Pose pose,
                         Vec3[] origins, float output, Palette palette, float strength,
                         float time, ClientPresentationConfig config) {
            if (strength <= 0.01F) {
                return;
            }
            float glowScale = config.heatGlowScale();
            for (int i = 0; i < origins.length; i++) {
                Vec3 at = origins[i];
                VertexConsumer out = light.apply(at);
                // The pulse moves around 1 by 0.12 times (noise − 0.5) and is scaled by motion
                // scale, so a motion scale of 0 holds it steady.
                double pulse = 1D + (BeamLight.noise(i * 57, time * 0.15D) - 0.5D)
                        * 0.12D * config.motionScale();
                BeamLight.glow(out, pose, at, (0.060D + 0.020D * output) * pulse * glowScale,
                        palette.haze(), (int) (46F * strength * glowScale));
                BeamLight.glow(out, pose, at, (0.030D + 0.010D * output) * pulse,
                        palette.glow(), (int) (120F * strength));
                BeamLight.glow(out, pose, at, 0.012D + 0.004D * output,
                        palette.hot(), (int) (200F * strength));
            }
        }
    }

    private static void ignition(VertexConsumer out, PoseStack.Pose pose,
                                 Vec3[] eyes, float output, Palette palette, float build,
                                 ClientPresentationConfig config) {
        // Smoothstep easing: a build of 0.25 gives 0.15625 and 0.5 gives 0.5.
        float eased = build * build * (3F - 2F * build);
        for (Vec3 eye : eyes) {
            BeamLight.glow(out, pose, eye, (0.050D + 0.080D * eased)
                            * config.heatGlowScale(),
                    palette.glow(), (int) (160F * eased));
            BeamLight.glow(out, pose, eye, 0.020D + 0.025D * eased, palette.hot(),
                    (int) (230F * eased));
            BeamLight.glow(out, pose, eye, 0.010D + 0.012D * eased, palette.core(), (int) (255F * eased));
        }
        // The streak is centred midway between the first two eyes and lengthens with the eased
        // build and the output.
        Vec3 brow = eyes[0].add(eyes[1]).scale(0.5D);
        BeamLight.streak(out, pose, brow, (0.100D + 0.300D * eased) * (1D + 0.2D * output),
                0.006D + 0.005D * eased, palette.glow(), (int) (90F * eased * config.flashScale()));
    }

    /**
     * The local shooter's aim is computed per frame. Other beams use the beam end
     * and normal they carry.
     */
    static Contact contact(BeamClientState.Beam beam, Player owner, Vec3[] eyes, float partial) {
        Minecraft client = Minecraft.getInstance();
        // The local shooter's own beam, outside a clash, is re-aimed every frame so it follows the
        // camera instead of the last received end.
        if (beam.local && !beam.clash() && owner == client.player) {
            boolean homelander = owner.hasEffect(ModEffects.HOMELANDER);
            double range = HeatVisionTuning.range(BeamClientState.localHeatVisionLevel(),
                    homelander);
            Vec3 source = AimSource.EYES.at(owner, partial);
            // The aim solve and the trace use the same range and 0.30 value, and both accept every
            // target.
            AimFrame.Solution aim = AimCamera.solve(partial, source, range, 0.30D, target -> true);
            BeamTrace trace = BeamTrace.cast(client.level, owner, aim, range, 0.30D, 0.0D,
                    target -> true);
            return new Contact(trace.end(), trace.hit(), trace.normal());
        }
        // A null end means there is no contact, and render stops there.
        Vec3 end = beam.end(partial);
        if (end == null) {
            return null;
        }
        // Without a carried normal, the normal points from the end back toward the first eye.
        Vec3 normal = beam.normal != null ? beam.normal : eyes[0].subtract(end).normalize();
        return new Contact(end, beam.hit, normal);
    }

    private static void beamLine(Function<Vec3, VertexConsumer> light, PoseStack.Pose pose,
                                 Vec3 from, Vec3 to, float output, Palette palette,
                                 float time, int seed, float life, float glowScale,
                                 boolean lowVfx) {
        // A null result means nothing is left after clipping near the camera, and segments shorter
        // than 0.05 are also skipped.
        Vec3[] visible = BeamLight.clipNearCamera(from, to, CAMERA_CLEARANCE);
        if (visible == null) {
            return;
        }
        Vec3 a = visible[0];
        Vec3 b = visible[1];
        double length = a.distanceTo(b);
        if (length < 0.05D) {
            return;
        }
        double core = 0.0065D + 0.0075D * output;
        double hot = 0.0200D + 0.0220D * output;
        double glow = (0.0550D + 0.0750D * output) * glowScale;
        // Haze is drawn only above 0.65 output and outside low VFX. Its alpha runs from 18 at 0.65
        // output to 44 at full output, times life.
        double haze = output > 0.65F && !lowVfx
                ? (0.160D + 0.120D * output) * glowScale : 0D;
        int hazeAlpha = (int) ((18F + 26F * (output - 0.65F) / 0.35F) * life);
        // About 1.6 segments per block, clamped to 6..40; a 10-block beam gets 16.
        int segments = (int) Math.clamp(length * 1.6D, 6D, 40D);
        double[] cuts = BeamWater.cuts(segments,
                BeamWater.crossing(Minecraft.getInstance().level, a, b));
        for (int i = 0; i + 1 < cuts.length; i++) {
            Vec3 p = a.lerp(b, cuts[i]);
            Vec3 q = a.lerp(b, cuts[i + 1]);
            VertexConsumer out = light.apply(p.lerp(q, 0.5D));
            // Multiplying the cut midpoint by segments advances the noise per segment, even when a
            // water cut makes the spacing uneven.
            double along = (cuts[i] + cuts[i + 1]) * 0.5D * segments;
            double flow = BeamLight.noise(seed, along * 0.55D - time * 0.85D);
            double breakup = 0.84D + 0.16D * flow;
            double swell = 0.92D + 0.16D * BeamLight.noise(seed + 31, along * 0.35D - time * 0.6D);
            BeamLight.line(out, pose, p, q, glow * swell, palette.glow(),
                    (int) (78F * life * glowScale));
            BeamLight.line(out, pose, p, q, hot, palette.hot(), (int) (175F * life * breakup));
            BeamLight.line(out, pose, p, q, core, palette.core(), (int) (255F * life * breakup));
            // A thin white filament runs through the centre at a fixed width.
            BeamLight.line(out, pose, p, q, 0.0032D, 0xFFFFFF, (int) (235F * life));
            if (haze > 0D) {
                BeamLight.line(out, pose, p, q, haze, palette.haze(), hazeAlpha);
            }
        }
        if (!lowVfx) {
            shimmer(light.apply(a), pose, a, b, output, palette, time, seed, life);
        }
    }

    private static void shimmer(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
                                float output, Palette palette, float time, int seed, float life) {
        // beamLine has already rejected lengths under 0.05, so the length here is nonzero.
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        double reach = Math.min(length, 1.1D + 0.8D * output);
        Vec3 direction = axis.scale(1D / length);
        // The side axis is perpendicular both to the beam and to the line toward the view, so the
        // wobble is seen across the beam.
        Vec3 side = direction.cross(BeamLight.view.subtract(a)).normalize();
        for (int strand = 0; strand < 2; strand++) {
            double sign = strand == 0 ? 1D : -1D;
            Vec3 last = a;
            for (int i = 1; i <= 10; i++) {
                double u = i / 10D;
                // The sine envelope pins each strand to the beam at both ends. The two strands are
                // phase-shifted and mirrored by sign, and alpha falls off toward the far end.
                double wave = Math.sin(u * 13D - time * 1.7D + strand * 2.1D + seed)
                        * (0.010D + 0.014D * output) * Math.sin(Math.PI * u);
                Vec3 at = a.add(direction.scale(reach * u)).add(side.scale(sign * wave));
                BeamLight.line(out, pose, last, at, 0.0045D, palette.hot(),
                        (int) (58F * life * (1D - u)));
                last = at;
            }
        }
    }

    private static void smoulder(VertexConsumer out, PoseStack.Pose pose, Vec3[] eyes,
                                 float output, Palette palette, float time, int seed,
                                 float life, ClientPresentationConfig config) {
        // Capping the corona at 0.43 and the bloom at 0.49 of the eye spacing keeps each radius
        // below half the distance between the eyes.
        double spacing = eyes[0].distanceTo(eyes[1]);
        double corona = Math.min(0.082D + 0.016D * output, spacing * 0.43D);
        float glowScale = config.heatGlowScale();
        for (int i = 0; i < eyes.length; i++) {
            Vec3 eye = eyes[i];
            // The pulse amplitude scales with both flash and motion scale, so either set to 0
            // gives a steady glow.
            double pulse = 1D + (BeamLight.noise(seed + i * 97, time * 0.12D) - 0.5D)
                    * 0.16D * config.flashScale() * config.motionScale();
            double intensity = pulse * life;
            double bloom = Math.min(corona * (1.10D + 0.24D * glowScale), spacing * 0.49D);
            BeamLight.glow(out, pose, eye, bloom, palette.haze(),
                    (int) (48D * intensity * glowScale));
            BeamLight.glow(out, pose, eye, corona, palette.glow(),
                    (int) (185D * intensity * glowScale));
            BeamLight.glow(out, pose, eye, 0.033D + 0.005D * output,
                    BeamLight.mix(palette.glow(), palette.hot(), 0.35D),
                    (int) (235D * intensity));
            BeamLight.glow(out, pose, eye, 0.012D + 0.003D * output,
                    palette.core(), (int) (255D * intensity));
            BeamLight.streak(out, pose, eye, Math.min(0.065D + 0.012D * output, spacing * 0.35D),
                    0.0035D, palette.hot(), (int) (52D * intensity * config.flashScale()));
        }
    }

    private static void eyeEmission(VertexConsumer out, PoseStack.Pose pose,
                                    Vec3[] eyes, float output, Palette palette,
                                    float age, float life, ClientPresentationConfig config) {
        // The flash decays linearly over four units of age. An age of 1 gives 0.75 times
        // flashScale, and from 4 onward it is 0.
        float flash = age < 4F ? (1F - age / 4F) * config.flashScale() : 0F;
        for (Vec3 eye : eyes) {
            BeamLight.glow(out, pose, eye, (0.110D + 0.070D * output + 0.100D * flash)
                    * config.heatGlowScale(), palette.glow(), (int) (150F * life));
            BeamLight.glow(out, pose, eye, 0.045D + 0.020D * output + 0.030D * flash,
                    palette.hot(), (int) (220F * life));
            BeamLight.glow(out, pose, eye, 0.022D + 0.010D * output,
                    palette.core(), (int) (255F * life));
        }
        Vec3 brow = eyes[0].add(eyes[1]).scale(0.5D);
        BeamLight.streak(out, pose, brow, 0.300D + 0.280D * output + 0.250D * flash,
                0.010D + 0.006D * output, palette.glow(), (int) ((70F + 60F * flash) * life * config.flashScale()));
    }

    private static void impact(VertexConsumer out, PoseStack.Pose pose, Contact contact,
                               float output, Palette palette, float time, int seed,
                               float life, ClientPresentationConfig config) {
        Vec3 at = contact.end();
        // Pulses between 0.76 and 1.0, phase-shifted by the seed.
        float pulse = 0.88F + 0.12F * (float) Math.sin(time * 1.9F + seed);
        float glowScale = config.heatGlowScale();
        boolean submerged = BeamWater.submerged(Minecraft.getInstance().level, at);
        float wet = submerged ? 0.7F : 1F;
        // Under water the bloom is dimmed and shrunk.
        BeamLight.glow(out, pose, at, (0.340D + 0.240D * output) * pulse * glowScale * wet, palette.glow(),
                (int) (80F * life * wet));
        BeamLight.glow(out, pose, at, (0.150D + 0.100D * output) * pulse, palette.hot(),
                (int) (175F * life * wet));
        BeamLight.glow(out, pose, at, 0.055D + 0.045D * output, palette.core(), (int) (255F * life));
        Vec3 normal = contact.normal() != null ? contact.normal() : new Vec3(0D, 1D, 0D);
        // Surface discs oriented by the normal are drawn only for block hits.
        boolean surface = contact.hit() == BeamTrace.Hit.BLOCK;
        if (surface) {
            BeamLight.surface(out, pose, at, normal, (0.200D + 0.140D * output) * pulse,
                    palette.hot(), (int) (150F * life * wet));
            BeamLight.surface(out, pose, at, normal, 0.080D + 0.050D * output,
                    palette.core(), (int) (200F * life));
        }
        // Sparks and tendrils are skipped when the beam hit nothing or when the contact point is
        // under water.
        if (contact.hit() == BeamTrace.Hit.NONE || submerged) {
            return;
        }
        // Sparks run from 5 to 14 with output and are halved on low VFX; full output on low gives
        // 7.
        int sparks = (int) ((5F + 9F * output)
                * ("low".equals(config.vfxQuality()) ? 0.5F : 1F));
        Vec3 tangentU = BeamLight.perpendicular(normal);
        Vec3 tangentV = normal.cross(tangentU).normalize();
        for (int i = 0; i < sparks; i++) {
            double period = 5D + 3D * BeamLight.grain(seed + i * 13);
            // phase is the spark's position within its current cycle, and generation counts the
            // cycles so far. Each new cycle reseeds the yaw, spread and speed, so every burst
            // takes a fresh path.
            double phase = (time / period + BeamLight.grain(seed + i * 29)) % 1D;
            int generation = (int) Math.floor(time / period + BeamLight.grain(seed + i * 29));
            double yaw = BeamLight.grain(seed + i * 71 + generation * 7) * Math.PI * 2D;
            double spread = 0.25D + 0.75D * BeamLight.grain(seed + i * 43 + generation * 11);
            // The direction leans 0.75 along the normal, plus a tangent offset of up to 1 at the
            // random yaw, and is then normalised.
            Vec3 direction = normal.scale(0.75D)
                    .add(tangentU.scale(Math.cos(yaw) * spread))
                    .add(tangentV.scale(Math.sin(yaw) * spread)).normalize();
            double speed = (0.35D + 0.55D * output)
                    * (0.6D + 0.8D * BeamLight.grain(seed + i * 17 + generation));
            // The head drops by 0.35·phase² like a falling arc. The tail follows the same path
            // 0.12 of a cycle behind, clamped at the contact point.
            Vec3 head = at.add(direction.scale(phase * speed)).add(0D, -0.35D * phase * phase, 0D);
            Vec3 tail = at.add(direction.scale(Math.max(0D, phase - 0.12D) * speed))
                    .add(0D, -0.35D * Math.pow(Math.max(0D, phase - 0.12D), 2D), 0D);
            // Fades out linearly as the spark nears the end of its cycle.
            int alpha = (int) (230F * life * (1D - phase));
            BeamLight.line(out, pose, tail, head, 0.0060D,
                    BeamLight.mix(palette.core(), palette.hot(), phase), alpha);
        }
        // A few wavering heat tendrils rising from the contact point.
        for (int strand = 0; strand < 3; strand++) {
            Vec3 last = at;
            // Strands are offset by about a third of a turn each, so the three waver out of step.
            double offset = strand * 2.09D + seed;
            for (int i = 1; i <= 6; i++) {
                double u = i / 6D;
                // Each point starts 0.05 off the surface, rises up to 0.35 plus 0.25 times output,
                // and sways along tangentU by up to 0.05.
                Vec3 next = at.add(normal.scale(0.05D))
                        .add(0D, u * (0.35D + 0.25D * output), 0D)
                        .add(tangentU.scale(Math.sin(u * 5D + time * 0.6D + offset) * 0.05D));
                BeamLight.line(out, pose, last, next, 0.0040D, palette.hot(),
                        (int) (46F * life * (1D - u)));
                last = next;
            }
        }
    }
}
