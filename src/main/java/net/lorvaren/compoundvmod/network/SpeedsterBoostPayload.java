/*
 * Defines the network message that carries the boosting and heatVisionArmed flags under the
 * speedster_boost identifier. The codec encodes through write and rebuilds the record through the
 * buffer constructor, so both must keep the same field order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the speedster boost state together with whether heat vision is armed.
 */
public record SpeedsterBoostPayload(boolean boosting, boolean heatVisionArmed) implements CustomPacketPayload {
    /**
     * The receiver matches incoming packets against this type, so both ends must use the same
     * namespace and path.
     */
    public static final Type<SpeedsterBoostPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "speedster_boost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeedsterBoostPayload> CODEC =
        CustomPacketPayload.codec(SpeedsterBoostPayload::write, SpeedsterBoostPayload::new);

    // Heat vision is armed exactly when boosting.
    public SpeedsterBoostPayload(boolean boosting) {
        this(boosting, boosting);
    }

    private SpeedsterBoostPayload(RegistryFriendlyByteBuf buffer) {
        // Reads boosting first, then heatVisionArmed, mirroring write. Both are one-byte booleans,
        // so swapping the order on one side would silently exchange the two flags rather than
        // fail.
        this(buffer.readBoolean(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.boosting);
        buffer.writeBoolean(this.heatVisionArmed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
