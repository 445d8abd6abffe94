/*
 * Draws the first-person heat-vision HUD: a tinted full-screen wash, a six-segment level bar near
 * the bottom of the screen, an optional throw-charge meter and pulsing edge bands while
 * overheating. All state lives in static fields that setState and setOverheat write and the render
 * lambda from register reads. setState also moves a fade counter up by 1 or down by 2, capped at
 * 18, so it is meant to be called once per tick; the renderer turns that counter into a 0..1 fade.
 * When UraniumFieldClientState reports suppression, both setState and the renderer call clear
 * instead.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HeatVisionHud {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "heat_vision_hud");
    private static boolean active;
    private static boolean firing;
    private static int level = 1;
    /**
     * Runs from 0 to 18; render divides it by 18 to get the fade factor.
     */
    private static int activeFadeTicks;
    private static int overheatTicks;
    private static int cooldownTicks;
    private static boolean golden;

    private HeatVisionHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(HUD_ID, (graphics, deltaTracker) -> {
            Minecraft client = Minecraft.getInstance();
            if (UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                return;
            }
            boolean throwing = HomelanderClientState.grabbing() || HomelanderClientState.chargingThrow();
            // Even with heat vision off and fully faded, an active grab or throw charge keeps the
            // element drawing so the throw meter still shows.
            if ((!active && activeFadeTicks <= 0 && !throwing) || client.player == null || !client.options.getCameraType().isFirstPerson()) {
                return;
            }
            float fade = throwing ? 1.0F : Math.min(1.0F, activeFadeTicks / 18.0F);
            // Throw-only case: just the meter, placed lower at guiHeight - 68, with no overlay and
            // no level bars.
            if (!active && activeFadeTicks <= 0) {
                throwMeter(graphics, graphics.guiWidth() / 2, graphics.guiHeight() - 68, fade);
                return;
            }
            ClientPresentationConfig presentation = ClientPresentationConfig.get();

            // Base alpha is 0x38 while firing and 0x22 otherwise. Cooldown replaces it with 0x2A,
            // and past 125 overheat ticks it flickers by adding 0x14 or 0x06 in alternate 4-tick
            // halves.
            int targetAlpha = firing ? 0x38 : 0x22;
            if (cooldownTicks > 0) targetAlpha = 0x2A;
            else if (overheatTicks > 125) targetAlpha += overheatTicks % 8 < 4 ? 0x14 : 0x06;
            // Worked case: firing, full fade and both scales at 1 gives 0x38 (56). Overheating
            // adds 0x14 for 76, still under the 0x5C (92) cap.
            int overlayAlpha = presentation.fullscreenOverlaysEnabled()
                    ? Math.min(0x5C, java.lang.Math.round(targetAlpha * fade * presentation.vfxScale()
                            * presentation.flashScale()))
                    : 0;
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    (overlayAlpha << 24) | (golden ? 0xE66A0A : 0xE01814));

            int centerX = graphics.guiWidth() / 2;
            int y = graphics.guiHeight() - 54;
            int alpha = Math.min(0xE8, Math.max(0x44, java.lang.Math.round(0xD8 * fade)));
            int barWidth = 13;
            int gap = 3;
            // Six 13-pixel bars with five 3-pixel gaps span 93 pixels, so the row starts 46 pixels
            // left of centre.
            int startX = centerX - ((6 * barWidth + 5 * gap) / 2);
            for (int i = 0; i < 6; i++) {
                int x = startX + i * (barWidth + gap);
                // Depth runs 0..5 and darkens the green and blue channels as the level rises. At
                // level 6, not golden: green = max(8, 44 - 30) = 14 and blue = max(6, 24 - 15) =
                // 9.
                int depth = Math.min(5, Math.max(0, level - 1));
                int green = golden ? Math.max(0x84, 0xC0 - depth * 9) : Math.max(8, 0x2C - depth * 6);
                int blue = golden ? Math.max(0x0C, 0x26 - depth * 3) : Math.max(6, 0x18 - depth * 3);
                // Bars below the level are lit. The rest use 35% of the alpha and a dim fixed
                // colour.
                int color = i < level
                        ? (alpha << 24) | 0xFF0000 | (green << 8) | blue
                        : (java.lang.Math.round(alpha * 0.35F) << 24) | (golden ? 0x2A1604 : 0x2A0807);
                graphics.fill(x, y, x + barWidth, y + 3, color);
                // A 1-pixel light cap marks the highest lit bar.
                if (i == level - 1) {
                    graphics.fill(x, y - 2, x + barWidth, y - 1, (alpha << 24) | 0xFFF1D8);
                }
            }
            // While grabbing or charging, the throw meter stacks 14 pixels above the level bar.
            if (throwing) throwMeter(graphics, centerX, y - 14, fade);
            // The edge pulse needs overheat past 125 ticks with no cooldown, and is tied to the
            // overlay setting.
            if (overheatTicks > 125 && cooldownTicks <= 0 && presentation.fullscreenOverlaysEnabled()) {
                int pulseAlpha = java.lang.Math.max(2, java.lang.Math.round((overheatTicks % 6 < 3 ? 36 : 16)
                        * presentation.flashScale()));
                // Band thickness cycles through 1..3 pixels to shake, or stays at 1 under reduced
                // motion.
                int shake = presentation.reducedMotion() ? 1 : 1 + overheatTicks % 3;
                int color = (pulseAlpha << 24) | 0xFF0000;
                graphics.fill(0, 0, graphics.guiWidth(), shake, color);
                graphics.fill(0, graphics.guiHeight() - shake, graphics.guiWidth(), graphics.guiHeight(), color);
                graphics.fill(0, 0, shake, graphics.guiHeight(), color);
                graphics.fill(graphics.guiWidth() - shake, 0, graphics.guiWidth(), graphics.guiHeight(), color);
            }
        });
    }

    private static void throwMeter(GuiGraphicsExtractor graphics, int centerX, int y, float fade) {
        int width = 92;
        int height = 5;
        int x = centerX - width / 2;
        // Charge is chargeTicks / 55, capped at 1; 55 is also where HomelanderClientState.tick
        // stops counting. At 22 ticks the charge is 0.4, and the fill is round(90 * 0.4) = 36
        // pixels.
        float charge = HomelanderClientState.chargingThrow()
                ? Math.min(1.0F, HomelanderClientState.chargeTicks() / 55.0F)
                : 0.0F;
        int alpha = Math.min(0xE6, Math.max(0x50, java.lang.Math.round(0xD8 * fade)));
        int fill = java.lang.Math.round((width - 2) * charge);
        // While charging, the pulse climbs by 4 per tick over a 12-tick cycle (0x18..0x44) and is
        // added to the strip's alpha, capped at 0xFF.
        int pulse = HomelanderClientState.chargingThrow() ? 0x18 + (HomelanderClientState.chargeTicks() % 12) * 4 : 0x12;

        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, (Math.min(0x99, alpha) << 24) | 0x14080A);
        graphics.fill(x, y, x + width, y + height, (alpha << 24) | 0x271014);
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, (alpha << 24) | 0xFF2C22);
        // The top strip is at least 2 pixels wide, so it shows even at zero charge.
        graphics.fill(x + 1, y - 2, x + 1 + Math.max(2, fill), y - 1, (Math.min(0xFF, alpha + pulse) << 24) | 0xFFE1C6);
    }

    public static void setState(boolean active, boolean firing, int level, boolean golden) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        HeatVisionHud.active = active;
        // Firing is forced off whenever heat vision is inactive.
        HeatVisionHud.firing = active && firing;
        // Level is clamped to 1..6 to match the six bars.
        HeatVisionHud.level = Math.max(1, Math.min(6, level));
        HeatVisionHud.golden = golden;
        // The fade ramps in over 18 calls and out over 9.
        activeFadeTicks = active ? java.lang.Math.min(18, activeFadeTicks + 1) : java.lang.Math.max(0, activeFadeTicks - 2);
    }

    public static void setOverheat(int overheatTicks, int cooldownTicks) {
        // Negative inputs are stored as 0.
        HeatVisionHud.overheatTicks = Math.max(0, overheatTicks);
        HeatVisionHud.cooldownTicks = Math.max(0, cooldownTicks);
    }

    /**
     * Level and golden are left as they were; only the activity, fade and heat timers reset.
     */
    public static void clear() {
        active = false;
        firing = false;
        activeFadeTicks = 0;
        overheatTicks = 0;
        cooldownTicks = 0;
    }
}
