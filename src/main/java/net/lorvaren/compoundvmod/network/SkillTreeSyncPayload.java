/*
 * Sends a player's skill-tree snapshot: a power key, six VarInt counters and the unlocked-node
 * string. Write and the private buffer constructor mirror each other in order and in string
 * limits, and both strings are sent as empty instead of null.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Snapshot of the player's skill-tree state: power key, level/xp, shards, karma and the unlocked
 * nodes as a single string ("" when null).
 */
public record SkillTreeSyncPayload(String powerKey,
                                   int level,
                                   int xp,
                                   int nextXp,
                                   int maxLevel,
                                   int shards,
                                   int karma,
                                   String unlockedNodes) implements CustomPacketPayload {

    public static final Type<SkillTreeSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "skill_tree_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillTreeSyncPayload> CODEC =
            CustomPacketPayload.codec(SkillTreeSyncPayload::write, SkillTreeSyncPayload::new);

    private SkillTreeSyncPayload(RegistryFriendlyByteBuf buf) {
        // The limits 96 and 4096 must match the ones in write. A node string longer than 4096
        // characters fails to decode, so the unlocked set must fit in that many characters once
        // serialized.
        this(buf.readUtf(96), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(4096));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Null strings are replaced with empty strings before encoding. A decoded payload
        // therefore always has non-null powerKey and unlockedNodes, and an empty node string
        // stands for both "none" and null.
        buf.writeUtf(powerKey == null ? "" : powerKey, 96);
        buf.writeVarInt(level);
        buf.writeVarInt(xp);
        buf.writeVarInt(nextXp);
        buf.writeVarInt(maxLevel);
        buf.writeVarInt(shards);
        buf.writeVarInt(karma);
        buf.writeUtf(unlockedNodes == null ? "" : unlockedNodes, 4096);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
