/*
 * Encodes one of eight starlight action codes under starlight_action. The codec writes the single
 * integer with write and rebuilds the record from the buffer constructor.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StarlightActionPayload(int action) implements CustomPacketPayload {
    /**
     * The codes run contiguously from 0 to 7, so each fits in one VarInt byte. The record itself
     * accepts any int and does not check it against these names.
     */
    public static final int START_CHARGE = 0;
    public static final int STOP_CHARGE = 1;
    public static final int LIGHT_BLAST = 2;
    public static final int BLINDING_FLASH = 3;
    public static final int OVERLOAD_BEAM = 4;
    public static final int ILLUMINATE = 5;
    public static final int TOGGLE_FLIGHT = 6;
    public static final int LIGHT_SOURCE_DETONATE = 7;

    public static final Type<StarlightActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "starlight_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarlightActionPayload> CODEC =
        CustomPacketPayload.codec(StarlightActionPayload::write, StarlightActionPayload::new);

    private StarlightActionPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
