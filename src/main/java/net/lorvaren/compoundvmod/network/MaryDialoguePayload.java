/*
 * Carries a dialogue id, a bond level, a session token and an interrupting flag as a custom
 * network payload. The compact constructor normalizes every instance, including ones built by the
 * buffer constructor while decoding, so a receiver never holds an out-of-range bond level or a
 * non-positive token.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public record MaryDialoguePayload(String dialogueId, int bondLevel, long sessionToken, boolean interrupting) implements CustomPacketPayload {
    public static final int LOW_BOND = 0;
    public static final int MID_BOND = 1;
    public static final int HIGH_BOND = 2;

    public static final Type<MaryDialoguePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "mary_dialogue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MaryDialoguePayload> CODEC = CustomPacketPayload.codec(MaryDialoguePayload::write, MaryDialoguePayload::new);

    public MaryDialoguePayload {
        dialogueId = dialogueId == null ? "" : dialogueId.trim();
        // Out-of-range levels are pinned to the nearest end rather than rejected: 7 becomes
        // HIGH_BOND (2) and -3 becomes LOW_BOND (0).
        bondLevel = Mth.clamp(bondLevel, LOW_BOND, HIGH_BOND);
        if (sessionToken <= 0L) {
            throw new IllegalArgumentException("Bloody Mary session token must be positive");
        }
    }

    private MaryDialoguePayload(RegistryFriendlyByteBuf buf) {
        // Reads in the same order write emits them: the id, the bond as a VarInt, the token as a
        // VarLong, then the flag.
        this(buf.readUtf(128), buf.readVarInt(), buf.readVarLong(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(dialogueId, 128);
        buf.writeVarInt(bondLevel);
        buf.writeVarLong(sessionToken);
        buf.writeBoolean(interrupting);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
