/*
 * Bundles a full snapshot of web state into one payload: an active flag, silk and its maximum,
 * three cooldowns, and four condition flags. write emits five booleans and five VarInts in
 * component order, and the buffer constructor reads them back in exactly that sequence. With all
 * ints below 128 the payload is ten bytes.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WeaverSyncPayload(
        boolean active,
        int silk,
        int maxSilk,
        int tetherCooldown,
        int grappleCooldown,
        int cocoonCooldown,
        boolean climbing,
        boolean ceilingCrawling,
        boolean wet,
        boolean burning
) implements CustomPacketPayload {
    public static final Type<WeaverSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "weaver_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaverSyncPayload> CODEC = CustomPacketPayload.codec(
            WeaverSyncPayload::write,
            WeaverSyncPayload::new
    );

    private WeaverSyncPayload(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each read lines up with the matching writeX
        // call; reordering either list swaps fields silently.
        this(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        // VarInts stay one byte for values 0 to 127 but take five bytes for any negative int.
        buf.writeVarInt(silk);
        buf.writeVarInt(maxSilk);
        buf.writeVarInt(tetherCooldown);
        buf.writeVarInt(grappleCooldown);
        buf.writeVarInt(cocoonCooldown);
        buf.writeBoolean(climbing);
        buf.writeBoolean(ceilingCrawling);
        buf.writeBoolean(wet);
        buf.writeBoolean(burning);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
