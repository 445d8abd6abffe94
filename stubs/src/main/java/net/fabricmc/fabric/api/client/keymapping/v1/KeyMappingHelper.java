// Stand-in for Fabric's KeyMappingHelper: keeps the registered mappings for Options to append to the vanilla ones.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Fabric rejects a mapping registered twice; this stub does not.
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The mappings registered so far, in order; Options appends them. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
