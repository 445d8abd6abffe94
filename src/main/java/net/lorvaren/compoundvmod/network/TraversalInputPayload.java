/*
 * Packs a set of input bit flags and two movement axes into a custom payload of three bytes. The
 * decoder normalizes the data it reads. Flags are masked to the six defined bits, and forward and
 * strafe are clamped to -1..1, so a receiver never sees values outside those ranges.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TraversalInputPayload(int flags, int forward, int strafe) implements CustomPacketPayload {
    /**
     * Together these bits fill the low six bits, which is exactly the 0x3F mask the decoder keeps.
     */
    public static final int JUMP = 0x01;
    public static final int SHIFT = 0x02;
    public static final int BOOST = 0x04;
    public static final int ENABLED = 0x08;
    public static final int AIM = 0x10;
    public static final int FIRE = 0x20;

    public static final Type<TraversalInputPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "traversal_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TraversalInputPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> {
                        // Each value is written as one byte, keeping only its low eight bits. On
                        // read, a flags byte of 0x48 becomes 0x08 after masking. A forward of 5
                        // arrives clamped to 1, and -1 (sent as 0xFF, read signed) stays -1.
                        buf.writeByte(payload.flags);
                        buf.writeByte(payload.forward);
                        buf.writeByte(payload.strafe);
                    },
                    buf -> new TraversalInputPayload(
                            buf.readUnsignedByte() & 0x3F,
                            Math.clamp(buf.readByte(), -1, 1),
                            Math.clamp(buf.readByte(), -1, 1)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
