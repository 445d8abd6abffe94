/*
 * Describes one combat event as a custom payload made of ids, a variant, a packed flags word, two
 * positions, a normal, karma and heat. The flags word is filled by either shotFlags or markFlags
 * and read back through the matching accessors. The two layouts overlap in bits 4 to 7, so reading
 * with the wrong set yields different numbers. Positions travel as doubles, while the normal and
 * heat are compressed.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record NeonCombatPayload(
        int kind,
        int source,
        int target,
        int variant,
        int flags,
        Vec3 from,
        Vec3 to,
        Vec3 normal,
        int karma,
        float heat) implements CustomPacketPayload {

    public static final int SHOT = 0;
    public static final int HEAVY = 1;
    public static final int MELEE = 2;
    public static final int RESTRAINT = 3;
    public static final int EXECUTE = 4;

    public static final int IMPACT_MISS = 0;
    public static final int IMPACT_SURFACE = 1;
    public static final int IMPACT_ENTITY = 2;

    public static final int WEAK_NONE = 0;
    public static final int WEAK_RESTRAIN = 1;
    public static final int WEAK_EXECUTE = 2;

    public static final int OUT_NORMAL = 0;
    public static final int OUT_MARKED = 1;
    public static final int OUT_BOUND = 2;
    public static final int OUT_EXECUTED = 3;
    public static final int OUT_CRITICAL = 4;
    public static final int OUT_HOBBLED = 5;

    /**
     * RUSH_EXIT is bit 7, just above the outcome bits 4 to 6 used by shotFlags, so it never
     * collides with a packed outcome.
     */
    public static final int RUSH_EXIT = 0x80;
    public static final int MELEE_HIT = 1;
    public static final int MELEE_MIRROR = 2;
    public static final int MELEE_FINISH = 4;
    public static final int STAGE_MARK = 0;
    public static final int STAGE_BIND = 1;
    public static final int STAGE_LOCK = 2;
    public static final int STAGE_RESOLVE = 3;
    public static final int STAGE_RELEASE = 4;
    public static final Type<NeonCombatPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_combat"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NeonCombatPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> {
                // Kind and variant go out as single bytes and come back unsigned, so only 0 to 255
                // round-trip. The ids, the flags and karma use VarInt.
                buf.writeByte(payload.kind);
                buf.writeVarInt(payload.source);
                buf.writeVarInt(payload.target);
                buf.writeByte(payload.variant);
                buf.writeVarInt(payload.flags);
                write(buf, payload.from);
                write(buf, payload.to);
                // The normal is narrowed to floats, taking 12 bytes instead of 24, while from and
                // to keep full doubles.
                buf.writeFloat((float) payload.normal.x);
                buf.writeFloat((float) payload.normal.y);
                buf.writeFloat((float) payload.normal.z);
                buf.writeVarInt(payload.karma);
                // Heat is clamped to 0..1 and quantized to one byte. A heat of 0.5 becomes
                // round(127.5) = 128 and decodes as 128/255, about 0.502. A heat of 1.7 clamps to
                // 1 and decodes as exactly 1.
                buf.writeByte(Math.round(Math.clamp(payload.heat, 0.0F, 1.0F) * 255.0F));
            },
            buf -> new NeonCombatPayload(
                    buf.readUnsignedByte(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readUnsignedByte(),
                    buf.readVarInt(),
                    read(buf),
                    read(buf),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readVarInt(),
                    buf.readUnsignedByte() / 255.0F));

    private static void write(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /** Packs impact (bits 0-1), weakness (bits 2-3), outcome (bits 4-6) and the rush-exit bit. */
    public static int shotFlags(int impact, int weakness, int outcome, boolean rushExit) {
        // Each part is masked before shifting, so an oversized argument cannot spill into its
        // neighbour. For example, impact 2, weakness 2, outcome 4 and rushExit true give 2 | 8 |
        // 64 | 128 = 202, which the accessors split back into 2, 2, 4 and true.
        return (impact & 0x3)
                | ((weakness & 0x3) << 2)
                | ((outcome & 0x7) << 4)
                | (rushExit ? RUSH_EXIT : 0);
    }

    public int impact() {
        return flags & 0x3;
    }

    public int weakness() {
        return (flags >> 2) & 0x3;
    }

    public int outcome() {
        return (flags >> 4) & 0x7;
    }

    public boolean rushExit() {
        return (flags & RUSH_EXIT) != 0;
    }

    /** Packs hits (bits 0-3), required hits (bits 4-7) and the quick bit (bit 8). */
    public static int markFlags(int hits, int required, boolean quick) {
        // The masks limit hits and required to 0..15, so 17 hits would read back as 1. Hits 3,
        // required 5 and quick give 3 | 80 | 256 = 339, which decodes as 3, 5 and true.
        return (hits & 0xF) | ((required & 0xF) << 4) | (quick ? 0x100 : 0);
    }

    public int hits() {
        return flags & 0xF;
    }

    public int required() {
        return (flags >> 4) & 0xF;
    }

    public boolean quick() {
        return (flags & 0x100) != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
