/*
 * Carries one integer action code, numbered 0 to 3 by the constants below, as a single VarInt in a
 * custom payload.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VolatileActionPayload(int action) implements CustomPacketPayload {
    /**
     * The decoder does not check the read value against these codes, so any other integer reaches
     * the receiver unchanged.
     */
    public static final int SULFUR_SPIKE = 0;
    public static final int GEYSER_BURST = 1;
    public static final int CORE_OVERLOAD = 2;
    public static final int DOUGH_FORM = 3;

    public static final Type<VolatileActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "volatile_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VolatileActionPayload> CODEC =
            CustomPacketPayload.codec(VolatileActionPayload::write, VolatileActionPayload::new);

    private VolatileActionPayload(RegistryFriendlyByteBuf buf) {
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
