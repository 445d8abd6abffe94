// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server side of a player's connection; holds the player, sends nothing.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Discards the packet; Minecraft's listener hands it to the player's connection for the
     * client.
     */
    public void send(Object packet) {
    }
}
