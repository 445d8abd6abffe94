/*
 * Carries a HUD message code, one of the constants 0 to 3, as a single byte. The code selects
 * which message the receiver shows; the record does not check it against the constants.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConduitHudMessagePayload(int code) implements CustomPacketPayload {
    public static final int HERO_UNLEASHED     = 0;
    public static final int INFAMOUS_UNLEASHED = 1;
    public static final int BLOCKED            = 2;
    public static final int NOT_READY          = 3;

    public static final Type<ConduitHudMessagePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_hud_message"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitHudMessagePayload> CODEC = CustomPacketPayload.codec(ConduitHudMessagePayload::write, ConduitHudMessagePayload::new);

    /**
     * Signed byte widened to int: codes 0–127 decode unchanged, so all four constants round-trip
     * exactly.
     */
    private ConduitHudMessagePayload(RegistryFriendlyByteBuf buf) { this(buf.readByte()); }
    private void write(RegistryFriendlyByteBuf buf) { buf.writeByte(code); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
