/*
 * Encodes the carryTarget choice as a single boolean byte, with CODEC pairing the buffer
 * constructor and write.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: trigger Hughie's teleportation or carried-target teleportation. */
public record HughieTeleportActionPayload(boolean carryTarget) implements CustomPacketPayload
{
    public static final Type<HughieTeleportActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "hughie_teleport_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HughieTeleportActionPayload> CODEC =
            CustomPacketPayload.codec(HughieTeleportActionPayload::write, HughieTeleportActionPayload::new);

    private HughieTeleportActionPayload(RegistryFriendlyByteBuf buf)
    {
        // readBoolean treats any nonzero byte as true, and writeBoolean sends 1 or 0, so the flag
        // round-trips exactly.
        this(buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeBoolean(this.carryTarget);
    }

    /**
     * type() returns the shared TYPE, whose identifier is what marks this payload on the channel.
     */
    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
