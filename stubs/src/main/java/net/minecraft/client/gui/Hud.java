// Stand-in for Minecraft's in-game HUD state: the overlay (action bar) message, printed as a line when set.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Hud {
    public Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }

    public boolean isHidden() {
        return Minecraft.getInstance().options.hideGui;
    }
}
