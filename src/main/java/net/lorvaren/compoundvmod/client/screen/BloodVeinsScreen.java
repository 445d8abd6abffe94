/*
 * Draws a non-pausing, full-screen tree of twelve veins that branch out from a beating heart, and
 * sends a request to open a vein when the player left-clicks one that is ready and not yet open.
 * Each frame, extractRenderState sizes the panel, header and tree from the window. It then draws
 * each vessel from a node to its parent, the heart over them, the nodes, the branch labels and an
 * info card for the hovered node. Vein state is read fresh from BloodPathClientState on every
 * call. The screen keeps only the hovered index, the intro start time and a ready bitmask, which
 * detectAwakening compares between frames to animate a newly ready vessel. mouseClicked depends on
 * the hovered value left by the latest render pass.
 */
package net.lorvaren.compoundvmod.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.bloodpath.BloodHeartVisuals;
import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClient;
import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.BloodPathActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * A blood-red constellation of veins branching out from a beating heart.
 * Locked nodes remain visible but ghosted; ready veins pulse and can be clicked to open.
 */
public final class BloodVeinsScreen extends Screen {

    /**
     * Packed ARGB colours: the top byte is alpha, so PANEL and CARD_BACKGROUND are partly
     * see-through while the rest are opaque.
     */
    private static final int VOID = 0xFF030205;
    private static final int PANEL = 0xD80A050C;
    private static final int VEIL = 0xFF75437E;
    private static final int BLOOD = 0xFF9E213E;
    private static final int BLOOD_BRIGHT = 0xFFE25267;
    private static final int TEXT = 0xFFEDE2E4;
    private static final int DIM = 0xFF9B8994;
    private static final int LOCKED = 0xFF241720;
    private static final int CARD_BACKGROUND = 0xE20B060D;

    /**
     * x and y are offsets from the heart in units of the horizontal and vertical radius, with
     * negative y above it: HUNGER nodes lean left, PREDATOR nodes lean right and HEART nodes rise
     * straight up. Each index must equal its array position, because nodes are looked up as
     * NODES[hovered] and NODES[parent], and readyMask uses the index as a bit position.
     */
    private static final Node[] NODES = {
            new Node(0, -0.24f, 0.20f, "Bite", Branch.HUNGER),
            new Node(1, -0.43f, 0.38f, "Feast", Branch.HUNGER),
            new Node(2, -0.62f, 0.56f, "Devour", Branch.HUNGER),
            new Node(3, -0.78f, 0.75f, "Sanguine Swarm", Branch.HUNGER),
            new Node(4, 0.25f, 0.21f, "Curse Echo", Branch.PREDATOR),
            new Node(5, 0.45f, 0.39f, "The Chase", Branch.PREDATOR),
            new Node(6, 0.62f, 0.57f, "The Red Thread", Branch.PREDATOR),
            new Node(7, 0.78f, 0.75f, "Spreading", Branch.PREDATOR),
            new Node(8, 0.43f, 0.83f, "Blood Fervor", Branch.PREDATOR),
            new Node(9, 0, -0.55f, "Heartsight", Branch.HEART),
            new Node(10, 0, -0.82f, "Predator's Scent", Branch.HEART),
            new Node(11, 0, -1.05f, "Shared Form", Branch.HEART)
    };

    /**
     * Index of the node under the cursor in the last rendered frame, or -1; it is reset and
     * recomputed inside every render pass.
     */
    private int hovered = -1;
    /**
     * Start of the 850 ms intro during which nodes slide outward from the heart's centre.
     */
    private long openedAtNanos;
    private int lastReadyMask;
    /**
     * Index of the vessel currently replaying its growth, or -1; set by a click or by a vein that
     * has just become ready.
     */
    private int awakeningNode = -1;
    private long awakeningStartedNanos;

    public BloodVeinsScreen() {
        super(Component.translatableWithFallback("compoundvmod.blood_path.veins.title", "THE VEINS"));
        this.openedAtNanos = System.nanoTime();
        // Seeding the mask here means veins that are already ready when the screen opens do not
        // play the awakening animation.
        this.lastReadyMask = readyMask();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world ticking behind the screen.
        return false;
    }

