/*
 * Wraps one integer action code, one of the three constants below, in a custom packet payload sent
 * as a VarInt, so codes 0 to 127 take a single byte. CODEC pairs the private write method with the
 * private buffer constructor, and type() hands back TYPE so the payload is matched to its
 * registered channel.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WaterLifeActionPayload(int action) implements CustomPacketPayload {
    /**
     * Expected values of action; the codec itself passes any int through unchanged.
     */
    public static final int TIDAL_DASH = 0;
    public static final int ABYSS_PULL = 1;
    public static final int PRESSURE_BURST = 2;

    public static final Type<WaterLifeActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "water_life_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WaterLifeActionPayload> CODEC = CustomPacketPayload.codec(
            WaterLifeActionPayload::write,
            WaterLifeActionPayload::new
    );

    private WaterLifeActionPayload(RegistryFriendlyByteBuf buf) {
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
