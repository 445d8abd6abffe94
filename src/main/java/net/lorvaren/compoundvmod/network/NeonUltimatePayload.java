package net.lorvaren.compoundvmod.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a Neon ultimate strike: the casting entity id, the strike origin and radius, the
 * {@code radiant} flag, {@code karma}, {@code age}, up to {@link #MAX_TARGETS} target entity ids and
 * the {@code apex} value. A single {@code resisted} bitmask (bit i set = targets[i] resisted) is sent
 * as an unsigned short instead of a per-target list.
 */
public record NeonUltimatePayload(int entityId, Vec3 origin, float radius, boolean radiant, int karma, int age, List<Integer> targets, int resisted, float apex) implements CustomPacketPayload {

    public static final int MAX_TARGETS = 16;

    public static final Type<NeonUltimatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "neon_ultimate"));

    /**
     * Write and read orders must match field for field; the reader also rejects a target count
     * above MAX_TARGETS before allocating the list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NeonUltimatePayload> CODEC =
            CustomPacketPayload.codec((payload, buf) -> {
                buf.writeVarInt(payload.entityId);
                buf.writeDouble(payload.origin.x);
                buf.writeDouble(payload.origin.y);
                buf.writeDouble(payload.origin.z);
                buf.writeFloat(payload.radius);
                buf.writeBoolean(payload.radiant);
                buf.writeVarInt(payload.karma);
                buf.writeVarInt(payload.age);
                buf.writeVarInt(payload.targets.size());
                for (int id : payload.targets) {
                    buf.writeVarInt(id);
                }
                // Only the low 16 bits are sent, so bit i covers targets[i] for i up to 15,
                // matching MAX_TARGETS = 16.
                buf.writeShort(payload.resisted);
                buf.writeFloat(payload.apex);
            }, buf -> {
                int id = buf.readVarInt();
                Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                float radius = buf.readFloat();
                boolean radiant = buf.readBoolean();
                int karma = buf.readVarInt();
                int age = buf.readVarInt();
                int size = buf.readVarInt();
                // A negative count or one above MAX_TARGETS fails the whole packet rather than
                // yielding a partial list.
                if (size < 0 || size > MAX_TARGETS) {
                    throw new DecoderException("Invalid Neon target count");
                }
                List<Integer> targets = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    targets.add(buf.readVarInt());
                }
                // Read unsigned so all 16 bits survive; for example 0x8000 comes back as 32768,
                // not a negative value.
                int resisted = buf.readUnsignedShort();
                float apex = buf.readFloat();
                return new NeonUltimatePayload(id, origin, radius, radiant, karma, age, targets, resisted, apex);
            });

    /**
     * Copies the list so later changes to the caller's list do not reach the record, then enforces
     * the same target limit the decoder uses.
     */
    public NeonUltimatePayload {
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many ultimate targets");
        }
    }

    /** True when bit {@code index} of {@code resisted} is set, i.e. the target at {@code index} resisted. */
    public boolean resists(int index) {
        // Indexes outside 0..15 return false instead of shifting by an out-of-range amount.
        return index >= 0 && index < MAX_TARGETS && ((resisted >> index) & 1) != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
