/*
 * Packs two cooldowns, a flash counter and a status value into one custom payload of four VarInts.
 * CODEC encodes with write and decodes with the private buffer constructor.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TeleportationSyncPayload(int blinkCooldownTicks, int dodgeCooldownTicks,
        int flashTicks, int status) implements CustomPacketPayload {

    public static final Type<TeleportationSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "teleportation_sync"));

    /**
     * Because the fields are not tagged, decoding relies purely on their position. Changing the
     * order on only one side would put every later value into the wrong field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TeleportationSyncPayload> CODEC =
            CustomPacketPayload.codec(TeleportationSyncPayload::write, TeleportationSyncPayload::new);

    private TeleportationSyncPayload(RegistryFriendlyByteBuf buffer) {
        // Reads the four values in the same order that write emits them.
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(blinkCooldownTicks);
        buffer.writeVarInt(dodgeCooldownTicks);
        buffer.writeVarInt(flashTicks);
        buffer.writeVarInt(status);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