    /**
     * Besides drawing, this pass recomputes hovered and advances the awakening state, so clicks
     * and animations depend on it running every frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        long nowNanos = System.nanoTime();
        double seconds = nowNanos / 1_000_000_000.0;
        // Intro progress is smoothstepped: 425 ms after opening, t is 0.5 and ease(0.5) is 0.5; it
        // reaches 1 at 850 ms and stays clamped there.
        float intro = ease(Mth.clamp((nowNanos - openedAtNanos) / 850_000_000.0f, 0, 1));
        // The heart speeds up with hunger: stage 0 beats at 52 bpm and stage 2 at 78.
        float bpm = 52 + BloodPathClientState.hungerStage() * 13;
        float pulse = BloodHeartVisuals.heartbeat(seconds, bpm);
        // Math.max(1, ...) prevents division by zero when maxBlood is 0, and the clamp keeps the
        // ring fill in 0..1 even if blood exceeds the maximum.
        float bloodRatio = Mth.clamp(BloodPathClientState.blood() / (float) Math.max(1, BloodPathClientState.maxBlood()), 0, 1);
        // This runs before the vessels are drawn so that drawVessel sees this frame's
        // awakeningNode.
        detectAwakening(nowNanos);

        graphics.fill(0, 0, width, height, VOID);
        drawAtmosphere(graphics, seconds, pulse);

        // The margin scales with the smaller side of the window, e.g. 480 / 24 = 20 on a 854x480
        // window, clamped to 10..28.
        int margin = Mth.clamp(Math.min(width, height) / 24, 10, 28);
        int panelX = margin;
        int panelY = margin;
        int panelW = Math.max(1, width - margin * 2);
        int panelH = Math.max(1, height - margin * 2);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        drawFrame(graphics, panelX, panelY, panelW, panelH, pulse);
        int headerY = panelY + 10;
        int headerTextWidth = Math.max(1, panelW - 24);
        String fittedTitle = fit(client, title.getString(), headerTextWidth);
        graphics.centeredText(client.font, fittedTitle, width / 2, headerY, TEXT);
        Component hint = Component.translatableWithFallback(
                "compoundvmod.blood_path.veins.hint",
                "Your body remembers. Ready veins pulse; click to let them open."
        );
        int hintMax = Math.max(24, panelW - 32);
        List<FormattedCharSequence> hintLines = client.font.split(hint, hintMax);
        // Hint lines shrink with panel height: two lines at 205 px or more, one line from 164 to
        // 204 px, and none below that.
        int hintLineLimit = panelH >= 205 ? 2 : panelH >= 164 ? 1 : 0;
        int visibleHintLines = Math.min(hintLineLimit, hintLines.size());
        int lineStep = client.font.lineHeight + 1;
        int hintY = headerY + client.font.lineHeight + 5;
        for (int i = 0; i < visibleHintLines; i++) {
            graphics.centeredText(client.font, hintLines.get(i), width / 2, hintY + i * lineStep, DIM);
        }

        // headerBottom is the lowest pixel of the header; the tree top and the info card's upper
        // limit are both placed below it.
        int headerBottom = visibleHintLines == 0
                ? headerY + client.font.lineHeight + 4
                : hintY + visibleHintLines * lineStep + 2;
        // The full title and hint are offered as a tooltip only when fit truncated the title or
        // some hint lines were dropped, and only while the mouse is within the header band.
        boolean headerClipped = !fittedTitle.equals(title.getString()) || visibleHintLines < hintLines.size();
        if (headerClipped && mouseY >= panelY && mouseY <= headerBottom) {
            int tooltipWidth = Math.max(64, Math.min(300, width - 24));
            List<FormattedCharSequence> tooltip = new ArrayList<>();
            tooltip.addAll(client.font.split(title, tooltipWidth));
            tooltip.addAll(client.font.split(hint, tooltipWidth));
            graphics.setTooltipForNextFrame(client.font, tooltip, mouseX, mouseY);
        }

        // Small panels use a thinner bottom strip, leaving more height for the tree.
        int bottomInset = panelH < 190 ? 18 : 28;
        int cx = width / 2;
        int treeTop = headerBottom + 19;
        int treeBottom = Math.max(treeTop + 34, panelY + panelH - bottomInset);
        int availableTreeHeight = Math.max(34, treeBottom - treeTop);
        // The factor 1.88 equals 1.05 + 0.83, the span between the topmost node (y -1.05) and the
        // lowest (y 0.83). For example, 376 px available gives radius 200 and cy = treeTop + 210,
        // so at full intro Shared Form lands on treeTop and Blood Fervor lands 166 px below cy, at
        // treeBottom.
        int verticalRadius = Math.max(18, Math.min(210, (int) Math.floor(availableTreeHeight / 1.88f)));
        int cy = treeTop + Math.round(verticalRadius * 1.05f);
        // With a panel 800 px wide, 400 - 36 = 364 is clamped to 310, so the outermost nodes (x
        // ±0.78) sit about 242 px from centre.
        int horizontalRadius = Math.max(38, Math.min(310, panelW / 2 - 36));
        hovered = -1;
        // Vessels are drawn first so the heart and nodes paint over their ends. Root nodes with no
        // parent connect to the heart's centre.
        for (Node node : NODES) {
            int nx = nodeX(cx, horizontalRadius, node, intro);
            int ny = nodeY(cy, verticalRadius, node, intro);
            int parent = parent(node.index());
            int px = parent < 0 ? cx : nodeX(cx, horizontalRadius, NODES[parent], intro);
            int py = parent < 0 ? cy : nodeY(cy, verticalRadius, NODES[parent], intro);
            drawVessel(graphics, px, py, nx, ny, node.index(), pulse, seconds);
        }

        // The heart is one seventeenth of the panel's shorter side, clamped to 15..27 px; its
        // blood ring sits 11 px further out.
        int heartSize = Math.max(15, Math.min(27, Math.min(panelW, panelH) / 17));
        BloodHeartVisuals.drawBloodRing(graphics, cx, cy, heartSize + 11, bloodRatio, pulse, 0xBB261822, BLOOD, BLOOD_BRIGHT);
        BloodHeartVisuals.drawHeart(graphics, cx, cy, heartSize, pulse, 0xFF260711, BloodHeartVisuals.blend(BLOOD, BLOOD_BRIGHT, pulse), 0xFFFFB8C0);

        // Node names are drawn for every node only on wide panels; otherwise only the hovered
        // node's name appears.
        boolean showLabels = panelW >= 600;
        for (Node node : NODES) {
            int nx = nodeX(cx, horizontalRadius, node, intro);
            int ny = nodeY(cy, verticalRadius, node, intro);
            // The hit box is larger on narrow panels. Where boxes overlap, the later node in NODES
            // wins because each later hit overwrites hovered.
            int hit = panelW < 420 ? 14 : 11;
            if (Math.abs(mouseX - nx) <= hit && Math.abs(mouseY - ny) <= hit) {
                hovered = node.index();
            }
            drawNode(graphics, client, node, nx, ny, pulse, hovered == node.index(), showLabels);
        }

        drawBranchLabels(graphics, client, panelX, panelY, panelW, panelH);
        if (hovered >= 0) {
            drawInfoCard(graphics, client, NODES[hovered], panelX, panelY, panelW, panelH, headerBottom, mouseX, mouseY);
        }
    }

    /**
     * The border glow is made of ten nested rectangular bands, each one tenth of thickness wide.
     * The squared fade gives the outermost band an alpha of 30..56 depending on the pulse, and the
     * innermost band an alpha of zero.
     */
    private void drawAtmosphere(GuiGraphicsExtractor graphics, double seconds, float pulse) {
        int thickness = Math.max(14, Math.min(width, height) / 10);
        int bands = 10;
        for (int i = 0; i < bands; i++) {
            int near = i * thickness / bands;
            int far = (i + 1) * thickness / bands;
            // With integer division, a band can come out zero pixels wide; such bands are skipped.
            if (far <= near) {
                continue;
            }
            float fade = 1 - i / (float) (bands - 1);
            int alpha = Math.round((30 + pulse * 26) * fade * fade);
            // Nearly invisible bands are skipped rather than filled.
            if (alpha <= 1) {
                continue;
            }
            int color = (alpha << 24) | ((i & 1) == 0 ? 0x4A1338 : 0x260B24);
            // Each band is drawn with four fills: top, bottom, left and right. The side fills run
            // between the top and bottom strips so the corners are not painted twice.
            graphics.fill(near, near, width - near, far, color);
            graphics.fill(near, height - far, width - near, height - near, color);
            graphics.fill(near, far, far, height - far, color);
            graphics.fill(width - far, far, width - near, height - far, color);
        }
        // With reduced motion enabled, the drifting motes are left out; the static border bands
        // are still drawn.
        if (net.lorvaren.compoundvmod.config.ClientPresentationConfig.get().reducedMotion()) {
            return;
        }
        int motes = "high".equals(net.lorvaren.compoundvmod.config.ClientPresentationConfig.get().value("visuals.vfx_quality")) ? 32 : 18;
        for (int i = 0; i < motes; i++) {
            // Each mote's position comes from its index and the clock, drifting a few pixels per
            // second and wrapping with floorMod. Math.max(1, ...) prevents a modulo by zero on an
            // empty window.
            int x = Math.floorMod((int) (i * 97L + seconds * (7 + (i % 4))), Math.max(1, width));
            int y = Math.floorMod((int) (i * 53L + seconds * (3 + (i % 3))), Math.max(1, height));
            int alpha = 20 + (i % 4) * 8;
            graphics.fill(x, y, x + 1, y + 1, (alpha << 24) | (i % 3 == 0 ? 0x8B204A : 0x542359));
        }
    }

