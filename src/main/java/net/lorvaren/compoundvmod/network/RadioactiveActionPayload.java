/*
 * Carries one Radioactive action code as a VarInt in a custom payload. The buffer constructor and
 * write are mirror images and must change together.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A Radioactive power-action packet; {@code action} is one of the constants below.
 */
public record RadioactiveActionPayload(int action) implements CustomPacketPayload {
    /**
     * Six codes, 0 to 5, so each fits in a single VarInt byte. Gathering has separate start and
     * release codes rather than one toggle. The record accepts any int, so nothing here rejects
     * other values.
     */
    public static final int RADIOACTIVE_PUNCH = 0;
    public static final int RADIATION_PULSE = 1;
    public static final int GATHER_START = 2;
    public static final int NUCLEAR_OVERLOAD = 3;
    public static final int STATUS = 4;
    public static final int GATHER_RELEASE = 5;

    public static final CustomPacketPayload.Type<RadioactiveActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "radioactive_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadioactiveActionPayload> CODEC =
            CustomPacketPayload.codec(RadioactiveActionPayload::write, RadioactiveActionPayload::new);

    private RadioactiveActionPayload(RegistryFriendlyByteBuf buf) {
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
