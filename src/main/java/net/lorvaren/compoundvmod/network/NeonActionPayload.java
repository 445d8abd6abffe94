/*
 * Sends one action value as a custom payload whose whole body is a single byte holding the enum
 * constant's ordinal.
 */
package net.lorvaren.compoundvmod.network;

import net.lorvaren.compoundvmod.neon.NeonAction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries a single Neon action, encoded as its ordinal in one byte.
 */
public record NeonActionPayload(NeonAction action) implements CustomPacketPayload {

    public static final Type<NeonActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_action"));

    /**
     * Because the wire value is the ordinal, reordering or inserting NeonAction constants changes
     * what existing bytes mean, so both ends must share the same enum order. One byte holds only
     * 256 distinct ordinals.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NeonActionPayload> CODEC = CustomPacketPayload.codec(
            (p, buf) -> buf.writeByte(p.action.ordinal()),
            buf -> new NeonActionPayload(NeonAction.decode(buf.readUnsignedByte())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
