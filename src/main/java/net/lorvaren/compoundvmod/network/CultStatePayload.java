/*
 * Carries a snapshot of cult progress for one witness entity: stage, favor, completed tasks, the
 * active task with its progress, required count and nonce, three final-ritual flags and a feedback
 * message. CODEC pairs the private buffer constructor with write, so both must handle the twelve
 * components in the same order and with the same encodings. The compact constructor replaces null
 * strings with empty ones before either path sees them.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CultStatePayload(int witnessEntityId,
                               int stageOrdinal,
                               int favor,
                               int completedTasks,
                               String activeTaskId,
                               int taskProgress,
                               int taskRequired,
                               long taskNonce,
                               boolean finalRitualAvailable,
                               boolean finalRitualPending,
                               boolean finalRitualClaimed,
                               String feedback) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<CultStatePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "cult_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CultStatePayload> CODEC = CustomPacketPayload.codec(CultStatePayload::write, CultStatePayload::new);

    public CultStatePayload
    {
        // A null task id or feedback becomes an empty string here, so write can hand both to
        // writeUtf without a null check.
        activeTaskId = activeTaskId == null ? "" : activeTaskId;
        feedback = feedback == null ? "" : feedback;
    }

    private CultStatePayload(RegistryFriendlyByteBuf buf)
    {
        // Reads the fields in exactly the order write emits them. stageOrdinal comes back from one
        // signed byte, so only values from -128 to 127 survive unchanged. Strings longer than 96
        // or 256 characters make decoding fail.
        this(buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(96), buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(256));
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(this.witnessEntityId);
        buf.writeByte(this.stageOrdinal);
        buf.writeVarInt(this.favor);
        buf.writeVarInt(this.completedTasks);
        buf.writeUtf(this.activeTaskId, 96);
        buf.writeVarInt(this.taskProgress);
        buf.writeVarInt(this.taskRequired);
        buf.writeLong(this.taskNonce);
        buf.writeBoolean(this.finalRitualAvailable);
        buf.writeBoolean(this.finalRitualPending);
        buf.writeBoolean(this.finalRitualClaimed);
        buf.writeUtf(this.feedback, 256);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
