/*
 * Tracks which players are in ink form on the client, as a set of player UUIDs: setInkForm adds or
 * removes an ID, isInkForm checks whether it is present, and clear empties the set.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class InkClientState {
    private static final Set<UUID> INK_FORM_PLAYERS = new HashSet<>();

    private InkClientState() {
    }

    public static boolean isInkForm(UUID playerId) {
        return INK_FORM_PLAYERS.contains(playerId);
    }

    public static void setInkForm(UUID playerId, boolean active) {
        if (active) {
            INK_FORM_PLAYERS.add(playerId);
        } else {
            INK_FORM_PLAYERS.remove(playerId);
        }
    }

    public static void clear() {
        INK_FORM_PLAYERS.clear();
    }
}
