/*
 * Wraps one chimera action code in a custom payload of type compoundvmod:chimera_action, sent as a
 * single VarInt. CODEC links write to the private buffer constructor. The code is only meaningful
 * within this payload type: SCENT here is 4 as in AbsorbationActionPayload, but the two are told
 * apart by their types.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChimeraActionPayload(int action) implements CustomPacketPayload {
    /**
     * Codes run from 0 to 6; any other int still encodes without error.
     */
    public static final int TOGGLE_MORPH = 0;
    public static final int SURGE = 1;
    public static final int SIGNATURE = 2;
    public static final int MIMIC = 3;
    public static final int SCENT = 4;
    public static final int IMPRINT = 5;
    public static final int CYCLE_FORM = 6;

    public static final Type<ChimeraActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "chimera_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChimeraActionPayload> CODEC = CustomPacketPayload.codec(
            (ChimeraActionPayload p, RegistryFriendlyByteBuf buf) -> p.write(buf),
            ChimeraActionPayload::new);

    private ChimeraActionPayload(RegistryFriendlyByteBuf buf) {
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
