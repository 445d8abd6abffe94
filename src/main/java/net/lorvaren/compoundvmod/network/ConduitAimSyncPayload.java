/*
 * Announces whether a player, identified by UUID, is aiming; encoded as a 16-byte UUID followed by
 * one boolean byte.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConduitAimSyncPayload(UUID playerId, boolean aiming) implements CustomPacketPayload {
    public static final Type<ConduitAimSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_aim_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitAimSyncPayload> CODEC = CustomPacketPayload.codec(ConduitAimSyncPayload::write, ConduitAimSyncPayload::new);

    /**
     * Decodes UUID then flag, matching the order in write.
     */
    private ConduitAimSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readUUID(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(playerId);
        buf.writeBoolean(aiming);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
