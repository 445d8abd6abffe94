/*
 * Encodes a player's UUID and a tick count under speedster_tornado_sync, writing the UUID first
 * and the count second and reading them back in that same order.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Synchronizes a player's speedster tornado and its duration in ticks.
 */
public record SpeedsterTornadoSyncPayload(UUID playerId, int durationTicks) implements CustomPacketPayload {
    public static final Type<SpeedsterTornadoSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "speedster_tornado_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeedsterTornadoSyncPayload> CODEC =
        CustomPacketPayload.codec(SpeedsterTornadoSyncPayload::write, SpeedsterTornadoSyncPayload::new);

    private SpeedsterTornadoSyncPayload(RegistryFriendlyByteBuf buffer) {
        // The UUID comes off as 16 bytes, then the duration as a VarInt. A count such as 100 ticks
        // fits in one byte, while a negative value would take five.
        this(buffer.readUUID(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeVarInt(durationTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
