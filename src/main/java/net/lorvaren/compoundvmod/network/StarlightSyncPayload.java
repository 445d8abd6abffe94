/*
 * Packs the starlight meter and cooldown state into one message under starlight_sync: a light
 * value, a charging flag, an overcharge counter and four cooldown counters. The write method and
 * the buffer constructor must list these seven fields in the same order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StarlightSyncPayload(int light, boolean charging, int overchargeTicks,
                                   int blastCooldownTicks, int flashCooldownTicks,
                                   int overloadCooldownTicks, int illuminateCooldownTicks)
    implements CustomPacketPayload {
    public static final Type<StarlightSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "starlight_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarlightSyncPayload> CODEC =
        CustomPacketPayload.codec(StarlightSyncPayload::write, StarlightSyncPayload::new);

    /**
     * Reading mirrors write: one VarInt, one boolean, then five VarInts. The five trailing
     * counters share a type, so a reorder on one side only would shift values between cooldowns
     * rather than raise an error.
     */
    private StarlightSyncPayload(RegistryFriendlyByteBuf buffer) {
        this(
            buffer.readVarInt(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    /**
     * A counter under 128 takes one byte and a counter of 200 takes two, so the message size
     * varies with the current values.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.light);
        buffer.writeBoolean(this.charging);
        buffer.writeVarInt(this.overchargeTicks);
        buffer.writeVarInt(this.blastCooldownTicks);
        buffer.writeVarInt(this.flashCooldownTicks);
        buffer.writeVarInt(this.overloadCooldownTicks);
        buffer.writeVarInt(this.illuminateCooldownTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
