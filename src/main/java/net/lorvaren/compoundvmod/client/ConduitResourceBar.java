/*
 * Draws a ten-icon resource row and, for neon, a stock strip above it, from pixel-art shapes
 * written as string grids. Shape.of turns each grid into horizontal runs, with colour runs for
 * painting and outline/inside runs for the empty slot. drawRow reads a
 * ConduitResourceHudState.Frame and converts its fractions into half-icon units. For each visible
 * icon it draws the empty slot over the unfilled columns, then the tinted face clipped to the
 * filled columns, then a faded ghost of recently lost units. Every pixel goes through HudPen.fill
 * as a one-row rectangle.
 */
package net.lorvaren.compoundvmod.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;

final class ConduitResourceBar {
    static final int ICONS = 10;
    static final int ICON = 9;
    static final int PITCH = 8;
    /**
     * Nine-pixel icons on an eight-pixel pitch overlap by one column: icon 9 starts at 0 and icon
     * 0 at 72, so the row spans 72 + 9 = 81 columns.
     */
    static final int WIDTH = 81;
    /**
     * Integer division gives 4, the column where a half-filled icon's painted right part starts.
     */
    private static final int HALF = ICON / 2;

    /**
     * Six ARGB colours picked by grid letter in color(); 'b' and any unlisted letter use base.
     */
    record Style(int outline, int base, int light, int shade, int core, int hot) {}

    /**
     * Columns from inclusive to exclusive within one grid row, all holding the character c.
     */
    private record Run(int row, int from, int to, char c) {}

    /**
     * The width is taken from the first row only.
     */
    private record Shape(Run[] paint, Run[] slot, int width) {
        static Shape of(String... rows) {
            List<Run> paint = new ArrayList<>();
            List<Run> slot = new ArrayList<>();
            // Each row is scanned twice: once grouping equal characters for painting, and once
            // grouping by slot kind for the empty background.
            for (int r = 0; r < rows.length; r++) {
                String row = rows[r];
                int c = 0;
                while (c < row.length()) {
                    char ch = row.charAt(c);
                    int end = c + 1;
                    while (end < row.length() && row.charAt(end) == ch) {
                        end++;
                    }
                    // Blank cells are never painted; for example "..ooo.oo." yields paint runs
                    // o[2,5) and o[6,8).
                    if (ch != '.') {
                        paint.add(new Run(r, c, end, ch));
                    }
                    c = end;
                }
                c = 0;
                while (c < row.length()) {
                    // Different letters of the same kind merge, so "ohhbo" gives slot runs
                    // outline[0,1), inside[1,4) and outline[4,5).
                    int kind = slotKind(row.charAt(c));
                    int end = c + 1;
                    while (end < row.length() && slotKind(row.charAt(end)) == kind) {
                        end++;
                    }
                    if (kind != 0) {
                        // outline cells and inside cells become separate slot runs
                        slot.add(new Run(r, c, end, kind == 1 ? 'o' : 'b'));
                    }
                    c = end;
                }
            }
            return new Shape(paint.toArray(Run[]::new), slot.toArray(Run[]::new), rows[0].length());
        }

        /**
         * Blank cells and the 'u'/'r' glitch cells get no slot background; 'o' is outline, and
         * every other letter is inside.
         */
        private static int slotKind(char c) {
            return c == '.' || c == 'u' || c == 'r' ? 0 : (c == 'o' ? 1 : 2);
        }
    }

    private static final Shape SMOKE = Shape.of(
            "..ooo.oo.",
            ".ohhbohho",
            "ohhbbbbbo",
            "ohbbbbbso",
            "obbbccbso",
            ".obcyycso",
            ".oobccso.",
            "...oooo..",
            ".........");

    private static final Shape NEON = Shape.of(
            "....o....",
            "...oyo...",
            "..ohyco..",
            ".ohhycso.",
            "ohhcyccso",
            ".obccsso.",
            "..obsso..",
            "...oso...",
            "....o....");

