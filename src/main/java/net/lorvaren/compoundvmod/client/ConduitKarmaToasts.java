/*
 * Keeps a small stack of karma notification toasts, newest at index 0 and never more than MAX, and
 * draws them as outlined HUD text rows. show either folds a repeat of the top toast's kind into a
 * counter or pushes a new toast. tick ages each toast, eases its row toward its list index and
 * removes it after LIFE ticks, and draw interpolates row and fade with the partial tick. line is
 * shared with ConduitKarmaPresentation's rank line.
 */
package net.lorvaren.compoundvmod.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvaren.compoundvmod.network.ConduitNotifyPayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.network.chat.Component;

public final class ConduitKarmaToasts {
    /**
     * Durations are in client ticks: a toast fades in over IN, starts fading out at LIFE - OUT
     * (54) and is removed once its age passes LIFE.
     */
    static final int LIFE = 64, IN = 4, OUT = 10, MAX = 4;
    public static final int LINE = 11;
    public static final int GOOD = 0x4FB8FF;
    public static final int EVIL = 0xFF3B30;
    private static final class Toast {
        final int kind;
        int count = 1;
        int age;
        /**
         * Starts far past the 4-tick flash window, so a new toast flashes only from its fade-in
         * until a repeat resets this to 0.
         */
        int bump = 99;
        /**
         * Negative means the toast has no position yet and snaps straight to its list index.
         */
        float slot = -1f;
        float slotBefore = -1f;

        Toast(int kind) {
            this.kind = kind;
        }
    }

    private static final List<Toast> ACTIVE = new ArrayList<>();

    private ConduitKarmaToasts() {
    }

    public static void show(int kind, boolean video, int delta) {
        if (kind < 0 || kind >= 21) return;
        Toast top = ACTIVE.isEmpty() ? null : ACTIVE.get(0);
        // A repeat merges only while the top toast has not begun fading out; age is pulled back to
        // at most IN, so the toast stays fully visible and gets its whole life again.
        if (top != null && top.kind == kind && top.age < LIFE - OUT) {
            top.count++;
            top.age = Math.min(top.age, IN);
            top.bump = 0;
            return;
        }
        ACTIVE.add(0, new Toast(kind));
        while (ACTIVE.size() > MAX) ACTIVE.remove(ACTIVE.size() - 1);
    }

    public static void tick() {
        // Walks backwards so removing an expired toast does not shift the indices still to be
        // visited.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Toast toast = ACTIVE.get(i);
            toast.age++;
            toast.bump++;
            toast.slotBefore = toast.slot < 0 ? i : toast.slot;
            // Moves 45% of the remaining distance each tick: a toast pushed from row 0 to row 1
            // sits at 0.45, then 0.6975.
            toast.slot = toast.slot < 0 ? i : toast.slot + (i - toast.slot) * 0.45f;
            if (toast.age > LIFE) ACTIVE.remove(i);
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    public static void draw(HudPen pen, int x, int y, float partial, boolean still, boolean calm, java.util.Locale locale) {
        // Drawn from the oldest to the newest so that newer toasts paint over older ones.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Toast toast = ACTIVE.get(i);
            float slot = toast.slot < 0 ? i : toast.slotBefore + (toast.slot - toast.slotBefore) * partial;
            float age = toast.age + partial;
            float in = ease(age / IN);
            float out = ease((age - LIFE + OUT) / OUT);
            // Alpha reaches 1 at age 4 and falls during the last 10 ticks; at age 59, out is
            // ease(0.5) = 0.875 and alpha is 0.125.
            float alpha = Math.min(in, 1 - out);
            if (alpha <= 0.01f) continue;
            float slide = still ? 0 : (1 - in) * -6;
            String title = Component.translatable(key(toast.kind)).getString().toUpperCase(locale);
            if (toast.count > 1) title += " (X" + toast.count + ")";
            float flash = calm ? 0
                    : Math.max(Math.max(0, 1 - age / IN), Math.max(0, 1 - toast.bump / 4f));
            line(pen, Component.literal(title), x + slide, y + slot * LINE,
                    ConduitNotifyPayload.good(toast.kind) ? GOOD : EVIL, alpha, flash);
        }
    }

    public static void line(HudPen pen, Component text, float x, float y, int rgb, float alpha, float flash) {
        // Black copies offset one pixel in each of the four directions form an outline at 55% of
        // the text alpha.
        int outline = HudPen.argb(0, 0.55f * alpha);
        pen.text(text, x - 1, y, 1, outline, false);
        pen.text(text, x + 1, y, 1, outline, false);
        pen.text(text, x, y - 1, 1, outline, false);
        pen.text(text, x, y + 1, 1, outline, false);
        // Flash tints the colour up to 55% toward white.
        int color = KarmaPalette.mix(rgb, 0xFFFFFF, 0.55f * Math.clamp(flash, 0, 1));
        pen.text(text, x, y, 1, HudPen.argb(color, alpha), false);
    }

    private static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        // Cubic ease-out of t clamped to 0..1: 0.5 maps to 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    private static String key(int kind) {
        return switch (kind) {
            case 0 -> "compoundvmod.conduit.shot.executed";
            case 1 -> "compoundvmod.conduit.shot.subdued";
            case 2 -> "compoundvmod.conduit.notify.victim_killed";
            case 3 -> "compoundvmod.conduit.notify.victim_recovered";
            case 4 -> "compoundvmod.conduit.notify.rampage";
            case 5 -> "compoundvmod.conduit.notify.bound";
            case 6 -> "compoundvmod.conduit.notify.burned_out";
            case 7 -> "compoundvmod.conduit.notify.frozen";
            case 8 -> "compoundvmod.conduit.notify.siphoned";
            case 9 -> "compoundvmod.conduit.notify.restored";
            case 10 -> "compoundvmod.conduit.notify.civilian_drained";
            case 11 -> "compoundvmod.conduit.notify.civilian_protected";
            case 12 -> "compoundvmod.conduit.notify.golem_destroyed";
            case 13 -> "compoundvmod.conduit.notify.companion_killed";
            case 14 -> "compoundvmod.conduit.notify.companion_saved";
            case 15 -> "compoundvmod.conduit.notify.raid_repelled";
            case 16 -> "compoundvmod.conduit.notify.killing_spree";
            case 17 -> "compoundvmod.conduit.notify.heroic_streak";
            case 18 -> "compoundvmod.conduit.notify.innocent_harmed";
            case 20 -> "compoundvmod.conduit.notify.enemy_defeated";
            // show accepts only kinds 0 to 20, so in practice only kind 19 reaches this default.
            default -> "compoundvmod.conduit.notify.player_killed";
        };
    }
}
