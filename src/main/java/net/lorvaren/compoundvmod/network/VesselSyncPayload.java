/*
 * Sends vessel state as a custom payload: the active flag, strain and its maximum, a worn power
 * with remaining ticks, a trace count, two cooldowns, cracks against a capacity, and recovery
 * progress. The compact constructor normalizes every instance, including the ones the private
 * buffer constructor builds while decoding. A receiver therefore never sees negative counts, a
 * maximum below 1 or null strings, whatever arrived on the wire.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VesselSyncPayload(
        boolean active,
        int strain,
        int maxStrain,
        int wornTicksRemaining,
        String wornPowerKey,
        String wornPowerId,
        int traceCount,
        int siphonCooldown,
        int echoCooldown,
        int cracks,
        int crackCapacity,
        int recoveryTicks,
        int recoveryTotal) implements CustomPacketPayload {
    public static final Type<VesselSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "vessel_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VesselSyncPayload> CODEC =
            CustomPacketPayload.codec(VesselSyncPayload::write, VesselSyncPayload::new);

    /**
     * Counts are raised to at least 0, and the maximum and total values to at least 1. Strain is
     * not limited by maxStrain.
     */
    public VesselSyncPayload {
        strain = Math.max(0, strain);
        maxStrain = Math.max(1, maxStrain);
        wornTicksRemaining = Math.max(0, wornTicksRemaining);
        traceCount = Math.max(0, traceCount);
        siphonCooldown = Math.max(0, siphonCooldown);
        echoCooldown = Math.max(0, echoCooldown);
        // Capacity must be fixed before the clamp below. Math.clamp throws if its minimum exceeds
        // its maximum, and a raw capacity of -3 would do that.
        crackCapacity = Math.max(1, crackCapacity);
        // For example, 7 cracks with a capacity of 5 become 5. A capacity of 0 is first raised to
        // 1, so cracks end up as 0 or 1.
        cracks = Math.clamp(cracks, 0, crackCapacity);
        recoveryTicks = Math.max(0, recoveryTicks);
        recoveryTotal = Math.max(1, recoveryTotal);
        // Null strings become empty strings, so write can always pass them to writeUtf.
        wornPowerKey = wornPowerKey == null ? "" : wornPowerKey;
        wornPowerId = wornPowerId == null ? "" : wornPowerId;
    }

    private VesselSyncPayload(RegistryFriendlyByteBuf buf) {
        // Passing through this() runs the compact constructor, so decoded values are normalized as
        // well.
        this(
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readUtf(128),
                buf.readUtf(128),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeVarInt(strain);
        buf.writeVarInt(maxStrain);
        buf.writeVarInt(wornTicksRemaining);
        // Both strings are capped at 128 characters. Longer values fail to encode.
        buf.writeUtf(wornPowerKey, 128);
        buf.writeUtf(wornPowerId, 128);
        buf.writeVarInt(traceCount);
        buf.writeVarInt(siphonCooldown);
        buf.writeVarInt(echoCooldown);
        buf.writeVarInt(cracks);
        buf.writeVarInt(crackCapacity);
        buf.writeVarInt(recoveryTicks);
        buf.writeVarInt(recoveryTotal);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
