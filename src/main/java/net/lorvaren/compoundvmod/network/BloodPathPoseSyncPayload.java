/*
 * Carries one entity's pose from server to client: an entity id (VarInt), a swarm flag, and five
 * values sent as one byte each. The reading constructor and write must list the fields in the same
 * order, because the byte stream has no field tags.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BloodPathPoseSyncPayload(
        int entityId,
        boolean sanguineSwarm,
        int mode,
        int speed,
        int bank,
        int roll,
        int transition
) implements CustomPacketPayload {
    public static final Type<BloodPathPoseSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "blood_path_pose_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodPathPoseSyncPayload> CODEC = CustomPacketPayload.codec(BloodPathPoseSyncPayload::write, BloodPathPoseSyncPayload::new);

    private BloodPathPoseSyncPayload(RegistryFriendlyByteBuf buf) {
        // readByte is signed, so mode, speed, roll and transition are masked with 255 to decode as
        // 0–255, while bank is left signed as -128–127; for example speed 200 is sent as byte
        // 0xC8, read as -56 and masked back to 200, whereas bank 200 would come back as -56.
        this(buf.readVarInt(), buf.readBoolean(), buf.readByte() & 255, buf.readByte() & 255,
                buf.readByte(), buf.readByte() & 255, buf.readByte() & 255);
    }

    /**
     * Builds a pose for the entity with the swarm flag off and every byte field zero.
     */
    public static BloodPathPoseSyncPayload whole(int entityId) {
        return new BloodPathPoseSyncPayload(entityId, false, 0, 0, 0, 0, 0);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeBoolean(sanguineSwarm);
        // writeByte keeps only the low 8 bits, so a value of 300 arrives as 44.
        buf.writeByte(mode);
        buf.writeByte(speed);
        buf.writeByte(bank);
        buf.writeByte(roll);
        buf.writeByte(transition);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
