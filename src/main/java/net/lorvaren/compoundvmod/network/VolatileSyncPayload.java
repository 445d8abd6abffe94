/*
 * Packs the active flag, mass and its maximum, three cooldowns, a fuse counter and the dough-form
 * state into one custom payload. The last three fields match the dough fields of
 * VolatilePoseSyncPayload, but there is no entity id here. No field is checked, so mass above
 * maxMass arrives as sent.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VolatileSyncPayload(
        boolean active,
        int mass,
        int maxMass,
        int spikeCooldown,
        int geyserCooldown,
        int overloadCooldown,
        int fuseTicks,
        boolean doughForm,
        float doughGrowth,
        int doughSquashTicks) implements CustomPacketPayload {
    public static final Type<VolatileSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "volatile_sync"));

    /**
     * CODEC encodes with write and decodes with the private buffer constructor. The stream has no
     * field tags, so both must keep the same ten-step order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VolatileSyncPayload> CODEC =
            CustomPacketPayload.codec(VolatileSyncPayload::write, VolatileSyncPayload::new);

    private VolatileSyncPayload(RegistryFriendlyByteBuf buf) {
        // The order is a boolean, six VarInts, a boolean, a float and a VarInt. This mirrors write
        // exactly.
        this(
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeVarInt(mass);
        buf.writeVarInt(maxMass);
        buf.writeVarInt(spikeCooldown);
        buf.writeVarInt(geyserCooldown);
        buf.writeVarInt(overloadCooldown);
        buf.writeVarInt(fuseTicks);
        // The dough fields come after all the cooldown and fuse values.
        buf.writeBoolean(doughForm);
        buf.writeFloat(doughGrowth);
        buf.writeVarInt(doughSquashTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
