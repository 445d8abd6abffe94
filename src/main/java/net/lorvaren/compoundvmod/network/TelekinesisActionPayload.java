/*
 * Sends a telekinesis action code together with an integer amount under telekinesis_action. Both
 * travel as VarInts, action first.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TelekinesisActionPayload(int action, int amount) implements CustomPacketPayload {
    /**
     * There are nine codes, 0 to 8, and the amount field is encoded with every one of them.
     */
    public static final int START_HOLD = 0;
    public static final int STOP_HOLD = 1;
    public static final int SHOCKWAVE = 2;
    public static final int DISARM = 3;
    public static final int START_MULTI_HOLD = 4;
    public static final int THROW_HELD = 5;
    public static final int DISTANCE = 6;
    public static final int GRAVITY_FINISHER = 7;
    public static final int CLAP_FINISHER = 8;

    public static final Type<TelekinesisActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "telekinesis_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TelekinesisActionPayload> CODEC =
        CustomPacketPayload.codec(TelekinesisActionPayload::write, TelekinesisActionPayload::new);

    /**
     * Covers actions given without an amount by fixing amount at 0, which still costs one VarInt
     * byte on the wire.
     */
    public TelekinesisActionPayload(int action) {
        this(action, 0);
    }

    private TelekinesisActionPayload(RegistryFriendlyByteBuf buffer) {
        // Action is read before amount, matching write. A negative amount such as -1 takes five
        // VarInt bytes.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.action);
        buffer.writeVarInt(this.amount);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
