package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * One tick of a heat vision clash between two beams, seen from the source player: where the beams
 * meet, the variant (0 normal, 1 golden, 2 mixed), the intensity, the pressure from the source's
 * side (-1..1), the source's stamina (0..1) and the clash mode.
 */
public record HeatVisionClashPayload(UUID sourceId, UUID opponentId, Vec3 location, int variant,
                                     float intensity, float pressure, float stamina, int mode)
    implements CustomPacketPayload {
    /**
     * Both sides must register this id for the payload to be decoded.
     */
    public static final Type<HeatVisionClashPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "heat_vision_clash"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HeatVisionClashPayload> CODEC =
        CustomPacketPayload.codec(HeatVisionClashPayload::write, HeatVisionClashPayload::new);

    /**
     * Mirrors write field by field: two UUIDs, three doubles for the location, a VarInt variant,
     * three floats, then the VarInt mode.
     */
    private HeatVisionClashPayload(RegistryFriendlyByteBuf buffer) {
        // The read order must match write exactly.
        this(buffer.readUUID(), buffer.readUUID(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.sourceId);
        buffer.writeUUID(this.opponentId);
        buffer.writeDouble(this.location.x);
        buffer.writeDouble(this.location.y);
        buffer.writeDouble(this.location.z);
        // Variant and mode go as VarInts, so their small values take one byte each. The floats are
        // written as they are, so their ranges are not clamped on the wire.
        buffer.writeVarInt(this.variant);
        buffer.writeFloat(this.intensity);
        buffer.writeFloat(this.pressure);
        buffer.writeFloat(this.stamina);
        buffer.writeVarInt(this.mode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
