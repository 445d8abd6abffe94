/*
 * Sends the state of one entity, picked out by entityId, as a custom payload. The payload holds a
 * mode and branch, two floats, an energy value and a charge. It mixes VarInts, single bytes and
 * four-byte floats, so the encoder and decoder lambdas must list the fields in the same order and
 * with the same widths.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TraversalStatePayload(
        int entityId,
        int mode,
        int branch,
        float bank,
        float acceleration,
        int energy,
        int charge) implements CustomPacketPayload {
    public static final Type<TraversalStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "traversal_state"));

    /**
     * Mode, branch and charge travel as one byte each and come back through readUnsignedByte, so
     * only 0..255 survives the round trip. A value of 300 is written as its low byte and arrives
     * as 44, and -1 arrives as 255.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TraversalStatePayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> {
                        buf.writeVarInt(payload.entityId);
                        buf.writeByte(payload.mode);
                        buf.writeByte(payload.branch);
                        buf.writeFloat(payload.bank);
                        buf.writeFloat(payload.acceleration);
                        // Energy uses a VarInt, so unlike charge it keeps its full int range.
                        buf.writeVarInt(payload.energy);
                        buf.writeByte(payload.charge);
                    },
                    buf -> new TraversalStatePayload(
                            buf.readVarInt(),
                            buf.readUnsignedByte(),
                            buf.readUnsignedByte(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readVarInt(),
                            buf.readUnsignedByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
