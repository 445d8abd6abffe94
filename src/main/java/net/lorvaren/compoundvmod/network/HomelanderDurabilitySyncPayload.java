/*
 * Encodes three values as VarInt, boolean, VarInt. Through CODEC, the buffer constructor reads
 * them back by position in that same order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: Homelander durability reserve, broken flag and recharge delay. */
public record HomelanderDurabilitySyncPayload(int reserveMilli, boolean broken, int rechargeDelayTicks) implements CustomPacketPayload
{
    public static final Type<HomelanderDurabilitySyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "homelander_durability_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HomelanderDurabilitySyncPayload> CODEC =
            CustomPacketPayload.codec(HomelanderDurabilitySyncPayload::write, HomelanderDurabilitySyncPayload::new);

    private HomelanderDurabilitySyncPayload(RegistryFriendlyByteBuf buf)
    {
        // Order matters here: moving the boolean would make the reader take a VarInt byte as the
        // flag and misread every field after it.
        this(buf.readVarInt(), buf.readBoolean(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // Values from 0 to 127 take one byte; negative values still round-trip but take five.
        buf.writeVarInt(this.reserveMilli);
        buf.writeBoolean(this.broken);
        buf.writeVarInt(this.rechargeDelayTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
