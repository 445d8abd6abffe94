/*
 * Sends a full snapshot of an entity's ability counters as one custom payload, written and read
 * strictly in component order with no field tags. Most ints use VarInt and a handful of small ones
 * use single unsigned bytes. The normal and speed use floats, and two booleans sit at fixed
 * positions. Because the decoder passes values to the record constructor by position, adding,
 * removing or moving a component means editing the record header, the writer and the reader
 * together.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Snapshot of an entity's Neon ability state.
 */
public record NeonStatePayload(
        int entityId,
        boolean active,
        int energy,
        int capacity,
        int charge,
        int phase,
        Vec3 normal,
        int stasisCooldown,
        int jumpCooldown,
        int karma,
        float speed,
        int heavy,
        int heavyCapacity,
        int focus,
        int focusCapacity,
        int finishers,
        int ultimate,
        boolean focusing,
        int boostTicks,
        int echoes,
        int stasisCharge,
        int action,
        int actionAge,
        int missiles,
        int missileCapacity,
        int shotCooldown,
        int heat) implements CustomPacketPayload {

    public static final Type<NeonStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeonStatePayload> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeVarInt(p.entityId);
                buf.writeBoolean(p.active);
                buf.writeVarInt(p.energy);
                buf.writeVarInt(p.capacity);
                // Charge and phase are written as one byte each and read unsigned, so they
                // round-trip only for 0 to 255; a value of 300 would arrive as 44.
                buf.writeByte(p.charge);
                buf.writeByte(p.phase);
                // The normal is narrowed from double to float for transport and widened back on
                // read.
                buf.writeFloat((float) p.normal.x);
                buf.writeFloat((float) p.normal.y);
                buf.writeFloat((float) p.normal.z);
                buf.writeVarInt(p.stasisCooldown);
                buf.writeVarInt(p.jumpCooldown);
                buf.writeVarInt(p.karma);
                buf.writeFloat(p.speed);
                buf.writeVarInt(p.heavy);
                buf.writeVarInt(p.heavyCapacity);
                buf.writeVarInt(p.focus);
                buf.writeVarInt(p.focusCapacity);
                buf.writeVarInt(p.finishers);
                buf.writeVarInt(p.ultimate);
                buf.writeBoolean(p.focusing);
                buf.writeVarInt(p.boostTicks);
                // Echoes, stasisCharge and action share the same single-byte limit of 0 to 255.
                buf.writeByte(p.echoes);
                buf.writeByte(p.stasisCharge);
                buf.writeByte(p.action);
                buf.writeVarInt(p.actionAge);
                buf.writeVarInt(p.missiles);
                buf.writeVarInt(p.missileCapacity);
                // Unlike the VarInt counters, shotCooldown and heat cannot carry negative values,
                // because readUnsignedByte turns a written -1 into 255.
                buf.writeByte(p.shotCooldown);
                buf.writeByte(p.heat);
            },
            buf -> new NeonStatePayload(
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
