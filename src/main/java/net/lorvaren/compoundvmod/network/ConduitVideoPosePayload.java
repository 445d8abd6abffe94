/*
 * Describes an entity's Video Form pose as a custom payload: the entity id, three flags, three
 * small integer codes and a raw karma value. These are written and read field by field in
 * declaration order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Broadcast avatar pose for Conduit Video Form: mode, karma stance, and sidearm stance. */
public record ConduitVideoPosePayload(
        int entityId,
        boolean videoMode,
        boolean surging,
        boolean wall,
        int karmaVariant,
        int karmaIntensity,
        int sidearmKind,
        int karmaValue) implements CustomPacketPayload {
    /**
     * Codes 0 to 2. The codec does not check any of the int fields against them, so any int passes
     * through.
     */
    public static final int NEUTRAL = 0;
    public static final int HERO = 1;
    public static final int INFAMOUS = 2;

    public static final Type<ConduitVideoPosePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_video_pose"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitVideoPosePayload> CODEC =
            CustomPacketPayload.codec(ConduitVideoPosePayload::write, ConduitVideoPosePayload::new);

    private ConduitVideoPosePayload(RegistryFriendlyByteBuf buf) {
        // karmaValue uses readInt, a fixed four bytes unlike the VarInt fields before it, so a
        // negative karma costs no more than a positive one. It must stay readInt to match writeInt
        // in write().
        this(buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeBoolean(videoMode);
        buf.writeBoolean(surging);
        buf.writeBoolean(wall);
        buf.writeVarInt(karmaVariant);
        buf.writeVarInt(karmaIntensity);
        buf.writeVarInt(sidearmKind);
        buf.writeInt(karmaValue);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