    /**
     * Three variants with 'u' and 'r' pixels outside the outline, drawn in the glitch colours;
     * shape() picks one per icon and tick.
     */
    private static final Shape[] VIDEO = {
            Shape.of(
                    ".oooooo..",
                    "uohhhbo..",
                    "uohycbo..",
                    "..ohcbsor",
                    "..obbssor",
                    "uobbsso..",
                    ".obssso..",
                    ".oooooo..",
                    "........."),
            Shape.of(
                    ".oooooo..",
                    ".ohhhbo..",
                    "..ohycbor",
                    "..ohcbsor",
                    "uobbbso..",
                    "uobbsso..",
                    ".obssso..",
                    ".oooooo..",
                    "........."),
            Shape.of(
                    ".oooooo..",
                    "uohhhbo..",
                    ".ohycbo..",
                    ".ohcbso..",
                    "uobbsso..",
                    "..obbssor",
                    "..obsssor",
                    ".oooooo..",
                    "........."),
    };

    private static final Shape CHARGE = Shape.of(
            "...o...",
            "..oyo..",
            ".ohyco.",
            "ohhycso",
            ".obcso.",
            "..oso..",
            "...o...");

    /**
     * Five columns wide; drawNeonStock can show half a rocket by painting from column 2.
     */
    private static final Shape ROCKET = Shape.of(
            "..o..",
            ".oyo.",
            "ohhso",
            "ohbso",
            "ohbso",
            "ossso",
            "o.c.o");

    /**
     * The empty slot colours keep partial alpha, so the background shows through.
     */
    private static final int EMPTY_OUTLINE = 0xC0000000;
    private static final int EMPTY_INSIDE = 0x48000000;
    private static final int FLASH_OUTLINE = 0xE0FFFFFF;
    private static final int GLITCH_CYAN = 0xFF3FE6FF;
    private static final int GLITCH_RED = 0xFFFF3B6B;
    private static final int HEAT = 0xFF5A3C;
    private static final int FOCUS = 0x78BDFF;
    /**
     * color() compares by identity with this instance, so glitch cells also come out white in a
     * ghost.
     */
    private static final Style GHOST = new Style(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFE8E8E8, 0xFFFFFFFF, 0xFFFFFFFF);

    private ConduitResourceBar() {
    }

    static Style smoke() {
        return new Style(0xFF1B1411, 0xFF8C8580, 0xFFD8D2CA, 0xFF55504C, 0xFFE36A2C, 0xFFFFD27A);
    }

    /**
     * The outline stays fixed, palette colours are forced opaque, and core is the primary colour
     * blended 55% toward white.
     */
    static Style neon(int karma) {
        KarmaPalette colors = KarmaPalette.neon(karma);
        return new Style(0xFF170A1F,
                0xFF000000 | colors.primary(),
                0xFF000000 | colors.highlight(),
                0xFF000000 | colors.secondary(),
                0xFF000000 | KarmaPalette.mix(colors.primary(), 0xFFFFFF, 0.55F),
                0xFFFFFFFF);
    }

    static Style video(int karma) {
        KarmaPalette colors = KarmaPalette.video(karma, KarmaRank.of(karma));
        return new Style(0xFF070A10,
                0xFF000000 | colors.primary(),
                0xFF000000 | colors.highlight(),
                0xFF000000 | colors.secondary(),
                0xFF000000 | KarmaPalette.mix(colors.highlight(), 0xFFFFFF, 0.5F),
                0xFFFFFFFF);
    }

