/*
 * Sends one of five splinter commands as a single integer under splinter_action. The constants
 * below give the codes, and the codec writes and reads only that integer.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Nothing here restricts action to the five constants; any int is encoded and decoded as given.
 */
public record SplinterActionPayload(int action) implements CustomPacketPayload {
    /**
     * Codes run from 0 to 4 and are sent as a VarInt, so each takes one byte on the wire.
     */
    public static final int SPLIT = 0;
    public static final int CYCLE_COMMAND = 1;
    public static final int SWITCH_BODY = 2;
    public static final int MERGE_NEAREST = 3;
    public static final int MERGE_ALL = 4;

    public static final Type<SplinterActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "splinter_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SplinterActionPayload> CODEC =
        CustomPacketPayload.codec(SplinterActionPayload::write, SplinterActionPayload::new);

    private SplinterActionPayload(RegistryFriendlyByteBuf buffer) {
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
