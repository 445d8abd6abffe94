/*
 * Wraps one int action code for a Phantom power in a custom payload. The action goes on the wire
 * as a fixed four-byte int, not a VarInt as most sibling payloads use, so the reader and writer
 * must keep the same width.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A Phantom power-action packet.
 */
public record PhantomActionPayload(int action) implements CustomPacketPayload {
    /**
     * Action codes carried in action. Nothing in the record checks that a decoded value is one of
     * these four.
     */
    public static final int SHADOW_STEP = 0;
    public static final int DREAD_PULSE = 1;
    public static final int UMBRAL_SNARE = 2;
    public static final int ECLIPSE = 3;

    public static final Type<PhantomActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "phantom_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhantomActionPayload> CODEC =
            CustomPacketPayload.codec(PhantomActionPayload::write, PhantomActionPayload::new);

    private PhantomActionPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
