/*
 * Carries a single action code for the three web moves as a VarInt in a custom payload. CODEC ties
 * the private write method to the private buffer constructor, so both sides must agree on the one
 * field. type() returns the TYPE under which the payload is registered.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WeaverActionPayload(int action) implements CustomPacketPayload {
    /**
     * Allowed action codes; each fits in a one-byte VarInt.
     */
    public static final int WEB_TETHER = 0;
    public static final int GRAPPLE_SLING = 1;
    public static final int COCOON = 2;

    public static final Type<WeaverActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "weaver_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaverActionPayload> CODEC = CustomPacketPayload.codec(
            WeaverActionPayload::write,
            WeaverActionPayload::new
    );

    private WeaverActionPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
