/*
 * Carries a beam's owner id, several byte-sized codes, an end point at full double precision, a
 * hit code, a packed surface normal, a target id and an int seed. packNormal and unpackNormal turn
 * a normal into a code 0..6 and back.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record BeamStatePayload(int ownerId, int kind, int phase, int output, int charge, int variant,
        Vec3 end, int hit, int normal, int targetId, int seed) implements CustomPacketPayload {
    public static final Type<BeamStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "beam_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BeamStatePayload> CODEC = CustomPacketPayload.codec(
            BeamStatePayload::write,
            BeamStatePayload::new);

    private BeamStatePayload(RegistryFriendlyByteBuf buf) {
        // Reads in write order; every byte field comes back unsigned as 0..255, and the end point
        // is rebuilt from three doubles.
        this(buf.readVarInt(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                buf.readUnsignedByte(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readUnsignedByte(),
                buf.readUnsignedByte(), buf.readVarInt(), buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(ownerId);
        buf.writeByte(kind);
        buf.writeByte(phase);
        // Output and charge are clamped to 0..255, so larger values saturate at 255 rather than
        // losing high bits; the other byte fields are written as given.
        buf.writeByte(Math.clamp(output, 0, 255));
        buf.writeByte(Math.clamp(charge, 0, 255));
        buf.writeByte(variant);
        buf.writeDouble(end.x);
        buf.writeDouble(end.y);
        buf.writeDouble(end.z);
        buf.writeByte(hit);
        buf.writeByte(normal);
        buf.writeVarInt(targetId);
        buf.writeInt(seed);
    }

    /**
     * Codes 0..5 are −y, +y, −z, +z, −x, +x, taken when that component passes ±0.9 and checked in
     * that order; null or a diagonal such as (0.7, 0.7, 0) gives 6.
     */
    public static int packNormal(Vec3 normal) {
        if (normal == null) return 6;
        if (normal.y > 0.9) return 1;
        if (normal.y < -0.9) return 0;
        if (normal.z < -0.9) return 2;
        if (normal.z > 0.9) return 3;
        if (normal.x < -0.9) return 4;
        if (normal.x > 0.9) return 5;
        return 6;
    }

    /**
     * Inverse of packNormal; 6 and any other unknown code give null, so a null normal round-trips.
     */
    public static Vec3 unpackNormal(int value) {
        return switch (value) {
            case 0 -> new Vec3(0, -1, 0);
            case 1 -> new Vec3(0, 1, 0);
            case 2 -> new Vec3(0, 0, -1);
            case 3 -> new Vec3(0, 0, 1);
            case 4 -> new Vec3(-1, 0, 0);
            case 5 -> new Vec3(1, 0, 0);
            default -> null;
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
