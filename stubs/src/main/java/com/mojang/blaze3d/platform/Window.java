// Stand-in for Minecraft's blaze3d Window: a fixed 854x480 window at GUI scale 2, always focused.
package com.mojang.blaze3d.platform;

/**
 * Fixed values, unlike Minecraft's live window.
 */
public class Window {
    public int getWidth() {
        return 854;
    }

    public int getHeight() {
        return 480;
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }

    public boolean isFocused() {
        return true;
    }
}
