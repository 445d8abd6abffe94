// Stand-in for Minecraft's ChatComponent: each added message is printed as a line and kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ChatComponent {
    public final List<String> messages = new ArrayList<>();

    public void addMessage(Component message) {
        String text = message.getString();
        messages.add(text);
        Player.print("[chat] " + text);
    }
}
