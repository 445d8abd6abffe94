/*
 * Reports a drain in progress as a custom payload. It carries a VarInt player id, a source point
 * as three doubles, progress as a raw float, a stage byte and karma as a VarInt.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record NeonDrainPayload(
        int playerId,
        Vec3 source,
        float progress,
        int stage,
        int karma) implements CustomPacketPayload {

    /**
     * These stage values fit in the single unsigned byte used on the wire; a stage above 255 would
     * not round-trip.
     */
    public static final int FLOWING = 0;
    public static final int COMPLETED = 1;
    public static final int INTERRUPTED = 2;

    public static final Type<NeonDrainPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_drain"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeonDrainPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> {
                buf.writeVarInt(payload.playerId);
                buf.writeDouble(payload.source.x);
                buf.writeDouble(payload.source.y);
                buf.writeDouble(payload.source.z);
                buf.writeFloat(payload.progress);
                buf.writeByte(payload.stage);
                buf.writeVarInt(payload.karma);
            },
            buf -> new NeonDrainPayload(
                    buf.readVarInt(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(),
                    buf.readUnsignedByte(),
                    buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
