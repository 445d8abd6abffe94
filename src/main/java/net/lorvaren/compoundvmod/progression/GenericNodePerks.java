/*
 * Turns a player's unlocked kind nodes into damage and cooldown multipliers. has resolves a kind
 * to the node id of the power's tree and asks PowerProgression whether the player holds it. The
 * scale methods apply those multipliers first, then pass the result through the config's per-power
 * scaling.
 */
package net.lorvaren.compoundvmod.progression;

import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.minecraft.server.level.ServerPlayer;

public final class GenericNodePerks {

    private GenericNodePerks() {
    }

    public static boolean has(ServerPlayer player, String powerKey, String kind) {
        return PowerProgression.hasNode(player, PowerSkillTrees.nodeId(powerKey, kind));
    }

    /**
     * Pressure and mastery add 0.15 each, so the scale is 1.0, 1.15 or 1.30; for example, 10 base
     * damage with both becomes 13.0 before the config step.
     */
    public static float damageScale(ServerPlayer player, String powerKey) {
        float scale = 1.0f;
        if (has(player, powerKey, "pressure")) scale += 0.15f;
        if (has(player, powerKey, "mastery")) scale += 0.15f;
        return scale;
    }

    /**
     * Sustain takes off 0.20 and mastery 0.10, giving 1.0, 0.9, 0.8 or 0.7 before the 0.55 floor
     * and the zinc factor.
     */
    public static float cooldownScale(ServerPlayer player, String powerKey) {
        float scale = 1.0f;
        if (has(player, powerKey, "sustain")) scale -= 0.20f;
        if (has(player, powerKey, "mastery")) scale -= 0.10f;
        // Worn zinc containment gear then lengthens the result, up to 1.15 times for a full set.
        return Math.max(0.55f, scale) * ZincEquipmentHandler.powerCooldownMultiplier(player);
    }

    /**
     * Both clamps keep the result at one tick or more. A 100 tick base at 0.7 gives 70, a 1 tick
     * base rounds 0.7 up to 1, and a base of 0 is raised to 1 both before and after config
     * scaling.
     */
    public static int scaleCooldown(ServerPlayer player, String powerKey, int baseTicks) {
        int progressionScaled = Math.max(1,
                Math.round(baseTicks * cooldownScale(player, powerKey)));
        return Math.max(1, ModConfig.get().scaleCooldown(powerKey, progressionScaled));
    }

    /**
     * This overload treats the target as not a player by passing false to the config.
     */
    public static float scaleDamage(ServerPlayer player, String powerKey, float baseDamage) {
        float progressionScaled = baseDamage * damageScale(player, powerKey);
        return ModConfig.get().scaleDamage(powerKey, progressionScaled, false);
    }

    public static float scaleDamage(ServerPlayer player, String powerKey,
                                    float baseDamage, boolean playerTarget) {
        float progressionScaled = baseDamage * damageScale(player, powerKey);
        return ModConfig.get().scaleDamage(powerKey, progressionScaled, playerTarget);
    }
}
