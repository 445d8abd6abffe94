/*
 * Carries one integer action code, numbered 0 to 3 by the constants below, as a single VarInt in a
 * custom payload.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VesselActionPayload(int action) implements CustomPacketPayload {
    /**
     * Any other integer is decoded unchanged, because nothing checks the range.
     */
    public static final int SIPHON = 0;
    public static final int RELEASE = 1;
    public static final int READ_BLOOD = 2;
    public static final int ECHO = 3;

    public static final Type<VesselActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "vessel_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VesselActionPayload> CODEC =
            CustomPacketPayload.codec(VesselActionPayload::write, VesselActionPayload::new);

    private VesselActionPayload(RegistryFriendlyByteBuf buf) {
        // Reads back the VarInt written by write.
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
