// Stand-in for Minecraft's Gui: the open screen, the HUD overlay message and the chat.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    public final ChatComponent chat = new ChatComponent();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen, if any, and opens the given one at the window's GUI size (null opens none). */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) {
            Window window = Minecraft.getInstance().getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
