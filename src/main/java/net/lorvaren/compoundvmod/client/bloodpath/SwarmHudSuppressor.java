/*
 * Wraps the vanilla hotbar and held-item tooltip HUD elements, so on each frame they draw only
 * when suppressed() is false. Calls after the first to register return at once, so the elements
 * are wrapped a single time.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Hides the hotbar and held-item tooltip while the Sanguine Swarm is active.
 */
public final class SwarmHudSuppressor {
    private static boolean registered;

    private SwarmHudSuppressor() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        hideDuringSwarm(VanillaHudElements.HOTBAR);
        hideDuringSwarm(VanillaHudElements.HELD_ITEM_TOOLTIP);
    }

    private static void hideDuringSwarm(Identifier hudElement) {
        HudElementRegistry.replaceElement(hudElement,
                original -> (graphics, tickCounter) -> {
                    // While suppressed, the original element's render call is skipped entirely for
                    // that frame.
                    if (suppressed()) return;
                    original.extractRenderState(graphics, tickCounter);
                });
    }

    /**
     * Suppression requires a player, so with no player loaded the wrapped elements draw as usual.
     */
    public static boolean suppressed() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && BloodPathClientState.sanguineSwarmActive();
    }
}
