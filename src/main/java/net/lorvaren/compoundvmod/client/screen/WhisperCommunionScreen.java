/*
 * Draws a communion panel from the last cult state payload and lets the player press one action
 * button that sends a request back to the server. Every frame, extractRenderState recomputes
 * geometry from the screen size, then paints background, pulsing frame, panel layers and content
 * in back-to-front order. The body shows the first matching case among final ritual claimed,
 * pending or available, no active task, or the task with its progress. Clicking sends a
 * CultActionPayload holding the code from availableAction, the witness id and task nonce, then
 * disables the button until update installs the next payload. Both drawing and clicking take the
 * action code from availableAction.
 */
package net.lorvaren.compoundvmod.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.entity.witness.CultStage;
import net.lorvaren.compoundvmod.entity.witness.CultTaskDefinition;
import net.lorvaren.compoundvmod.network.CultActionPayload;
import net.lorvaren.compoundvmod.network.CultStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

public final class WhisperCommunionScreen extends Screen {

    /**
     * Packed ARGB colors passed to fill and text. The top byte is alpha.
     */
    private static final int VOID = 0xf4060509;
    private static final int PANEL = 0xf20c0b10;
    private static final int PANEL_INNER = 0xe8121018;
    private static final int BLOOD = 0xff9e2940;
    private static final int BLOOD_DIM = 0xff5e1b2d;
    private static final int VEIL = 0xff76507e;
    private static final int TEXT = 0xfff0e8df;
    private static final int TEXT_DIM = 0xffaaa0a6;
    private static final int BLACK = 0xff020204;

    /**
     * Last payload from the server. Every draw and click reads it, and update replaces it as a
     * whole.
     */
    private CultStatePayload state;
    /**
     * Panel and button geometry written only by layout and read by the draw methods and
     * mouseClicked. Both entry points call layout first, so these values are never left over from
     * an older screen size.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int actionX;
    private int actionY;
    private int actionW;
    private int actionH;
    /**
     * Set when an action packet is sent and cleared only in update. While it is true, the button
     * is disabled and its label is replaced by the waiting text.
     */
    private boolean awaitingServer;

    public WhisperCommunionScreen(CultStatePayload state) {
        // Same translation key as the header, with a different fallback casing. The header draws
        // its own title and does not read this one.
        super(Component.translatableWithFallback(
                "compoundvmod.cult.screen.title",
                "Whisper Communion"));
        this.state = state;
    }

    public int witnessEntityId() {
        // Read from the current state, so it follows whatever payload update last installed.
        return state.witnessEntityId();
    }

    public void update(CultStatePayload next) {
        // Clearing the flag re-enables the button. The next click then uses the new payload's
        // action, witness id and task nonce.
        this.state = next;
        this.awaitingServer = false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open, so level
        // game time advances and drawPulse keeps animating.
        return false;
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        Minecraft client = Minecraft.getInstance();
        // Recomputed each frame so a window resize takes effect at once.
        layout();

        // Fill order matters because later fills paint over earlier ones. The order is full-screen
        // veil, pulse bands outside the panel, a 2px black border, the panel, and then the inner
        // panel from 39px below the top to 50px above the bottom.
        graphics.fill(0, 0, this.width, this.height, VOID);
        drawPulse(graphics, client, partialTick);
        graphics.fill(panelX - 2, panelY - 2,
                panelX + panelW + 2, panelY + panelH + 2, BLACK);
        graphics.fill(panelX, panelY, panelX + panelW,
                panelY + panelH, PANEL);
        graphics.fill(panelX + 8, panelY + 39,
                panelX + panelW - 8, panelY + panelH - 50,
                PANEL_INNER);

        drawHeader(graphics, client);
        drawTask(graphics, client);
        drawFavor(graphics, client);
        drawAction(graphics, client, mouseX, mouseY);
        drawCornerSigils(graphics);
    }

