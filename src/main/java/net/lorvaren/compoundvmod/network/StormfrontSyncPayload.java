/*
 * Carries stormfront charge state under stormfront_sync: a charge value, its maximum, and a
 * lightspeed flag, written and read in that order.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StormfrontSyncPayload(float charge, float maximum, boolean lightspeed)
    implements CustomPacketPayload {
    public static final Type<StormfrontSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "stormfront_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StormfrontSyncPayload> CODEC =
        CustomPacketPayload.codec(StormfrontSyncPayload::write, StormfrontSyncPayload::new);

    private StormfrontSyncPayload(RegistryFriendlyByteBuf buffer) {
        // Reads two four-byte floats, charge before maximum, and then the flag. The floats travel
        // unrounded, so a charge of 37.5 against a maximum of 100.0 arrives exactly as sent.
        this(buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeFloat(this.charge);
        buffer.writeFloat(this.maximum);
        buffer.writeBoolean(this.lightspeed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
