/*
 * Draws the client-side visuals of the Neon ultimate in two places: a level-render hook and a HUD
 * element. Each frame, the level hook takes up to four scenes from NeonUltimateClient, nearest
 * first. For each one it builds a Ctx holding the caster, the scene age, the hue set, a level of
 * detail and the anchor points. The scene dispatcher then runs every phase whose age window
 * contains the current age. All strokes go into one deferred buffer per frame, which is submitted
 * after the pose is popped. The HUD element separately scans all scenes and paints one translucent
 * full-screen fill for the strongest release or climax flash.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerHudGuards;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonUltimateSequence;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client renderer for the Neon ultimate: draws each nearby scene's phases as light filaments, rings and
 * dots, plus a brief screen-wide flash at the release and at the climax.
 */
public final class NeonUltimateRenderer {

    /**
     * Texture given to the deferred buffer for every scene's strokes. The colour of each stroke
     * comes from the rgb argument passed to the NeonLight calls.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");

    /**
     * Static-only holder; register() is the single entry point and no instances are made.
     */
    private NeonUltimateRenderer() {
    }

    /**
     * Packed 0xRRGGBB colours by role. core is for the brightest thin strokes and dots, main for
     * most glow strokes, and deep only for the shockwave residue ring. accent is for secondary
     * rings and ribbons, and hot is mostly for malevolent sparks, crackle and flashes.
     */
    private record Hues(int core, int main, int deep, int accent, int hot) {
    }

    /**
     * Picks the cool set when good is true and the warm set otherwise. Only main depends on karma:
     * it mixes a fixed base with the neon palette's primary at a 0.25 factor, and the other four
     * colours are constants.
     */
    private static Hues hues(boolean good, int karma) {
        KarmaPalette palette = KarmaPalette.neon(karma);
        return good
                ? new Hues(0xF4FBFF, KarmaPalette.mix(0x5FD8FF, palette.primary(), 0.25f), 0x3C6BFF, 0xB070FF, 0xDDF6FF)
                : new Hues(0xFFF3EA, KarmaPalette.mix(0xFF2E7A, palette.primary(), 0.25f), 0x9E1030, 0xFF6A2A, 0xFFB347);
    }

    /**
     * Per-scene draw state shared by the phase methods. {@code alpha} is the configured flash scale
     * applied to every layer; {@code lod} lowers densities with distance and a low VFX scale.
     */
    private record Ctx(VertexConsumer out, PoseStack.Pose pose, NeonUltimateClient.Scene scene,
                       Entity caster, float age, float partial, boolean good, Hues hue,
                       int lod, double alpha, Vec3 origin, double ground, Vec3 chest, Vec3 feet) {
        /**
         * Scales a nominal 0–255 alpha by the configured flash scale, clamps it, then truncates.
         * For example, 240 at scale 1.5 gives 360, clamped to 255; 240 at scale 0.5 gives 120. A
         * scale of 0 yields 0, which ring and ringAround treat as "draw nothing".
         */
        int alphaOf(double value) {
            return (int) Math.clamp(value * alpha, 0, 255);

        }

        /**
         * Returns null for an out-of-range index, and callers skip such targets. A live, loaded
         * entity gives its interpolated feet plus 55% of its box height, near mid-body. A dead,
         * missing or unloaded one falls back to whatever the scene last recorded for that id.
         */
        Vec3 target(int index) {
            List<Integer> targets = scene.payload().targets();
            if (index < 0 || index >= targets.size()) {
                return null;
            }
            ClientLevel level = Minecraft.getInstance().level;
            Entity entity = level == null ? null : level.getEntity(targets.get(index));
            return entity != null && entity.isAlive()
                    ? entity.getPosition(partial).add(0, entity.getBbHeight() * 0.55, 0)
                    : scene.lastKnown(targets.get(index));
        }

        /**
         * Unlike target(), there is no fallback: only a live, loaded entity is returned. It is
         * used where the effect needs the body's size or feet, so dead targets lose those layers
         * but keep their target() position.
         */
        Entity body(int index) {
            List<Integer> targets = scene.payload().targets();
            if (index < 0 || index >= targets.size()) {
                return null;
            }
            ClientLevel level = Minecraft.getInstance().level;
            Entity entity = level == null ? null : level.getEntity(targets.get(index));
            return entity != null && entity.isAlive() ? entity : null;
        }

        /**
         * Palm position for hand 0 or 1 at the frame's partial tick, as computed by NeonCombatVfx.
         */
        Vec3 palm(int hand) {
            return NeonCombatVfx.palm(caster, hand, partial);
        }
    }

