/*
 * Holds in a static set the UUIDs of the players currently shown in bone form on this client.
 * clear empties the set.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks on the client which players are in bone form.
 */
public final class BoneFormClientState {
    private static final Set<UUID> BONE_FORM_PLAYERS = new HashSet<>();

    private BoneFormClientState() {}

    public static boolean isBoneForm(UUID uuid) {
        return BONE_FORM_PLAYERS.contains(uuid);
    }

    /**
     * Being a set, adding a UUID twice or removing an absent one changes nothing.
     */
    public static void setBoneForm(UUID uuid, boolean active) {
        if (active) {
            BONE_FORM_PLAYERS.add(uuid);
        } else {
            BONE_FORM_PLAYERS.remove(uuid);
        }
    }

    public static void clear() {
        BONE_FORM_PLAYERS.clear();
    }
}
