/*
 * Packs the active flag, sap and its maximum, three cooldowns and three condition flags into one
 * custom payload. Booleans take one byte each and the integers are VarInts. Nothing is checked or
 * normalized, so for example sap above maxSap arrives as sent.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VerdantSyncPayload(
        boolean active,
        int sap,
        int maxSap,
        int rootCooldown,
        int bloomCooldown,
        int overgrowthCooldown,
        boolean sunlit,
        boolean watered,
        boolean stressed) implements CustomPacketPayload {
    public static final Type<VerdantSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "verdant_sync"));

    /**
     * Decoding depends only on field position. The private constructor and write must keep the
     * same nine-step order, with the booleans at the start and at the end.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VerdantSyncPayload> CODEC =
            CustomPacketPayload.codec(VerdantSyncPayload::write, VerdantSyncPayload::new);

    private VerdantSyncPayload(RegistryFriendlyByteBuf buf) {
        // The arguments follow the record component order, which also matches the stream order.
        this(
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeVarInt(sap);
        buf.writeVarInt(maxSap);
        buf.writeVarInt(rootCooldown);
        buf.writeVarInt(bloomCooldown);
        buf.writeVarInt(overgrowthCooldown);
        // The three condition flags come last, after all the integers.
        buf.writeBoolean(sunlit);
        buf.writeBoolean(watered);
        buf.writeBoolean(stressed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
