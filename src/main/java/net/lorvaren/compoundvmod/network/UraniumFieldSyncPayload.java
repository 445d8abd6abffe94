/*
 * Carries a tier and a flicker tick count as two VarInts in a custom payload.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UraniumFieldSyncPayload(int tier, int flickerTicks) implements CustomPacketPayload {
    public static final Type<UraniumFieldSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "uranium_field_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UraniumFieldSyncPayload> CODEC =
            CustomPacketPayload.codec(UraniumFieldSyncPayload::write, UraniumFieldSyncPayload::new);

    private UraniumFieldSyncPayload(RegistryFriendlyByteBuf buf) {
        // Reads the values in the order write emits them, tier first.
        this(buf.readVarInt(), buf.readVarInt());
    }

    /**
     * With VarInt encoding, small non-negative values take one byte each. A negative value takes
     * the full five bytes, and nothing here rejects it.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(tier);
        buf.writeVarInt(flickerTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
