/*
 * Sends a salvo as a custom payload: an owner, karma and salvo header, a list of locked target
 * ids, then the missile entries. Each entry holds an id, state, hand, target, position, velocity
 * and normal. Both lists are capped at MAX on construction and on decode, and state and hand share
 * one packed byte.
 */
package net.lorvaren.compoundvmod.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** A salvo of Neon missiles with their locked targets, at most {@link #MAX} of each. */
public record NeonMissilePayload(int owner, int karma, int salvo, List<Integer> lock, List<Entry> missiles)
        implements CustomPacketPayload {
    public static final int FLYING = 0;
    public static final int LAUNCHED = 1;
    public static final int HIT_ENTITY = 2;
    public static final int HIT_SURFACE = 3;
    public static final int EXPIRED = 4;
    public static final int MAX = 16;

    public static final Type<NeonMissilePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_missiles"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NeonMissilePayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> {
                buf.writeVarInt(payload.owner);
                buf.writeVarInt(payload.karma);
                buf.writeByte(payload.salvo);
                // List sizes go out as single bytes; the constructor's MAX cap keeps them far
                // below 256.
                buf.writeByte(payload.lock.size());
                for (int id : payload.lock) buf.writeVarInt(id);
                buf.writeByte(payload.missiles.size());
                for (Entry e : payload.missiles) {
                    buf.writeVarInt(e.id);
                    // State takes the low four bits and hand takes bit 4. State HIT_SURFACE (3)
                    // with hand 1 packs to 3 | 16 = 19, which decodes as 19 & 0xF = 3 and 19 >> 4
                    // & 1 = 1. Only states 0 to 15 and hands 0 or 1 survive.
                    buf.writeByte(e.state | (e.hand << 4));
                    // Offset by one so a missing target (-1) stays a non-negative VarInt
                    buf.writeVarInt(e.target + 1);
                    write(buf, e.pos);
                    buf.writeFloat((float) e.velocity.x);
                    buf.writeFloat((float) e.velocity.y);
                    buf.writeFloat((float) e.velocity.z);
                    // Each axis is rounded to a whole number, so only axis-aligned unit normals
                    // such as (0, 1, 0) arrive unchanged; a diagonal (0.7, 0.7, 0) arrives as (1,
                    // 1, 0).
                    buf.writeByte((int) Math.round(e.normal.x));
                    buf.writeByte((int) Math.round(e.normal.y));
                    buf.writeByte((int) Math.round(e.normal.z));
                }
            },
            buf -> {
                int owner = buf.readVarInt();
                int karma = buf.readVarInt();
                int salvo = buf.readUnsignedByte();

                int locks = buf.readUnsignedByte();
                // The count is checked against MAX before the list is sized or any id is read, so
                // an oversized count aborts decoding with DecoderException.
                if (locks > MAX) throw new DecoderException("Invalid missile lock count");
                List<Integer> lock = new ArrayList<>(locks);
                for (int i = 0; i < locks; i++) lock.add(buf.readVarInt());

                int count = buf.readUnsignedByte();
                if (count > MAX) throw new DecoderException("Invalid missile count");
                List<Entry> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    int id = buf.readVarInt();
                    int packed = buf.readUnsignedByte();
                    int target = buf.readVarInt() - 1;
                    Vec3 position = read(buf);
                    Vec3 velocity = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
                    Vec3 normal = new Vec3(buf.readByte(), buf.readByte(), buf.readByte());
                    // packed >> 4 & 1 parses as (packed >> 4) & 1, because shift binds tighter
                    // than &.
                    entries.add(new Entry(id, packed & 0xF, packed >> 4 & 1, target, position, velocity, normal));
                }
                return new NeonMissilePayload(owner, karma, salvo, lock, entries);
            });

    public NeonMissilePayload {
        // Both lists are replaced with unmodifiable copies before the size check, so later changes
        // to the caller's lists do not reach the record.
        lock = List.copyOf(lock);
        missiles = List.copyOf(missiles);
        if (lock.size() > MAX || missiles.size() > MAX) throw new IllegalArgumentException("Too many missiles");
    }

    private static void write(RegistryFriendlyByteBuf buf, Vec3 vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(int id, int state, int hand, int target, Vec3 pos, Vec3 velocity, Vec3 normal) {}
}
