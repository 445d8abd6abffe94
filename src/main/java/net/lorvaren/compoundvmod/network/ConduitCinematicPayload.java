/*
 * One-flag packet turning a cinematic state on or off; the whole body is a single boolean byte.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConduitCinematicPayload(boolean active) implements CustomPacketPayload {
    public static final Type<ConduitCinematicPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_cinematic"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitCinematicPayload> CODEC = CustomPacketPayload.codec(ConduitCinematicPayload::write, ConduitCinematicPayload::new);

    /**
     * readBoolean and writeBoolean keep the body to exactly one byte.
     */
    private ConduitCinematicPayload(RegistryFriendlyByteBuf buf) { this(buf.readBoolean()); }
    private void write(RegistryFriendlyByteBuf buf) { buf.writeBoolean(active); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
