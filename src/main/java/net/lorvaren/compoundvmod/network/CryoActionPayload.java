/*
 * Carries one cryo action code as a single fixed four-byte int. The constants define codes 0 to 3.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CryoActionPayload(int action) implements CustomPacketPayload {
    public static final int FROST_BOLT = 0;
    public static final int ICE_ARMOR = 1;
    public static final int GLACIAL_SPIKES = 2;
    public static final int ABSOLUTE_ZERO = 3;

    public static final Type<CryoActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "cryo_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CryoActionPayload> CODEC = CustomPacketPayload.codec(
            CryoActionPayload::write, CryoActionPayload::new);

    private CryoActionPayload(RegistryFriendlyByteBuf buf) {
        // Read with readInt to match writeInt. The value is not range-checked, so codes outside 0
        // to 3 arrive exactly as sent.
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
