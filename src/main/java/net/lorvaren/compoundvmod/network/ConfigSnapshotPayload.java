/*
 * Wire form of a config snapshot: a protocol number and a JSON string, written as a VarInt and
 * then a length-limited UTF string.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: the config snapshot as JSON, tagged with a protocol version. */
public record ConfigSnapshotPayload(int protocolVersion, String json) implements CustomPacketPayload {
    /** Protocol version of the snapshot format. */
    public static final int CURRENT_PROTOCOL = 4;

    public static final Type<ConfigSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "config_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSnapshotPayload> CODEC =
            CustomPacketPayload.codec(ConfigSnapshotPayload::write, ConfigSnapshotPayload::new);

    public ConfigSnapshotPayload {
        // A null JSON string becomes an empty object, so write() never receives null.
        json = json == null ? "{}" : json;
    }

    private ConfigSnapshotPayload(RegistryFriendlyByteBuf buffer) {
        // Both sides cap the string at 262144 characters. A longer snapshot fails to encode or
        // decode rather than being cut short.
        this(buffer.readVarInt(), buffer.readUtf(262144));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(protocolVersion);
        buffer.writeUtf(json, 262144);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
