package net.lorvaren.compoundvmod.client.aim;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.client.ConduitCrosshair;
import net.lorvaren.compoundvmod.client.PowerHudGuards;
import net.lorvaren.compoundvmod.client.RadioactiveClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.beam.BeamClientState;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimProfile;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Replaces the vanilla crosshair with a reticle styled after the active power, falling back to
 * vanilla when there is nothing of the mod's own to show.
 */
public final class AimReticle {
    private enum Style {VANILLA, CONDUIT, HEAT_VISION, RADIATION}

    /** Distance short of the target within which a block hit doesn't count as blocking the shot. */
    private static final double OBSTRUCTION_MARGIN = 0.75;
    private AimReticle() {}

    public static void register() {
        // The wrapper runs in vanilla's crosshair slot; vanilla's crosshair is drawn only when
        // draw returns false, so the two never stack.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original -> (graphics, delta) -> {
            if (!draw(graphics, delta)) {
                original.extractRenderState(graphics, delta);
            }
        });
    }

    /** {@code false} defers to vanilla (no player, or no power style in first person or outside aiming). */
    private static boolean draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        // A missing player or a suppressing uranium field hands the slot straight back to vanilla.
        if (client.player == null || UraniumFieldClientState.suppressesPowerRendering()) {
            return false;
        }
        float partial = delta.getGameTimeDeltaPartialTick(true);
        CameraType camera = client.options.getCameraType();
        float blend = AimCamera.blend(partial);
        Style style = style(client);

        // Without a power style there is nothing to replace; first person (or not aiming) hands
        // the reticle back to vanilla.
        if (style == Style.VANILLA && (camera.isFirstPerson() || blend <= 0.01f)) {
            return false;
        }
        // Returning true here hides vanilla's crosshair too: spectators, front-facing third person
        // and guarded HUD states get no reticle at all.
        if (PowerHudGuards.shouldSkipPowerHud(client) || client.player.isSpectator()
                || camera == CameraType.THIRD_PERSON_FRONT) {
            return true;
        }
        // In third person the reticle fades in with the aim camera blend; in first person it is
        // always fully opaque.
        float alpha = camera.isFirstPerson() ? 1.0f : blend;
        if (alpha <= 0.01f) {
            return true;
        }

        int x = g.guiWidth() / 2;
        int y = g.guiHeight() / 2;

        // The reticle is drawn slightly larger while the aim camera is still blending in.
        float settle = camera.isFirstPerson() ? 1.0f : blend;
        // Scale runs from 1.4 at blend 0 down to 1.0 at blend 1, e.g. blend 0.5 gives 1.2.
        float scale = 1.0f + (1.0f - settle) * 0.4f;

        // The obstruction test runs only while aiming; a non-null result dims the reticle to 55%
        // and adds the blocked marker.
        float[] blocked = AimCamera.aiming() ? obstruction(client, partial, g.guiWidth(), g.guiHeight()) : null;
        if (blocked != null) {
            alpha *= 0.55f;
        }

        // Scaling about the screen center: translate to center, scale, translate back, so the
        // reticle grows in place rather than away from the corner.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.pose().translate(-x, -y);
        float time = client.player.tickCount + partial;
        switch (style) {
            case CONDUIT -> ConduitCrosshair.draw(g, x, y, partial, time, alpha);
            case HEAT_VISION -> heatVision(g, x, y, time, alpha);
            case RADIATION -> radiation(g, x, y, time, alpha);
            default -> plain(g, x, y, alpha);
        }
        g.pose().popMatrix();

        // The attack sweep is only drawn in first person.
        if (camera.isFirstPerson()) {
            AttackIndicator.draw(g, client, x, y, alpha);
        }
        if (blocked != null) {
            // The marker keeps full opacity when blend is zero, so in first person it is not
            // hidden by the blend.
            blockedMarker(g, Math.round(blocked[0]), Math.round(blocked[1]), blend > 0f ? blend : 1f);
        }
        return true;
    }

    private static Style style(Minecraft client) {
        LocalPlayer player = client.player;
        // Conduit outranks every aim profile; heat vision then outranks radiation when both apply.
        if (player.hasEffect(ModEffects.CONDUIT)) {
            return Style.CONDUIT;
        }
        // The aimed power's profile, or an armed or charging power, picks the style.
        AimProfile profile = AimCamera.aiming() ? AimCamera.profile() : AimProfile.NONE;
        if (profile == AimProfile.HEAT_VISION || BeamClientState.localHeatVisionArmed()) {
            return Style.HEAT_VISION;
        }
        if (profile == AimProfile.RADIATION || RadioactiveClientState.charging()) {
            return Style.RADIATION;
        }
        return Style.VANILLA;
    }

    /**
     * Where the first solid block lies along the shot, projected back to the screen, or {@code null}
     * if nothing blocks it. Allied entities are ignored when solving the target.
     */
    private static float[] obstruction(Minecraft client, float partial, int width, int height) {
        AimCamera.Shot shot = AimCamera.shot();
        LocalPlayer player = client.player;
        Vec3 source = shot.source().at(player, partial);
        AimFrame.Solution solved = AimCamera.solve(
                partial, source, shot.range(), 0.3,
                entity -> !player.isAlliedTo(entity));
        Vec3 target = solved.target();
        double reach = source.distanceTo(target);
        // Targets under 1.5 blocks away are never reported as blocked.
        if (reach < 1.5) {
            return null;
        }
        BlockHitResult hit = client.level.clip(new ClipContext(source, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // A block hit within 0.75 of the target, or past it, is treated as the target surface
        // itself rather than an obstruction.
        if (source.distanceTo(hit.getLocation()) > reach - OBSTRUCTION_MARGIN) {
            return null;
        }
        return ScreenProjection.project(client.gameRenderer.mainCamera(), hit.getLocation(), width, height);
    }

    /** Four diagonal rows of pips around the blocked point. */
    private static void blockedMarker(GuiGraphicsExtractor g, int x, int y, float alpha) {
        // Alpha 210 scaled by the blend, shifted into the top byte of an ARGB color.
        int a = Math.round(210f * alpha) << 24;
        int warm = 0xFF5A4A;
        // For r = 2..4 each corner gets one pixel, giving diagonal rows of three pips.
        for (int r = 2; r <= 4; r++) {
            g.fill(x - r, y - r, x - r + 1, y - r + 1, a | warm);
            g.fill(x + r, y - r, x + r + 1, y - r + 1, a | warm);
            g.fill(x - r, y + r, x - r + 1, y + r + 1, a | warm);
            g.fill(x + r, y + r, x + r + 1, y + r + 1, a | warm);
        }
    }

    private static int alpha(int base, float alpha) {
        // Clamped to 0..255 so a scaled base never spills past the alpha byte; the result carries
        // no color bits.
        return Math.clamp(Math.round(base * alpha), 0, 255) << 24;
    }

    /** A plain white reticle: a center pip and four short arms. */
    private static void plain(GuiGraphicsExtractor g, int x, int y, float alpha) {
        // Center pip and its shadow.
        g.fill(x - 1, y - 1, x + 2, y + 2, alpha(80, alpha));
        g.fill(x, y, x + 1, y + 1, alpha(255, alpha) | 0xFFFFFF);
        // Short arms on both axes, separated from the center pip.
        for (int side : new int[]{-1, 1}) {
            // The negative side gets one extra pixel so both arms span the same width, e.g. 4..7
            // on the right and -7..-3 on the left.
            g.fill(x + side * 4, y, x + side * 7 + (side < 0 ? 1 : 0), y + 1,
                    alpha(200, alpha) | 0xFFFFFF);
            g.fill(x, y + side * 4, x + 1, y + side * 7 + (side < 0 ? 1 : 0),
                    alpha(200, alpha) | 0xFFFFFF);
        }
    }

    /**
     * Heat vision: horizontal arms lengthen with the beam's output; while firing the color turns
     * hotter and two bars pulse above and below the pip.
     */
    private static void heatVision(GuiGraphicsExtractor g, int x, int y, float time, float alpha) {
        float output = BeamClientState.localHeatVisionOutput();
        boolean firing = BeamClientState.localHeatVisionFiring();
        int glow = firing ? 0xFF3A24 : 0xE2231A;
        // Arm length runs from 3 at zero output; output 1 gives 7.
        int length = 3 + Math.round(output * 4f);
        g.fill(x - 1, y - 1, x + 2, y + 2, alpha(firing ? 144 : 85, alpha) | glow);
        g.fill(x, y, x + 1, y + 1, alpha(255, alpha) | 0xFFF2E6);
        for (int side : new int[]{-1, 1}) {
            int near = x + side * 4;
            int far = x + side * (4 + length);
            // min/max order the ends so the left arm, where far is smaller than near, still fills
            // a positive rectangle.
            g.fill(Math.min(near, far), y, Math.max(near, far) + 1, y + 1, alpha(216, alpha) | glow);
        }
        if (firing) {
            // Pulse alpha swings between 10 and 70 before the reticle alpha is applied.
            int pulse = Math.round(40 + 30 * (float) Math.sin(time * 0.9f));
            g.fill(x - 2, y - 2, x + 3, y - 1, alpha(pulse, alpha) | glow);
            g.fill(x - 2, y + 2, x + 3, y + 3, alpha(pulse, alpha) | glow);
        }
    }

    /** Radiation: six pips light up with the discharge charge; the ring jitters while unstable. */
    private static void radiation(GuiGraphicsExtractor g, int x, int y, float time, float alpha) {
        float charge = RadioactiveClientState.dischargeCharge();
        boolean unstable = RadioactiveClientState.unstable();
        // Charge 0.5 lights round(3.0) = 3 of the six pips; charge is assumed to lie in 0..1.
        int lit = Math.round(charge * 6);
        for (int i = 0; i < 6; i++) {
            // Pips sit every 60 degrees starting at 30, so none lies on the horizontal axis.
            double angle = Math.PI / 6 + i * Math.PI / 3;
            double jitter = unstable ? Math.sin(time * 2.3f + i * 1.7f) * 0.8 : 0.0;
            int px = x + (int) Math.round(Math.cos(angle) * (7 + jitter));
            int py = y + (int) Math.round(Math.sin(angle) * (7 + jitter));
            int color = (i < lit) ? 0xB8FF5A : 0x4F7A36;
            g.fill(px - 1, py - 1, px + 2, py + 2, alpha(i < lit ? 224 : 128, alpha) | color);
        }
        g.fill(x - 1, y - 1, x + 2, y + 2, alpha(96, alpha) | 0x9BFF4A);
        g.fill(x, y, x + 1, y + 1, alpha(255, alpha) | 0xF2FFE6);
    }
}