    /**
     * Draws a 1 px border around the panel, plus 2 px accents at the two top corners that glow
     * toward bright blood on each heartbeat.
     */
    private void drawFrame(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float pulse) {
        int accent = BloodHeartVisuals.blend(VEIL, BLOOD_BRIGHT, pulse * 0.55f);
        graphics.fill(x, y, x + w, y + 1, 0xB878466B);
        graphics.fill(x, y + h - 1, x + w, y + h, 0x8641213C);
        graphics.fill(x, y, x + 1, y + h, 0xA0603158);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xA0603158);
        int corner = Math.min(28, Math.min(w, h) / 6);
        graphics.fill(x, y, x + corner, y + 2, accent);
        graphics.fill(x + w - corner, y, x + w, y + 2, accent);
    }

    /**
     * Draws the vessel from the parent point (x1, y1) to the child point (x2, y2) as a curved
     * polyline. Opened veins are thicker and carry a moving bead; ready veins pulse; locked veins
     * stay a dim fixed colour.
     */
    private void drawVessel(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int index, float pulse, double seconds) {
        boolean opened = BloodPathClientState.veinOpened(index);
        boolean ready = BloodPathClientState.veinReady(index);
        int color = opened
                ? BloodHeartVisuals.blend(BLOOD, BLOOD_BRIGHT, pulse * 0.55f)
                : ready ? BloodHeartVisuals.blend(LOCKED, VEIL, pulse) : LOCKED;
        // For the awakening vessel, progress rises from 0 to 1 over 850 ms. The loop below draws
        // only that fraction of the segments, so the vessel grows outward from the parent.
        float awakening = index == awakeningNode
                ? Mth.clamp((System.nanoTime() - awakeningStartedNanos) / 850_000_000.0f, 0, 1)
                : 1;
        // The curve uses about one segment per 4 px along the longer axis, with at least 5; a 60
        // px span gives 15 segments.
        int steps = Math.max(5, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4);
        int previousX = x1;
        int previousY = y1;
        for (int i = 1; i <= Math.round(steps * awakening); i++) {
            float t = i / (float) steps;
            // The bend is a sine arch that is zero at both ends and peaks mid-vessel at 6, 8 or 10
            // px, depending on index % 3. It bows toward the side the child lies on.
            float bend = Mth.sin(t * Mth.PI) * (x2 >= x1 ? 1 : -1) * (6 + (index % 3) * 2);
            // This time-based sway is stronger on opened veins (1.4 px) than on the others (0.5
            // px), and the index shifts its phase so vessels don't move in step.
            float living = Mth.sin((float) seconds * 1.9f + index + t * 8) * (opened ? 1.4f : 0.5f);
            int x = Math.round(Mth.lerp(t, x1, x2) + bend + living);
            int y = Math.round(Mth.lerp(t, y1, y2));
            BloodHeartVisuals.drawLine(graphics, previousX, previousY, x, y, color, opened ? 2 : 1);
            previousX = x;
            previousY = y;
        }
        if (opened) {
            // The bead travels the straight chord at 0.42 trips per second, about 2.4 s per pass,
            // and each index is offset by 0.17 so beads are staggered.
            float flow = fract((float) seconds * 0.42f + index * 0.17f);
            int fx = Math.round(Mth.lerp(flow, x1, x2));
            int fy = Math.round(Mth.lerp(flow, y1, y2));
            graphics.fill(fx - 1, fy - 1, fx + 2, fy + 2, 0xFFFFA1B1);
        }
    }

    /**
     * Draws the node's layers back to front: a ready halo, a hover ring, a dark outline, the
     * coloured body, and a highlight if opened. Optionally it also draws the name.
     */
    private void drawNode(GuiGraphicsExtractor graphics, Minecraft client, Node node, int x, int y, float pulse, boolean isHovered, boolean showLabels) {
        boolean opened = BloodPathClientState.veinOpened(node.index());
        boolean ready = BloodPathClientState.veinReady(node.index());
        // Opened nodes are 7 px, ready ones swell from 6 to 8 px with the pulse, and locked ones
        // are 5 px.
        int radius = opened ? 7 : ready ? Math.round(6 + pulse * 2) : 5;
        int color = opened ? BLOOD_BRIGHT : ready ? BloodHeartVisuals.blend(VEIL, BLOOD, pulse) : LOCKED;
        int cut = Math.max(2, radius / 3);
        if (ready && !opened) {
            // The halo alpha rises from 48 to 112 with the pulse; it is shown only for ready veins
            // that are not yet open.
            int halo = Math.round(48 + 64 * pulse);
            plate(graphics, x - radius - 5, y - radius - 5, x + radius + 6, y + radius + 6,
                    (halo << 24) | 0x75437E, cut + 4);
        }
        if (isHovered) {
            plate(graphics, x - radius - 3, y - radius - 3, x + radius + 4, y + radius + 4, 0xCCF3D8E4, cut + 2);
        }
        plate(graphics, x - radius - 1, y - radius - 1, x + radius + 2, y + radius + 2, 0xFF10070D, cut + 1);
        plate(graphics, x - radius, y - radius, x + radius + 1, y + radius + 1, color, cut);
        if (opened) {
            graphics.fillGradient(x - radius + 2, y - radius + 2, x + radius - 1, y + radius - 1, 0x66FFFFFF, 0);
            graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFFFFC0CB);
        }

        if (showLabels || isHovered) {
            Component name = node.title();
            int max = Math.max(44, Math.min(115, width / 7));
            String fitted = fit(client, name.getString(), max);
            int nameWidth = client.font.width(fitted);
            // HUNGER names end 11 px left of the node, PREDATOR names start 11 px right of it, and
            // HEART names are centred 16 px above. The clamp below keeps each name at least 7 px
            // inside the screen.
            int nameX = node.branch() == Branch.HUNGER
                    ? x - nameWidth - 11
                    : node.branch() == Branch.PREDATOR ? x + 11 : x - nameWidth / 2;
            int nameY = node.branch() == Branch.HEART ? y - 16 : y - 4;
            graphics.text(client.font, fitted, Mth.clamp(nameX, 7, Math.max(7, width - nameWidth - 7)), nameY,
                    opened ? TEXT : ready ? 0xFFD1B5CB : DIM, false);
        }
    }

    /**
     * Builds a card with heading, description and control lines, fitted into the space between the
     * header and the panel bottom. The card is bottom-aligned, and its complete text goes to a
     * tooltip if anything was cut.
     */
    private void drawInfoCard(GuiGraphicsExtractor graphics, Minecraft client, Node node,
                              int panelX, int panelY, int panelW, int panelH, int headerBottom, int mouseX, int mouseY) {
        int maxW = Math.max(1, Math.min(390, panelW - 8));
        int textW = Math.max(1, maxW - 18);
        Component heading = Component.empty()
                .append(node.title())
                .append("  •  ")
                .append(status(node.index()));
        List<FormattedCharSequence> headingLines = client.font.split(heading, textW);
        Component description = node.description();
        List<FormattedCharSequence> descriptionLines = client.font.split(description, textW);
        Component remappedControl = BloodPathClient.controlHintForVein(node.index());
        // A non-blank control text from BloodPathClient replaces the node's own translated control
        // text.
        Component controlValue = remappedControl.getString().isBlank()
                ? node.control()
                : remappedControl;
        Component control = Component.translatableWithFallback(
                "compoundvmod.blood_path.veins.controls",
                "CONTROL: %s",
                controlValue
        );
        List<FormattedCharSequence> controlLines = client.font.split(control, textW);
        int lineStep = client.font.lineHeight + 1;
        int cardTopLimit = Math.max(panelY + 4, headerBottom + 3);
        int cardBottomLimit = panelY + panelH - 7;
        int availableCardHeight = Math.max(22, cardBottomLimit - cardTopLimit);
        // 18 px are kept for padding; the rest is divided into text lines of lineStep height, with
        // at least one line.
        int maximumLines = Math.max(1, (availableCardHeight - 18) / lineStep);
        // Lines are shared out in order: up to two heading lines, one reserved control line, the
        // description, then any leftover control lines. Example: 5 lines, 2-line heading, 4-line
        // description, 2-line control gives heading 2, control 1, description 2 and remaining 0,
        // so description and control are both cut.
        int headingCount = Math.min(Math.min(2, headingLines.size()), maximumLines);
        int remaining = maximumLines - headingCount;
        int controlCount = remaining > 0 ? Math.min(1, controlLines.size()) : 0;
        int descriptionCount = Math.min(descriptionLines.size(), Math.max(0, remaining - controlCount));
        remaining -= descriptionCount + controlCount;
        if (remaining > 0) {
            controlCount += Math.min(remaining, Math.max(0, controlLines.size() - controlCount));
        }
        int totalLines = headingCount + descriptionCount + controlCount;
        int cardH = 18 + totalLines * lineStep;
        int x = panelX + (panelW - maxW) / 2;
        // The card sits as low as the bottom limit allows but never rises above cardTopLimit.
        int y = Math.max(cardTopLimit, cardBottomLimit - cardH);
        graphics.fill(x, y, x + maxW, y + cardH, CARD_BACKGROUND);
        graphics.fill(x, y, x + maxW, y + 1, node.branch() == Branch.HUNGER ? BLOOD : VEIL);
        int lineY = y + 7;
        for (int i = 0; i < headingCount; i++, lineY += lineStep) {
            graphics.centeredText(client.font, headingLines.get(i), x + maxW / 2, lineY, TEXT);
            // When a section is cut short, its last visible line ends with an ellipsis.
            if (i == headingCount - 1 && headingCount < headingLines.size()) {
                drawEllipsis(graphics, client, x + 9, lineY, textW, TEXT);
            }
        }
        for (int i = 0; i < descriptionCount; i++, lineY += lineStep) {
            graphics.text(client.font, descriptionLines.get(i), x + 9, lineY, DIM, false);
            if (i == descriptionCount - 1 && descriptionCount < descriptionLines.size()) {
                drawEllipsis(graphics, client, x + 9, lineY, textW, DIM);
            }
        }
        for (int i = 0; i < controlCount; i++, lineY += lineStep) {
            int color = node.branch() == Branch.HUNGER ? BLOOD_BRIGHT : 0xFFD5A4DB;
            graphics.text(client.font, controlLines.get(i), x + 9, lineY, color, false);
            if (i == controlCount - 1 && controlCount < controlLines.size()) {
                drawEllipsis(graphics, client, x + 9, lineY, textW, color);
            }
        }
        boolean clipped = headingCount < headingLines.size()
                || descriptionCount < descriptionLines.size()
                || controlCount < controlLines.size();
        if (clipped) {
            int tooltipWidth = Math.max(64, Math.min(300, width - 24));
            List<FormattedCharSequence> tooltip = new ArrayList<>();
            tooltip.addAll(client.font.split(heading, tooltipWidth));
            tooltip.addAll(client.font.split(description, tooltipWidth));
            tooltip.addAll(client.font.split(control, tooltipWidth));
            graphics.setTooltipForNextFrame(client.font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Covers the right end of an already drawn line with the card colour, starting 2 px before the
     * suffix, and draws "…" flush right. If the suffix is wider than the text area, nothing is
     * drawn.
     */
    private void drawEllipsis(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, int textWidth, int color) {
        String suffix = "…";
        int suffixWidth = client.font.width(suffix);
        if (suffixWidth > textWidth) {
            return;
        }
        int suffixX = x + Math.max(0, textWidth - suffixWidth);
        int max = Math.max(x, suffixX - 2);
        graphics.fill(max, y, x + textWidth, y + client.font.lineHeight, CARD_BACKGROUND);
        graphics.text(client.font, suffix, suffixX, y, color, false);
    }

    /**
     * The HUNGER and PREDATOR labels sit in the bottom corners and are shown only on panels at
     * least 360x210. Each is fitted to just under half the panel width.
     */
    private void drawBranchLabels(GuiGraphicsExtractor graphics, Minecraft client, int panelX, int panelY, int panelW, int panelH) {
        if (panelW < 360 || panelH < 210) {
            return;
        }
        Component hunger = Component.translatableWithFallback("compoundvmod.blood_path.veins.branch.hunger", "HUNGER");
        Component predator = Component.translatableWithFallback("compoundvmod.blood_path.veins.branch.predator", "PREDATOR");
        int branchWidth = Math.max(1, panelW / 2 - 18);
        String hungerText = fit(client, hunger.getString(), branchWidth);
        String predatorText = fit(client, predator.getString(), branchWidth);
        graphics.text(client.font, hungerText, panelX + 10, panelY + panelH - 14, BLOOD, false);
        graphics.text(client.font, predatorText, panelX + panelW - client.font.width(predatorText) - 10,
                panelY + panelH - 14, VEIL, false);
    }

    /**
     * The click uses the hovered value from the last rendered frame. canSend stops the request
     * when the connection has no channel for the payload. The growth animation starts right away,
     * without waiting for the server to change the vein's state.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && hovered >= 0
                && BloodPathClientState.veinReady(hovered)
                && !BloodPathClientState.veinOpened(hovered)
                && ClientPlayNetworking.canSend(BloodPathActionPayload.TYPE)) {
            // Vein open actions start at action id 16.
            ClientPlayNetworking.send(new BloodPathActionPayload(16 + hovered));
            // For example, clicking node 3 sends action 19 and replays node 3's growth.
            awakeningNode = hovered;
            awakeningStartedNanos = System.nanoTime();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (net.lorvaren.compoundvmod.client.bloodpath.BloodPathClient.matchesVeinsKey(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * current & ~lastReadyMask keeps only the bits that turned on since the last frame; if several
     * turn on at once, the lowest index animates. Example: 0b0011 followed by 0b0111 gives 0b0100,
     * so node 2 grows. The animation is cleared after 1.15 s, after the 850 ms growth has
     * finished.
     */
    private void detectAwakening(long nowNanos) {
        int current = readyMask();
        int appeared = current & ~lastReadyMask;
        if (appeared != 0) {
            awakeningNode = Integer.numberOfTrailingZeros(appeared);
            awakeningStartedNanos = nowNanos;
        }
        lastReadyMask = current;
        if (awakeningNode >= 0 && nowNanos - awakeningStartedNanos > 1_150_000_000L) {
            awakeningNode = -1;
        }
    }

    /**
     * Bit i is set when vein i is ready, for every node in NODES.
     */
    private int readyMask() {
        int mask = 0;
        for (Node node : NODES) {
            if (BloodPathClientState.veinReady(node.index())) {
                mask |= 1 << node.index();
            }
        }
        return mask;
    }

    /**
     * Node positions scale with the intro progress, so at intro 0 every node sits on the heart's
     * centre and moves out to its full offset by 850 ms.
     */
    private static int nodeX(int cx, int radius, Node node, float intro) {
        return cx + Math.round(node.x() * radius * intro);
    }

    private static int nodeY(int cy, int radius, Node node, float intro) {
        return cy + Math.round(node.y() * radius * intro);
    }

    /**
     * Tree edges: nodes 0, 4 and 9 are roots attached to the heart, 1 to 3 and 5 to 7 each chain
     * to the previous index, 8 branches off 6, and 10 and 11 continue the HEART line.
     */
    private static int parent(int index) {
        return switch (index) {
            case 1, 2, 3 -> index - 1;
            case 5, 6, 7 -> index - 1;
            case 8 -> 6;
            case 10 -> 9;
            case 11 -> 10;
            default -> -1;
        };
    }

    /**
     * Opened takes priority over ready, so a vein that reports both is shown as living.
     */
    private static Component status(int index) {
        if (BloodPathClientState.veinOpened(index)) {
            return Component.translatableWithFallback("compoundvmod.blood_path.veins.status.living", "living");
        }
        if (BloodPathClientState.veinReady(index)) {
            return Component.translatableWithFallback("compoundvmod.blood_path.veins.status.ready", "ready to awaken");
        }
        return Component.translatableWithFallback("compoundvmod.blood_path.veins.status.dormant", "dormant — behavior has not awakened it");
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops trailing characters one at a time
     * until the remainder plus "…" fits; if no character fits, it returns the ellipsis alone, and
     * it returns an empty string when even "…" is too wide or maxWidth is not positive.
     */
    private static String fit(Minecraft client, String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (client.font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "…";
        if (client.font.width(suffix) > maxWidth) {
            return "";
        }
        int end = text.length();
        while (end > 0 && client.font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * Fills an octagon-like plate from three rectangles: a top strip, a full-height middle band
     * and a bottom strip, each inset by the chamfer. The chamfer is clamped to half the shorter
     * side; a zero chamfer gives a plain rectangle.
     */
    private static void plate(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int colour, int cut) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int chamfer = Mth.clamp(cut, 0, Math.min((x1 - x0) / 2, (y1 - y0) / 2));
        if (chamfer <= 0) {
            graphics.fill(x0, y0, x1, y1, colour);
            return;
        }
        graphics.fill(x0 + chamfer, y0, x1 - chamfer, y0 + chamfer, colour);
        graphics.fill(x0, y0 + chamfer, x1, y1 - chamfer, colour);
        graphics.fill(x0 + chamfer, y1 - chamfer, x1 - chamfer, y1, colour);
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float ease(float t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Subtracting the floor keeps the result in 0..1 for negative inputs too, e.g. -0.25 becomes
     * 0.75.
     */
    private static float fract(float value) {
        return value - Mth.floor(value);
    }

    private enum Branch {
        HUNGER, PREDATOR, HEART
    }

    /**
     * name is the fallback text, used when no translation exists for the vein's title key.
     */
    private record Node(int index, float x, float y, String name, Branch branch) {

        Component title() {
            // Each index maps to its own title key; an index outside 0..11 falls back to the
            // unknown key.
            String key = switch (index) {
                case 0 -> "compoundvmod.blood_path.vein.bite";
                case 1 -> "compoundvmod.blood_path.vein.feast";
                case 2 -> "compoundvmod.blood_path.vein.devour";
                case 3 -> "compoundvmod.blood_path.vein.sanguine_swarm";
                case 4 -> "compoundvmod.blood_path.vein.curse_echo";
                case 5 -> "compoundvmod.blood_path.vein.chase";
                case 6 -> "compoundvmod.blood_path.vein.red_thread";
                case 7 -> "compoundvmod.blood_path.vein.spreading";
                case 8 -> "compoundvmod.blood_path.vein.blood_fervor";
                case 9 -> "compoundvmod.blood_path.vein.heartsight";
                case 10 -> "compoundvmod.blood_path.vein.predators_scent";
                case 11 -> "compoundvmod.blood_path.vein.shared_form";
                default -> "compoundvmod.blood_path.vein.unknown";
            };
            return Component.translatableWithFallback(key, name);
        }

        /**
         * The translation key is built from the same per-index suffix; if it is missing, a generic
         * sentence is shown.
         */
        Component description() {
            String suffix = switch (index) {
                case 0 -> "bite";
                case 1 -> "feast";
                case 2 -> "devour";
                case 3 -> "sanguine_swarm";
                case 4 -> "curse_echo";
                case 5 -> "chase";
                case 6 -> "red_thread";
                case 7 -> "spreading";
                case 8 -> "blood_fervor";
                case 9 -> "heartsight";
                case 10 -> "predators_scent";
                case 11 -> "shared_form";
                default -> "unknown";
            };
            return Component.translatableWithFallback(
                    "compoundvmod.blood_path.vein." + suffix + ".description",
                    "This vein has no description."
            );
        }

        /**
         * The control text falls back to "Passive" and is shown only when BloodPathClient supplies
         * no non-blank remapped hint.
         */
        Component control() {
            String suffix = switch (index) {
                case 0 -> "bite";
                case 1 -> "feast";
                case 2 -> "devour";
                case 3 -> "sanguine_swarm";
                case 4 -> "curse_echo";
                case 5 -> "chase";
                case 6 -> "red_thread";
                case 7 -> "spreading";
                case 8 -> "blood_fervor";
                case 9 -> "heartsight";
                case 10 -> "predators_scent";
                case 11 -> "shared_form";
                default -> "unknown";
            };
            return Component.translatableWithFallback(
                    "compoundvmod.blood_path.vein." + suffix + ".control",
                    "Passive"
            );
        }
    }
}
