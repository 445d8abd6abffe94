package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * A one-shot Radioactive burst packet: {@code kind} selects the burst type, drawn at {@code origin}
 * with {@code radius}; {@code variant} is an extra per-kind value. Both {@code kind} and
 * {@code variant} are sent as single unsigned bytes.
 */
public record RadiationBurstPayload(int kind, Vec3 origin, float radius, int variant) implements CustomPacketPayload {
    public static final int PULSE = 0;
    public static final int OVERLOAD = 1;
    public static final int PUNCH = 2;
    public static final int FIZZLE = 3;

    public static final CustomPacketPayload.Type<RadiationBurstPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "radiation_burst"));

    /**
     * Kind and variant each occupy one byte; values outside 0-255 keep only their low eight bits.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadiationBurstPayload> CODEC =
            CustomPacketPayload.codec(RadiationBurstPayload::write, RadiationBurstPayload::new);

    private RadiationBurstPayload(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so this matches the write order: kind, x, y, z,
        // radius, variant.
        this(buf.readUnsignedByte(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readUnsignedByte());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Only the low byte of kind is written, so the PULSE..FIZZLE constants must stay below
        // 256.
        buf.writeByte(kind);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(radius);
        buf.writeByte(variant);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
