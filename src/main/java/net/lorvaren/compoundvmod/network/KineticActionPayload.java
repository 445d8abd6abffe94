/*
 * Sends one kinetic ability code as a VarInt, with CODEC joining the buffer constructor and write
 * so decoding mirrors encoding.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: trigger a kinetic ability. */
public record KineticActionPayload(int action) implements CustomPacketPayload
{
    /**
     * Codes 0 to 2 follow declaration order. Only the int is sent, so renumbering changes what
     * codes from existing senders mean.
     */
    public static final int IMPACT_PUNCH = 0;
    public static final int SHOCKWAVE = 1;
    public static final int VAULT = 2;

    public static final Type<KineticActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "kinetic_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KineticActionPayload> CODEC =
            CustomPacketPayload.codec(KineticActionPayload::write, KineticActionPayload::new);

    private KineticActionPayload(RegistryFriendlyByteBuf buf)
    {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // Each defined code fits in a single VarInt byte.
        buf.writeVarInt(this.action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
