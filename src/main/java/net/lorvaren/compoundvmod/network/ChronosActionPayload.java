/*
 * Client request carrying one action code, with constants 0 to 5 naming the codes. Unlike the
 * VarInt-based action payloads, this one uses a fixed four-byte int for the code.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChronosActionPayload(int action) implements CustomPacketPayload {
    public static final int TEMPORAL_RUSH    = 0;
    public static final int TIME_STOP        = 1;
    public static final int FUTURE_SIGHT     = 2;
    public static final int REWIND           = 3;
    public static final int TIME_WIND_FORWARD = 4;
    public static final int TIME_WIND_BACK   = 5;

    public static final Type<ChronosActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "chronos_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChronosActionPayload> CODEC = CustomPacketPayload.codec(ChronosActionPayload::write, ChronosActionPayload::new);

    /**
     * readInt and writeInt must match; if one side switched to VarInt, a code of 1 would be
     * written as one byte but read as four, consuming bytes past the end of the payload.
     */
    private ChronosActionPayload(RegistryFriendlyByteBuf buf) { this(buf.readInt()); }
    private void write(RegistryFriendlyByteBuf buf) { buf.writeInt(action); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
