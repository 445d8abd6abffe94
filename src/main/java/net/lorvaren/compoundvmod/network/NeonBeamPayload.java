/*
 * Sends two points plus two ints as a custom payload. Each point is written as three full doubles,
 * the kind as one byte and karma as a VarInt.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * A Neon beam from {@code start} to {@code end}, with its {@code kind} and the player's karma.
 */
public record NeonBeamPayload(Vec3 start, Vec3 end, int kind, int karma) implements CustomPacketPayload {

    public static final Type<NeonBeamPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_beam"));

    /**
     * The decoder reads the six doubles back in the writer's order: start x, y, z, then end x, y,
     * z. Kind is read unsigned, so only kinds 0 to 255 come back as sent; 256 would arrive as 0.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NeonBeamPayload> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeDouble(p.start.x);
                buf.writeDouble(p.start.y);
                buf.writeDouble(p.start.z);
                buf.writeDouble(p.end.x);
                buf.writeDouble(p.end.y);
                buf.writeDouble(p.end.z);
                buf.writeByte(p.kind);
                buf.writeVarInt(p.karma);
            },
            buf -> new NeonBeamPayload(
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readUnsignedByte(),
                    buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
