/*
 * Carries a player UUID and whether Ink Form is active, written as the UUID's two longs followed
 * by a boolean byte.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: synchronize an Ink Form visual state for one player. */
public record InkFormSyncPayload(UUID playerId, boolean active) implements CustomPacketPayload
{
    public static final Type<InkFormSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "ink_form_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InkFormSyncPayload> CODEC =
            CustomPacketPayload.codec(InkFormSyncPayload::write, InkFormSyncPayload::new);

    private InkFormSyncPayload(RegistryFriendlyByteBuf buf)
    {
        // The UUID is read first because write puts it first, and the payload is always 17 bytes.
        this(buf.readUUID(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        // playerId must be non-null here, since writeUUID reads its bits.
        buf.writeUUID(this.playerId);
        buf.writeBoolean(this.active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
