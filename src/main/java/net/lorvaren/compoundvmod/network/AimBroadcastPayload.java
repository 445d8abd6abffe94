/*
 * Carries one entity's aim profile and two offsets, keyed by entity id, as a custom packet; the
 * codec pairs write with the private buffer constructor, so both must keep the same field order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Aim profile and offsets of one entity, broadcast to clients. */
public record AimBroadcastPayload(int entityId, int profile, int lateralCm, int verticalCm)
        implements CustomPacketPayload {
    public static final Type<AimBroadcastPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "aim_broadcast"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AimBroadcastPayload> CODEC = CustomPacketPayload.codec(
            AimBroadcastPayload::write,
            AimBroadcastPayload::new);

    private AimBroadcastPayload(RegistryFriendlyByteBuf buf) {
        // The entity id travels as a var-int, the profile as one unsigned byte read back as
        // 0..255, and the offsets as signed shorts, so only the low 16 bits of each offset
        // survive.
        this(buf.readVarInt(), buf.readUnsignedByte(), buf.readShort(), buf.readShort());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeByte(profile);
        buf.writeShort(lateralCm);
        buf.writeShort(verticalCm);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
