/*
 * Sends a player's UUID, a duration in ticks and a mode under telekinesis_finisher_sync, written
 * and read in that order.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TelekinesisFinisherSyncPayload(UUID playerId, int durationTicks, int mode)
    implements CustomPacketPayload {
    public static final Type<TelekinesisFinisherSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "telekinesis_finisher_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TelekinesisFinisherSyncPayload> CODEC =
        CustomPacketPayload.codec(TelekinesisFinisherSyncPayload::write, TelekinesisFinisherSyncPayload::new);

    private TelekinesisFinisherSyncPayload(RegistryFriendlyByteBuf buffer) {
        // Reads the UUID, then the duration, then the mode, to match write. All three are always
        // present on the wire, whichever constructor built the record.
        this(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * The two-argument form sets mode to 0. Callers that don't choose a mode still produce the
     * full three-field message.
     */
    public TelekinesisFinisherSyncPayload(UUID playerId, int durationTicks) {
        this(playerId, durationTicks, 0);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeVarInt(this.durationTicks);
        buffer.writeVarInt(this.mode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
