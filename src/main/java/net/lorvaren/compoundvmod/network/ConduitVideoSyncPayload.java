/*
 * Bundles Video Form state into one custom payload: unlock and mode flags, a current and maximum
 * pair, per-ability cooldown and tick counters, sidearm fields and a serial counter. The codec
 * writes all eighteen components in declaration order, the four booleans as single bytes and the
 * fourteen ints as VarInts. The buffer constructor reads them back in exactly that sequence.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Conduit Video Form state synced to the client. */
public record ConduitVideoSyncPayload(
        boolean unlocked, boolean videoMode,
        int video, int maxVideo,
        int surgeCooldown, int torrentCooldown, boolean torrentActive, int torrentTicks,
        int bladesCooldown,
        int shroudCooldown, int shroudTicks,
        int surgeTicks, boolean surgeWall,
        int sidearmKind, int sidearmTicks, int sidearmCooldown, int sidearmCooldownKind,
        int surgeSerial) implements CustomPacketPayload {
    public static final Type<ConduitVideoSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_video_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitVideoSyncPayload> CODEC =
            CustomPacketPayload.codec(ConduitVideoSyncPayload::write, ConduitVideoSyncPayload::new);

    private ConduitVideoSyncPayload(RegistryFriendlyByteBuf buf) {
        // Reads are purely positional, and their grouping follows the record header line by line.
        // torrentActive and surgeWall sit between VarInts, so a field inserted here but not at the
        // same spot in write() shifts every later value and can misread a boolean as a number.
        this(buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(unlocked);
        buf.writeBoolean(videoMode);
        buf.writeVarInt(video);
        buf.writeVarInt(maxVideo);
        buf.writeVarInt(surgeCooldown);
        buf.writeVarInt(torrentCooldown);
        buf.writeBoolean(torrentActive);
        buf.writeVarInt(torrentTicks);
        buf.writeVarInt(bladesCooldown);
        buf.writeVarInt(shroudCooldown);
        buf.writeVarInt(shroudTicks);
        buf.writeVarInt(surgeTicks);
        buf.writeBoolean(surgeWall);
        buf.writeVarInt(sidearmKind);
        buf.writeVarInt(sidearmTicks);
        buf.writeVarInt(sidearmCooldown);
        buf.writeVarInt(sidearmCooldownKind);
        // surgeSerial is the last field. As a VarInt it stays small while non-negative, but any
        // negative value takes the full five bytes.
        buf.writeVarInt(surgeSerial);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
