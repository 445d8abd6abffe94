/*
 * Takes over the vanilla health bar element. While the local player has the Stormfront effect and
 * power rendering isn't suppressed, it draws hearts from the mod's sprites; otherwise it passes
 * the frame to the vanilla renderer. Heart count follows the larger of max and current health at
 * two points per heart and ten per row, and rows pack tighter as they multiply. One heart is
 * raised and drawn with regen sprites: under Regeneration it moves on every 2 game ticks,
 * otherwise it marks where health ended for 7 ticks after a rise, using health and time kept in
 * static fields between frames.
 */
package net.lorvaren.compoundvmod.client;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudStatusBarHeightRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Replaces the vanilla health row with Stormfront hearts while the Stormfront
 * effect is active, highlighting a heart on regeneration or healing.
 */
public final class StormfrontHudRenderer {
    private static final Identifier CONTAINER = sprite("stormfront_container");
    private static final Identifier HALF = sprite("stormfront_half");
    private static final Identifier FULL = sprite("stormfront_full");
    private static final Identifier REGEN_CONTAINER = sprite("stormfront_regen_container");
    private static final Identifier REGEN_HALF = sprite("stormfront_regen_half");
    private static final Identifier REGEN_FULL = sprite("stormfront_regen_full");

    private static final int HEART_ROW_LEFT = 91;
    private static final int HEARTS_PER_ROW = 10;
    private static final int HEART_SIZE = 9;
    private static UUID trackedPlayer;
    private static float lastHealth = -1.0F;
    private static long lastGameTime = -1L;
    private static long healingPulseUntil = -1L;
    private static int healingPulseHeart = -1;

    private StormfrontHudRenderer() {}

    public static void register() {
        HudElementRegistry.replaceElement(VanillaHudElements.HEALTH_BAR, vanillaHealth -> (graphics, tickCounter) -> {
            Minecraft client = Minecraft.getInstance();
            Player player = client.player;
            if (!shouldRenderStormfrontHud(player)) {
                vanillaHealth.extractRenderState(graphics, tickCounter);
                return;
            }
            renderStormfrontHearts(graphics, client, player);
        });
    }

    private static void renderStormfrontHearts(GuiGraphicsExtractor graphics, Minecraft client, Player player) {
        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        int left = screenW / 2 - HEART_ROW_LEFT;
        // The baseline comes from the height the status bar registry reports for the health bar.
        int bottomY = screenH - HudStatusBarHeightRegistry.getHeight(VanillaHudElements.HEALTH_BAR);
        // With health 24 and max 20, this gives 12 hearts on 2 rows.
        int normalHearts = Mth.ceil(Math.max(player.getMaxHealth(), player.getHealth()) / 2.0F);
        // Health counts half-hearts rounded up: 7.3 becomes 8 halves, or 4 full hearts.
        int healthHalves = Mth.ceil(player.getHealth());
        int rows = Math.max(1, Mth.ceil(normalHearts / 10.0F));
        // Up to 2 rows step 10 px, and each extra row takes a pixel off, bottoming out at 3 px: 4
        // rows step 8 px.
        int rowStep = Math.max(3, 10 - Math.max(0, rows - 2));
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        updateHealingPulse(player, gameTime, normalHearts);
        int regenerationHeart;
        if (player.hasEffect(MobEffects.REGENERATION) && normalHearts > 0) {
            // floorMod keeps the cycling index within 0..normalHearts-1.
            regenerationHeart = Math.floorMod((int) (gameTime / 2L), normalHearts);
        } else {
            regenerationHeart = gameTime <= healingPulseUntil ? healingPulseHeart : -1;
        }

        for (int i = 0; i < normalHearts; i++) {
            // Each slot takes up to two halves of what is left: with 7 halves, slot 3 is half full
            // and slot 4 is empty.
            int halves = Mth.clamp(healthHalves - i * 2, 0, 2);
            drawHeart(graphics, left, bottomY, rowStep, i, halves, i == regenerationHeart);
        }
    }

    private static void updateHealingPulse(Player player, long gameTime, int normalHearts) {
        // A different player, or a game time lower than the last one seen, resets tracking without
        // a pulse, so that frame can't count as healing.
        if (!player.getUUID().equals(trackedPlayer) || gameTime < lastGameTime) {
            trackedPlayer = player.getUUID();
            lastHealth = player.getHealth();
            healingPulseUntil = -1L;
            healingPulseHeart = -1;
        } else if (lastHealth >= 0.0F && player.getHealth() > lastHealth + 0.01F && normalHearts > 0) {
            // The pulse goes to the heart holding the new top of health: a rise from 10 to 13
            // gives ceil(6.5)-1, heart 6.
            healingPulseHeart = Mth.clamp(Mth.ceil(player.getHealth() / 2.0F) - 1, 0, normalHearts - 1);
            healingPulseUntil = gameTime + 7L;
        }
        lastHealth = player.getHealth();
        lastGameTime = gameTime;
    }

    private static void drawHeart(GuiGraphicsExtractor graphics, int left, int bottomY, int rowStep,
            int slot, int halves, boolean regenerationPulse) {
        int row = slot / HEARTS_PER_ROW;
        int col = slot % HEARTS_PER_ROW;
        // Columns step 8 px while sprites are 9 px wide, so neighboring hearts overlap by one
        // pixel; rows stack upward and a pulsing heart rises 2 px.
        int x = left + col * 8;
        int y = bottomY - row * rowStep - (regenerationPulse ? 2 : 0);

        // The container is drawn first and a half or full sprite goes on top; 0 halves leaves the
        // empty container.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                regenerationPulse ? REGEN_CONTAINER : CONTAINER, x, y, HEART_SIZE, HEART_SIZE);
        if (halves == 1) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    regenerationPulse ? REGEN_HALF : HALF, x, y, HEART_SIZE, HEART_SIZE);
        } else if (halves == 2) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    regenerationPulse ? REGEN_FULL : FULL, x, y, HEART_SIZE, HEART_SIZE);
        }
    }

    private static boolean shouldRenderStormfrontHud(Player player) {
        return player != null && !UraniumFieldClientState.suppressesPowerRendering() && player.hasEffect(ModEffects.STORMFRONT);
    }

    private static Identifier sprite(String name) {
        return Identifier.fromNamespaceAndPath("compoundvmod", "hud/heart/" + name);
    }
}
