/*
 * Sends a single action code as a custom payload of type compoundvmod:absorbation_action, written
 * as one VarInt by write and read back by the private constructor that CODEC uses. The seven
 * constants run from 0 to 6, and the codec carries any int without checking it against them.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AbsorbationActionPayload(int action) implements CustomPacketPayload {
    /**
     * These numbers are what travels on the wire, so renumbering one changes its meaning for both
     * sides.
     */
    public static final int TOGGLE_FRENZY = 0;
    public static final int POUNCE = 1;
    public static final int CLEAVE = 2;
    public static final int RAMPAGE = 3;
    public static final int SCENT = 4;
    public static final int HUNT = 5;
    public static final int EXECUTE = 6;

    public static final Type<AbsorbationActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "absorbation_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AbsorbationActionPayload> CODEC = CustomPacketPayload.codec(
            (AbsorbationActionPayload p, RegistryFriendlyByteBuf buf) -> p.write(buf),
            AbsorbationActionPayload::new);

    private AbsorbationActionPayload(RegistryFriendlyByteBuf buf) {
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
