/*
 * Bundles splinter state into one message under splinter_sync: an active flag, three counters and
 * two health figures. write and the buffer constructor walk the same six fields in declaration
 * order, so a new field must go at the same position in both.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SplinterSyncPayload(boolean active, int bodies, int maximumBodies, int command,
                                  float biologicalHealth, float biologicalCapacity)
    implements CustomPacketPayload {
    public static final Type<SplinterSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "splinter_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SplinterSyncPayload> CODEC =
        CustomPacketPayload.codec(SplinterSyncPayload::write, SplinterSyncPayload::new);

    /**
     * Field order here must match write exactly: a boolean, three VarInts, then two floats. The
     * three counters share a type, so reordering them on one side would not fail but would mix
     * their values.
     */
    private SplinterSyncPayload(RegistryFriendlyByteBuf buffer) {
        this(
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readFloat(),
            buffer.readFloat()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.active);
        buffer.writeVarInt(this.bodies);
        buffer.writeVarInt(this.maximumBodies);
        buffer.writeVarInt(this.command);
        buffer.writeFloat(this.biologicalHealth);
        buffer.writeFloat(this.biologicalCapacity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
