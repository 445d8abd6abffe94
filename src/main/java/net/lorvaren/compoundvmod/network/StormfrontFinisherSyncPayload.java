/*
 * Pairs a player's UUID with a duration in ticks under stormfront_finisher_sync. The codec writes
 * the UUID, then the duration, and reads them in the same order.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StormfrontFinisherSyncPayload(UUID playerId, int durationTicks) implements CustomPacketPayload {
    public static final Type<StormfrontFinisherSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "stormfront_finisher_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StormfrontFinisherSyncPayload> CODEC =
        CustomPacketPayload.codec(StormfrontFinisherSyncPayload::write, StormfrontFinisherSyncPayload::new);

    private StormfrontFinisherSyncPayload(RegistryFriendlyByteBuf buffer) {
        // The UUID takes a fixed 16 bytes, while the duration is a VarInt, so 60 ticks costs one
        // byte and 300 costs two.
        this(buffer.readUUID(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeVarInt(this.durationTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
