// Stand-in for Minecraft's LevelRenderer: inert.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /**
     * Does nothing here, while Minecraft rebuilds every chunk render.
     */
    public void allChanged() {
    }
}
