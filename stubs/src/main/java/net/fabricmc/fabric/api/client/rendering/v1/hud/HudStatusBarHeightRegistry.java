// Stand-in for Fabric's HudStatusBarHeightRegistry: each vanilla status bar is one 10-pixel row.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class HudStatusBarHeightRegistry {
    private static final Set<Identifier> BARS = Set.of(VanillaHudElements.HEALTH_BAR, VanillaHudElements.ARMOR_BAR,
            VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH);

    private HudStatusBarHeightRegistry() {
    }

    public static int getHeight(Identifier id) {
        return BARS.contains(id) ? 10 : 0;
    }
}
