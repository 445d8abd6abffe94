/*
 * Carries five Graviton counters as VarInts: charge, well and zero-g tick counts, and two
 * cooldowns. Read and write use the same fixed order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: sync Graviton charge + active ability state. */
public record GravitonSyncPayload(
        int charge, int wellTicks, int zeroGTicks,
        int singularityCooldown, int meteorCooldown) implements CustomPacketPayload
{
    public static final Type<GravitonSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "graviton_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GravitonSyncPayload> CODEC =
            CustomPacketPayload.codec(GravitonSyncPayload::write, GravitonSyncPayload::new);

    private GravitonSyncPayload(RegistryFriendlyByteBuf buf)
    {
        // These positional reads must follow write's order exactly. Swapping two of them would
        // silently exchange, for example, the two cooldowns, because every field has the same
        // encoding.
        this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
             buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // Each counter costs one byte while it is between 0 and 127, and five bytes if it is
        // negative.
        buf.writeVarInt(this.charge);
        buf.writeVarInt(this.wellTicks);
        buf.writeVarInt(this.zeroGTicks);
        buf.writeVarInt(this.singularityCooldown);
        buf.writeVarInt(this.meteorCooldown);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
