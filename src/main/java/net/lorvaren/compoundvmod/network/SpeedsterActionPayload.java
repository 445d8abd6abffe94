/*
 * Carries one Speedster action code as a VarInt. Write and the private buffer constructor handle
 * that single field in the same way.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A Speedster action packet; its only action is {@code TORNADO_EXECUTION}.
 */
public record SpeedsterActionPayload(int action) implements CustomPacketPayload {
    /**
     * The only defined code. Any other int still passes through the codec unchanged, since action
     * is not validated here.
     */
    public static final int TORNADO_EXECUTION = 0;

    public static final CustomPacketPayload.Type<SpeedsterActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "speedster_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeedsterActionPayload> CODEC =
            CustomPacketPayload.codec(SpeedsterActionPayload::write, SpeedsterActionPayload::new);

    private SpeedsterActionPayload(RegistryFriendlyByteBuf buf) {
        // Reads the single VarInt that write emits, so the buffer ends exactly after this payload.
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