    private void layout() {
        // The panel keeps an 8px side margin, clamped between 120 and 470 wide. For a 300-wide
        // screen this gives min(470, 284) = 284 and panelX = 8. On a screen under 120 wide, the
        // clamp wins and panelX becomes negative.
        panelW = Math.max(120, Math.min(470, this.width - 16));
        // Height follows the same pattern: a 6px top and bottom margin, clamped between 150 and
        // 292.
        panelH = Math.max(150, Math.min(292, this.height - 12));
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        // The button is at most 204 wide but leaves 40px of panel for the favor bar. It is
        // right-aligned 14px inside the panel and 30px above its bottom. With panelW 470, actionW
        // is 204 and actionX is panelX + 252.
        actionW = Math.min(204, panelW - 40);
        actionH = 20;
        actionX = panelX + panelW - actionW - 14;
        actionY = panelY + panelH - 30;
    }

    private void drawPulse(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            float partialTick) {
        // Without a level, game time is 0, so only partialTick moves the wave.
        long gameTime = client.level == null
                ? 0L : client.level.getGameTime();
        // The sine is shifted and halved into the range 0 to 1. Its period is 2π / 0.105 ≈ 60
        // ticks, about three seconds at 20 ticks per second.
        double wave = (Math.sin(
                (gameTime + partialTick) * 0.105D) + 1.0D) * 0.5D;
        // Alpha swings from 14 to 32 and the band margin from 3 to 7px, so the frame both
        // brightens and widens as it pulses.
        int alpha = 14 + (int) Math.round(wave * 18.0D);
        // Shifting alpha into the top byte and OR-ing the 24-bit color builds an ARGB value. The
        // purple bands are 5 alpha units fainter, with a floor of 8.
        int red = (alpha << 24) | 0x006a102a;
        int purple = (Math.max(8, alpha - 5) << 24) | 0x00421a57;
        int margin = 3 + (int) Math.round(wave * 4.0D);
        // The top and bottom bands span the full width, corners included. The left and right bands
        // fill only between them, from 4px above to 4px below the panel, so no area is drawn
        // twice.
        graphics.fill(panelX - 10 - margin,
                panelY - 10 - margin,
                panelX + panelW + 10 + margin,
                panelY - 4,
                purple);
        graphics.fill(panelX - 10 - margin,
                panelY + panelH + 4,
                panelX + panelW + 10 + margin,
                panelY + panelH + 10 + margin,
                red);
        graphics.fill(panelX - 10 - margin,
                panelY - 4,
                panelX - 4,
                panelY + panelH + 4,
                red);
        graphics.fill(panelX + panelW + 4,
                panelY - 4,
                panelX + panelW + 10 + margin,
                panelY + panelH + 4,
                purple);
    }

    private void drawHeader(
            GuiGraphicsExtractor graphics,
            Minecraft client) {
        Component title = Component.translatableWithFallback(
                "compoundvmod.cult.screen.title",
                "WHISPER COMMUNION");
        // The title is trimmed to the panel width minus 70px, then centred using the trimmed width
        // rather than the full title.
        String fittedTitle = trimToWidth(client,
                title.getString(), panelW - 70);
        int titleX = panelX + (panelW
                - client.font.width(fittedTitle)) / 2;
        graphics.text(client.font,
                Component.literal(fittedTitle),
                titleX,
                panelY + 12,
                TEXT,
                false);
        // The two divider rules leave a 28px gap centred on panelW / 2, where drawDrop paints the
        // drop.
        graphics.fill(panelX + 44, panelY + 29,
                panelX + panelW / 2 - 14, panelY + 30,
                BLOOD_DIM);
        graphics.fill(panelX + panelW / 2 + 14, panelY + 29,
                panelX + panelW - 44, panelY + 30,
                VEIL);
        drawDrop(graphics, panelX + panelW / 2, panelY + 26, BLOOD);
    }

