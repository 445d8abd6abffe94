/*
 * Draws a one-line HUD counter for the Blood Path location mission, showing a village, outpost or
 * mansion target label plus kills out of total, centered above the health bar and attached after
 * the vanilla food bar. Each frame render reads the mission from BloodPathClientState and hides
 * itself unless every guard passes. It keeps three static fields across frames to detect a rising
 * kill count and highlight the text for 480 ms. The line's height comes from the number of health
 * rows, is lifted above a lower-center dialogue subtitle box when one is showing, and is then
 * clamped onto the screen.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.client.PowerHudGuards;
import net.lorvaren.compoundvmod.client.bloodymary.BloodyMaryDialogueController;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class MaryLocationMissionHudRenderer {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("compoundvmod", "mary_location_mission");
    private static final int TEXT = 0xFFF6E7E8;

    /**
     * Frame-to-frame memory for the kill flash; a flashStartedNanos of 0 means no flash is
     * running.
     */
    private static int previousType;
    private static int previousKills;
    private static long flashStartedNanos;

    private MaryLocationMissionHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, ID, MaryLocationMissionHudRenderer::render);
    }

    private static void render(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final Minecraft client = Minecraft.getInstance();
        final int type = BloodPathClientState.locationMissionType(), total = BloodPathClientState.locationMissionTotal();
        int kills = BloodPathClientState.locationMissionKills();
        // Any failed guard resets the memory, so a mission that reappears later starts from a
        // fresh baseline instead of flashing.
        if (PowerHudGuards.shouldSkipPowerHud(client)
                || !BloodPathClientState.veinsCurseActive()
                || !BloodPathClientState.maryIntroduced()
                || type < 1 || type > 3 || total <= 0) {
            previousType = 0;
            previousKills = 0;
            flashStartedNanos = 0L;

            return;
        }
        // Keeps the shown count in range, e.g. kills 7 with total 5 displays 5 out of 5.
        kills = Mth.clamp(kills, 0, total);
        final long now = System.nanoTime();
        // A change of mission type only re-baselines without flashing, even when the new count is
        // higher.
        if (previousType != type) {
            previousType = type;
            previousKills = kills;
            flashStartedNanos = 0L;
        } else if (kills > previousKills) {
            previousKills = kills;
            flashStartedNanos = now;
        } else {
            previousKills = kills;
        }
        // The guard above limits type to 1..3, so default stands for 3.
        final String target = switch (type) {
            case 1 -> "compoundvmod.blood_path.location_mission.village";
            case 2 -> "compoundvmod.blood_path.location_mission.outpost";
            default -> "compoundvmod.blood_path.location_mission.mansion";
        };
        final Component targetLabel = Component.translatable(target);
        final Component progressLabel = Component.translatable("compoundvmod.blood_path.location_mission.progress", kills, total);
        final Font font = client.font;
        final int screenWidth = client.getWindow().getGuiScaledWidth(), screenHeight = client.getWindow().getGuiScaledHeight();
        // Leaves 8 px on each side; the floor of 1 keeps fitting meaningful on tiny windows.
        final int availableWidth = Math.max(1, screenWidth - 16);
        final Component counterLine = fitCounterLine(font, targetLabel, progressLabel, availableWidth);
        int y = missionLineY(client, font, screenHeight);
        final int lowerSubtitleTop = activeLowerSubtitleTop(client, font, screenWidth, screenHeight);
        // Keeps a 4 px gap between the counter's bottom and the subtitle box's top.
        if (lowerSubtitleTop >= 0) y = Math.min(y, lowerSubtitleTop - font.lineHeight - 4);
        y = Mth.clamp(y, 2, Math.max(2, screenHeight - font.lineHeight - 2));
        // Goes from 1 to 0 over 480 ms, e.g. 240 ms elapsed gives 0.5; because the color below
        // only tests flash > 0, the highlight is on for 480 ms and then off.
        final float flash = flashStartedNanos == 0L ? 0F : 1F - Mth.clamp((now - flashStartedNanos) / 480_000_000F, 0F, 1F);
        graphics.centeredText(font, counterLine, screenWidth / 2, y, flash > 0F ? 0xFFFF8998 : TEXT);
    }

    /**
     * Shrinks the target label first so the progress stays whole; if less than one ellipsis width
     * is left for the target, the target is dropped and only the progress is ellipsized. E.g. with
     * 100 px available, 30 px progress and a 6 px separator, the target gets 64 px.
     */
    private static Component fitCounterLine(final Font font, final Component target, final Component progress, final int availableWidth) {
        final Component complete = Component.empty().append(target).append("  ").append(progress);
        if (font.width(complete) <= availableWidth) return complete;

        final int separatorWidth = font.width("  "), progressWidth = font.width(progress);
        final int targetWidth = availableWidth - separatorWidth - progressWidth;
        if (targetWidth >= font.width("…"))
            return Component.empty()
                    .append(ellipsize(font, target, targetWidth))
                    .append("  ")
                    .append(progress);
        return ellipsize(font, progress, availableWidth);
    }

    /**
     * Health rows are ceil((max health + absorption) / 20), e.g. 20 + 16 = 36 gives 2 rows.
     * Spacing stays at 10 up to 2 rows and shrinks by 1 per extra row, down to 3. With screen
     * height 240, one row and a line height of 9, healthTop is 201 and aboveHealth is 187, but the
     * result is min(160, 187) = 160, so the line never sits lower than 80 px from the bottom.
     */
    private static int missionLineY(final Minecraft client, final Font font, final int screenHeight) {
        int healthRows = 1;
        if (client.player != null) {
            final float displayedHealth = Math.max(1F, client.player.getMaxHealth() + client.player.getAbsorptionAmount());
            healthRows = Math.max(1, Mth.ceil(displayedHealth / 20F));
        }
        final int rowSpacing = Math.max(3, 10 - Math.max(0, healthRows - 2));
        final int healthTop = screenHeight - 39 - (healthRows - 1) * rowSpacing;
        final int aboveHealth = healthTop - font.lineHeight - 5;

        return Math.min(screenHeight - 80, aboveHealth);
    }

    /**
     * Returns empty when the width is non-positive or cannot even hold the ellipsis. The cut uses
     * the plain string, so the truncated result loses the component's styling.
     */
    private static Component ellipsize(final Font font, final Component text, final int width) {
        if (width <= 0) return Component.empty();
        if (font.width(text) <= width) return text;
        final String suffix = "…";
        if (font.width(suffix) > width) return Component.empty();
        final int bodyWidth = Math.max(1, width - font.width(suffix));

        return Component.literal(font.plainSubstrByWidth(text.getString(), bodyWidth) + suffix);
    }

    /**
     * Returns -1 when subtitles are off, not at lower_center, or no cue is active. Otherwise it
     * estimates the subtitle box's top from the wrapped cue text. E.g. width 320 at scale 1 gives
     * margin 14, a 292 px box (not stacked), a 73 px name column and 189 px for text.
     */
    private static int activeLowerSubtitleTop(final Minecraft client, final Font font, final int screenWidth, final int screenHeight) {
        final ClientPresentationConfig presentation = ClientPresentationConfig.get();
        if (!presentation.subtitlesEnabled() || !"lower_center".equals(presentation.subtitlePosition())) return -1;
        final BloodyMaryDialogueController.Frame frame = BloodyMaryDialogueController.frame(client);
        if (frame == null || frame.cue() == null) return -1;
        final float scale = Math.max(0.75F, Math.min(1.5F, presentation.subtitleScale()));
        final int horizontalMargin = screenWidth < 220 ? 8 : 14;
        final int boxWidth = Math.max(96, Math.min(Math.round(560 * scale), screenWidth - horizontalMargin * 2));
        // Boxes narrower than 250 px put the speaker above the text instead of in a side column,
        // which adds speakerBand to the height.
        final boolean stackedSpeaker = boxWidth < 250;
        final int nameColumnWidth = stackedSpeaker ? 0 : Math.max(68, Math.min(96, boxWidth / 4));
        final int textWidth = Math.max(48, boxWidth - (stackedSpeaker ? 20 : nameColumnWidth + 30));
        int lineCount = font.split(Component.literal(frame.cue().text()), textWidth).size();
        // Caps the wrapped lines to what fits in the screen height minus 36.
        final int maximumLines = Math.max(1, (screenHeight - 36) / (font.lineHeight + 3));
        lineCount = Math.min(lineCount, maximumLines);
        final int speakerBand = stackedSpeaker ? font.lineHeight + 5 : 0;
        final int boxHeight = Math.max(31, 14 + speakerBand + lineCount * (font.lineHeight + 3));
        // The bottom margin is a fifth of the screen height, held between 16 and 67.
        final int bottomMargin = Math.min(67, Math.max(16, screenHeight / 5));
        final int y = Math.max(6, screenHeight - boxHeight - bottomMargin);

        // Keeps the top at least 4 px down and the box's bottom at least 4 px above the screen
        // edge.
        return Math.min(Math.max(4, y), Math.max(4, screenHeight - boxHeight - 4));
    }
}
