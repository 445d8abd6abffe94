/*
 * Carries one integer action code, numbered 0 to 2 by the constants below, as a single VarInt in a
 * custom payload.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VerdantActionPayload(int action) implements CustomPacketPayload {
    /**
     * The decoder does not check the read value against these codes, so any other integer passes
     * through unchanged.
     */
    public static final int ROOT_SNARE = 0;
    public static final int HEALING_BLOOM = 1;
    public static final int THORN_OVERGROWTH = 2;

    public static final Type<VerdantActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "verdant_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VerdantActionPayload> CODEC =
            CustomPacketPayload.codec(VerdantActionPayload::write, VerdantActionPayload::new);

    private VerdantActionPayload(RegistryFriendlyByteBuf buf) {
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
