/*
 * Encodes one flight action code as a single byte, with CODEC joining the buffer constructor and
 * write so a decoded payload carries the same code.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: a flight action request.
 */
public record FlightActionPayload(int action) implements CustomPacketPayload
{
    public static final int ACTIVATE = 0;

    public static final Type<FlightActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "flight_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlightActionPayload> CODEC =
            CustomPacketPayload.codec(FlightActionPayload::write, FlightActionPayload::new);

    private FlightActionPayload(RegistryFriendlyByteBuf buf)
    {
        // The byte is read signed, so only codes from -128 to 127 round-trip unchanged; ACTIVATE,
        // at 0, does.
        this(buf.readByte());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeByte(this.action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
