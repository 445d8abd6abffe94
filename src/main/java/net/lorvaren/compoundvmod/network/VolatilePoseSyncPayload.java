/*
 * Sends the pose of one entity, picked out by entityId, as a custom payload. It holds a dough-form
 * flag, a growth float and a squash tick count, in the order VarInt, boolean, float, VarInt.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VolatilePoseSyncPayload(int entityId, boolean doughForm, float growth, int squashTicks)
        implements CustomPacketPayload {
    public static final Type<VolatilePoseSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "volatile_pose_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VolatilePoseSyncPayload> CODEC =
            CustomPacketPayload.codec(VolatilePoseSyncPayload::write, VolatilePoseSyncPayload::new);

    private VolatilePoseSyncPayload(RegistryFriendlyByteBuf buf) {
        // The reads must match write's order and widths. Swapping the float and the VarInt would
        // shift every byte after them.
        this(buf.readVarInt(), buf.readBoolean(), buf.readFloat(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeBoolean(doughForm);
        // The growth value is written as a raw four-byte float, with no range check.
        buf.writeFloat(growth);
        buf.writeVarInt(squashTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
