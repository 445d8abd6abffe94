// Stand-in for Minecraft's CommonComponents: shared button labels.
package net.minecraft.network.chat;

public class CommonComponents {
    /**
     * Minecraft's GUI_DONE has no fallback; here the game's own language keys are never loaded.
     */
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
}
