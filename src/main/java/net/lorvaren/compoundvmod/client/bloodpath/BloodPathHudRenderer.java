/*
 * Draws the blood-path HUD, attached after the vanilla food bar: a blood ring with a beating heart
 * in the top-left corner, and a fullscreen bat-swarm overlay that fades in and out. Each frame,
 * render first works out whether the HUD may show. It then advances the static swarmBlend fade
 * from wall-clock nanoseconds, and only after that draws the overlay, the ring and the heart, in
 * that order, so the heart sits above the swarm. swarmBlend and lastSwarmFrameNanos carry the fade
 * from one frame to the next, and render only runs once register has attached it.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class BloodPathHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "vein_of_blood_hud");

    private static final int CRIMSON = 0xFF9E243D;
    private static final int HOT_BLOOD = 0xFFE95668;
    private static final int HEART_DARK = 0xFF260711;
    private static final int RING_EMPTY = 0xB22A1B28;
    /**
     * Swarm fade level, kept in 0..1 by updateSwarmBlend; it scales the whole overlay.
     */
    private static float swarmBlend;
    /**
     * Timestamp of the previous frame; 0 means no frame has been timed yet.
     */
    private static long lastSwarmFrameNanos;

    private BloodPathHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, BloodPathHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        long nowNanos = System.nanoTime();
        boolean hudAvailable = BloodPathClientState.veinsCurseActive() && client.player != null && client.player.isAlive() && client.gui.screen() == null;
        // The hard reset fires when the player is missing or dead or the curse is off, and snaps
        // the fade to zero. An open screen alone only clears the target, so the swarm eases out
        // instead.
        updateSwarmBlend(hudAvailable && BloodPathClientState.sanguineSwarmActive(), nowNanos,
                client.player == null || !client.player.isAlive() || !BloodPathClientState.veinsCurseActive());
        if (!hudAvailable) {
            return;
        }

        double seconds = nowNanos / 1_000_000_000.0;
        // Faster heartbeat with hunger: stage 0 gives 54 bpm, stage 2 gives 82, and an active
        // swarm adds 12 for 94.
        float bpm = 54.0F + BloodPathClientState.hungerStage() * 14.0F;
        if (BloodPathClientState.sanguineSwarmActive()) {
            bpm += 12.0F;
        }
        float pulse = BloodHeartVisuals.heartbeat(seconds, bpm);
        // The divisor is at least 1, so a zero maxBlood cannot divide by zero; 30 of 120 blood
        // gives a ratio of 0.25.
        float ratio = Mth.clamp((float) BloodPathClientState.blood() / Math.max(1, BloodPathClientState.maxBlood()), 0.0F, 1.0F);

        // Skips all overlay work once the fade is negligible.
        if (swarmBlend > 0.005F) {
            renderSwarmOverlay(graphics, client, seconds, pulse, swarmBlend);
        }

        int cx = 31;
        int cy = 31;
        BloodHeartVisuals.drawBloodRing(graphics, cx, cy, 21, ratio, pulse, RING_EMPTY, CRIMSON, HOT_BLOOD);
        BloodHeartVisuals.drawHeart(graphics, cx, cy, 14, pulse, HEART_DARK, BloodHeartVisuals.blend(CRIMSON, HOT_BLOOD, pulse), 0xFFFFB5BD);

        // An outer, calmer reserve ring is shown while a second pulse is available.
        if (BloodPathClientState.secondPulseAvailable()) {
            int reserve = 0x584B214A;
            // A full ratio closes the ring, and the pulse is damped to 55% so it beats more calmly
            // than the inner ring.
            BloodHeartVisuals.drawBloodRing(graphics, cx, cy, 25, 1.0F, pulse * 0.55F, reserve, reserve, 0xFF8E3D67);
        }
    }

    /**
     * Moves swarmBlend toward 1 or 0 by rate times elapsed seconds. Fade-in runs at 5.8 per
     * second, about 0.17 s from empty to full, and fade-out at 2.35, about 0.43 s.
     */
    private static void updateSwarmBlend(boolean targetActive, long nowNanos, boolean hardReset) {
        if (hardReset) {
            swarmBlend = 0.0F;
            lastSwarmFrameNanos = nowNanos;
            return;
        }
        // The first timed frame gets zero elapsed time instead of the full nanoTime value.
        if (lastSwarmFrameNanos == 0L) {
            lastSwarmFrameNanos = nowNanos;
        }
        // Elapsed time is capped at 0.1 s, so after a stall the blend moves at most one capped
        // step.
        float elapsed = Mth.clamp((nowNanos - lastSwarmFrameNanos) / 1_000_000_000.0F, 0.0F, 0.10F);
        lastSwarmFrameNanos = nowNanos;
        float rate = targetActive ? 5.8F : 2.35F;
        swarmBlend = Mth.clamp(swarmBlend + (targetActive ? rate : -rate) * elapsed, 0.0F, 1.0F);
    }

    private static void renderSwarmOverlay(GuiGraphicsExtractor g, Minecraft client, double seconds, float pulse, float transition) {
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (!config.fullscreenOverlaysEnabled() || !client.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Smoothstep of the fade times the configured intensity: transition 0.5 gives 0.25 × 2 =
        // 0.5, and transition 0.25 gives about 0.156.
        float strength = Mth.clamp(config.swarmOverlayIntensity(), 0.0F, 1.0F) * transition * transition * (3.0F - 2.0F * transition);
        if (strength <= 0.0F) {
            return;
        }
        int w = client.getWindow().getGuiScaledWidth();
        int h = client.getWindow().getGuiScaledHeight();
        // At full strength the purple wash gets alpha 42, or 25 with reduced flashes.
        int tint = Math.round((config.reducedFlashes() ? 25 : 42) * strength);
        g.fill(0, 0, w, h, (tint << 24) | 0x49246D);

        // Vignette thickness is a ninth of the shorter side, at least 10; 480×270 gives 30. Each
        // inset ring's alpha falls linearly from 35 × strength at the edge.
        int depth = Math.max(10, Math.min(w, h) / 9);
        for (int i = 0; i < depth; i++) {
            int color = (Math.round(35.0F * strength * (1.0F - i / (float) depth)) << 24) | 0x361958;
            g.fill(i, i, w - i, i + 1, color);
            g.fill(i, h - i - 1, w - i, h - i, color);
            g.fill(i, i, i + 1, h - i, color);
            g.fill(w - i - 1, i, w - i, h - i, color);
        }

        // Bats per corner, so 16 or 28 in total.
        int count = config.vfxQuality().equals("low") ? 4 : 7;
        double time = seconds % 10_000.0D;
        // Per-frame yaw and pitch change, clamped, shifts the bats against head motion. The shift
        // is scaled by depth, so nearer bats move more.
        float turn = Mth.clamp(Mth.wrapDegrees(client.player.getYRot() - client.player.yRotO), -12.0F, 12.0F);
        float pitch = Mth.clamp(client.player.getXRot() - client.player.xRotO, -8.0F, 8.0F);
        float speed = BloodPathClientState.sanguineSwarmSpeed() / 100.0F;
        for (int corner = 0; corner < 4; corner++) {
            for (int i = 0; i < count; i++) {
                // A fixed seed per corner and index gives each bat a stable phase, size and alpha.
                int seed = corner * 29 + i * 17;
                double phase = seed * 1.73D;
                float drift = config.reducedMotion() ? 0.20F : 1.0F;
                double cycle = time * (0.21D + i * 0.017D + speed * 0.07D) + phase;
                // travel is the fractional cycle position in 0..1. The sine envelope fades a bat
                // in and out over its cycle, and depthScale grows it from 0.5 to 1.4.
                float travel = (float) (cycle - Math.floor(cycle));
                float envelope = Mth.sin(travel * Mth.PI);
                float depthScale = 0.50F + travel * 0.90F;
                float px = 10 + (i * 31 % Math.max(12, w / 4)) - travel * 24.0F * drift + (float) Math.sin(time * (1.3D + i * 0.13D) + phase) * 12.0F * drift;
                float py = 8 + (i * 19 % Math.max(10, h / 5)) + travel * 16.0F * drift + (float) Math.cos(time * (1.7D + i * 0.17D) + phase) * 8.0F * drift;
                // Odd corners mirror x to the right edge, and corners 2 and 3 mirror y to the
                // bottom.
                if ((corner & 1) != 0) px = w - px;
                if (corner >= 2) py = h - py;
                px -= turn * depthScale * drift;
                py -= pitch * depthScale * drift;
                if (corner == 0 && px < 65.0F && py < 65.0F) {
                    // Keep the top-left blood heart HUD clear of bats.
                    px += 66.0F;
                }
                float flap = (float) Math.sin(time * (13.0D + i * 0.63D) + phase);
                // Seed 0 gives a base size of 0.55, and seed % 7 = 6 gives 1.27, before depth
                // scaling.
                float size = (0.55F + (seed % 7) * 0.12F) * depthScale;
                // Push and pop keep each bat's translate, rotate and scale from leaking into the
                // next.
                g.pose().pushMatrix();
                g.pose().translate(px, py);
                g.pose().rotate((float) Math.sin(time * 1.2D + phase) * 0.32F * drift);
                g.pose().scale(size, size);
                // Base alpha 155..219 from the seed, faded by strength and the travel envelope.
                drawBat(g, flap, Math.round((155 + seed % 65) * strength * envelope));
                g.pose().popMatrix();
            }
        }
    }

    /**
     * Draws one bat around the local origin. Each wing is drawn once per side, mirrored by a
     * negative x scale and stretched vertically by the flap, from 0.35 to 1.03.
     */
    private static void drawBat(GuiGraphicsExtractor g, float flap, int alpha) {
        int body = (alpha << 24) | 0x161024;
        int membrane = (alpha << 24) | 0x38203F;
        float wingHeight = 0.35F + (flap + 1.0F) * 0.34F;
        for (int side = -1; side <= 1; side += 2) {
            g.pose().pushMatrix();
            g.pose().scale(side, wingHeight);
            for (int d = 2; d < 15; d++) {
                float t = (d - 2) / 13.0F;
                int top = Math.round(-2.0F - t * 7.0F);
                // The lower wing edge gets three scallops from the absolute sine.
                int bottom = Math.round(5.0F - t * 14.0F - Math.abs((float) Math.sin(t * Math.PI * 3.0D)) * 3.0F);
                // The membrane column is at least one pixel tall, even where bottom rises above
                // top.
                g.fill(d, top, d + 1, Math.max(top + 1, bottom), membrane);
                g.fill(d, top, d + 1, top + 1, body);
            }
            g.pose().popMatrix();
        }
        // Body, head, ears and tail are filled after the wings, so they cover the wing roots.
        g.fill(-2, -4, 2, 5, body);
        g.fill(-3, -5, 3, -1, body);
        g.fill(-3, -8, -1, -4, body);
        g.fill(1, -8, 3, -4, body);
        g.fill(-1, 5, 1, 7, body);
    }
}
