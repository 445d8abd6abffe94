/*
 * Carries a dialogue id and a session token as a custom network payload. The compact constructor
 * normalizes the id and rejects a non-positive token, and because the buffer constructor delegates
 * to it, decoding runs the same checks.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MaryDialogueCompletePayload(String dialogueId, long sessionToken) implements CustomPacketPayload {
    public static final Type<MaryDialogueCompletePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "mary_dialogue_complete"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MaryDialogueCompletePayload> CODEC = CustomPacketPayload.codec(MaryDialogueCompletePayload::write, MaryDialogueCompletePayload::new);

    /**
     * A null id becomes the empty string and surrounding whitespace is trimmed, so "  intro " is
     * sent as "intro". A token of 0 or below throws IllegalArgumentException, whether the record
     * is built directly or by decoding.
     */
    public MaryDialogueCompletePayload {
        dialogueId = dialogueId == null ? "" : dialogueId.trim();
        if (sessionToken <= 0L) {
            throw new IllegalArgumentException("Bloody Mary session token must be positive");
        }
    }

    private MaryDialogueCompletePayload(RegistryFriendlyByteBuf buf) {
        this(buf.readUtf(128), buf.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(dialogueId, 128);
        buf.writeVarLong(sessionToken);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