    // each icon holds two units, so the row can end on a half icon
    static void drawRow(HudPen pen, int x, int y, ConduitResourceHudState.Frame state,
                        Style full, long tick, float overload, float heatBonus) {
        // Half-icon units from 0 to 20, taking the lower of displayed and actual. For example,
        // displayed 0.47 gives round(9.4) = 9: four full icons and a half.
        int shown = Math.round(Math.min(state.displayed(), state.actual()) * ICONS * 2);
        // The highest level a ghost should cover: the animated value while draining, or the held
        // loss top while it stays above actual.
        float drainHigh = Math.max(state.draining() ? state.displayed() : 0, state.lossFrom() > state.actual() ? state.lossFrom() : 0);
        int ghostTop = Math.max(shown, Math.round(drainHigh * ICONS * 2));
        // While a gain glows, units below gainFrom count as already lit and those above are fresh.
        int lit = state.gainGlow() > 0 ? Math.round(state.gainFrom() * ICONS * 2) : shown;
        // Icons appear from the right as entry grows; entry 0.35 gives ceil(3.5) = 4 icons,
        // indices 0 to 3.
        int visible = (int) Math.ceil(state.entry() * ICONS);
        float wave = state.wave();
        // Toggles every three ticks and drives the loss flash, the loss blink and the
        // full-overload flash.
        boolean flipOn = (tick / 3) % 2 == 0;
        boolean flashActive = state.lossFlash() > 0 && flipOn;
        // While the loss is held, the ghost alternates between 0.8 alpha and hidden; after that it
        // stays at a steady 0.5.
        float blink = state.lossBlinking() ? (flipOn ? 0.8F : 0) : 0.5F;
        boolean overloaded = overload >= 1.0F;
        // heat tints the whole face before the per-icon effects
        Style faceBase = heatBonus > 0 ? tint(full, HEAT, 0.7F * Math.min(1.0F, heatBonus)) : full;
        // brighten the row while the full pulse lasts
        if (state.fullPulse() > 0) {
            faceBase = tint(faceBase, 0xFFFFFF, 0.5F * state.fullPulse());
        }
        if (flashActive) {
            faceBase = new Style(FLASH_OUTLINE, faceBase.base(), faceBase.light(), faceBase.shade(),
                    faceBase.core(), faceBase.hot());
        }
        for (int i = 0; i < ICONS; i++) {
            if (i >= visible) {
                continue;
            }
            Shape shape = shape(state.source(), i, tick);
            // icon 0 sits at the right end
            int ix = x + WIDTH - ICON - i * PITCH;
            int iy = y;
            if (state.low() && !state.empty()) {
                // low but not empty: jitter by one pixel per tick
                iy += Math.floorMod(tick * 31 + i * 17, 3) - 1;
            }
            // The crest has a fractional position; only icons within half an icon of it rise 2 px.
            boolean waved = wave >= 0 && Math.abs(i - wave) < 0.5F;
            if (waved) {
                iy -= 2;
            }
            // For example, shown 9 gives icon 4 the value 1 (half) and icon 5 the value 0.
            int value = Math.clamp(shown - i * 2, 0, 2);
            int ghostValue = Math.clamp(ghostTop - i * 2, 0, 2);
            // Units of this icon above the lit level; value 2 with one unit lit gives fresh 1.
            int fresh = value - Math.clamp(lit - i * 2, 0, value);
            // Full icons need no slot columns, half icons show the slot on the left part, and
            // empty icons show it across the whole width.
            int from = value == 2 ? 0 : value == 1 ? HALF : shape.width();
            slot(pen, ix, iy, shape, 0, from, flashActive ? FLASH_OUTLINE : EMPTY_OUTLINE, EMPTY_INSIDE);
            if (value > 0) {
                Style face = faceBase;
                if (waved) {
                    face = tint(face, 0xFFFFFF, 0.35F);
                }
                if (fresh > 0) {
                    face = tint(face, 0xFFFFFF, 0.55F * state.gainGlow());
                }
                // Below full overload, only the first round(overload × 10) icons from the right
                // brighten; at 1 or more, every filled icon flashes with flipOn.
                if (overload > 0 && (overloaded ? flipOn : i < Math.round(overload * ICONS))) {
                    face = tint(face, 0xFFFFFF, 0.55F);
                }
                paint(pen, ix, iy, shape, face, from, shape.width(), 1.0F);
            }
            // units that were lost show as a ghost over the empty slot
            if (ghostValue > value && blink > 0) {
                // A half icon keeps its painted right part, so the ghost covers the left columns
                // up to HALF.
                if (value == 1) {
                    paint(pen, ix, iy, shape, GHOST, 0, HALF, blink);
                } else {
                    // With ghostValue 1 only the right half is ghosted, matching the side a half
                    // icon fills from.
                    paint(pen, ix, iy, shape, GHOST, ghostValue == 1 ? HALF : 0, shape.width(), blink);
                }
            }
        }
    }

