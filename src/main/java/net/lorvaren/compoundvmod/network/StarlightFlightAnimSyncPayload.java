/*
 * Synchronizes a player's starlight flight animation under starlight_flight_anim_sync: the
 * player's UUID, a state id, a flight tick count, an overcharged flag and a speed amount. write
 * and the buffer constructor share one field order.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StarlightFlightAnimSyncPayload(UUID playerId, int stateId, int flightTicks,
                                             boolean overcharged, float speedAmount)
    implements CustomPacketPayload {
    public static final Type<StarlightFlightAnimSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "starlight_flight_anim_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarlightFlightAnimSyncPayload> CODEC =
        CustomPacketPayload.codec(StarlightFlightAnimSyncPayload::write, StarlightFlightAnimSyncPayload::new);

    private StarlightFlightAnimSyncPayload(RegistryFriendlyByteBuf buffer) {
        // Reads 16 UUID bytes, two VarInts, one boolean byte and a four-byte float. With stateId 2
        // and flightTicks 40, the body is 16 + 1 + 1 + 1 + 4 = 23 bytes.
        this(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeVarInt(this.stateId);
        buffer.writeVarInt(this.flightTicks);
        buffer.writeBoolean(this.overcharged);
        buffer.writeFloat(this.speedAmount);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
