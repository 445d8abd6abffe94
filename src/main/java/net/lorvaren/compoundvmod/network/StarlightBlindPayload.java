/*
 * Carries a duration in ticks and an intensity under starlight_blind, each as a VarInt, written
 * and read in that order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StarlightBlindPayload(int durationTicks, int intensity) implements CustomPacketPayload {
    public static final Type<StarlightBlindPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "starlight_blind"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarlightBlindPayload> CODEC =
        CustomPacketPayload.codec(StarlightBlindPayload::write, StarlightBlindPayload::new);

    private StarlightBlindPayload(RegistryFriendlyByteBuf buffer) {
        // Duration comes first and intensity second. Both are plain ints, so swapping the order on
        // one side would still decode without error but exchange the values.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.durationTicks);
        buffer.writeVarInt(this.intensity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