    private static Shape shape(ConduitResourceHudState.Source source, int index, long tick) {
        return switch (source) {
            case NEON -> NEON;
            case VIDEO -> {
                // Since 7 ≡ 1 and 3 ≡ 0 mod 3, this is index mod 3, giving neighbouring icons
                // different variants.
                int variant = Math.floorMod(index * 7 + 3, 3);
                long group = tick / 37;
                // For the first three ticks of each 37-tick group, one icon picked by the group
                // shifts its variant by 1 or 2. For example, group 0 picks icon 5, and 2 + 1 →
                // variant 0.
                if (tick % 37 < 3 && Math.floorMod(group * 13 + 5, 10) == index) {
                    variant = (variant + 1 + (int) (group & 1)) % 3;
                }
                yield VIDEO[variant];
            }
            default -> SMOKE;
        };
    }

    // charges fill from the left end, rockets from the right end of the row above the bar
    static void drawNeonStock(HudPen pen, int x, int y, Style style, int rockets, int rocketCapacity,
                              int charges, int chargeCapacity, float ultimate, boolean focusing,
                              float focus, int mark, long tick) {
        // The stock row sits one pixel above the resource row.
        int rocketRow = y - ICON - 1;
        // At most four charge slots are drawn, however large the capacity.
        for (int i = 0; i < Math.min(4, chargeCapacity); i++) {
            int cx = x + i * PITCH;
            if (i < charges) {
                paint(pen, cx, rocketRow, CHARGE, style, 0, CHARGE.width(), 1.0F);
            } else {
                slot(pen, cx, rocketRow, CHARGE, 0, CHARGE.width(), EMPTY_OUTLINE, EMPTY_INSIDE);
            }
        }
        int capacity = Math.max(0, Math.min(16, rocketCapacity));
        if (capacity > 0) {
            // Above eight rockets, each rung stands for two. For example, capacity 12 gives six
            // rungs, and 5 rockets leave rung 2 with clamp(1, 0, 2) = 1, drawn half loaded.
            int perRung = capacity > 8 ? 2 : 1;
            int rungs = (capacity + perRung - 1) / perRung;
            for (int r = 0; r < rungs; r++) {
                // Rungs step leftward 6 px from the right edge.
                int rx = x + WIDTH - ROCKET.width() - r * 6;
                int loaded = Math.clamp(rockets - r * perRung, 0, perRung);
                // A partly loaded rung shows the slot on columns 0 and 1 and paints from column 2.
                int from = loaded == perRung ? 0 : (loaded > 0 ? 2 : ROCKET.width());
                slot(pen, rx, rocketRow, ROCKET, 0, from, EMPTY_OUTLINE, EMPTY_INSIDE);
                if (loaded > 0) {
                    paint(pen, rx, rocketRow, ROCKET, style, from, ROCKET.width(), 1.0F);
                }
            }
        }
        // thin gauge under the stock: focus while focusing, otherwise the ultimate
        int barY = y - 2;
        pen.fill(x, barY, x + WIDTH, barY + 1, 0x60000000);
        if (focusing) {
            // Focus grows from the left, while the ultimate below grows from the right.
            pen.fill(x, barY, x + Math.round(WIDTH * Math.clamp(focus, 0.0F, 1.0F)), barY + 1, 0xFF000000 | FOCUS);
        } else if (ultimate > 0) {
            boolean full = ultimate >= 1.0F;
            int lit = Math.round(WIDTH * Math.clamp(ultimate, 0.0F, 1.0F));
            pen.fill(x + WIDTH - lit, barY, x + WIDTH, barY + 1, full ? style.light() : style.shade());
            if (full) {
                // The glint moves 2 px left per tick over a WIDTH + 12 cycle. It starts past the
                // right edge, and the min/max clip it to the bar.
                int glint = x + WIDTH - Math.floorMod(tick * 2, WIDTH + 12) + 1;
                pen.fill(Math.max(x, glint), barY, Math.min(x + WIDTH, glint + 5), barY + 1, 0xFFFFFFFF);
            }
        }
        // finisher pips stack up the left edge in 4 px steps
        for (int i = 0; i < Math.min(4, mark); i++) {
            // The first pip sits at y + 6 and each next one 4 px higher; each is a 3×3 dark square
            // with a one-pixel hot centre.
            int my = y + ICON - 3 - i * 4;
            pen.fill(x - 5, my, x - 2, my + 3, EMPTY_OUTLINE);
            pen.fill(x - 4, my + 1, x - 3, my + 2, style.hot());
        }
    }

