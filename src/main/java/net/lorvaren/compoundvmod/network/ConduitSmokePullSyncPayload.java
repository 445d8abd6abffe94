/*
 * Encodes one player's conduit smoke-pulling flag as a custom payload, keyed by that player's
 * UUID. The codec writes the UUID and then the boolean, and reads them back in that order.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Broadcast: whether a player's conduit is pulling smoke. */
public record ConduitSmokePullSyncPayload(UUID playerId, boolean pulling)
        implements CustomPacketPayload {
    public static final Type<ConduitSmokePullSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod",
                    "conduit_smoke_pull_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitSmokePullSyncPayload> CODEC =
            CustomPacketPayload.codec(ConduitSmokePullSyncPayload::write,
                    ConduitSmokePullSyncPayload::new);

    private ConduitSmokePullSyncPayload(RegistryFriendlyByteBuf buf) {
        // Decoding mirrors write(): first the UUID as two longs (16 bytes), then the one-byte
        // flag. Swapping the two reads would misread every packet.
        this(buf.readUUID(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(playerId);
        buf.writeBoolean(pulling);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
