/*
 * Encodes a heat vision action code and a power value as two VarInts. A one-argument constructor
 * fills power with 1 for callers that only name the action.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: request to start charging, release, or cancel arming heat vision. */
public record HeatVisionActionPayload(int action, int power) implements CustomPacketPayload
{
    /**
     * Action codes 0 to 2 match start charge, release and cancel arming, and power is sent with
     * every code.
     */
    public static final int START_CHARGE = 0;
    public static final int RELEASE = 1;
    public static final int CANCEL_ARMING = 2;

    public static final Type<HeatVisionActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "heat_vision_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HeatVisionActionPayload> CODEC =
            CustomPacketPayload.codec(HeatVisionActionPayload::write, HeatVisionActionPayload::new);

    /**
     * Shorthand that sets power to 1, so new HeatVisionActionPayload(RELEASE) equals new
     * HeatVisionActionPayload(1, 1).
     */
    public HeatVisionActionPayload(int action)
    {
        this(action, 1);
    }

    private HeatVisionActionPayload(RegistryFriendlyByteBuf buf)
    {
        this(buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(this.action);
        buf.writeVarInt(this.power);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
