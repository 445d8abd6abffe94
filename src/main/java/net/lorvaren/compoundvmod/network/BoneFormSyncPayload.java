/*
 * Tells clients whether a player's bone form is active, identifying the player by UUID rather than
 * entity id. The UUID is written as two longs (16 bytes), followed by one boolean byte.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BoneFormSyncPayload(UUID playerId, boolean active) implements CustomPacketPayload {
    public static final Type<BoneFormSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "bone_form_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoneFormSyncPayload> CODEC = CustomPacketPayload.codec(BoneFormSyncPayload::write, BoneFormSyncPayload::new);

    /**
     * Reads the UUID, then the flag, in the same order write emits them.
     */
    private BoneFormSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readUUID(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(playerId);
        buf.writeBoolean(active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
