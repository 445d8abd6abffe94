/*
 * Sends one skill node id string as a custom payload, with a 128-character cap on both the write
 * and the read side.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UnlockSkillNodePayload(String nodeId) implements CustomPacketPayload {
    public static final Type<UnlockSkillNodePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "unlock_skill_node"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlockSkillNodePayload> CODEC =
            CustomPacketPayload.codec(UnlockSkillNodePayload::write, UnlockSkillNodePayload::new);

    private UnlockSkillNodePayload(RegistryFriendlyByteBuf buf) {
        // The same 128 limit as write. A longer string in the stream fails to decode.
        this(buf.readUtf(128));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A null id is sent as an empty string, so the receiver gets "" and never null. An id
        // longer than 128 characters fails to encode instead of being cut short.
        buf.writeUtf(nodeId == null ? "" : nodeId, 128);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
