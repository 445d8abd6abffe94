/*
 * Carries one integer action code as a custom network payload, encoded as a single VarInt. CODEC
 * pairs write for encoding with the private buffer constructor for decoding, so both must handle
 * the same field in the same way. type() returns TYPE so the payload is matched to its registered
 * "compoundvmod:telepath_action" id.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TelepathActionPayload(int action) implements CustomPacketPayload {
    /**
     * Action codes 0 through 8. The decoder accepts any integer, so whatever handles the payload
     * must deal with values outside this set.
     */
    public static final int MIND_LOCK = 0;
    public static final int CYCLE_SUGGESTION = 1;
    public static final int SUGGESTION_COMMAND = 2;
    public static final int MIND_EXECUTE = 3;
    public static final int PUPPET_CONTROL = 4;
    public static final int COLLECTIVE_ORDER = 5;
    public static final int NEURAL_SHIELD = 6;
    public static final int MIND_SENSE = 7;
    public static final int DISBAND = 8;

    public static final Type<TelepathActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "telepath_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TelepathActionPayload> CODEC =
            CustomPacketPayload.codec(TelepathActionPayload::write, TelepathActionPayload::new);

    /**
     * Reads the single VarInt that write produced.
     */
    private TelepathActionPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
