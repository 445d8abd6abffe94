/*
 * Sends one action code as a var-int, named by the int constants below; the code is not checked
 * against those constants here, so any int passes through.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BloodControlActionPayload(int action) implements CustomPacketPayload {
    /**
     * Codes 0..13 are dense, with START/STOP pairs for grip, self heal and target heal and single
     * codes for the other actions.
     */
    public static final int START_GRIP = 0;
    public static final int STOP_GRIP = 1;
    public static final int BLOOD_SPEAR = 2;
    public static final int BLOOD_OVERLOAD = 3;
    public static final int BLOOD_BURST = 4;
    public static final int START_SELF_HEAL = 5;
    public static final int STOP_SELF_HEAL = 6;
    public static final int START_TARGET_HEAL = 7;
    public static final int STOP_TARGET_HEAL = 8;
    public static final int BLOOD_SENSE = 9;
    public static final int BLOOD_WEB = 10;
    public static final int HEAD_POP = 11;
    public static final int TOGGLE_ACTIVE = 12;
    public static final int MASS_RUPTURE = 13;

    public static final Type<BloodControlActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_control_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodControlActionPayload> CODEC = CustomPacketPayload.codec(
            BloodControlActionPayload::write,
            BloodControlActionPayload::new);

    private BloodControlActionPayload(RegistryFriendlyByteBuf buf) {
        // A var-int keeps codes 0..127 to one byte on the wire.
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
