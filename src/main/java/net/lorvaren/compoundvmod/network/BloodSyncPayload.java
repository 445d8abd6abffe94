/*
 * Four-field state packet: a blood amount, an active flag and two cooldown tick counts, encoded in
 * declaration order as VarInt, boolean, VarInt, VarInt.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BloodSyncPayload(int blood, boolean active, int headPopCooldownTicks, int webCooldownTicks) implements CustomPacketPayload {
    public static final Type<BloodSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "blood_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodSyncPayload> CODEC = CustomPacketPayload.codec(BloodSyncPayload::write, BloodSyncPayload::new);

    /**
     * Read order must mirror write; swapping the boolean with a VarInt would misalign the
     * remaining bytes.
     */
    private BloodSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt());
    }

    /**
     * Small non-negative values take one byte per VarInt; for example a cooldown of 100 ticks
     * takes one byte and 200 takes two.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(blood);
        buf.writeBoolean(active);
        buf.writeVarInt(headPopCooldownTicks);
        buf.writeVarInt(webCooldownTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
