// Stand-in for Minecraft's DebugScreenOverlay: the F3 screen, never shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        // Always false here; the game returns true while the F3 screen is open.
        return false;
    }
}
