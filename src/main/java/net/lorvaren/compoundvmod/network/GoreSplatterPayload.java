/*
 * Carries a single intensity value for a gore splatter effect, encoded as a VarInt through CODEC.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: gore splatter effect with the given intensity. */
public record GoreSplatterPayload(int intensity) implements CustomPacketPayload
{
    public static final Type<GoreSplatterPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "gore_splatter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GoreSplatterPayload> CODEC =
            CustomPacketPayload.codec(GoreSplatterPayload::write, GoreSplatterPayload::new);

    private GoreSplatterPayload(RegistryFriendlyByteBuf buf)
    {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // A VarInt takes one byte for 0 to 127 and up to five bytes for larger or negative
        // intensities, and these still round-trip.
        buf.writeVarInt(this.intensity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
