// Stand-in for Fabric's PayloadTypeRegistry: keeps the stream codec of each payload type, one table per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Only the play tables exist here, while Fabric also has configuration-phase tables, and Fabric's
 * register returns the type paired with its codec rather than nothing.
 */
public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return Table.SERVERBOUND;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return Table.CLIENTBOUND;
    }

    final class Table implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
        static final Table SERVERBOUND = new Table("serverbound");
        static final Table CLIENTBOUND = new Table("clientbound");

        private final String direction;
        private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

        private Table(String direction) {
            this.direction = direction;
        }

        @Override
        public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            if (codecs.putIfAbsent(type, codec) != null) {
                throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + direction + ")");
            }
        }

        synchronized boolean contains(CustomPacketPayload.Type<?> type) {
            return codecs.containsKey(type);
        }

        /** Encodes the payload with its registered codec and decodes a fresh copy, as a round trip over the wire would. */
        @SuppressWarnings("unchecked")
        <T extends CustomPacketPayload> T roundTrip(T payload) {
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
            synchronized (this) {
                codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(payload.type());
            }
            if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered (" + direction + ")");
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            codec.encode(buf, payload);
            return codec.decode(buf);
        }
    }
}