    private void drawTask(
            GuiGraphicsExtractor graphics,
            Minecraft client) {
        int x = panelX + 18;
        int right = panelX + panelW - 18;
        int y = panelY + 48;
        // Looked up before the early returns but only used by the last two cases.
        CultTaskDefinition task = CultTaskDefinition.byId(
                state.activeTaskId());
        // The checks run from claimed to pending to available to no task. Each returns early, so
        // only one body is drawn, and availableAction tests the same order to choose the button.
        if (state.finalRitualClaimed()) {
            drawFitted(graphics, client, Component.translatableWithFallback(
                    "compoundvmod.cult.final.claimed.title",
                    "THE VEIN REMEMBERS"), x, y, right - x, BLOOD);
            drawWrapped(graphics, client,
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.claimed.description",
                            "The covenant is complete. "
                                    + "The cult was the road; "
                                    + "what entered your blood "
                                    + "is the consequence."),
                    x, y + 19, right - x, TEXT_DIM, 3);
            return;
        }

        if (state.finalRitualPending()) {
            drawFitted(graphics, client, Component.translatableWithFallback(
                    "compoundvmod.cult.final.pending.title",
                    "THE RED LITURGY"), x, y, right - x, BLOOD);
            drawWrapped(graphics, client,
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.pending.description",
                            "The Witnesses are drawing the vessel "
                                    + "through the veil. Remain close. "
                                    + "Do not interrupt their song."),
                    x, y + 19, right - x, TEXT, 3);
            drawLabelValue(graphics, client, x,
                    panelY + panelH - 76,
                    "compoundvmod.cult.final.pending.label",
                    "RITUAL STATE",
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.pending.value",
                            "The golden vessel is forming..."),
                    VEIL);
            return;
        }

        if (state.finalRitualAvailable()) {
            drawFitted(graphics, client, Component.translatableWithFallback(
                    "compoundvmod.cult.final.title",
                    "THE VEIN OF BLOOD"), x, y, right - x, BLOOD);
            drawWrapped(graphics, client,
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.description",
                            "Three Witnesses must gather beneath "
                                    + "the night. They will make "
                                    + "one golden vessel, and only one."),
                    x, y + 19, right - x, TEXT, 3);
            // Two rows, 101 and 76px above the panel bottom. They match the 25px spacing of the
            // task rows further down.
            drawLabelValue(graphics, client, x, panelY + panelH - 101,
                    "compoundvmod.cult.requirement",
                    "RITUAL CONDITION",
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.requirement",
                            "Night  |  3 living Witnesses within 12 blocks"),
                    VEIL);
            drawLabelValue(graphics, client, x, panelY + panelH - 76,
                    "compoundvmod.cult.reward",
                    "FORBIDDEN REWARD",
                    Component.translatableWithFallback(
                            "compoundvmod.cult.final.reward",
                            "Vein of Blood (unique)"),
                    BLOOD);
            return;
        }

        if (task == null) {
            drawFitted(graphics, client, Component.translatableWithFallback(
                            "compoundvmod.cult.no_task.title",
                            "THE CHORUS IS LISTENING"),
                    x, y, right - x, VEIL);
            drawWrapped(graphics, client,
                    Component.translatableWithFallback(
                            "compoundvmod.cult.no_task.description",
                            "This is not a bargain. Ask, and accept "
                                    + "whatever the ritual machine decides "
                                    + "it needs."),
                    x, y + 19, right - x, TEXT_DIM, 3);
            return;
        }

        Component category = Component.translatableWithFallback(
                task.category().translationKey(),
                task.category().fallbackName().toUpperCase());
        // The category title stops 8px before the progress bar, which is placed by the same width
        // formula. With panelW 470, the bar is min(118, max(48, 117)) = 117 wide and starts at
        // panelX + 335, so titleWidth is 335 - 18 - 8 = 309.
        int titleWidth = Math.max(42,
                progressXFor(right) - x - 8);
        drawFitted(graphics, client, category,
                x, y, titleWidth, VEIL);
        Component taskTitle = Component.translatableWithFallback(
                task.titleKey(), task.titleFallback());
        drawFitted(graphics, client, taskTitle,
                x, y + 15, right - x, TEXT);
        drawWrapped(graphics, client,
                Component.translatableWithFallback(
                        task.descriptionKey(),
                        task.descriptionFallback()),
                x, y + 32, right - x, TEXT_DIM, 3);

        // Rows are anchored to the panel bottom, not to the end of the wrapped description. The
        // description is capped at three lines to leave room for them.
        int infoY = panelY + panelH - 101;
        drawLabelValue(graphics, client, x, infoY,
                "compoundvmod.cult.requirement",
                "THE REQUEST",
                Component.translatableWithFallback(
                        task.requirementKey(),
                        task.requirementFallback()),
                VEIL);
        drawLabelValue(graphics, client, x, infoY + 25,
                "compoundvmod.cult.reward",
                "WHAT IT RETURNS",
                Component.translatableWithFallback(
                        task.rewardKey(),
                        task.rewardFallback()),
                BLOOD);

        // This formula must stay identical to progressXFor, or the category title will overlap the
        // bar.
        int progressW = Math.min(118, Math.max(48, panelW / 4));
        int progressX = right - progressW;
        int progressY = y + 3;
        graphics.fill(progressX - 1,
                progressY - 1,
                progressX + progressW + 1,
                progressY + 6,
                BLACK);
        graphics.fill(progressX,
                progressY,
                progressX + progressW,
                progressY + 5,
                0xff211b25);
        // A required count of zero or less leaves the bar empty instead of dividing by zero. The
        // ratio is clamped, so extra progress still fills exactly the bar. For progress 3 of 5 on
        // a 117-wide bar, round(117 × 0.6) = 70px.
        int fill = task.required() <= 0 ? 0 : Math.round(progressW
                * Mth.clamp(
                (float) state.taskProgress()
                        / (float) task.required(),
                0.0F,
                1.0F));
        // The bar turns to the blood color once progress reaches the required count, which is the
        // same test that makes availableAction offer the claim action.
        graphics.fill(progressX,
                progressY,
                progressX + fill,
                progressY + 5,
                state.taskProgress() >= task.required()
                        ? BLOOD : VEIL);
        Component count = Component.literal(
                state.taskProgress()
                        + " / "
                        + task.required());
        // The count is right-aligned to the bar's right edge and drawn 9px below it.
        graphics.text(client.font,
                count,
                progressX + progressW - client.font.width(count),
                progressY + 9,
                TEXT_DIM,
                false);
    }

    private void drawLabelValue(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            int x,
            int y,
            String labelKey,
            String labelFallback,
            Component value,
            int accent) {
        Component label = Component.translatableWithFallback(
                labelKey, labelFallback);
        int rowRight = panelX + panelW - 18;
        // The label column is half the row width, clamped between 50 and 122. The value starts
        // 10px after the column, not after the label text, so values line up across rows. With
        // panelW 470 and x at panelX + 18, the column is 122 and the value starts at x + 132 with
        // 302px available.
        int maximumLabelWidth = Math.max(50,
                Math.min(122, (rowRight - x) / 2));
        String fittedLabel = trimToWidth(client,
                label.getString(), maximumLabelWidth);
        graphics.text(client.font,
                Component.literal(fittedLabel),
                x,
                y,
                accent,
                false);
        int valueX = x + maximumLabelWidth + 10;
        int available = panelX + panelW - 18 - valueX;
        // The value always gets at least 30px, even on a narrow panel.
        String clipped = trimToWidth(client,
                value.getString(),
                Math.max(30, available));
        graphics.text(client.font,
                Component.literal(clipped),
                valueX,
                y,
                TEXT_DIM,
                false);
    }

    private void drawFavor(
            GuiGraphicsExtractor graphics,
            Minecraft client) {
        // The bar measures favor within the current stage, from its minimum favor to the next
        // stage's minimum. With minimums of 10 and 30 and favor 25, the ratio is 15 / 20 = 0.75.
        CultStage stage = CultStage.byOrdinal(
                state.stageOrdinal());
        CultStage next = stage.next();
        int x = panelX + 14;
        int y = panelY + panelH - 27;
        // The bar runs from the left inset to 18px before the action button, with a floor of 72.
        int w = Math.max(72, actionX - x - 18);
        int min = stage.minimumFavor();
        int max = stage == CultStage.CONSECRATED
                ? Math.max(min, state.favor())
                : next.minimumFavor();
        // The CONSECRATED stage always shows a full bar. In other stages, Math.max(1, …) keeps the
        // divisor positive if two stages share a minimum, and favor outside the range is clamped.
        float ratio = stage == CultStage.CONSECRATED
                ? 1.0F : Mth.clamp(
                (float) (state.favor() - min)
                        / (float) Math.max(1, max - min),
                0.0F,
                1.0F);

        Component stageName = Component.translatableWithFallback(
                stage.translationKey(), stage.fallbackName());
        // The stage name takes the left half and the favor detail is right-aligned in the right
        // half. Each is trimmed to the same half width, so they cannot meet.
        int halfWidth = Math.max(30, w / 2 - 4);
        drawFitted(graphics, client, stageName,
                x, y - 11, halfWidth, BLOOD);
        // The fallback text has the numbers built in, and the same numbers are also passed as
        // format arguments for translations that use them.
        Component detail = Component.translatableWithFallback(
                "compoundvmod.cult.favor_detail",
                state.favor() + " favor  |  "
                        + state.completedTasks() + " rites",
                state.favor(), state.completedTasks());
        String fittedDetail = trimToWidth(client,
                detail.getString(), halfWidth);
        graphics.text(client.font,
                Component.literal(fittedDetail),
                x + w - client.font.width(fittedDetail),
                y - 11,
                TEXT_DIM,
                false);
        graphics.fill(x - 1,
                y - 1,
                x + w + 1,
                y + 6,
                BLACK);
        graphics.fill(x,
                y,
                x + w,
                y + 5,
                0xff201920);
        graphics.fill(x,
                y,
                x + Math.round(w * ratio),
                y + 5,
                stage == CultStage.CONSECRATED
                        ? BLOOD : VEIL);
    }

    private void drawAction(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            int mouseX,
            int mouseY) {
        int action = availableAction();
        // The button is live only when there is an action and no request is in flight. The hover
        // test uses the same half-open rectangle as mouseClicked, so the highlight matches what a
        // click will hit.
        boolean enabled = action >= 0 && !awaitingServer;
        boolean hovered = enabled
                && mouseX >= actionX && mouseX < actionX + actionW
                && mouseY >= actionY && mouseY < actionY + actionH;
        // Nested ternaries pick one of three styles: grey when disabled, veil color when enabled,
        // and blood color when hovered.
        int border = enabled ? hovered ? BLOOD : VEIL : 0xff3b333c;
        int fill = enabled ? hovered ? 0xff351521 : 0xff21141e : 0xff171419;
        graphics.fill(actionX - 1,
                actionY - 1,
                actionX + actionW + 1,
                actionY + actionH + 1,
                border);
        graphics.fill(actionX,
                actionY,
                actionX + actionW,
                actionY + actionH,
                fill);
        Component label = actionLabel(action);
        int color = enabled ? TEXT : 0xff766c74;
        String fittedAction = trimToWidth(client,
                label.getString(), actionW - 12);
        graphics.text(client.font,
                Component.literal(fittedAction),
                actionX + (actionW
                        - client.font.width(fittedAction)) / 2,
                actionY + 6,
                color,
                false);

        // Server feedback is shown only when it is not blank. It sits 56px above the panel bottom,
        // over the inner panel and above the favor row.
        if (!state.feedback().isBlank()) {
            String clipped = trimToWidth(client,
                    state.feedback(),
                    panelW - 32);
            graphics.text(client.font,
                    Component.literal(clipped),
                    panelX + 16,
                    panelY + panelH - 56,
                    BLOOD,
                    false);
        }
    }

    /**
     * Action codes are -1 for none, 0 to request a task, 1 to claim a completed task, and 2 to
     * begin the final ritual. The checks follow the same order as drawTask.
     */
    private int availableAction() {
        if (state.finalRitualClaimed()
                || state.finalRitualPending()) {
            return -1;
        }
        if (state.finalRitualAvailable()) {
            return 2;
        }
        CultTaskDefinition task = CultTaskDefinition.byId(
                state.activeTaskId());
        if (task == null) {
            return 0;
        }
        // A task counts as complete when progress is at least the required count, so a task with
        // zero required is claimable at once.
        return state.taskProgress() >= task.required() ? 1 : -1;
    }

    private Component actionLabel(int action) {
        // The waiting text overrides every other label while a request is in flight.
        if (awaitingServer) {
            return Component.translatableWithFallback(
                    "compoundvmod.cult.action.wait",
                    "The Chorus answers...");
        }
        // Checked before the switch because pending gives action -1, which would otherwise fall to
        // the "not full" label.
        if (state.finalRitualPending()) {
            return Component.translatableWithFallback(
                    "compoundvmod.cult.action.ritual_pending",
                    "The vessel is forming");
        }
        return switch (action) {
            case 0 -> Component.translatableWithFallback(
                    "compoundvmod.cult.action.request",
                    "Receive the whisper");
            case 1 -> Component.translatableWithFallback(
                    "compoundvmod.cult.action.claim",
                    "Seal the request");
            case 2 -> Component.translatableWithFallback(
                    "compoundvmod.cult.action.final",
                    "Begin the Red Liturgy");
            default -> Component.translatableWithFallback(
                    "compoundvmod.cult.action.incomplete",
                    "The rite is not full");
        };
    }

    /**
     * Two L-shaped brackets, 17px long and 1px thick, sit inset 7px in the top corners. The left
     * one uses the dim blood color and the right one the veil color.
     */
    private void drawCornerSigils(GuiGraphicsExtractor graphics) {
        int pulse = BLOOD_DIM;
        graphics.fill(panelX + 7, panelY + 7,
                panelX + 24, panelY + 8, pulse);
        graphics.fill(panelX + 7, panelY + 7,
                panelX + 8, panelY + 24, pulse);
        graphics.fill(panelX + panelW - 24, panelY + 7,
                panelX + panelW - 7, panelY + 8, VEIL);
        graphics.fill(panelX + panelW - 8, panelY + 7,
                panelX + panelW - 7, panelY + 24, VEIL);
    }

    private static void drawDrop(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int color) {
        // Three overlapping rectangles around column x make the drop: a 1px stem from y-4, a 3px
        // middle from y-2, and a 5px base from y to y+4.
        graphics.fill(x, y - 4, x + 1, y + 5, color);
        graphics.fill(x - 2, y, x + 3, y + 4, color);
        graphics.fill(x - 1, y - 2, x + 2, y + 5, color);
    }

    private static void drawWrapped(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color,
            int maxLines) {
        // The text is wrapped greedily by words at 11px line spacing, and lines beyond maxLines
        // are dropped. Splitting on runs of whitespace means leading whitespace gives an empty
        // first word, which adds nothing to the line.
        String[] words = text.getString().split("\\s+");
        StringBuilder line = new StringBuilder();
        int lineIndex = 0;
        for (String word : words) {
            // A word wider than the whole line flushes the current line. The word is then cut into
            // the longest prefixes that fit, and each prefix except the last is drawn on its own
            // line.
            if (client.font.width(word) > maxWidth) {
                if (!line.isEmpty()) {
                    graphics.text(client.font,
                            Component.literal(line.toString()),
                            x,
                            y + lineIndex * 11,
                            color,
                            false);
                    lineIndex++;
                    line.setLength(0);
                    if (lineIndex >= maxLines) {
                        return;
                    }
                }

                String remaining = word;
                while (!remaining.isEmpty()
                        && lineIndex < maxLines) {
                    int take = remaining.length();
                    // At least one character is always taken, so a glyph wider than maxWidth still
                    // moves the loop forward instead of looping forever.
                    while (take > 1
                            && client.font.width(
                            remaining.substring(0, take))
                            > maxWidth) {
                        take--;
                    }
                    String part = remaining.substring(0, take);
                    remaining = remaining.substring(take);
                    // The last piece stays in the buffer so following words can join its line. For
                    // example, if four letters fit, "abcdefghij" draws "abcd" and "efgh", and "ij"
                    // waits for the next word.
                    if (remaining.isEmpty()) {
                        line.append(part);
                    } else {
                        graphics.text(client.font,
                                Component.literal(part),
                                x,
                                y + lineIndex * 11,
                                color,
                                false);
                        lineIndex++;
                    }
                }
                continue;
            }

            String candidate = line.isEmpty()
                    ? word : line + " " + word;
            // The width is checked only for a non-empty line, so the first word always goes onto
            // an empty line. Anything wider was already handled by the splitting branch above.
            if (!line.isEmpty()
                    && client.font.width(candidate) > maxWidth) {
                graphics.text(client.font,
                        Component.literal(line.toString()),
                        x,
                        y + lineIndex * 11,
                        color,
                        false);
                lineIndex++;
                line.setLength(0);
                if (lineIndex >= maxLines) {
                    return;
                }
                line.append(word);
            } else {
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
        }
        // Draws the last partial line unless the line limit was already reached.
        if (!line.isEmpty() && lineIndex < maxLines) {
            graphics.text(client.font,
                    Component.literal(line.toString()),
                    x,
                    y + lineIndex * 11,
                    color,
                    false);
        }
    }

    private static String trimToWidth(
            Minecraft client,
            String text,
            int maxWidth) {
        // The ellipsis is added only when the text overflows. Characters are then dropped from the
        // end until the prefix plus "..." fits.
        if (client.font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int end = text.length();
        while (end > 0
                && client.font.width(
                text.substring(0, end) + suffix)
                > maxWidth) {
            end--;
        }
        // If even "..." is too wide, end reaches 0 and the result is "..." alone, which can still
        // exceed maxWidth.
        return text.substring(0, Math.max(0, end)) + suffix;
    }

    /**
     * Returns the progress bar's left edge so drawTask can size the category title before the bar
     * is drawn.
     */
    private int progressXFor(int right) {
        int progressW = Math.min(118, Math.max(48, panelW / 4));
        return right - progressW;
    }

    private static void drawFitted(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color) {
        // getString flattens the component to plain text, so any style on it is dropped and only
        // the color argument applies.
        graphics.text(client.font,
                Component.literal(trimToWidth(
                        client, text.getString(), maxWidth)),
                x,
                y,
                color,
                false);
    }

    @Override
    public boolean mouseClicked(
            MouseButtonEvent event,
            boolean doubleClick) {
        // Layout runs again so the hit test uses the current geometry even if a resize happened
        // after the last frame.
        layout();
        // Only the left button counts, inside the same half-open rectangle that drawAction uses
        // for hover.
        if (event.button() == 0
                && event.x() >= actionX
                && event.x() < actionX + actionW
                && event.y() >= actionY
                && event.y() < actionY + actionH) {
            int action = availableAction();
            // Sends only when the client can send this payload type, and only while no request is
            // in flight. Otherwise the click falls through to the superclass.
            if (action >= 0
                    && !awaitingServer
                    && ClientPlayNetworking.canSend(
                    CultActionPayload.TYPE)) {
                // The flag is set before sending, so a second click arriving before the reply is
                // ignored. The payload carries the current state's witness id and task nonce.
                awaitingServer = true;
                ClientPlayNetworking.send(new CultActionPayload(
                        action,
                        state.witnessEntityId(),
                        state.taskNonce()));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
