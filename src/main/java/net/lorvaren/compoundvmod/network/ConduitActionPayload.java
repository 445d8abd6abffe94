/*
 * Client request carrying one action code, named by the constants 0 to 10 and 12 to 14. The code
 * is sent as a single byte. Codes with the same value in other action payloads are distinct,
 * because each record has its own TYPE and the receiver is chosen by that type.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConduitActionPayload(int action) implements CustomPacketPayload {
    public static final int SMOKE_DASH     = 0;
    public static final int CINDER_SHOT    = 1;
    public static final int SULFUR_BOMB    = 2;
    public static final int KARMA_BOMB     = 3;
    public static final int ASH_CLOAK      = 4;
    public static final int BOMB_SHOT      = 5;
    public static final int DRAIN_SOURCE   = 6;
    public static final int SURGE_STOP     = 7;
    public static final int TORRENT_START  = 8;
    public static final int TORRENT_STOP   = 9;

    public static final int VIDEO_SUMMON       = 10;
    public static final int DRAIN_SCREEN       = 12;
    public static final int VIDEO_SIDEARM      = 13;

    public static final int KARMA_FORK_BRUTAL  = 14;

    public static final Type<ConduitActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitActionPayload> CODEC = CustomPacketPayload.codec(ConduitActionPayload::write, ConduitActionPayload::new);

    /**
     * readByte yields a signed value widened to int, so codes 0–127 round-trip unchanged while a
     * code of 200 written here would arrive as -56; every named constant is within 0–14.
     */
    private ConduitActionPayload(RegistryFriendlyByteBuf buf) { this(buf.readByte()); }
    /**
     * writeByte keeps only the low 8 bits of action.
     */
    private void write(RegistryFriendlyByteBuf buf) { buf.writeByte(action); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
