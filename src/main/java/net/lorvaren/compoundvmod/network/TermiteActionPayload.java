/*
 * Carries one integer action code, numbered 0 to 3 by the constants below, as a custom payload.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TermiteActionPayload(int action) implements CustomPacketPayload {
    public static final int TOGGLE_MICRO = 0;
    public static final int MICRO_ATTACK = 1;
    public static final int MICRO_BITE = 2;
    public static final int ENTER_BODY = 3;

    public static final Type<TermiteActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "termite_action"));

    /**
     * The other action payloads here use VarInts, but this one writes and reads a fixed four-byte
     * int. writeInt and readInt must stay paired: a VarInt on one side would misread the stream.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TermiteActionPayload> CODEC =
            CustomPacketPayload.codec(TermiteActionPayload::write, TermiteActionPayload::new);

    private TermiteActionPayload(RegistryFriendlyByteBuf buffer) {
        // Always consumes exactly four bytes, whatever the value.
        this(buffer.readInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
