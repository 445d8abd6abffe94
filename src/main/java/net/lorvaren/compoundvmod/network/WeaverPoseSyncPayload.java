/*
 * Pairs an entity id with two pose flags, climbing and ceiling crawling, in one custom payload.
 * write and the buffer constructor must keep the same order, VarInt then two booleans, since
 * nothing tags the fields. For entity id 300 the VarInt needs two bytes and each boolean one,
 * giving four bytes.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WeaverPoseSyncPayload(int entityId, boolean climbing, boolean ceilingCrawling) implements CustomPacketPayload {
    public static final Type<WeaverPoseSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "weaver_pose_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaverPoseSyncPayload> CODEC = CustomPacketPayload.codec(
            WeaverPoseSyncPayload::write,
            WeaverPoseSyncPayload::new
    );

    private WeaverPoseSyncPayload(RegistryFriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads follow the component order
        // that write uses.
        this(buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeBoolean(climbing);
        buf.writeBoolean(ceilingCrawling);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
