/*
 * Sends one Ink Form ability code as a VarInt, with CODEC joining the buffer constructor and
 * write.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: trigger an Ink Form ability. */
public record InkActionPayload(int action) implements CustomPacketPayload
{
    /**
     * Codes 0 to 5 follow declaration order. Values already in use must keep their numbers, since
     * only the int travels on the wire.
     */
    public static final int TOGGLE_FORM = 0;
    public static final int SINK = 1;
    public static final int POCKET_DIMENSION = 2;
    public static final int DRAG = 3;
    public static final int ANCHOR = 4;
    public static final int STOP_SINK = 5;

    public static final Type<InkActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "ink_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InkActionPayload> CODEC =
            CustomPacketPayload.codec(InkActionPayload::write, InkActionPayload::new);

    private InkActionPayload(RegistryFriendlyByteBuf buf)
    {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // Every defined code fits in one VarInt byte.
        buf.writeVarInt(this.action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
