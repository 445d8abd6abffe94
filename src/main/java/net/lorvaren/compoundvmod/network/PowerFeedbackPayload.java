package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Impact feedback for a detonation: its centre and radius, and the camera shake and punch that a
 * client at the centre would feel; the client scales both down with its distance.
 */
public record PowerFeedbackPayload(double x, double y, double z, float radius, float shake, float punch)
    implements CustomPacketPayload {
    public static final Type<PowerFeedbackPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "power_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PowerFeedbackPayload> CODEC =
        CustomPacketPayload.codec(PowerFeedbackPayload::write, PowerFeedbackPayload::new);

    /**
     * Mirrors write: three doubles for the centre, then radius, shake and punch as floats.
     */
    private PowerFeedbackPayload(RegistryFriendlyByteBuf buffer) {
        // The read order must match write exactly.
        this(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The centre goes as doubles, so it stays exact far from the origin; the three scalars fit
        // in floats.
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.radius);
        buffer.writeFloat(this.shake);
        buffer.writeFloat(this.punch);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
