/*
 * Packs an entity's flight flags into one byte and its current and maximum stamina into two
 * floats. flying() and exhausted() each test one bit of the flag mask. Reading and writing share
 * one field order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: an entity's flight state flags and stamina.
 */
public record FlightStatePayload(int entityId, int flags, float stamina, float maxStamina)
        implements CustomPacketPayload
{
    /**
     * FLYING and EXHAUSTED are separate bits, so flags 3 means flying and exhausted together and 0
     * means neither.
     */
    public static final int FLYING = 1;
    public static final int EXHAUSTED = 2;

    public static final Type<FlightStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "flight_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlightStatePayload> CODEC =
            CustomPacketPayload.codec(FlightStatePayload::write, FlightStatePayload::new);

    private FlightStatePayload(RegistryFriendlyByteBuf buf)
    {
        this(buf.readVarInt(), buf.readByte(), buf.readFloat(), buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(this.entityId);
        // Only the low eight bits of flags are sent, which is enough to hold both defined bits.
        buf.writeByte(this.flags);
        buf.writeFloat(this.stamina);
        buf.writeFloat(this.maxStamina);
    }

    public boolean flying()
    {
        return (this.flags & FLYING) != 0;
    }

    public boolean exhausted()
    {
        return (this.flags & EXHAUSTED) != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
