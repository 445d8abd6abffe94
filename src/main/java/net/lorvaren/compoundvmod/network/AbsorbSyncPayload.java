/*
 * Carries an absorb value, frenzy and rampage flags and two cooldown tick counts as a custom
 * network payload of type compoundvmod:absorb_sync. CODEC pairs the private write method with the
 * private buffer constructor, so both must keep the same field order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AbsorbSyncPayload(int absorb, boolean frenzy, boolean rampage,
                                int frenzyCooldownTicks, int rampageCooldownTicks) implements CustomPacketPayload {
    public static final Type<AbsorbSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "absorb_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AbsorbSyncPayload> CODEC = CustomPacketPayload.codec(
            (AbsorbSyncPayload p, RegistryFriendlyByteBuf buf) -> p.write(buf),
            AbsorbSyncPayload::new);

    /**
     * Reads the fields in the order write emits them; changing one side alone misreads every field
     * after the change.
     */
    private AbsorbSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt());
    }

    /**
     * VarInts take fewer bytes for small non-negative values but 5 bytes for negative ones.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(absorb);
        buf.writeBoolean(frenzy);
        buf.writeBoolean(rampage);
        buf.writeVarInt(frenzyCooldownTicks);
        buf.writeVarInt(rampageCooldownTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
