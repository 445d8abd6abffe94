/*
 * Describes one stormfront visual effect under stormfront_vfx: a start and end point, a kind code,
 * a power and a lifetime in ticks. Points travel as three doubles each through the private
 * readVec3 and writeVec3 helpers, which handle x, y and z in that order. The scalar fields follow
 * as VarInts.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record StormfrontVfxPayload(Vec3 start, Vec3 end, int kind, int power, int ttlTicks)
    implements CustomPacketPayload {
    /**
     * Kind codes run from 0 to 10. The record does not check kind against them, so any int is
     * carried through unchanged.
     */
    public static final int ARC = 0;
    public static final int THUNDER = 1;
    public static final int FLIGHT = 2;
    public static final int SHIELD = 3;
    public static final int SURGE = 4;
    public static final int IMPACT = 5;
    public static final int GROUND = 6;
    public static final int ORIGIN = 7;
    public static final int ELECTRIFIED = 8;
    public static final int BLAST = 9;
    public static final int LIGHTSPEED = 10;

    public static final Type<StormfrontVfxPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "stormfront_vfx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StormfrontVfxPayload> CODEC =
        CustomPacketPayload.codec(StormfrontVfxPayload::write, StormfrontVfxPayload::new);

    /**
     * Java evaluates constructor arguments left to right, so the first readVec3 yields start and
     * the second yields end, matching write. The two points take a fixed 48 bytes before the three
     * VarInts.
     */
    private StormfrontVfxPayload(RegistryFriendlyByteBuf buffer) {
        this(readVec3(buffer), readVec3(buffer), buffer.readVarInt(), buffer.readVarInt(),
            buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        writeVec3(buffer, this.start);
        writeVec3(buffer, this.end);
        buffer.writeVarInt(this.kind);
        buffer.writeVarInt(this.power);
        buffer.writeVarInt(this.ttlTicks);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Doubles keep the full precision of the coordinates, at 24 bytes per point.
     */
    private static void writeVec3(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
