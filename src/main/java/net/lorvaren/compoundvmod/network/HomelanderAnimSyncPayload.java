/*
 * Carries one player's Homelander animation state, keyed by UUID: grab target and age, throw
 * charge, cruising, head crush and flying. The grab target id is shifted by one on the wire, so
 * -1, which grabbing() treats as no target, encodes as 0. write clamps grabAge to zero or more.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: synchronize Homelander animation-relevant state for one player. */
public record HomelanderAnimSyncPayload(
        UUID playerId,
        int grabTargetId,
        int grabAge,
        boolean chargingThrow,
        int chargeTicks,
        boolean cruising,
        boolean headCrushing,
        int headCrushTicks,
        boolean flying) implements CustomPacketPayload
{
    public static final Type<HomelanderAnimSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "homelander_anim_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HomelanderAnimSyncPayload> CODEC =
            CustomPacketPayload.codec(HomelanderAnimSyncPayload::write, HomelanderAnimSyncPayload::new);

    private HomelanderAnimSyncPayload(RegistryFriendlyByteBuf buf)
    {
        // Undoes write's +1 shift. A wire value of 0 becomes -1, so grabbing() returns false,
        // while a wire value of 5 becomes entity id 4.
        this(buf.readUUID(), buf.readVarInt() - 1, buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readVarInt(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeUUID(this.playerId);
        buf.writeVarInt(this.grabTargetId + 1);
        // A negative grabAge is sent as 0, so the decoded record can differ from the one that was
        // written.
        buf.writeVarInt(Math.max(0, this.grabAge));
        buf.writeBoolean(this.chargingThrow);
        buf.writeVarInt(this.chargeTicks);
        buf.writeBoolean(this.cruising);
        buf.writeBoolean(this.headCrushing);
        buf.writeVarInt(this.headCrushTicks);
        buf.writeBoolean(this.flying);
    }

    public boolean grabbing()
    {
        return this.grabTargetId >= 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
