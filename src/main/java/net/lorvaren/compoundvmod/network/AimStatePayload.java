/*
 * Carries the same profile and offsets as the broadcast payload but with no entity id, under its
 * own aim_state channel id.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AimStatePayload(int profile, int lateralCm, int verticalCm) implements CustomPacketPayload {
    public static final Type<AimStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "aim_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AimStatePayload> CODEC = CustomPacketPayload.codec(
            AimStatePayload::write,
            AimStatePayload::new);

    private AimStatePayload(RegistryFriendlyByteBuf buf) {
        // Reads in write order; a profile above 255 keeps only its low byte and comes back as
        // 0..255.
        this(buf.readUnsignedByte(), buf.readShort(), buf.readShort());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(profile);
        buf.writeShort(lateralCm);
        buf.writeShort(verticalCm);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
