// Stand-in for Fabric's PacketSender: sends payloads to one player through the loopback.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Has no way to send a payload, unlike Fabric's PacketSender, which offers sendPacket.
 */
public final class PacketSender {
    private final ServerPlayer player;

    public PacketSender(ServerPlayer player) {
        this.player = player;
    }
}
