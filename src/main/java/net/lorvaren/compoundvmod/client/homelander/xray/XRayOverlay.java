package net.lorvaren.compoundvmod.client.homelander.xray;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * All of the screen-space dressing for the effect: the cold blue wash,
 * the vignette, the scan lines and the crosshair vitals.
 *
 * The scan bar moves slowly downward and is skipped when reduced motion
 * is requested.
 */
final class XRayOverlay {
    private static final Identifier ID = Identifier.fromNamespaceAndPath(
            "compoundvmod", "homelander_xray_overlay");
    private static final int VIGNETTE_STEPS = 14;

    private XRayOverlay() {
    }

    static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, XRayOverlay::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(true);
        float t = XRayVision.transition(pt);
        // Below this, the wash's alpha rounds to zero anyway.
        if (t <= 0.004f) {
            return;
        }
        ClientPresentationConfig cfg = ClientPresentationConfig.get();
        int w = g.guiWidth();
        int h = g.guiHeight();

        if (cfg.fullscreenOverlaysEnabled()) {
            // Base wash: a cold grey-blue tint.
            g.fill(0, 0, w, h, alpha(0.13f * t * cfg.flashScale()) | 0x4c5c6c);
            vignette(g, w, h, t);
            if (!cfg.reducedMotion()) {
                scan(g, client, w, h, t, pt);
            }
        }

        // Below the crosshair: the target's vitals.
        vitals(g, client, w, h, t);
    }

    /** Edge-hugging layered fills. Sharp r^2 falloff keeps the center untouched. */
    private static void vignette(GuiGraphicsExtractor g, int w, int h, float t) {
        // At least 8 pixels deep, so small GUIs still get an edge.
        int band = Math.max(8, h / 5);
        int edge = 0x050a12;
        for (int i = 0; i < VIGNETTE_STEPS; i++) {
            // For example, step 0 has r = 1 and alpha 0.42t, and step 7 has r = 0.5 and alpha
            // 0.105t.
            float r = 1f - i / (float) VIGNETTE_STEPS;
            int a = alpha(0.42f * t * r * r) | edge;
            int depth = band * i / VIGNETTE_STEPS;
            // Bands shallower than 14 steps still draw 1-pixel rows, so the rows may overlap.
            int th = Math.max(1, band / VIGNETTE_STEPS);
            g.fill(0, depth, w, depth + th, a);
            g.fill(0, h - depth - th, w, h - depth, a);
            g.fill(depth, 0, depth + th, h, a);
            g.fill(w - depth - th, 0, w - depth, h, a);
        }
    }

    /** A slow top-to-bottom scan bar plus hyper-faint static lines. */
    private static void scan(GuiGraphicsExtractor g, Minecraft client, int w, int h, float t, float pt) {
        float clock = (client.player.tickCount + pt) / 20f;
        // One full sweep takes 3.2 seconds of player ticks at 20 ticks per second.
        float phase = (clock % 3.2f) / 3.2f;
        // The bar travels 30 pixels past each edge, so it enters and leaves off screen.
        int y = (int) (phase * (h + 60)) - 30;
        int tint = 0x9fd8ff;
        g.fillGradient(0, y - 24, w, y, 0, alpha(0.05f * t) | tint);
        g.fillGradient(0, y, w, y + 6, alpha(0.05f * t) | tint, 0);
        // Static: one row of wash every three pixels at barely-there alpha.
        int lineA = alpha(0.018f * t) | tint;
        for (int row = 0; row < h; row += 3) {
            g.fill(0, row, w, row + 1, lineA);
        }
    }

    private static void vitals(GuiGraphicsExtractor g, Minecraft client, int w, int h, float t) {
        XRayVision.Target target = XRayVision.target(XRayVision.focus());
        // A null level or target, or a transition under halfway, shows nothing.
        if (target == null || client.level == null || t < 0.5f) {
            return;
        }
        Entity entity = client.level.getEntity(target.id);
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        // The readout fades in during the second half of the transition
        // and follows the target's own strength when it fades out.
        int a = (int) (230f * Math.clamp((t - 0.5f) * 2f, 0f, 1f) * target.weight);
        // Below 8 the readout would barely show, so it is skipped.
        if (a < 8) {
            return;
        }
        Component text = target.hasHeart
                ? Component.translatable("compoundvmod.homelander.xray.vitals",
                Math.round(target.heart.bpm()),
                (int) Math.ceil(living.getHealth()),
                (int) Math.ceil(living.getMaxHealth()))
                : Component.translatable("compoundvmod.homelander.xray.vitals_no_pulse",
                (int) Math.ceil(living.getHealth()),
                (int) Math.ceil(living.getMaxHealth()));
        int tw = client.font.width(text);
        int x = w / 2 - tw / 2;
        int y = h / 2 + 14;
        // A red dot pulses with the measured beat.
        float beat = target.hasHeart ? target.heart.contraction(0f) : 0f;
        int dot = (int) (a * (0.55f + 0.45f * beat));
        // The dot's alpha is 55% of the text's at rest and reaches 100% at full contraction.
        g.fill(x - 9, y + 1, x - 4, y + 6, dot << 24 | 0xff3a46);
        g.text(client.font, text, x, y, a << 24 | 0xdcefff, true);
    }

    private static int alpha(float a) {
        return Math.clamp(Math.round(a * 255f), 0, 255) << 24;
    }
}