    /**
     * Must run once during client setup. It hooks the world pass that draws scenes and appends the
     * HUD flash element, and neither does anything until NeonUltimateClient has scenes.
     */
    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Nothing is pushed or allocated when there is no world or player, when the uranium
            // field suppresses power rendering, or when no scene exists.
            if (minecraft.level == null || minecraft.player == null || UraniumFieldClientState.suppressesPowerRendering()
                    || NeonUltimateClient.scenes().isEmpty()) {
                return;
            }
            // Refreshes the camera state in NeonLight before anything reads VIEW here, or
            // VIEW_RIGHT and VIEW_UP in the billboarded helpers.
            NeonLight.view(minecraft);
            Vec3 view = NeonLight.VIEW;
            // One buffer per frame collects every scene's strokes and is submitted once after the
            // loop.
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("neon_ultimate");
            PoseStack stack = ctx.poseStack();
            // Vertices are given in world coordinates, so translating by the negative camera
            // position makes them camera-relative. The push must be paired with the popPose before
            // submit.
            stack.pushPose();
            stack.translate(-view.x, -view.y, -view.z);
            float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            ClientPresentationConfig config = ClientPresentationConfig.get();
            // Keeps only scenes whose origin is within 96 blocks of the camera (squared distance
            // below 9216), orders them nearest first and draws at most four.
            NeonUltimateClient.scenes().stream()
                    .filter(s -> s.payload().origin().distanceToSqr(view) < 96.0 * 96.0)
                    .sorted(Comparator.comparingDouble(
                            s -> s.payload().origin().distanceToSqr(view)))
                    .limit(4)
                    .forEach(s -> {
                        // The scene is skipped when the caster is not loaded on this client or is
                        // invisible.
                        Entity caster = minecraft.level.getEntity(s.payload().entityId());
                        if (caster == null || caster.isInvisible()) {
                            return;
                        }
                        float age = s.age(partial);
                        // Scenes draw only for ages 0 up to, but not including, 118. The phase
                        // windows in scene() all fall inside this range.
                        if (age < 0 || age >= 118.0F) {
                            return;
                        }
                        boolean good = s.payload().radiant();
                        // Level of detail: +1 beyond 24 blocks, +2 beyond 48, and +1 more when the
                        // VFX scale is below 0.9. For example, 30 blocks at scale 0.8 gives 2, and
                        // 60 blocks at scale 0.5 gives 3. Phases test lod >= 2, lod == 1 or lod <
                        // 2, so 3 draws like 2.
                        double distance = Math.sqrt(s.payload().origin().distanceToSqr(view));
                        int lod = (distance > 48 ? 2 : distance > 24 ? 1 : 0)
                                + (config.vfxScale() < 0.9 ? 1 : 0);
                        // at is the caster's feet and becomes Ctx.feet. The chest comes from
                        // NeonVfxRenderer's tracked pose when it has one, otherwise it sits 1.25
                        // above the feet.
                        Vec3 at = caster.getPosition(partial);
                        Vec3 chest = NeonVfxRenderer.chest(caster.getId(), partial);
                        if (chest == null) {
                            chest = at.add(0, 1.25, 0);
                        }
                        // A NaN ground from the scene means no floor height was recorded, so the
                        // payload origin's y is used instead.
                        double ground = Double.isNaN(s.ground()) ? s.payload().origin().y : s.ground();

                        // The light level for the whole scene is sampled one block above the
                        // origin.
                        VertexConsumer out = buffers.getBuffer(PowerVfxLightPass.light(
                                s.payload().origin().add(0, 1.0, 0)), WHITE, 232);
                        // Ctx.alpha is the flash scale, so every alphaOf in every phase is scaled
                        // by it.
                        Ctx x = new Ctx(out, stack.last(), s, caster, age, partial, good,
                                hues(good, s.payload().karma()), Math.min(3, lod),
                                config.flashScale(), s.payload().origin(), ground, chest, at);
                        scene(x);
                    });
            // The pop must come before submit so the camera translation is no longer on the stack
            // when the buffer is flushed.
            stack.popPose();
            buffers.submit(ctx.submitNodeCollector());
        });
        // Added last so the wash is painted over earlier HUD elements.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("compoundvmod", "neon_ultimate_flash"),
                (g, tracker) -> exposure(g, tracker.getGameTimeDeltaPartialTick(true)));
    }

    /**
     * The windows overlap, so one frame usually runs several phases. For example, age 56 runs
     * field, ascension, acquisition, charge and barrage. From 84 one climax variant runs, chosen
     * by the scene's radiant flag, and from 100 descent joins it. The call order here is also the
     * order in which strokes enter the buffer.
     */
    private static void scene(Ctx x) {
        float age = x.age;
        if (age < 21.0F) {
            activation(x);
        }
        if (age >= 18.0F && age < 40.0F) {
            shockwave(x);
        }
        if (age >= 18.0F && age < 106.0F) {
            field(x);
        }
        if (age >= 18.0F && age < 102.0F) {
            ascension(x);
        }
        if (age >= 40.0F && age < 88.0F) {
            acquisition(x);
        }
        if (age >= 44.0F && age < 58.0F) {
            charge(x);
        }
        if (age >= 54.0F && age < 92.0F) {
            barrage(x);
        }
        if (age >= 84.0F) {
            if (x.good) {
                goodClimax(x);
            } else {
                evilClimax(x);
            }
        }
        if (age >= 100.0F) {
            descent(x);
        }
    }

    // ------------------------------------------------------------------ activation

    /**
     * 0–14 light climbs from the feet through the body's joints to the palms while motes are drawn in,
     * 14–18 the core squeezes, 18–21 it flashes out from the chest.
     */
    private static void activation(Ctx x) {
        // climb and squeeze are eased progress through 0–14 and 14–18, used as 0..1 factors below.
        float age = x.age;
        float climb = NeonUltimateSequence.ease(age, 0, 14);
        float squeeze = NeonUltimateSequence.ease(age, 14, 18);
        int id = x.caster.getId();
        // When NeonVfxRenderer has no joint for the caster, each joint falls back to a fixed
        // offset from the feet or chest. Hands are taken from the palm helper instead.
        Vec3 footL = or(NeonVfxRenderer.foot(id, 0, x.partial), x.feet.add(-0.12, 0.05, 0));
        Vec3 footR = or(NeonVfxRenderer.foot(id, 1, x.partial), x.feet.add(0.12, 0.05, 0));
        Vec3 hipL = or(NeonVfxRenderer.hip(id, 0, x.partial), x.feet.add(-0.12, 0.75, 0));
        Vec3 hipR = or(NeonVfxRenderer.hip(id, 1, x.partial), x.feet.add(0.12, 0.75, 0));
        Vec3 shL = or(NeonVfxRenderer.shoulder(id, 0, x.partial), x.chest.add(-0.3, 0.15, 0));
        Vec3 shR = or(NeonVfxRenderer.shoulder(id, 1, x.partial), x.chest.add(0.3, 0.15, 0));
        Vec3 handL = x.palm(0);
        Vec3 handR = x.palm(1);
        Vec3 pelvis = hipL.lerp(hipR, 0.5);

        // The cascade: feet → hips → spine → shoulders → palms, each segment lit in its own window.
        Vec3[][] stages = {
                {footL, hipL}, {footR, hipR}, {pelvis, x.chest},
                {x.chest, shL}, {x.chest, shR}, {shL, handL}, {shR, handR}
        };
        // Windows are fractions of climb, and each stage pairs with the same row of stages. The
        // legs light over 0–0.34, the spine over 0.30–0.58 (overlapping the legs), the shoulders
        // over 0.55–0.72 and the arms over 0.68–1.0.
        double[][] windows = {
                {0.0, 0.34}, {0.0, 0.34}, {0.30, 0.58}, {0.55, 0.72},
                {0.55, 0.72}, {0.68, 1.0}, {0.68, 1.0}
        };
        // Brightness multiplier rising from 1.0 to 1.6 as the squeeze completes.
        double burn = 1.0 + 0.6 * squeeze;
        for (int i = 0; i < stages.length; i++) {
            // Maps climb into the stage's window. For the spine at climb 0.44: (0.44−0.30)/0.28 =
            // 0.5, so the segment reaches halfway from pelvis to chest. For a leg at the same
            // climb, 0.44/0.34 ≈ 1.29 clamps to 1, so that segment is drawn in full.
            double lit = Math.clamp((climb - windows[i][0]) / (windows[i][1] - windows[i][0]), 0, 1);
            if (lit <= 0) {
                continue;
            }
            Vec3 from = stages[i][0];
            Vec3 to = from.lerp(stages[i][1], lit);
            NeonLight.filament(x.out, x.pose, from, to, 0.028, x.hue.main, x.alphaOf(120 * burn));
            NeonLight.filament(x.out, x.pose, from, to, 0.007, x.hue.core, x.alphaOf(230 * burn));
            // The bright head dot marks only segments still growing; finished segments have no
            // tip.
            if (lit < 1.0) {
                NeonLight.dot(x.out, x.pose, to, 0.05, x.hue.core, x.alphaOf(240));
            }
        }
        // The deep core: grows with the climb, then shrinks and brightens during the squeeze.
        double core = 0.05 + 0.07 * climb - 0.05 * squeeze;
        // Core radius is 0.05 at the start, 0.12 at full climb and 0.07 once squeezed. Its alpha
        // rises from 180 to 250 while the outer halo's drops to half.
        NeonLight.dot(x.out, x.pose, x.chest, core, x.hue.core, x.alphaOf(180 + 70 * squeeze));
        NeonLight.dot(x.out, x.pose, x.chest, core * 2.2, x.hue.main, x.alphaOf(70 * (1 - squeeze * 0.5)));

        // A ground ring that widens with the climb and pulls in on the squeeze, and motes drawn in
        // from around the caster to the chest.
        double field = (0.6 + 2.6 * NeonUltimateSequence.ease(age, 2, 14))
                * (1.0 - 0.9 * squeeze);
        // Ring radius example: with the 2–14 ease at 1 and no squeeze, (0.6+2.6)×1.0 = 3.2; at
        // full squeeze it is 3.2×0.1 = 0.32. Low detail uses 24 segments instead of 40, and the
        // ring rotates slowly with age.
        ring(x, new Vec3(x.feet.x, x.ground + 0.04, x.feet.z), field, 0.012, x.hue.main,
                x.alphaOf(150 * (1 - squeeze * 0.4)), x.lod >= 2 ? 24 : 40, age * 0.05, 0);

        // Mote count per detail level: 22 near, 14 at lod 1, 8 at lod 2 and above.
        int count = x.lod >= 2 ? 8 : x.lod == 1 ? 14 : 22;
        for (int k = 0; k < count; k++) {
            // Each mote gets a start delay of up to 8 ticks and arrives at age 18. u is its
            // progress. If grain gave 0.5, the delay is 4, and at age 11 u = (11−4)/14 = 0.5.
            double delay = NeonLight.grain(k * 17 + 3) * 8;
            double u = Math.clamp((age - delay) / (18 - delay), 0, 1);
            // Motes not yet started and motes that have arrived are skipped, so a mote is drawn
            // only while strictly in flight.
            if (u <= 0 || u >= 1) {
                continue;
            }
            double angle = NeonLight.grain(k * 31) * Math.PI * 2;
            double radius = 2.6 + NeonLight.grain(k * 43) * 3.6;
            double height = 0.2 + NeonLight.grain(k * 59) * 2.4;
            Vec3 start = new Vec3(x.origin.x + Math.cos(angle) * radius,
                    x.ground + height, x.origin.z + Math.sin(angle) * radius);
            // u² makes motes accelerate into the chest. The tail lags by 0.05+0.1u in the same
            // squared parameter. At u = 0.5 the head sits at 0.25 of the path and the tail at
            // 0.15.
            Vec3 at = start.lerp(x.chest, u * u);
            Vec3 tail = start.lerp(x.chest, Math.max(0, u * u - 0.05 - 0.1 * u));
            // Every third mote uses the core colour. Alpha follows sin(πu), so motes fade in and
            // out at both ends of their flight.
            NeonLight.filament(x.out, x.pose, tail, at, 0.006, k % 3 == 0 ? x.hue.core : x.hue.main,
                    x.alphaOf(210 * Math.sin(Math.PI * u)));
        }
        // Release flash: over 18–21, t goes from 0 toward 1, the dot shrinks from 0.4 toward 0.05
        // and fades out. scene() stops calling activation at 21, so t stays below 1.
        if (age >= 18.0F) {
            float t = (age - 18.0F) / 3f;
            NeonLight.dot(x.out, x.pose, x.chest, 0.35 * (1 - t) + 0.05, x.hue.core, x.alphaOf(255 * (1 - t)));
        }
    }

    // ------------------------------------------------------------------ shockwave

    /**
     * 18–40: the expanding ground wave with its fence, posts, trailing ribbons, radial streaks and
     * debris. Benevolent waves stay smooth; malevolent waves are jagged and hotter.
     */
    private static void shockwave(Ctx x) {
        // r is the wave radius for this age and the payload radius, from NeonUltimateSequence.
        // front is 1 until 26 and fades to 0 by 33, and gates all crest layers.
        float age = x.age;
        double radius = x.scene.payload().radius();
        double r = NeonUltimateSequence.waveRadius(age, radius);
        double front = 1.0 - NeonUltimateSequence.ease(age, 26, 33);
        double y = x.ground + 0.12;
        Vec3 center = new Vec3(x.origin.x, y, x.origin.z);
        // Segment count per detail level. jag is 0 for benevolent waves, so ring() adds no jitter;
        // malevolent waves get up to ±0.08 per vertex.
        int segments = x.lod >= 2 ? 32 : x.lod == 1 ? 48 : 72;
        double jag = x.good ? 0 : 0.08;

        if (front > 0) {
            ring(x, center, r, 0.020, x.hue.core, x.alphaOf(240 * front), segments, 0, jag);
            ring(x, center, r, 0.055, x.hue.main, x.alphaOf(150 * front), segments, 0, jag);
            ring(x, center, r - 0.14, 0.014, x.good ? x.hue.accent : x.hue.hot, x.alphaOf(110 * front),
                    segments, 0, jag);
            // The vertical fence.
            ring(x, center.add(0, 0.5, 0), r * 0.985, 0.012, x.hue.main, x.alphaOf(90 * front), segments, 0, jag * 0.6);
            // Posts standing up along the crest, leaning slightly inward.
            int posts = x.lod >= 2 ? 12 : 24;
            // Posts are evenly spaced. Malevolent posts add up to 0.2 rad of offset keyed by the
            // integer age, so they shift every tick.
            for (int k = 0; k < posts; k++) {
                double angle = (Math.PI * 2 * k) / posts + (x.good ? 0 : NeonLight.grain(k * 7 + (int) age) * 0.2);
                Vec3 base = center.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
                // Each post is 0.5 tall, and its top is pulled 0.06 toward the centre.
                NeonLight.filament(x.out, x.pose, base, base.add(0, 0.5, 0).add(-Math.cos(angle) * 0.06, 0, -Math.sin(angle) * 0.06),
                        0.006, x.hue.main, x.alphaOf(120 * front));
            }
            // Wavy ribbons trailing behind the front.
            for (int ribbon = 0; ribbon < (x.lod >= 2 ? 1 : 3); ribbon++) {
                // The ribbons sit at 0.86, 0.74 and 0.62 of r. Any ribbon at or below 0.2 is
                // skipped while the wave is small. At r = 0.3 the first two draw (0.258, 0.222)
                // and the third (0.186) does not.
                double behind = r * (0.86 - ribbon * 0.12);
                if (behind <= 0.2) {
                    continue;
                }
                Vec3 last = null;
                for (int i = 0; i <= segments; i++) {
                    double angle = (i / (double) segments) * Math.PI * 2;
                    // Radius wobbles ±0.12 in five lobes, and height ranges 0.3±0.35 in three
                    // lobes. Both drift with age and are offset per ribbon.
                    double rr = behind + 0.12 * Math.sin(angle * 5 + ribbon * 1.7 + age * 0.4);
                    double h = 0.3 + 0.35 * Math.sin(angle * 3 + age * 0.4 + ribbon);
                    Vec3 p = new Vec3(x.origin.x + Math.cos(angle) * rr, x.ground + h,
                            x.origin.z + Math.sin(angle) * rr);
                    // The first vertex only seeds last, so each loop of segments+1 vertices draws
                    // segments strokes.
                    if (last != null) {
                        NeonLight.filament(x.out, x.pose, last, p, 0.012,
                                ribbon % 2 == 0 ? x.hue.accent : x.hue.main, x.alphaOf(120 * front * (1 - ribbon * 0.25)));
                    }
                    last = p;
                }
            }
        }

        // Radial streaks running out with the front.
        int streaks = x.lod >= 2 ? 8 : 18;
        // streakFade over 28–36 outlasts front. Once it reaches 0 the loop condition ends at once.
        double streakFade = 1.0 - NeonUltimateSequence.ease(age, 28, 36);
        for (int k = 0; k < streaks && streakFade > 0; k++) {
            double angle = (k * Math.PI * 2) / streaks + NeonLight.grain(k * 13) * 0.3;
            // Heads sit at 96–100% of r. Tails trail 1.1–1.9 behind but are clamped at 0, so while
            // r is small the streaks start at the centre.
            double head = r * (0.96 + 0.04 * NeonLight.grain(k * 5));
            double tail = Math.max(0, head - 1.1 - NeonLight.grain(k * 29) * 0.8);
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 from = new Vec3(x.origin.x, x.ground + 0.035, x.origin.z).add(dir.scale(tail));
            Vec3 to = new Vec3(x.origin.x, x.ground + 0.035, x.origin.z).add(dir.scale(head));
            NeonLight.filament(x.out, x.pose, from, to, 0.016, x.hue.main, x.alphaOf(120 * streakFade));
            // The thin core stroke covers only the outer half of each streak.
            NeonLight.filament(x.out, x.pose, from.lerp(to, 0.5), to, 0.005, x.hue.core, x.alphaOf(220 * streakFade));
        }
        // Debris: short radial slivers just inside the front.
        int fragments = x.lod >= 2 ? 6 : 16;
        // The front > 0 condition ends the debris loop as soon as the crest has faded.
        for (int k = 0; k < fragments && front > 0; k++) {
            double angle = NeonLight.grain(k * 37 + 1) * Math.PI * 2;
            double rr = r * (0.72 + 0.24 * NeonLight.grain(k * 41));
            double h = 0.2 + 0.9 * NeonLight.grain(k * 47);
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 at = new Vec3(x.origin.x, x.ground + h, x.origin.z).add(dir.scale(rr));
            // Each sliver is 0.28 long and points outward, ending at its sampled position.
            NeonLight.filament(x.out, x.pose, at.subtract(dir.scale(0.28)), at, 0.006, x.hue.core, x.alphaOf(180 * front));
        }
        // Residue rises over 21–24 and falls over 28–40. Its ring stays at half the wave radius
        // (at least 0.3), with half the segments and the deep hue.
        double residue = NeonUltimateSequence.ease(age, 21, 24)
                * (1 - NeonUltimateSequence.ease(age, 28, 40));
        if (residue > 0) {
            ring(x, center, Math.max(0.3, r * 0.52), 0.010, x.hue.deep, x.alphaOf(55 * residue), segments / 2, age * 0.02, 0);
        }
    }

    // ------------------------------------------------------------------ field

    /**
     * 18–106: each living target gets a join burst when the wave reaches it, then a held field until
     * 98–106. Benevolent: counter-rotating dashed rings and a lifting line from the ground. Malevolent:
     * a crackling cage and periodic heavy cracks from the caster's palms.
     */
    private static void field(Ctx x) {
        // hold is 1 until 98 and falls to 0 by 106, fading every held field at the same time.
        List<Integer> targets = x.scene.payload().targets();
        double hold = 1.0 - NeonUltimateSequence.ease(x.age, 98, 106);
        for (int i = 0; i < targets.size(); i++) {
            // Dead or unloaded targets are skipped entirely, since the field is drawn around the
            // live body's box.
            Entity body = x.body(i);
            if (body == null) {
                continue;
            }
            // joined is the age at which the wave reached this target; a negative value means it
            // has not been reached. Both checks keep the burst from drawing before contact.
            float joined = x.scene.joined(targets.get(i));
            if (joined < 0 || x.age < joined) {
                continue;
            }
            float since = x.age - joined;
            Vec3 feet = body.getPosition(x.partial);
            double h = body.getBbHeight();
            double w = body.getBbWidth();
            // Same mid-body height, 55% of box height, as target() uses.
            Vec3 center = feet.add(0, h * 0.55, 0);

            // The join burst lasts 5 ticks. A shrinking dot and a ring grow from 0.2 to 1.0 times
            // the box width, using at least 0.6 so thin mobs still get a visible ring. Malevolent
            // rings are jittered.
            if (since < 5) {
                float t = since / 5f;
                NeonLight.dot(x.out, x.pose, center, 0.18 * (1 - t) + 0.04, x.hue.core, x.alphaOf(220 * (1 - t)));
                ring(x, center, (0.2 + 0.8 * t) * Math.max(0.6, w), 0.012, x.hue.main,
                        x.alphaOf(200 * (1 - t)), 20, 0, x.good ? 0 : 0.06);
                if (!x.good) {
                    // Sparks bursting out of the target as it is caught.
                    for (int k = 0; k < 4; k++) {
                        // Four sparks per target, aimed by grain keyed on target and spark index.
                        // Each reaches out 0.5–0.9 with a vertical spread of ±0.3.
                        double angle = NeonLight.grain(i * 19 + k * 7) * Math.PI * 2;
                        Vec3 tip = center.add(Math.cos(angle) * (0.5 + 0.4 * t),
                                (NeonLight.grain(i * 23 + k) - 0.5) * 0.6, Math.sin(angle) * (0.5 + 0.4 * t));
                        NeonLight.crackle(x.out, x.pose, center, tip, i * 131 + k * 17, x.age, 1, 0.05, 0.005,
                                x.hue.hot, x.alphaOf(210 * (1 - t)), 4);
                    }
                }
            }

            // settle scales the held field by both its ramp-in after joining and the global hold.
            // A zero value skips the rest, including the core dot.
            double settle = NeonUltimateSequence.ease(since, 0, 6) * hold;
            if (settle <= 0) {
                continue;
            }
            if (x.good) {
                // Two counter-rotating dashed rings at waist and shoulder height, and a line from the
                // ground up to the feet that fades as the target settles.
                for (int band = 0; band < 2; band++) {
                    // Bands at 30% and 72% of body height rotate in opposite directions, and each
                    // target is phase-shifted by its index. For width 0.6 the radius is
                    // 0.6×0.78+0.08 = 0.548.
                    Vec3 at = feet.add(0, h * (band == 0 ? 0.3 : 0.72), 0);
                    dashedRing(x, at, w * 0.78 + 0.08, 0.010, band == 0 ? x.hue.main : x.hue.accent,
                            x.alphaOf(130 * settle), 16, x.age * (band == 0 ? 0.05 : -0.04) + i, 0.62);
                }
                // A line from the ground to the feet is drawn for 4 ticks after joining and fades
                // by 14. rise takes the lower of feet and ground+0.05, so for an airborne target
                // the line spans the gap down to the floor.
                double lift = 1.0 - NeonUltimateSequence.ease(since, 4, 14);
                if (lift > 0) {
                    Vec3 rise = new Vec3(feet.x, Math.min(feet.y, x.ground + 0.05), feet.z);
                    NeonLight.filament(x.out, x.pose, rise, feet, 0.012, x.hue.main, x.alphaOf(120 * lift * settle));
                }
            } else {
                // A rotating cage of short crackles whose heights reshuffle every two ticks.
                int points = 8;
                // Nine vertices close an eight-point loop, and the last reuses the first so the
                // cage stays closed. Heights range over 25–75% of the body. The seed changes with
                // (int)(age/2), so the heights reshuffle every two ticks while the ring rotates at
                // 0.09 rad per tick.
                Vec3 last = null;
                Vec3 first = null;
                for (int k = 0; k <= points; k++) {
                    double angle = (k * Math.PI * 2) / points + x.age * 0.09;
                    Vec3 p = feet.add(Math.cos(angle) * (w * 0.8 + 0.1),
                            h * (0.25 + 0.5 * NeonLight.grain(i * 29 + k + (int) (x.age / 2) * 3)),
                            Math.sin(angle) * (w * 0.8 + 0.1));
                    if (k == points) {
                        p = first;
                    }
                    if (last != null) {
                        NeonLight.crackle(x.out, x.pose, last, p, i * 53 + k * 11, x.age, 1, 0.035, 0.0045,
                                k % 2 == 0 ? x.hue.hot : x.hue.main, x.alphaOf(150 * settle), 3);
                    }
                    if (first == null) {
                        first = p;
                    }
                    last = p;
                }
                // The periodic heavy crack: from a palm to the body on every seventh tick (offset per target).
                if (x.age >= 20.0F && x.age < 54
                        && ((int) x.age + i * 5) % 7 == 0) {
                    // Fires when (age+5i) is a multiple of 7, inside 20–54. Target 0 fires at 21,
                    // 28, 35…, and target 1 at 23, 30, 37…. The palm alternates with (i+age)
                    // parity.
                    Vec3 from = x.palm((i + (int) x.age) % 2);
                    NeonLight.crackle(x.out, x.pose, from, center, i * 977 + (int) x.age, x.age, 1, 0.12, 0.006,
                            x.hue.core, x.alphaOf(200), 9);
                }
            }
            // Core point fading with the hold.
            NeonLight.dot(x.out, x.pose, center, 0.05, x.hue.core, x.alphaOf(160 * settle));
        }
    }

    // ------------------------------------------------------------------ ascension

    /**
     * 18–102: the caster's rise. Spiral ribbons around the body (whipping for malevolent), light pylons
     * to the ground while airborne, rising motes, two spirals from the ground to the chest and a pool
     * of rings under the feet.
     */
    private static void ascension(Ctx x) {
        float age = x.age;
        // Ramps up over 18–26 and down over 96–102; at 0 nothing in the phase is drawn.
        double intensity = NeonUltimateSequence.ease(age, 18, 26)
                * (1 - NeonUltimateSequence.ease(age, 96, 102));
        if (intensity <= 0) {
            return;
        }
        double dimmed = intensity * chargeDim(x);
        double burn = x.good ? 1.0 : 1.35;

        // The chest core.
        NeonLight.dot(x.out, x.pose, x.chest, 0.085 * burn, x.hue.core, x.alphaOf(235 * intensity));
        // The chest core uses intensity, not dimmed, so it keeps full brightness through the
        // malevolent charge dip. burn enlarges both core dots by 35% for malevolent casts.
        NeonLight.dot(x.out, x.pose, x.chest, 0.20 * burn, x.hue.main, x.alphaOf(90 * intensity));

        Vec3 feet = x.feet;
        int ribbons = x.lod >= 2 ? 2 : 3;
        int segments = x.lod >= 2 ? 20 : 34;
        // Ribbons are spaced evenly around the body. Each twists 2.6 rad from bottom to top and
        // rises from 0.2 below the feet to 2.1 above. The radius is 0.55 at the ends and bulges to
        // 0.8 midway. Benevolent ribbons spin at 0.14 rad per tick, malevolent at 0.26.
        for (int k = 0; k < ribbons; k++) {
            Vec3 last = null;
            for (int j = 0; j <= segments; j++) {
                double t = j / (double) segments;
                // The ternary covers the whole sum, so only malevolent ribbons get the sinusoidal
                // whip plus grain jitter re-rolled every two ticks.
                double whip = x.good ? 0 : 0.25 * Math.sin(age * 0.5 + k * 2)
                        + 0.12 * (NeonLight.grain(k * 31 + j + (int) (age / 2) * 7) - 0.5);
                double angle = k * Math.PI * 2 / ribbons + t * 2.6 + age * (x.good ? 0.14 : 0.26);
                double radius = 0.55 + 0.25 * Math.sin(t * Math.PI) + whip;
                Vec3 p = feet.add(Math.cos(angle) * radius, -0.2 + t * 2.3,
                        Math.sin(angle) * radius);
                if (last != null) {
                    // sin(πt) makes each ribbon transparent at both ends.
                    double fade = Math.sin(Math.PI * t);
                    NeonLight.filament(x.out, x.pose, last, p, 0.020, k == 1 ? x.hue.accent : x.hue.main,
                            x.alphaOf(120 * dimmed * fade));
                    NeonLight.filament(x.out, x.pose, last, p, 0.005, x.hue.core, x.alphaOf(190 * dimmed * fade));
                }
                last = p;
            }
        }
        if (!x.good && x.lod < 2) {
            // Malevolent: two broken outer whips wobbling around the body.
            for (int k = 0; k < 2; k++) {
                // Whips are wider (about 1.25±0.35). A segment is drawn only where grain exceeds
                // 0.18, leaving gaps that move as (int)(age×0.7) changes. Skipped at lod 2 and
                // above.
                Vec3 last = null;
                for (int j = 0; j <= 24; j++) {
                    double t = j / 24.0;
                    double angle = k * Math.PI + t * 3.4 + age * 0.38;
                    double radius = 1.25 + 0.35 * Math.sin(age * 0.7 + k) + 0.2 * (NeonLight.grain(k * 13 + j + (int) age) - 0.5);
                    Vec3 p = feet.add(Math.cos(angle) * radius, 0.3 + t * 1.9 + 0.25 * Math.sin(t * 9 + age),
                            Math.sin(angle) * radius);
                    if (last != null && NeonLight.grain(k * 97 + j + (int) (age * 0.7) * 5) > 0.18) {
                        NeonLight.filament(x.out, x.pose, last, p, 0.012, x.hue.hot, x.alphaOf(140 * dimmed * Math.sin(Math.PI * t)));
                    }
                    last = p;
                }
            }
        }
        // While airborne: light pylons down to the ground with pulses running along them.
        double drop = feet.y - x.ground;
        // Pylons are drawn only when the feet are more than 0.25 above the recorded ground.
        if (drop > 0.25) {
            for (int k = 0; k < (x.lod >= 2 ? 3 : 5); k++) {
                double angle = k * Math.PI * 2 / 5 + age * 0.02;
                Vec3 a = feet.add(Math.cos(angle) * 0.22, 0.1, Math.sin(angle) * 0.22);
                Vec3 b = new Vec3(a.x, x.ground + 0.04, a.z);
                NeonLight.filament(x.out, x.pose, a, b, 0.010, x.hue.main, x.alphaOf(90 * dimmed));
                // u cycles 0→1 about every 8.3 ticks (1/0.12), staggered by 0.2 per pylon. The
                // pulse moves from the feet to the floor and fades as it goes.
                double u = (age * 0.12 + k * 0.2) % 1.0;
                Vec3 node = a.lerp(b, u);
                NeonLight.filament(x.out, x.pose, node, node.add(0, 0.25, 0), 0.006, x.hue.core, x.alphaOf(220 * dimmed * (1 - u)));
            }
        }
        // Rising motes.
        int motes = x.lod >= 2 ? 6 : 14;
        // Each mote has a fixed angle and radius. Its height cycles every ~33 ticks (1/0.03) from
        // 0.4 below to 3.0 above the feet, fading at both ends of the cycle.
        for (int k = 0; k < motes; k++) {
            double angle = NeonLight.grain(k * 11) * Math.PI * 2;
            double radius = 0.4 + NeonLight.grain(k * 17) * 1.3;
            double cycle = (age * 0.03 + NeonLight.grain(k * 23)) % 1.0;
            Vec3 at = feet.add(Math.cos(angle) * radius, -0.4 + cycle * 3.4, Math.sin(angle) * radius);
            NeonLight.filament(x.out, x.pose, at.subtract(0, 0.18, 0), at, 0.005,
                    k % 3 == 0 ? x.hue.core : x.hue.main, x.alphaOf(200 * dimmed * Math.sin(Math.PI * cycle)));
        }

        if (x.lod < 2) {
            // Two spirals converging from the ground around the origin up to chest height.
            for (int arc = 0; arc < 2; arc++) {
                // Each spiral starts 3.1 from the origin at ground level and closes to 0.5 at
                // chest height, turning 4.2 rad. The second is half a turn ahead of the first.
                Vec3 last = null;
                for (int j = 0; j <= 40; j++) {
                    double t = j / 40.0;
                    double angle = arc * Math.PI + t * 4.2 + age * (x.good ? 0.03 : 0.06);
                    double radius = 2.6 * (1 - t) + 0.5;
                    Vec3 p = new Vec3(x.origin.x + Math.cos(angle) * radius, x.ground + t * (x.chest.y - x.ground),
                            x.origin.z + Math.sin(angle) * radius);
                    if (last != null) {
                        // Brightness travelling along the spiral.
                        double travel = 0.4 + 0.6 * Math.pow(Math.sin(Math.PI * (((t - age * 0.05) % 1.0) + 1.0) % 1.0), 2);
                        // Adding 1 and taking % 1.0 again brings Java's negative remainders back
                        // into 0..1. For t = 0.2 at age 10: (0.2−0.5)%1 = −0.3, then +1 and %1
                        // gives 0.7, sin²(0.7π) ≈ 0.655, and travel ≈ 0.79. Travel ranges 0.4–1.0.
                        NeonLight.filament(x.out, x.pose, last, p, 0.011, arc == 0 ? x.hue.main : x.hue.accent,
                                x.alphaOf(110 * dimmed * travel * Math.sin(Math.PI * t)));
                    }
                    last = p;
                }
            }
        }
        // Ground pool under the caster.
        Vec3 pool = new Vec3(feet.x, x.ground + 0.03, feet.z);
        // Two pool rings under the feet (not the origin), 1.4 and 0.7 wide, rotating in opposite
        // directions.
        ring(x, pool, 1.4, 0.010, x.hue.main, x.alphaOf(70 * dimmed), 28, age * 0.03, 0);
        ring(x, pool, 0.7, 0.008, x.hue.core, x.alphaOf(60 * dimmed), 20, -age * 0.04, 0);
    }

    /** Malevolent ascent layers dim while the charge peaks (46–55); benevolent ones never dim. */
    private static double chargeDim(Ctx x) {
        // Malevolent layers dim by at most 35%, giving 0.65 at the plateau. The ramp down runs
        // over 46–50 and back up over 53–55.
        return x.good ? 1.0 : 1.0 - 0.35 * NeonUltimateSequence.ease(x.age, 46, 50)
                * (1 - NeonUltimateSequence.ease(x.age, 53, 55));
    }

    // ------------------------------------------------------------------ acquisition

    /**
     * 40–88: a thin line reaches out to each target in turn (from the chest for benevolent, from a palm
     * for malevolent), dimming once the barrage starts at 54, with lock marks on reached targets.
     */
    private static void acquisition(Ctx x) {
        List<Integer> targets = x.scene.payload().targets();
        // Every acquisition line and lock mark fades over 80–88.
        double fade = 1.0 - NeonUltimateSequence.ease(x.age, 80, 88);
        for (int i = 0; i < targets.size(); i++) {
            Vec3 at = x.target(i);
            if (at == null) {
                continue;
            }
            // Targets start 0.8 ticks apart, so target 5 starts at 44. Each line takes 3 ticks to
            // reach its target.
            float appear = 40.0F + i * 0.8f;
            double reach = NeonUltimateSequence.ease(x.age, appear, appear + 3);
            if (reach <= 0) {
                continue;
            }
            // Malevolent lines alternate palms by target index parity.
            Vec3 from = x.good ? x.chest : x.palm(i % 2);
            Vec3 head = from.lerp(at, reach);
            // Lines drop to 35% brightness once the barrage starts at 54.
            double live = (x.age < 54.0F ? 1.0 : 0.35) * fade;
            NeonLight.filament(x.out, x.pose, from, head, 0.0055, x.hue.main, x.alphaOf(150 * live));
            if (reach < 1) {
                NeonLight.dot(x.out, x.pose, head, 0.035, x.hue.core, x.alphaOf(230));
            }
            // Lock marks appear only after the line arrives and stop at 84, when the climax
            // begins.
            if (reach >= 1 && x.age < 84.0F) {
                // Lock marks: three rotating arcs facing the camera.
                double spin = x.age * (x.good ? 0.08 : -0.14) + i;
                if (x.good) {
                    for (int k = 0; k < 3; k++) {
                        // Three 0.9 rad arcs spaced 120° apart at radius 0.34, built in the
                        // camera's right/up plane so they face the viewer whatever the angle.
                        arc(x, at, 0.34, spin + k * Math.PI * 2 / 3, 0.9, 0.007, x.hue.core, x.alphaOf(190 * fade));
                    }
                } else {
                    // Triangular ward around the target, one crackle leg at a time.
                    Vec3 last = null;
                    // Four vertices close the triangle, and the fourth reuses the first. Each leg
                    // is a crackle between corners in the camera plane.
                    Vec3 first = null;
                    for (int k = 0; k <= 3; k++) {
                        double angle = spin + k * Math.PI * 2 / 3;
                        Vec3 p = k == 3 ? first
                                : at.add(NeonLight.VIEW_RIGHT.scale(Math.cos(angle) * 0.36))
                                .add(NeonLight.VIEW_UP.scale(Math.sin(angle) * 0.36));
                        if (last != null) {
                            NeonLight.crackle(x.out, x.pose, last, p, i * 71 + k, x.age, 1, 0.03, 0.005,
                                    x.hue.hot, x.alphaOf(200 * fade), 3);
                        }
                        if (first == null) {
                            first = p;
                        }
                        last = p;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ charge

    /**
     * 44–58: the hands charge. Benevolent: orbiting rings around each palm, strands from the chest to the
     * palms and tightening rings on every target. Malevolent: surges from shoulder to palm and erratic
     * crackle off the palms.
     */
    private static void charge(Ctx x) {
        float age = x.age;
        // Ramps in over 44–48 and out over 54–58, and is 0 outside. Both hands and all target
        // bands share this envelope.
        double on = NeonUltimateSequence.ease(age, 44, 48)
                * (1 - NeonUltimateSequence.ease(age, 54, 58));
        if (on <= 0) {
            return;
        }
        for (int hand = 0; hand < 2; hand++) {
            Vec3 palm = x.palm(hand);
            // If the renderer has no shoulder, 0.12 above the chest is used for both hands.
            Vec3 shoulder = or(NeonVfxRenderer.shoulder(x.caster.getId(), hand, x.partial), x.chest.add(0, 0.12, 0));
            if (x.good) {
                // Two rings orbiting the palm on tumbling axes.
                for (int orbit = 0; orbit < 2; orbit++) {
                    // Each orbit's axis comes from sines of age at different rates, normalized, so
                    // the ring tumbles. Radii are 0.17 and 0.20.
                    Vec3 normal = new Vec3(Math.sin(age * 0.2 + orbit * 1.6 + hand), Math.cos(age * 0.17 + orbit),
                            Math.sin(age * 0.13 + orbit * 2.2)).normalize();
                    ringAround(x, palm, normal, 0.17 + 0.03 * orbit, 0.008, orbit == 0 ? x.hue.main : x.hue.accent,
                            x.alphaOf(190 * on), 16);
                }
                NeonLight.dot(x.out, x.pose, palm, 0.055, x.hue.core, x.alphaOf(245 * on));
                NeonLight.dot(x.out, x.pose, palm, 0.13, x.hue.main, x.alphaOf(100 * on));
                // Strand from the chest to the palm, curving over the shoulder, with pulses along it.
                Vec3 control = shoulder.add(0, 0.25, 0);
                // Quadratic curve from the chest to the palm, bent toward a point 0.25 above the
                // shoulder, built from 12 strokes starting at the chest.
                Vec3 last = x.chest;
                for (int i = 1; i <= 12; i++) {
                    double t = i / 12.0;
                    Vec3 p = quad(x.chest, control, palm, t);
                    NeonLight.filament(x.out, x.pose, last, p, 0.007, x.hue.main, x.alphaOf(150 * on));
                    last = p;
                }
                for (int k = 0; k < 2; k++) {
                    // Two pulses half a cycle apart, period ~9 ticks. Hand 1 is a quarter cycle
                    // behind hand 0.
                    double u = (age * 0.11 + k * 0.5 + hand * 0.25) % 1.0;
                    NeonLight.dot(x.out, x.pose, quad(x.chest, control, palm, u), 0.03, x.hue.core, x.alphaOf(220 * on));
                }
            } else {
                // A surge runs from shoulder to palm every three ticks; crackle forks off the palm in
                // random directions on alternating ticks.
                double surge = ((age - 44) % 3) / 3.0;
                // surge repeats every 3 ticks from age 44. At age 50.5: (6.5 % 3)/3 ≈ 0.167, so
                // the front is 17% of the way down the arm. The wide tail starts at max(0, −0.18)
                // = 0, which is the shoulder.
                Vec3 front = shoulder.lerp(palm, surge);
                NeonLight.filament(x.out, x.pose, shoulder.lerp(palm, Math.max(0, surge - 0.35)), front, 0.018,
                        x.hue.hot, x.alphaOf(200 * on));
                NeonLight.filament(x.out, x.pose, shoulder.lerp(palm, Math.max(0, surge - 0.2)), front, 0.006,
                        x.hue.core, x.alphaOf(255 * on));
                // The two hands fork on opposite ticks because hand is added to the parity.
                if (((int) age + hand) % 2 == 0) {
                    for (int k = 0; k < 2; k++) {
                        // Yaw covers the full circle and pitch ±0.7 rad. Fork lengths are 0.5–0.9,
                        // and all seeds are keyed by the integer age, so they reshuffle each tick.
                        double yaw = NeonLight.grain((int) age * 13 + hand * 7 + k) * Math.PI * 2;
                        double pitch = (NeonLight.grain((int) age * 17 + k) - 0.5) * 1.4;
                        Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                                Math.sin(yaw) * Math.cos(pitch));
                        NeonLight.crackle(x.out, x.pose, palm, palm.add(dir.scale(0.5 + 0.4 * NeonLight.grain((int) age + k * 3))),
                                hand * 97 + k * 13 + (int) age, age, 1, 0.06, 0.005, x.hue.core, x.alphaOf(220 * on), 4);
                    }
                }
                NeonLight.dot(x.out, x.pose, palm, 0.075, x.hue.core, x.alphaOf(255 * on));
                NeonLight.dot(x.out, x.pose, palm, 0.18, x.hue.hot, x.alphaOf(115 * on));
            }
        }
        if (x.good) {
            // Counter-rotating bands on every target, tightening as the barrage nears.
            List<Integer> targets = x.scene.payload().targets();
            // Bands shrink by up to 35% over 44–54. For width 0.6 the radius goes from 0.87 to
            // about 0.57.
            double tighten = NeonUltimateSequence.ease(age, 44, 54);
            for (int i = 0; i < targets.size(); i++) {
                Entity body = x.body(i);
                if (body == null) {
                    continue;
                }
                Vec3 feet = body.getPosition(x.partial);
                double w = body.getBbWidth();
                for (int band = 0; band < 2; band++) {
                    ring(x, feet.add(0, body.getBbHeight() * (band == 0 ? 0.35 : 0.62), 0),
                            (w * 0.95 + 0.3) * (1 - 0.35 * tighten), 0.007, x.hue.core, x.alphaOf(150 * on), 16,
                            age * 0.06 * (band == 0 ? 1 : -1), 0);
                }
            }
        }
    }

    // ------------------------------------------------------------------ barrage

    /**
     * 54–92: each scheduled shot flies from a palm to its target along a bowed curve in one tick, with a
     * muzzle ring at launch, a fading trail along the path and an impact on arrival.
     */
    private static void barrage(Ctx x) {
        // Each scheduled shot is considered for 8 ticks after its tick, which covers flight, trail
        // and most of the impact.
        List<NeonUltimateSequence.Shot> shots = x.scene.schedule();
        List<Integer> targets = x.scene.payload().targets();
        for (NeonUltimateSequence.Shot shot : shots) {
            float since = x.age - shot.tick();
            if (since < 0 || since > 8) {
                continue;
            }
            Vec3 to = x.target(shot.target());
            if (to == null) {
                continue;
            }
            Vec3 from = x.palm(shot.hand());
            Vec3 axis = to.subtract(from);
            double length = axis.length();
            // Shots shorter than 0.2 are dropped before the 1/length division below.
            if (length < 0.2) {
                continue;
            }
            // Orthonormal frame for the shot: dir along it, side from NeonLight.perpendicular, and
            // lift completing the basis.
            Vec3 dir = axis.scale(1 / length);
            Vec3 side = NeonLight.perpendicular(dir);
            Vec3 lift = side.cross(dir).normalize();
            int seed = shot.tick() * 31 + shot.hand() * 7 + shot.target() * 131;
            // Benevolent shots bow outward on the firing hand's side; malevolent shots bend at random.
            Vec3 bowDir = x.good
                    ? side.scale(shot.hand() == 0 ? -1 : 1).add(lift.scale(0.35)).normalize()
                    : side.scale(NeonLight.grain(seed) - 0.5).add(lift.scale(NeonLight.grain(seed + 1) - 0.5)).normalize();
            // Bow is 10% of length for benevolent shots and 16% for malevolent, capped at 1.2. An
            // 8-block shot bows 0.8 or 1.2.
            double bow = Math.min(1.2, length * (x.good ? 0.1 : 0.16));
            Vec3 control = from.lerp(to, 0.5).add(bowDir.scale(bow));
            // The head reaches the target one tick after firing.
            double travel = Math.min(1.0, since / 1.0);
            // The bolt body is full until since = 1 and fades by 3, after the head has arrived.
            double core = 1.0 - NeonUltimateSequence.ease(since, 1.0F, 3.0F);

            // The bolt head and its tail.
            if (core > 0) {
                // The tail lags 0.45 of the curve parameter behind the head, clamped at the palm.
                Vec3 head = quad(from, control, to, travel);
                Vec3 tail = quad(from, control, to, Math.max(0.0, travel - 0.45));
                NeonLight.filament(x.out, x.pose, tail, head, 0.028, x.good ? x.hue.main : x.hue.hot, x.alphaOf(150 * core));
                NeonLight.filament(x.out, x.pose, tail, head, 0.010, x.hue.core, x.alphaOf(255 * core));
                NeonLight.dot(x.out, x.pose, head, 0.04, x.hue.core, x.alphaOf(230 * core));
            }
            // Muzzle bloom on launch.
            if (since < 3) {
                // For 3 ticks a ring facing the shot grows from 0.06 to 0.20, set 0.08 in front of
                // the palm.
                double t = since / 3.0;
                ringAround(x, from.add(dir.scale(0.08)), dir, 0.06 + 0.14 * t, 0.007,
                        x.good ? x.hue.main : x.hue.hot, x.alphaOf(200 * (1 - t)), 14);
            }
            // A fading trail along the path, torn into gaps for malevolent shots, with falling sparks.
            double residue = Math.pow(1 - since / 8.0, 1.5);
            // Trail strength is (1−since/8)^1.5; at since 4 that is 0.5^1.5 ≈ 0.35. The trail
            // starts at 0.8, once the bolt has mostly crossed.
            if (since >= 0.8 && residue > 0) {
                Vec3 last = from;
                for (int i = 1; i <= 14; i++) {
                    double t = i / 14.0;
                    Vec3 p = quad(from, control, to, t);
                    // About 30% of segments are torn. The choice changes every half tick because
                    // of (int)(since×2).
                    boolean torn = !x.good && NeonLight.grain(seed + i * 13 + (int) (since * 2)) < 0.3;
                    if (!torn) {
                        NeonLight.filament(x.out, x.pose, last, p, 0.0065, x.good ? x.hue.main : x.hue.accent, x.alphaOf(125 * residue));
                    }
                    last = p;
                }
                if (!x.good && x.lod < 2) {
                    for (int k = 0; k < 4; k++) {
                        double t = 0.2 + 0.6 * NeonLight.grain(seed + k * 5);
                        // Four sparks at fixed curve points sink 0.05 per tick and drift sideways
                        // as since grows.
                        Vec3 p = quad(from, control, to, t).add(0, -0.05 * since, 0)
                                .add(side.scale((NeonLight.grain(seed + k * 9) - 0.5) * 0.2 * since));
                        NeonLight.filament(x.out, x.pose, p, p.add(dir.scale(-0.12)), 0.004, x.hue.hot, x.alphaOf(200 * residue));
                    }
                }
            }
            // Impact (arrives at shot+1).
            if (since >= 1) {
                // since−1 is time since arrival, so the impact starts on the tick the head lands.
                impact(x, shot, to, dir, since - 1, seed);
            }
        }
        // Malevolent: chains hop from each struck target to the next living one.
        if (!x.good) {
            // Chains are drawn once per frame after all shots, not per shot.
            chains(x, shots, targets.size());
        }
    }

    /**
     * Shot impact over six ticks. Benevolent: an expanding ring and short rays. Malevolent: a hot flash
     * with crackle loops around the body, and on a target's final hit (unless it resists) a vertical
     * streak with lines converging on the impact point.
     */
    private static void impact(Ctx x, NeonUltimateSequence.Shot shot, Vec3 at, Vec3 dir, float since, int seed) {
        // Impacts last 6 ticks after arrival; t normalizes that span for fading.
        if (since > 6) {
            return;
        }
        boolean resists = x.scene.payload().resists(shot.target());
        float t = since / 6f;
        if (x.good) {
            // The ring faces the shot direction and grows from 0.15 to 0.70 over 4 ticks.
            ringAround(x, at, dir, 0.15 + 0.55 * NeonUltimateSequence.ease(since, 0, 4), 0.010, x.hue.core,
                    x.alphaOf(220 * (1 - t)), 20);
            NeonLight.dot(x.out, x.pose, at, 0.12 * (1 - t) + 0.03, x.hue.core, x.alphaOf(240 * (1 - t)));
            // Six rays 60° apart in the plane perpendicular to the shot. Each starts 0.12 from the
            // hit and extends a further 0.3 over 3 ticks.
            for (int k = 0; k < 6; k++) {
                double angle = k * Math.PI / 3;
                Vec3 ray = NeonLight.perpendicular(dir).scale(Math.cos(angle))
                        .add(NeonLight.perpendicular(dir).cross(dir).scale(Math.sin(angle)));
                NeonLight.filament(x.out, x.pose, at.add(ray.scale(0.12)),
                        at.add(ray.scale(0.12 + 0.3 * NeonUltimateSequence.ease(since, 0, 3))), 0.005,
                        x.hue.main, x.alphaOf(200 * (1 - t)));
            }
        } else {
            NeonLight.dot(x.out, x.pose, at, 0.16 * (1 - t) + 0.04, x.hue.hot, x.alphaOf(200 * (1 - t)));
            NeonLight.dot(x.out, x.pose, at, 0.07 * (1 - t) + 0.02, x.hue.core, x.alphaOf(255 * (1 - t)));
            Entity body = x.body(shot.target());
            if (body != null) {
                Vec3 feet = body.getPosition(x.partial);
                double h = body.getBbHeight();
                double w = body.getBbWidth() * 0.7;
                // Two closed hexagonal crackle loops at 70% of the body width, the second rotated
                // by 1 rad. Heights span 20–80% of the body and re-roll each tick.
                for (int loop = 0; loop < 2; loop++) {
                    Vec3 last = null;
                    Vec3 first = null;
                    for (int k = 0; k <= 6; k++) {
                        double angle = k * Math.PI / 3 + loop;
                        Vec3 p = k == 6 ? first : feet.add(Math.cos(angle) * w, h * (0.2 + 0.6 * NeonLight.grain(seed + loop * 7 + k + (int) since)),
                                Math.sin(angle) * w);
                        if (last != null) {
                            NeonLight.crackle(x.out, x.pose, last, p, seed + loop * 31 + k, since, 1, 0.04, 0.005,
                                    x.hue.hot, x.alphaOf(190 * (1 - t)), 3);
                        }
                        if (first == null) {
                            first = p;
                        }
                        last = p;
                    }
                }
                // barrage passes since = age − tick − 1, so age − 1 − since equals this shot's
                // tick. The test therefore holds only for the target's last scheduled shot, and
                // not when the target resists. It lasts 4 ticks.
                if (!resists && x.age - 1 - since >= NeonUltimateSequence.lastShot(x.scene.schedule(), shot.target())
                        && since < 4) {
                    // The final hit: vertical streak at the feet and lines converging on the impact.
                    float c = since / 4f;
                    NeonLight.filament(x.out, x.pose, feet, feet.add(0, h, 0), 0.012, x.hue.core, x.alphaOf(255 * (1 - c)));
                    for (int k = 0; k < 8; k++) {
                        double angle = k * Math.PI / 4;
                        Vec3 corner = feet.add(Math.cos(angle) * w * 1.3, h * (k % 2 == 0 ? 0.05 : 0.95),
                                Math.sin(angle) * w * 1.3);
                        // Eight points around the body alternate near the feet and near the head.
                        // Each draws a segment spanning c to c+0.35 of the way to the impact, so
                        // the lines slide inward and converge.
                        NeonLight.filament(x.out, x.pose, corner.lerp(at, c), corner.lerp(at, Math.min(1, c + 0.35)),
                                0.006, x.hue.core, x.alphaOf(230 * (1 - c)));
                    }
                }
            }
        }
    }

    /**
     * For each target whose last shot landed within 5 ticks, draws a chain arc to the next living
     * target in index order, wrapping around. Targets with no shots (lastShot negative), no
     * position or no living successor are skipped.
     */
    private static void chains(Ctx x, List<NeonUltimateSequence.Shot> shots, int count) {
        for (int i = 0; i < count; i++) {
            int last = NeonUltimateSequence.lastShot(shots, i);
            if (last < 0) {
                continue;
            }
            float since = x.age - last - 1f;
            if (since < 0 || since > 5) {
                continue;
            }
            Vec3 from = x.target(i);
            if (from == null) {
                continue;
            }
            Vec3 to = null;
            // Search order example: with 4 targets and i = 2 it checks 3, 0, then 1. A single
            // target never finds a successor.
            for (int j = 1; j < count && to == null; j++) {
                int next = (i + j) % count;
                if (x.body(next) != null) {
                    to = x.target(next);
                }
            }
            if (to == null) {
                continue;
            }
            // The arc rises 0.9 plus 15% of the span above the midpoint; a 6-block hop peaks 1.8
            // up.
            Vec3 control = from.lerp(to, 0.5).add(0, 0.9 + from.distanceTo(to) * 0.15, 0);
            double head = NeonUltimateSequence.ease(since, 0, 4);
            double fade = 1 - NeonUltimateSequence.ease(since, 3, 5);
            Vec3 lastP = from;
            for (int k = 1; k <= 16; k++) {
                // Scaling t by head puts all 16 segments inside the grown part, so the chain
                // extends smoothly. The tip dot follows the last vertex.
                double t = (k / 16.0) * head;
                Vec3 p = quad(from, control, to, t);
                NeonLight.filament(x.out, x.pose, lastP, p, 0.007, x.hue.hot, x.alphaOf(190 * fade));
                lastP = p;
            }
            NeonLight.dot(x.out, x.pose, lastP, 0.035, x.hue.core, x.alphaOf(230 * fade));
        }
    }

    // ------------------------------------------------------------------ climax

    /**
     * Benevolent climax from 84: lines from the chest to every target that retract at 96–100, a snapping
     * lock ring on each non-resisting target at its lock tick, a nearest-neighbour lattice between
     * targets and an expanding release ring at 88–96.
     */
    private static void goodClimax(Ctx x) {
        // show ramps in over 84–88 and out over 96–100. collapse uses the same 96–100 ramp to pull
        // the lines back.
        float age = x.age;
        List<Integer> targets = x.scene.payload().targets();
        double show = NeonUltimateSequence.ease(age, 84, 88)
                * (1 - NeonUltimateSequence.ease(age, 96, 100));
        double collapse = NeonUltimateSequence.ease(age, 96, 100);
        for (int i = 0; i < targets.size(); i++) {
            Vec3 at = x.target(i);
            if (at == null) {
                continue;
            }
            if (show > 0) {
                // The line's far end moves from the target back to the chest as collapse goes from
                // 0 to 1, and it fades by the same factor.
                NeonLight.filament(x.out, x.pose, x.chest, x.chest.lerp(at, 1 - collapse), 0.006, x.hue.main,
                        x.alphaOf(140 * Math.max(show, 1 - collapse) * (1 - collapse)));
            }
            // Each non-resisting target gets its own lock tick from NeonUltimateSequence, and its
            // ring plays for 10 ticks from there.
            float lock = NeonUltimateSequence.lockTick(i);
            if (age >= lock && age < lock + 10 && !x.scene.payload().resists(i)) {
                // The lock ring snaps tight over three ticks, then fades.
                float t = (age - lock) / 10f;
                double snap = NeonUltimateSequence.ease(age, lock, lock + 3);
                ring(x, at, 0.9 - 0.45 * snap, 0.012, x.hue.core, x.alphaOf(230 * (1 - t)), 20, 0, 0);
                NeonLight.dot(x.out, x.pose, at, 0.07 + 0.06 * (1 - snap), x.hue.core, x.alphaOf(245 * (1 - t * 0.6)));
            }
        }
        // The lattice needs at least two targets.
        if (age >= 88 && age < 100 && targets.size() > 1) {
            // Nearest-neighbour lattice between targets, fading out by 100.
            double line = NeonUltimateSequence.ease(age, 88, 91) * (1 - NeonUltimateSequence.ease(age, 96, 100));
            for (int i = 0; i < targets.size(); i++) {
                Vec3 at = x.target(i);
                if (at == null) {
                    continue;
                }
                Vec3 nearest = null;
                double best = Double.MAX_VALUE;
                // Each target links to its nearest positioned neighbour by a full scan, so mutual
                // nearest pairs are drawn twice.
                for (int j = 0; j < targets.size(); j++) {
                    if (j == i) {
                        continue;
                    }
                    Vec3 other = x.target(j);
                    if (other != null && other.distanceToSqr(at) < best) {
                        best = other.distanceToSqr(at);
                        nearest = other;
                    }
                }
                if (nearest != null) {
                    NeonLight.filament(x.out, x.pose, at, nearest, 0.005, x.hue.accent, x.alphaOf(120 * line));
                }
            }
        }
        // Expanding release ring 88–96.
        if (age >= 88 && age < 96) {
            // Ease-out growth to 1.05× the payload radius. At t = 0.5 the factor is 1−0.25 = 0.75,
            // so r = 0.7875 radius.
            float t = (age - 88) / 8f;
            double r = x.scene.payload().radius() * 1.05 * (1 - (1 - t) * (1 - t));
            // Centred 0.3 below the chest, following the caster rather than the origin.
            Vec3 center = new Vec3(x.chest.x, x.chest.y - 0.3, x.chest.z);
            ring(x, center, r, 0.016, x.hue.core, x.alphaOf(230 * (1 - t)), x.lod >= 2 ? 32 : 64, 0, 0);
            ring(x, center, r * 0.97, 0.045, x.hue.main, x.alphaOf(110 * (1 - t)), x.lod >= 2 ? 32 : 64, 0, 0);
        }
    }

    /**
     * Malevolent climax: 84–94 threads drawn in from every target to the chest, then from 94 a blast
     * from the chest with jagged rings, rays, curling sparks and a second ring from 99.
     */
    private static void evilClimax(Ctx x) {
        float age = x.age;
        List<Integer> targets = x.scene.payload().targets();
        // Threads from each target to the chest with a pulse running along them.
        double draw = NeonUltimateSequence.ease(age, 84, 88)
                * (1 - NeonUltimateSequence.ease(age, 93, 94));
        // draw is nonzero over 84–94, ramping in over 84–88 and cutting out over 93–94.
        if (draw > 0) {
            for (int i = 0; i < targets.size(); i++) {
                Vec3 at = x.target(i);
                if (at == null) {
                    continue;
                }
                // Control point 35% of the way from the chest toward the target, raised 1.1, so
                // threads arch in from above.
                Vec3 control = x.chest.lerp(at, 0.35).add(0, 1.1, 0);
                Vec3 last = at;
                for (int k = 1; k <= 14; k++) {
                    double t = k / 14.0;
                    Vec3 p = quad(at, control, x.chest, t);
                    NeonLight.filament(x.out, x.pose, last, p, 0.006, x.hue.main, x.alphaOf(120 * draw));
                    last = p;
                }
                // One pulse per thread, period ~6.7 ticks, offset by 0.13 per target.
                double u = (age * 0.15 + i * 0.13) % 1.0;
                NeonLight.dot(x.out, x.pose, quad(at, control, x.chest, u), 0.03, x.hue.hot, x.alphaOf(200 * draw));
            }
            NeonLight.dot(x.out, x.pose, x.chest, 0.07, x.hue.core, x.alphaOf(255 * draw));
            NeonLight.dot(x.out, x.pose, x.chest, 0.15, x.hue.hot, x.alphaOf(120 * draw));
        }
        // Everything below is the blast, starting at age 94; elapsed counts ticks since then.
        if (age < 94.0F) {
            return;
        }
        float elapsed = age - 94.0F;
        double radius = x.scene.payload().radius();
        Vec3 center = x.chest.add(0, -0.2, 0);
        // A white flash lasting 4 ticks and a wider, dimmer hot flash lasting 3, both shrinking as
        // they fade.
        if (elapsed < 4) {
            double t = elapsed / 4f;
            NeonLight.dot(x.out, x.pose, center, 0.55 * (1 - t) + 0.06, x.hue.core, x.alphaOf(255 * (1 - t)));
        }
        if (elapsed < 3) {
            double t = elapsed / 3f;
            NeonLight.dot(x.out, x.pose, center, 1.1 * (1 - t) + 0.1, x.hue.hot, x.alphaOf(80 * (1 - t)));
        }
        // Ease-out radius reaching 1.1× radius at elapsed 8. At elapsed 4 the factor is 1−0.25 =
        // 0.75, so r = 0.825 radius. fade hits 0 at elapsed 11, age 105.
        double grow = 1 - Math.pow(1 - Math.min(1, elapsed / 8.0), 2);
        double fade = 1 - Math.min(1.0, elapsed / 11.0);
        double r = radius * 1.10 * grow;
        int segments = x.lod >= 2 ? 36 : 72;
        // Five stacked jagged rings: core in the middle, hot flanks, main-coloured rims.
        for (int k = -2; k <= 2; k++) {
            // Rings at r + k×0.11 for k = −2..2, each at least 0.1. The centre ring is thicker and
            // brighter.
            ring(x, center, Math.max(0.1, r + k * 0.11), k == 0 ? 0.018 : 0.010,
                    k == 0 ? x.hue.core : Math.abs(k) == 1 ? x.hue.hot : x.hue.main,
                    x.alphaOf((k == 0 ? 240 : 150) * fade), segments, 0, 0.05);
        }
        // Rays out through the ring (every third one steeper), with a lagging echo from two ticks on.
        int rays = x.lod >= 2 ? 12 : 24;
        // Rays with grain-jittered yaw. Every third ray may tilt up to ±0.7 rad and the rest
        // ±0.25. Each runs from 35% to 108% of r.
        for (int k = 0; k < rays; k++) {
            double yaw = (k * Math.PI * 2) / rays + NeonLight.grain(k * 7) * 0.25;
            double pitch = (k % 3 == 0) ? (NeonLight.grain(k * 11) - 0.5) * 1.4 : (NeonLight.grain(k * 11) - 0.5) * 0.5;
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            Vec3 from = center.add(dir.scale(r * 0.35));
            Vec3 to = center.add(dir.scale(r * 1.08));
            NeonLight.filament(x.out, x.pose, from, to, 0.012, x.hue.hot, x.alphaOf(170 * fade));
            NeonLight.filament(x.out, x.pose, from.lerp(to, 0.5), to, 0.004, x.hue.core, x.alphaOf(230 * fade));
            if (elapsed >= 2) {
                // Echo radius follows the same ease-out delayed by 2 ticks, drawn from 60% to 100%
                // of it.
                double back = radius * 1.10 * (1 - Math.pow(1 - Math.min(1, (elapsed - 2) / 8.0), 2));
                NeonLight.filament(x.out, x.pose, center.add(dir.scale(back * 0.6)), center.add(dir.scale(back)),
                        0.006, x.hue.main, x.alphaOf(70 * fade));
            }
        }
        // Curling sparks inside the blast.
        if (x.lod < 2) {
            // dir's vertical part is at most 0.3 before normalizing while its horizontal part has
            // length 1, so crossing with world up never gives a zero vector.
            for (int k = 0; k < 16; k++) {
                double yaw = NeonLight.grain(k * 13 + 5) * Math.PI * 2;
                double dist = r * (0.6 + 0.5 * NeonLight.grain(k * 17));
                Vec3 dir = new Vec3(Math.cos(yaw), (NeonLight.grain(k * 19) - 0.5) * 0.6, Math.sin(yaw)).normalize();
                Vec3 base = center.add(dir.scale(dist));
                Vec3 curl = dir.cross(new Vec3(0, 1, 0)).normalize().scale(0.18);
                Vec3 l = base;
                for (int i = 1; i <= 3; i++) {
                    // Sideways offsets grow as i², giving 0.0216, 0.0864 and 0.1944, which bends
                    // each spark into a hook.
                    Vec3 p = base.add(dir.scale(0.12 * i)).add(curl.scale(i * i * 0.12));
                    NeonLight.filament(x.out, x.pose, l, p, 0.005, x.hue.core, x.alphaOf(210 * fade));
                    l = p;
                }
            }
        }
        // A second ring from 99.
        if (elapsed >= 5) {
            // The second ring starts at elapsed 5 (age 99) and eases out to 0.85× radius over 7
            // ticks while fading.
            double t = Math.min(1, (elapsed - 5) / 7.0);
            double r2 = radius * 0.85 * (1 - (1 - t) * (1 - t));
            ring(x, center, r2, 0.012, x.hue.main, x.alphaOf(170 * (1 - t)), segments, 0, 0.04);
            ring(x, center, r2 * 0.96, 0.006, x.hue.core, x.alphaOf(200 * (1 - t)), segments, 0, 0.04);
        }
    }

    // ------------------------------------------------------------------ descent

    /**
     * From 100: light gathers back into the chest, a streak runs down to the floor while airborne, a
     * cushion ring forms at 108–117 and a landing ring plays from 114.
     */
    private static void descent(Ctx x) {
        // gather falls from 1 to 0 over 100–104.
        float age = x.age;
        double gather = 1 - NeonUltimateSequence.ease(age, 100, 104);
        if (gather > 0) {
            for (int k = 0; k < 8; k++) {
                double angle = k * Math.PI / 4;
                // Eight points 2.2 out from the chest, alternately 0.6 above and below. Each head
                // moves to the chest while its trail shortens to 40% of what remains.
                Vec3 from = x.chest.add(Math.cos(angle) * 2.2, k % 2 == 0 ? 0.6 : -0.6, Math.sin(angle) * 2.2);
                Vec3 head = from.lerp(x.chest, 1 - gather);
                NeonLight.filament(x.out, x.pose, head.lerp(from, 0.4 * gather), head, 0.007, x.hue.main, x.alphaOf(170 * gather));
            }
        }
        // Descent streak: a downward filament from above the feet to the floor.
        double streak = NeonUltimateSequence.ease(age, 100, 102)
                * (1 - NeonUltimateSequence.ease(age, 112, 115));
        // The streak shows over 100–115 and only while the feet are more than 0.1 above the floor.
        Vec3 feet = x.feet;
        Vec3 floor = new Vec3(feet.x, x.ground + 0.03, feet.z);
        if (streak > 0 && feet.y - x.ground > 0.1) {
            NeonLight.filament(x.out, x.pose, feet.add(0, 1.8, 0), floor, 0.012, x.hue.main, x.alphaOf(120 * streak));
            NeonLight.filament(x.out, x.pose, feet.add(0, 1.2, 0), floor, 0.005, x.hue.core, x.alphaOf(220 * streak));
        }
        // Landing cushion: a widening floor ring with short radial spokes.
        double cushion = NeonUltimateSequence.ease(age, 108, 112)
                * (1 - NeonUltimateSequence.ease(age, 114, 117));
        // Over 108–117 the ring widens from 0.3 to 1.3. Eight spokes from 0.3 to 0.8 share its
        // fade.
        if (cushion > 0) {
            ring(x, floor, 0.3 + 1.0 * NeonUltimateSequence.ease(age, 108, 114), 0.010, x.hue.main,
                    x.alphaOf(170 * cushion), 24, age * 0.1, 0);
            for (int k = 0; k < 8; k++) {
                double angle = k * Math.PI / 4;
                Vec3 d = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                NeonLight.filament(x.out, x.pose, floor.add(d.scale(0.3)),
                        floor.add(d.scale(0.8)), 0.005, x.hue.core, x.alphaOf(170 * cushion));
            }
        }
        // The landing from 114.
        if (age >= 114.0F) {
            // t runs 0→1 over four ticks. Scenes stop at 118, so t stays below 1 and nothing fades
            // out completely.
            float t = (age - 114.0F) / 4f;
            if (x.good) {
                // Benevolent: a soft expanding ring.
                ring(x, floor, 0.5 + 1.5 * t, 0.010, x.hue.main, x.alphaOf(140 * (1 - t)), 32, 0, 0);
            } else {
                // Malevolent: a jagged landing shock with radial cracks and a flash at the feet.
                ring(x, floor, 0.2 + 3.0 * Math.min(1, t * 1.6), 0.016, x.hue.core, x.alphaOf(230 * (1 - t)), 40, 0, 0.05);
                ring(x, floor, 0.15 + 2.6 * Math.min(1, t * 1.6), 0.030, x.hue.hot, x.alphaOf(130 * (1 - t)), 40, 0, 0.05);
                for (int k = 0; k < 12; k++) {
                    double angle = k * Math.PI / 6 + NeonLight.grain(k * 3) * 0.3;
                    Vec3 d = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    NeonLight.filament(x.out, x.pose, floor.add(d.scale(0.3)),
                            floor.add(d.scale(0.5 + 2.4 * Math.min(1, t * 1.6))), 0.008, x.hue.hot, x.alphaOf(190 * (1 - t)));
                }
                NeonLight.dot(x.out, x.pose, floor.add(0, 0.1, 0), 0.2 * (1 - t) + 0.04, x.hue.core, x.alphaOf(230 * (1 - t)));
            }
        }
    }

    // ------------------------------------------------------------------ shared exposure

    /**
     * Screen-wide wash at the release (18–22) and the climax (88 benevolent, 94 malevolent), scaled by
     * distance and the flash scale, capped in alpha, and skipped with reduced flashes or with
     * fullscreen overlays disabled.
     */
    private static void exposure(GuiGraphicsExtractor g, float partial) {
        // The wash is skipped when there is no player, when power HUDs should be hidden, or when
        // the player has turned on reduced flashes or turned off full-screen overlays.
        Minecraft minecraft = Minecraft.getInstance();
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (minecraft.player == null || PowerHudGuards.shouldSkipPowerHud(minecraft)
                || config.reducedFlashes() || !config.fullscreenOverlaysEnabled()) {
            return;
        }
        double strongest = 0;
        boolean good = true;
        // Scans every scene, not only the four drawn in the world. Scenes farther than 48 blocks
        // from the player score 0.
        for (NeonUltimateClient.Scene scene : NeonUltimateClient.scenes()) {
            float age = scene.age(partial);
            // Linear falloff with distance from the player: 12 blocks gives 0.75, and 48 or more
            // gives 0.
            double near = Math.clamp(
                    1 - Math.sqrt(scene.payload().origin().distanceToSqr(minecraft.player.position())) / 48.0, 0, 1);
            boolean radiant = scene.payload().radiant();
            // The release wash peaks at 0.10 at age 18 and fades over 4 ticks. The climax wash
            // peaks at 0.08 (radiant, at 88) or 0.18 (otherwise, at 94) and fades over 5.
            double release = age >= 18.0F
                    && age < 22.0F
                    ? (1 - (age - 18.0F) / 4f) * 0.10 : 0;
            float climax = radiant ? 88.0F : 94.0F;
            double top = age >= climax && age < climax + 5
                    ? (1 - (age - climax) / 5f) * (radiant ? 0.08 : 0.18) : 0;
            // Example: a malevolent scene at age 94, 12 blocks away, with flash scale 1, scores
            // 0.18×0.75 = 0.135. That becomes alpha 34. Only the strongest scene is kept, and its
            // flag picks the tint.
            double value = Math.max(release, top) * near * config.flashScale();
            if (value > strongest) {
                strongest = value;
                good = radiant;
            }
        }
        // Washes under 0.004, about alpha 1, are not drawn.
        if (strongest < 0.004) {
            return;
        }
        // Alpha is capped at 60 of 255, then packed into the top byte of an ARGB colour over a
        // fixed tint.
        int alpha = (int) Math.clamp(strongest * 255, 0, 60);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | (good ? 0xE8F6FF : 0xFFE2D2));
    }

    // ------------------------------------------------------------------ small geometry helpers

    private static Vec3 or(Vec3 value, Vec3 fallback) {
        // Returns the fallback only when value is null.
        return value != null ? value : fallback;
    }

    /**
     * Quadratic Bézier. At t = 0.5 it gives 0.25a + 0.5control + 0.25b, so the curve passes
     * halfway toward the control point.
     */
    private static Vec3 quad(Vec3 a, Vec3 control, Vec3 b, double t) {
        double u = 1 - t;
        return a.scale(u * u).add(control.scale(2 * u * t)).add(b.scale(t * t));
    }

    /** Horizontal polygon ring with optional per-segment jag. */
    private static void ring(Ctx x, Vec3 center, double radius, double width, int rgb, int alpha,
                             int segments, double phase, double jag) {
        // Zero alpha or radius draws nothing, which also covers a flash scale of 0.
        if (alpha <= 0 || radius <= 0) {
            return;
        }
        Vec3 last = null;
        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2 + phase;
            // Jitter is up to ±jag per vertex, re-rolled every half tick through (int)(age×2). The
            // final vertex at i = segments always uses the plain radius.
            double r = radius + (jag > 0 && i < segments
                    ? (NeonLight.grain(i * 31 + (int) (x.age * 2) * 7) - 0.5) * 2 * jag : 0);
            Vec3 p = center.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
            if (last != null) {
                NeonLight.filament(x.out, x.pose, last, p, width, rgb, alpha);
            }
            last = p;
        }
    }

    /**
     * Ring in the plane perpendicular to normal, built from NeonLight.perpendicular and a cross
     * product. Used for palm orbits, muzzle rings and impact rings that must face a given
     * direction.
     */
    private static void ringAround(Ctx x, Vec3 center, Vec3 normal, double radius, double width,
                                   int rgb, int alpha, int segments) {
        if (alpha <= 0) {
            return;
        }
        Vec3 side = NeonLight.perpendicular(normal);
        Vec3 up = side.cross(normal).normalize();
        Vec3 last = null;
        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2;
            Vec3 p = center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            if (last != null) {
                NeonLight.filament(x.out, x.pose, last, p, width, rgb, alpha);
            }
            last = p;
        }
    }

    /** Dashed horizontal ring: one straight stroke per dash, each covering {@code fill} of its slot. */
    private static void dashedRing(Ctx x, Vec3 center, double radius, double width, int rgb, int alpha,
                                   int dashes, double phase, double fill) {
        // Each dash is a straight chord rather than an arc. With 16 dashes and fill 0.62, each
        // slot is 0.393 rad and each dash covers about 0.244 rad of it.
        for (int k = 0; k < dashes; k++) {
            double start = phase + k * Math.PI * 2 / dashes;
            double span = (Math.PI * 2 / dashes) * fill;
            Vec3 a = center.add(Math.cos(start) * radius, 0, Math.sin(start) * radius);
            Vec3 b = center.add(Math.cos(start + span) * radius, 0, Math.sin(start + span) * radius);
            NeonLight.filament(x.out, x.pose, a, b, width, rgb, alpha);
        }
    }

    /**
     * Six strokes along an arc in the camera's right/up plane, so the arc faces the viewer at any
     * angle.
     */
    private static void arc(Ctx x, Vec3 center, double radius, double start, double span,
                            double width, int rgb, int alpha) {
        Vec3 last = null;
        for (int i = 0; i <= 6; i++) {
            double angle = start + span * (i / 6.0);
            Vec3 p = center.add(NeonLight.VIEW_RIGHT.scale(Math.cos(angle) * radius))
                    .add(NeonLight.VIEW_UP.scale(Math.sin(angle) * radius));
            if (last != null) {
                NeonLight.filament(x.out, x.pose, last, p, width, rgb, alpha);
            }
            last = p;
        }
    }
}
