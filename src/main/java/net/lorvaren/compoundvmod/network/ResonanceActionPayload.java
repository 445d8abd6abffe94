/*
 * Carries one Resonance action code as a single VarInt. The codec's writer and the private buffer
 * constructor read and write that one field in lockstep.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A Resonance power-action packet; {@code action} is one of {@code ECHO_SENSE}, {@code SONIC_CONE}
 * or {@code VIBRATION_PULSE}.
 */
public record ResonanceActionPayload(int action) implements CustomPacketPayload {
    /**
     * Codes 0 to 2, each encoding as one VarInt byte. The record does not restrict action to these
     * values, so an unknown code decodes without error.
     */
    public static final int ECHO_SENSE = 0;
    public static final int SONIC_CONE = 1;
    public static final int VIBRATION_PULSE = 2;

    public static final CustomPacketPayload.Type<ResonanceActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "resonance_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceActionPayload> CODEC =
            CustomPacketPayload.codec(ResonanceActionPayload::write, ResonanceActionPayload::new);

    /**
     * Reads exactly the one VarInt that write emits, leaving the buffer positioned at the end of
     * this payload.
     */
    private ResonanceActionPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
