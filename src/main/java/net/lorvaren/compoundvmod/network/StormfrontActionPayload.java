/*
 * Encodes one of ten stormfront action codes under stormfront_action as a single VarInt, written
 * by write and read back by the buffer constructor.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StormfrontActionPayload(int action) implements CustomPacketPayload {
    /**
     * Codes 0 to 9 are distinct. START_LIGHTSPEED and STOP_LIGHTSPEED use separate codes, 8 and 9,
     * rather than one toggle, so each message states the wanted state directly.
     */
    public static final int LIGHTNING_BOLT = 0;
    public static final int ELECTRIC_DASH = 1;
    public static final int STATIC_BURST = 2;
    public static final int STORM_CALL = 3;
    public static final int STATIC_SHIELD = 4;
    public static final int ARC_GRAB = 5;
    public static final int STORM_SURGE = 6;
    public static final int TEMPEST_FINISHER = 7;
    public static final int START_LIGHTSPEED = 8;
    public static final int STOP_LIGHTSPEED = 9;

    public static final Type<StormfrontActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "stormfront_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StormfrontActionPayload> CODEC =
        CustomPacketPayload.codec(StormfrontActionPayload::write, StormfrontActionPayload::new);

    /**
     * The record accepts any int, so a code outside 0 to 9 is encoded and decoded unchanged.
     */
    private StormfrontActionPayload(RegistryFriendlyByteBuf buffer) {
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
