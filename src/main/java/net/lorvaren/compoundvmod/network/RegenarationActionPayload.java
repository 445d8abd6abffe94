/*
 * Wraps an int action for the Regenaration power as a one-field custom payload, written and read
 * as a VarInt.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A Regenaration power-action packet; its only action is {@code WOUND_SEAL}.
 */
public record RegenarationActionPayload(int action) implements CustomPacketPayload {
    /**
     * The only defined code. Any other int still passes through the codec unchanged, since nothing
     * here validates action.
     */
    public static final int WOUND_SEAL = 0;

    /**
     * The identifier path uses the same spelling as the record name, and both ends must register
     * this exact string for the packet to match.
     */
    public static final Type<RegenarationActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "regenaration_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RegenarationActionPayload> CODEC =
            CustomPacketPayload.codec(RegenarationActionPayload::write, RegenarationActionPayload::new);

    private RegenarationActionPayload(RegistryFriendlyByteBuf buf) {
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
