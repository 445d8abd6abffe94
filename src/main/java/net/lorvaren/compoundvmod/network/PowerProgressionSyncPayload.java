/*
 * Sends a power key plus four progression integers (level, xp, next xp, max level) through a codec
 * whose write and read sides mirror each other field by field.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Synchronizes power progression (level/xp/next) to the client.
 */
public record PowerProgressionSyncPayload(String powerKey, int level, int xp, int nextXp, int maxLevel) implements CustomPacketPayload {
    public static final Type<PowerProgressionSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "power_progression_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PowerProgressionSyncPayload> CODEC =
            CustomPacketPayload.codec(PowerProgressionSyncPayload::write, PowerProgressionSyncPayload::new);

    private PowerProgressionSyncPayload(RegistryFriendlyByteBuf buf) {
        // The 96-character limit here must equal the one in write; a longer string fails to
        // decode.
        this(buf.readUtf(96), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A null key is sent as an empty string, so a decoded payload never has a null powerKey
        // and the receiver cannot tell null from empty.
        buf.writeUtf(powerKey == null ? "" : powerKey, 96);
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