    /**
     * Clips every slot run to the column range fromColumn to toColumn; an empty range draws
     * nothing.
     */
    private static void slot(HudPen pen, int x, int y, Shape shape, int fromColumn, int toColumn,
                             int outline, int inside) {
        if (fromColumn >= toColumn) {
            return;
        }
        for (Run run : shape.slot()) {
            int a = Math.max(run.from(), fromColumn);
            int b = Math.min(run.to(), toColumn);
            if (a < b) {
                pen.fill(x + a, y + run.row(), x + b, y + run.row() + 1, run.c() == 'o' ? outline : inside);
            }
        }
    }

    /**
     * Uses the same clipping as slot(), but colours come from the grid letter and are faded by
     * alpha.
     */
    private static void paint(HudPen pen, int x, int y, Shape shape, Style style, int fromColumn, int toColumn,
                              float alpha) {
        if (fromColumn >= toColumn) {
            return;
        }
        for (Run run : shape.paint()) {
            int a = Math.max(run.from(), fromColumn);
            int b = Math.min(run.to(), toColumn);
            if (a < b) {
                pen.fill(x + a, y + run.row(), x + b, y + run.row() + 1,
                        fade(color(style, run.c()), alpha));
            }
        }
    }

    private static int color(Style style, char c) {
        return switch (c) {
            case 'o' -> style.outline();
            case 'h' -> style.light();
            case 's' -> style.shade();
            case 'c' -> style.core();
            case 'y' -> style.hot();
            case 'u' -> style == GHOST ? style.hot() : GLITCH_CYAN;
            case 'r' -> style == GHOST ? style.hot() : GLITCH_RED;
            default -> style.base();
        };
    }

    /**
     * The outline is left untouched, so tints never change the icon edges or the flash outline.
     */
    private static Style tint(Style style, int rgb, float amount) {
        return new Style(style.outline(), mix(style.base(), rgb, amount), mix(style.light(), rgb, amount),
                mix(style.shade(), rgb, amount), mix(style.core(), rgb, amount),
                mix(style.hot(), rgb, amount));
    }

    /**
     * The alpha byte is kept and only the RGB part is blended.
     */
    private static int mix(int argb, int rgb, float amount) {
        return (argb & 0xFF000000) | KarmaPalette.mix(argb & 0x00FFFFFF, rgb, amount);
    }

    private static int fade(int argb, float alpha) {
        // Scales the alpha byte alone; for example, 0xC0 = 192 at 0.5 becomes 96 = 0x60.
        return Math.round((argb >>> 24) * Math.clamp(alpha, 0.0F, 1.0F)) << 24 | (argb & 0x00FFFFFF);
    }
}
