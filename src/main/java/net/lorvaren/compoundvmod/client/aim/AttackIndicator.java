/*
 * Draws vanilla's attack-cooldown sprites below the reticle, plus a gold critical-hit cue, but
 * only when the attack indicator option is set to crosshair. Each call reads the local player's
 * attack strength, the entity under the crosshair and the current hit result. The given alpha
 * fades only the critical cue; the sprites are drawn without it.
 */
package net.lorvaren.compoundvmod.client.aim;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.AttackRange;

/**
 * Vanilla's attack-cooldown indicator, drawn alongside the custom reticle, plus a critical-hit cue
 * faded with the reticle's alpha.
 */
public final class AttackIndicator {
    private static final Identifier FULL =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_full");
    private static final Identifier BACKGROUND =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final Identifier PROGRESS =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_progress");

    private static final int CRIT = 0xFFD24A;

    private AttackIndicator() {}

    public static void draw(GuiGraphicsExtractor g, Minecraft client, int x, int y, float alpha) {
        LocalPlayer player = client.player;
        if (player == null || client.options.attackIndicator().get() != AttackIndicatorStatus.CROSSHAIR) {
            return;
        }
        // Strength runs from 0 to 1, and 1 means the cooldown has fully recovered.
        float strength = player.getAttackStrengthScale(0.0f);
        boolean full = false;
        boolean target = client.crosshairPickEntity instanceof LivingEntity living && living.isAlive();
        if (target && strength >= 1.0f) {
            // The full icon needs an attack delay above five ticks and a target within attack range.
            full = player.getCurrentItemAttackStrengthDelay() > 5.0f;
            AttackRange range = player.getActiveItem().get(DataComponents.ATTACK_RANGE);
            // Without an attack-range component no range check applies; with one, the hit location
            // must be within range.
            full &= range == null || (client.hitResult != null
                    && range.isInRange(player, client.hitResult.getLocation()));
        }
        // This sets the top nine pixels below the reticle center.
        int top = y - 7 + 16;
        int left = x - 8;
        if (full) {
            g.blitSprite(RenderPipelines.CROSSHAIR, FULL, left, top, 16, 16);
        } else if (strength < 1.0f) {
            // At strength 0.5 the bar is 8 of 16 pixels wide; at 0.99 it is 16.
            int filled = (int) (strength * 17.0f);
            g.blitSprite(RenderPipelines.CROSSHAIR, BACKGROUND, left, top, 16, 4);
            g.blitSprite(RenderPipelines.CROSSHAIR, PROGRESS, 16, 4, 0, 0, left, top, filled, 4);
        }
        // Critical-hit cue, shown under vanilla's critical-hit conditions.
        boolean critical = target && strength > 0.9f && player.fallDistance > 0.0
                && !player.onGround()
                && !player.onClimbable() && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger() && !player.isSprinting();
        if (critical) {
            // An alpha of 1 gives 235 in the top byte, and 0.5 gives 118.
            int a = Math.round(235f * alpha) << 24 | CRIT;
            for (int cx : new int[]{-1, 1}) {
                for (int cy : new int[]{-1, 1}) {
                    for (int i = 0; i < 2; i++) {
                        // Each diagonal gets two pixels, at offsets 14 and 15 from the center, so
                        // eight pixels in all.
                        int px = x + cx * (14 + i);
                        int py = y + cy * (14 + i);
                        g.fill(px, py, px + 1, py + 1, a);
                    }
                }
            }
            // These two fills form a small plus centered 19 pixels above the reticle.
            g.fill(x - 1, y - 19, x + 2, y - 18, a);
            g.fill(x, y - 20, x + 1, y - 17, a);
        }
    }
}
