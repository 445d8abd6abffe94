/*
 * Sends one blood path action code as a var-int, with no check against the named constants.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BloodPathActionPayload(int action) implements CustomPacketPayload {
    public static final int BLOOD_GRIP_START = 0;
    /**
     * Alias for BLOOD_GRIP_START, so both names send code 0.
     */
    public static final int BLOOD_GRIP = BLOOD_GRIP_START;
    public static final int SHADOW_STEP = 1;
    public static final int SANGUINE_SWARM_START = 2;
    public static final int SANGUINE_SWARM_STOP = 3;
    public static final int BLOOD_GRIP_STOP = 4;
    public static final int ARTERIAL_PULL_START = 5;
    /**
     * The codes are sparse: 6 and 9..15 have no name here, and OPEN_VEIN jumps to 16.
     */
    public static final int BLOOD_RECALL = 7;
    public static final int HEARTSIGHT_TOGGLE = 8;
    public static final int OPEN_VEIN = 16;

    public static final Type<BloodPathActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_path_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodPathActionPayload> CODEC = CustomPacketPayload.codec(
            BloodPathActionPayload::write,
            BloodPathActionPayload::new);

    private BloodPathActionPayload(RegistryFriendlyByteBuf buf) {
        // Reads the single var-int that write emits; codes up to 127 take one byte.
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
