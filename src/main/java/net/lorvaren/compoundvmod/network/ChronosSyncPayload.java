/*
 * Six timer values sent from server to client, all as VarInts in declaration order. The three
 * cooldown values and the tick counts keep small non-negative values at one or two bytes each.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChronosSyncPayload(
        int stopTicks, int stopMaxTicks,
        int stopCooldown, int rushCooldown,
        int sightTicks, int rewindCooldown
) implements CustomPacketPayload {
    public static final Type<ChronosSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "chronos_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChronosSyncPayload> CODEC =
            CustomPacketPayload.codec(ChronosSyncPayload::write, ChronosSyncPayload::new);

    /**
     * Arguments are evaluated left to right, so this reads the stop, rush, sight and rewind values
     * in the same sequence write emits them.
     */
    private ChronosSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt());
    }

    /**
     * A negative value here would cost five bytes per field, since VarInt encodes the sign bit in
     * its highest group.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(stopTicks);
        buf.writeVarInt(stopMaxTicks);
        buf.writeVarInt(stopCooldown);
        buf.writeVarInt(rushCooldown);
        buf.writeVarInt(sightTicks);
        buf.writeVarInt(rewindCooldown);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
