/*
 * Carries one client tick of radiant flight input as a custom payload. CODEC pairs the private
 * write method with the buffer constructor. The ten record components travel in declaration order:
 * seven booleans, one VarInt and two floats.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The whole radiant flight input of one client tick: the movement keys, a double-tap dodge with its
 * direction (0 for none), and the look angles.
 */
public record StarlightFlightInputPayload(boolean forward, boolean backward, boolean left, boolean right,
                                          boolean jump, boolean sneak, boolean dodgePressed, int dodgeDirection,
                                          float yaw, float pitch)
    implements CustomPacketPayload {
    /**
     * The id compoundvmod:starlight_flight_input is what both ends match this payload by.
     */
    public static final Type<StarlightFlightInputPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "starlight_flight_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarlightFlightInputPayload> CODEC =
        CustomPacketPayload.codec(StarlightFlightInputPayload::write, StarlightFlightInputPayload::new);

    private StarlightFlightInputPayload(RegistryFriendlyByteBuf buffer) {
        // The read order must match write exactly.
        this(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
            buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(),
            buffer.readFloat(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Each boolean is written as its own byte, and any change to this order has to be mirrored
        // in the buffer constructor.
        buffer.writeBoolean(this.forward);
        buffer.writeBoolean(this.backward);
        buffer.writeBoolean(this.left);
        buffer.writeBoolean(this.right);
        buffer.writeBoolean(this.jump);
        buffer.writeBoolean(this.sneak);
        buffer.writeBoolean(this.dodgePressed);
        // As a VarInt, any value from 0 to 127 takes one byte, including 0 for no dodge.
        buffer.writeVarInt(this.dodgeDirection);
        // The look angles go as full 4-byte floats, not packed into bytes.
        buffer.writeFloat(this.yaw);
        buffer.writeFloat(this.pitch);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
