/*
 * Carries a cult action request: an action code, a witness entity id and a task nonce, written as
 * a byte, a VarInt and a long, in that order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CultActionPayload(int action, int witnessEntityId, long taskNonce) implements CustomPacketPayload {
    public static final int REQUEST_TASK = 0;
    public static final int CLAIM_TASK = 1;
    public static final int BEGIN_FINAL_RITUAL = 2;
    public static final int REFRESH = 3;

    public static final Type<CultActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "cult_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CultActionPayload> CODEC = CustomPacketPayload.codec(
            CultActionPayload::write, CultActionPayload::new);

    private CultActionPayload(RegistryFriendlyByteBuf buf) {
        // readByte is signed, but the four action codes 0 to 3 round-trip unchanged. taskNonce is
        // a full eight-byte long, so all 64 bits survive.
        this(buf.readByte(), buf.readVarInt(), buf.readLong());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeVarInt(witnessEntityId);
        buf.writeLong(taskNonce);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
