// Stand-in for Minecraft's in-game HUD state: the overlay (action bar) message, printed as a line when set.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class Hud {
    public Component overlayMessage;

    /**
     * animate is ignored here, unlike the game, which uses it to cycle the text colour.
     */
    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        Player.print("[action bar] " + message.getString());
    }

    public boolean isHidden() {
        return Minecraft.getInstance().options.hideGui;
    }
}
