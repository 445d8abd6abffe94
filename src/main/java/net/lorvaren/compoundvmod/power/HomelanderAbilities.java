/*
 * Decides whether a Homelander ability may start while others are running. `BLOCKED_BY` maps each
 * ability to the running abilities that block it. The static block fills it with empty sets, then
 * makes a head crush block grab, punch, dash, cruise and heat vision. `allows` checks that table
 * against the live state from `active`.
 */
package net.lorvaren.compoundvmod.power;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.lorvaren.compoundvmod.power.homelander.HomelanderGrabController;
import net.minecraft.server.level.ServerPlayer;

public final class HomelanderAbilities {
    public enum Ability {
        GRAB, THROW, SUPER_PUNCH, HEAD_CRUSH, FLIGHT_DASH, CRUISE, HEAT_VISION
    }

    /**
     * Every ability has an entry, possibly empty, so lookups never return null.
     */
    private static final Map<Ability, Set<Ability>> BLOCKED_BY = new EnumMap<>(Ability.class);

    static {
        for (Ability ability : Ability.values()) BLOCKED_BY.put(ability, EnumSet.noneOf(Ability.class));
        // A running head crush blocks these abilities from starting.
        for (Ability ability : new Ability[] {
                Ability.GRAB, Ability.SUPER_PUNCH,
                Ability.FLIGHT_DASH, Ability.CRUISE, Ability.HEAT_VISION
        }) {
            BLOCKED_BY.get(ability).add(Ability.HEAD_CRUSH);
        }
    }

    private HomelanderAbilities() {}

    /**
     * Rebuilt from the controllers on each call. Super punch and flight dash are never reported
     * here, so they never block anything.
     */
    public static Set<Ability> active(ServerPlayer player) {
        EnumSet<Ability> active = EnumSet.noneOf(Ability.class);
        if (HomelanderGrabController.holding(player)) active.add(Ability.GRAB);
        if (HomelanderGrabController.charging(player)) active.add(Ability.THROW);
        if (HomelanderPowerHandler.headCrushing(player)) active.add(Ability.HEAD_CRUSH);
        if (HomelanderPowerHandler.cruising(player)) active.add(Ability.CRUISE);
        if (HeatVisionPowerHandler.isFiring(player)) active.add(Ability.HEAT_VISION);
        return active;
    }

    public static boolean allows(ServerPlayer player, Ability ability) {
        Set<Ability> blockers = BLOCKED_BY.get(ability);
        // Abilities with no blockers skip querying the live state.
        if (blockers.isEmpty()) return true;
        for (Ability running : active(player)) if (blockers.contains(running)) return false;
        return true;
    }

    /**
     * A pure table lookup that ignores any player's current state.
     */
    public static boolean blocks(Ability running, Ability starting) {
        return BLOCKED_BY.get(starting).contains(running);
    }
}
