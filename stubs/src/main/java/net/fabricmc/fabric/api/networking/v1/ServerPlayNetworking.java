// Stand-in for Fabric's ServerPlayNetworking: in-process loopback; payloads are encoded and decoded through their registered codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** The client side's receiving end; set by ClientPlayNetworking, null when no client runs. */
    public static volatile ClientSink clientSink;

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.Table.SERVERBOUND.contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /**
     * The player argument is ignored here and in send: one client sink stands for every player,
     * unlike Fabric's per-player connections.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        ClientSink sink = clientSink;
        return sink != null && PayloadTypeRegistry.Table.CLIENTBOUND.contains(type) && sink.canReceive(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.Table.CLIENTBOUND.roundTrip(payload);
        ClientSink sink = clientSink;
        if (sink != null) sink.receive(copy);
    }

    /** Whether a server receiver exists for the type (for the client's canSend). */
    public static boolean hasGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Delivers a payload sent by the client to the server receiver, with the given player in the context. */
    @SuppressWarnings("unchecked")
    public static void receiveFromClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.Table.SERVERBOUND.roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type());
        if (handler != null) handler.receive(copy, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    public interface ClientSink {
        boolean canReceive(CustomPacketPayload.Type<?> type);

        void receive(CustomPacketPayload payload);
    }
}
