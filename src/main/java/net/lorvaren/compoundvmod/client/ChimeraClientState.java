/*
 * Holds a client-side copy of Chimera state in static fields, filled by update and reset by clear,
 * for other client code to read through its accessors. Imprints are stored as three arrays indexed
 * by slot: form ids, tiers and remaining ticks. Each indexed accessor checks only its own array,
 * so a bad index yields HUMAN, false or 0 instead of throwing. shouldRender checks only whether
 * the local player has the CHIMERA effect.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.ChimeraForm;
import net.minecraft.client.Minecraft;

/** Client mirror of Chimera state. */
public final class ChimeraClientState {
    public static final int MAX_COPIED_POWER_TICKS = 900;

    private static int activeFormId;
    private static boolean morphed;
    private static boolean surge;
    private static int selectedSlot;
    private static int morphTicks;
    private static String copiedPowerName = "";
    private static int copiedPowerTicks;
    /**
     * The three arrays are read by imprint index, and imprintCount takes its value from formIds
     * alone.
     */
    private static byte[] formIds = new byte[0];
    private static byte[] tiers = new byte[0];
    private static int[] imprintTicks = new int[0];

    private ChimeraClientState() {}

    /**
     * Null strings and arrays become empty values, and non-null arrays are stored as passed
     * without being copied.
     */
    public static void update(
            int formId,
            boolean morphedActive,
            boolean surgeActive,
            int slot,
            int morphTime,
            byte[] forms,
            byte[] tierData,
            int[] remainingTicks,
            String copiedName,
            int copiedTicks
    ) {
        activeFormId = formId;
        morphed = morphedActive;
        surge = surgeActive;
        selectedSlot = slot;
        morphTicks = morphTime;
        // With an empty name, hasCopiedPower reports false however many ticks remain.
        copiedPowerName = copiedName == null ? "" : copiedName;
        copiedPowerTicks = copiedTicks;
        formIds = forms == null ? new byte[0] : forms;
        tiers = tierData == null ? new byte[0] : tierData;
        imprintTicks = remainingTicks == null ? new int[0] : remainingTicks;
    }

    public static void clear() {
        activeFormId = 0;
        morphed = false;
        surge = false;
        selectedSlot = 0;
        morphTicks = 0;
        copiedPowerName = "";
        copiedPowerTicks = 0;
        formIds = new byte[0];
        tiers = new byte[0];
        imprintTicks = new int[0];
    }

    public static boolean shouldRender() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.hasEffect(ModEffects.CHIMERA);
    }

    public static ChimeraForm activeForm() {
        // The raw id is handed to ChimeraForm.byId, which decides how an unknown id is handled.
        return ChimeraForm.byId(activeFormId);
    }

    public static boolean morphed() {
        return morphed;
    }

    public static boolean surge() {
        return surge;
    }

    public static int selectedSlot() {
        return selectedSlot;
    }

    public static int morphTicks() {
        return morphTicks;
    }

    public static String copiedPowerName() {
        return copiedPowerName;
    }

    public static int copiedPowerTicks() {
        return copiedPowerTicks;
    }

    public static boolean hasCopiedPower() {
        return copiedPowerTicks > 0 && !copiedPowerName.isEmpty();
    }

    public static int imprintCount() {
        return formIds.length;
    }

    public static ChimeraForm imprintForm(int index) {
        if (index < 0 || index >= formIds.length) {
            return ChimeraForm.HUMAN;
        }
        // Masking reads the byte as unsigned, so byte -1 becomes id 255 rather than -1.
        return ChimeraForm.byId(formIds[index] & 0xFF);
    }

    public static boolean imprintFull(int index) {
        if (index < 0 || index >= tiers.length) {
            return false;
        }
        // Only a stored tier of exactly 1 counts as full; 0 or any other value reads as not full.
        return tiers[index] == 1;
    }

    public static int imprintTicks(int index) {
        if (index < 0 || index >= imprintTicks.length) {
            return 0;
        }
        // Negative stored ticks read as 0, so the result is never negative.
        return Math.max(0, imprintTicks[index]);
    }
}
