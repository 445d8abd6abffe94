/*
 * Describes one visual effect between two world points, with an actor id, a target id, an effect
 * kind, a variant, an intensity, a lifetime in ticks and a seed. Ids and small codes travel as
 * VarInts, each point as three raw doubles through readVec3 and writeVec3, and the seed as a fixed
 * four-byte int. The buffer constructor reads everything in the order write() produces it.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Server→client: a Conduit Video Form visual effect between two points. */
public record ConduitVideoVfxPayload(int actorId, int targetId, Vec3 start, Vec3 end,
                                     int kind,
                                     int variant,
                                     int karmaIntensity,
                                     int ttlTicks,
                                     int seed) implements CustomPacketPayload {
    /**
     * Effect kind codes. 7 has no constant, so the codes run from 0 to 24 with one gap. The codec
     * does not validate kind, so any int round-trips.
     */
    public static final int DRAIN = 0;
    public static final int SURGE = 1;
    public static final int TORRENT = 2;
    public static final int BLADES = 3;
    public static final int SHROUD_START = 4;
    public static final int SHROUD_BREAK = 5;
    public static final int HELLFIRE = 6;
    public static final int BLADE_IMPACT = 8;
    public static final int SUMMON_SPAWN = 9;
    public static final int SUMMON_BREAK = 10;
    public static final int RADIANT_SWEEP = 11;
    public static final int TALON_SLASH = 12;
    public static final int AIRWAVE = 13;
    public static final int RESCUE = 14;
    public static final int RIFT_OPEN = 15;
    public static final int RIFT_PULSE = 16;
    public static final int PIXEL_RAIN = 17;
    public static final int RIFT_CLOSE = 18;
    public static final int SUBDUE = 19;
    public static final int EXECUTE = 20;
    public static final int TORRENT_BIND = 21;
    public static final int TORRENT_OVERLOAD = 22;
    public static final int BODY_PIXELS = 23;
    public static final int SCREEN_DRAIN = 24;

    /**
     * HERO is 0 here, whereas ConduitVideoPosePayload uses 1 for HERO and 0 for NEUTRAL. The codes
     * of the two payloads are not interchangeable.
     */
    public static final int HERO = 0;
    public static final int INFAMOUS = 1;

    public static final Type<ConduitVideoVfxPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_video_vfx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitVideoVfxPayload> CODEC =
            CustomPacketPayload.codec(ConduitVideoVfxPayload::write, ConduitVideoVfxPayload::new);

    private ConduitVideoVfxPayload(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the two readVec3 calls take start and then
        // end, 48 bytes in all, matching the order of the writeVec3 calls in write().
        this(buf.readVarInt(), buf.readVarInt(), readVec3(buf), readVec3(buf),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(actorId);
        buf.writeVarInt(targetId);
        writeVec3(buf, start);
        writeVec3(buf, end);
        buf.writeVarInt(kind);
        buf.writeVarInt(variant);
        buf.writeVarInt(karmaIntensity);
        buf.writeVarInt(ttlTicks);
        buf.writeInt(seed);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buf) {
        // Each coordinate is a full eight-byte double with no rounding, so a point costs 24 bytes
        // and arrives exactly as sent.
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec3(RegistryFriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.x);
        buf.writeDouble(value.y);
        buf.writeDouble(value.z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
