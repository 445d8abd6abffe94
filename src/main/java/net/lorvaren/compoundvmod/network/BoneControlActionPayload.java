/*
 * Client request carrying a single action code as a VarInt. The named constants give the codes 0
 * to 5; the record itself accepts any int, and the receiver is left to interpret or reject other
 * values.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BoneControlActionPayload(int action) implements CustomPacketPayload {
    public static final int TOGGLE_FORM = 0;
    public static final int BONE_SPEAR = 1;
    public static final int RIB_CAGE = 2;
    public static final int SHATTER_SENSE = 3;
    public static final int FRACTURE_STEP = 4;
    public static final int BONE_ARMOR = 5;

    public static final Type<BoneControlActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "bone_control_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoneControlActionPayload> CODEC = CustomPacketPayload.codec(BoneControlActionPayload::write, BoneControlActionPayload::new);

    private BoneControlActionPayload(RegistryFriendlyByteBuf buf) {
        // Every named code fits in a one-byte VarInt, so this packet's body is one byte for them.
        this(buf.readVarInt());
    }

    /**
     * Must stay in step with the reading constructor, which decodes a VarInt.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
