/*
 * Packs ten integer conduit stats into one custom payload, each as a VarInt in the record's
 * component order. The private buffer constructor decodes them in that same order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Conduit karma, smoke reserve, ability cooldowns in ticks, and level progression. */
public record ConduitSyncPayload(int karma, int smokeReserve,
                                 int dashCooldownTicks, int shotCooldownTicks,
                                 int bombCooldownTicks, int karmaBombCooldownTicks,
                                 int level, int xp, int nextXp, int maxLevel) implements CustomPacketPayload {
    public static final Type<ConduitSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitSyncPayload> CODEC =
            CustomPacketPayload.codec(ConduitSyncPayload::write, ConduitSyncPayload::new);

    private ConduitSyncPayload(RegistryFriendlyByteBuf buf) {
        // The ten VarInt reads map by position onto the canonical constructor, so their order must
        // match write() exactly, and a new field must go at the same position in both. A VarInt
        // takes one to five bytes. A small non-negative value such as a 20-tick cooldown fits in
        // one byte, while a negative value always takes five.
        this(buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(karma);
        buf.writeVarInt(smokeReserve);
        buf.writeVarInt(dashCooldownTicks);
        buf.writeVarInt(shotCooldownTicks);
        buf.writeVarInt(bombCooldownTicks);
        buf.writeVarInt(karmaBombCooldownTicks);
        buf.writeVarInt(level);
        buf.writeVarInt(xp);
        buf.writeVarInt(nextXp);
        buf.writeVarInt(maxLevel);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
