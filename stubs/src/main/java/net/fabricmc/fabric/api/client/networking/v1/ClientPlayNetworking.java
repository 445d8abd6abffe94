// Stand-in for Fabric's ClientPlayNetworking: in-process loopback to ServerPlayNetworking; receivers run at once, within the same tick.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    static {
        ServerPlayNetworking.clientSink = new ServerPlayNetworking.ClientSink() {
            @Override
            public boolean canReceive(CustomPacketPayload.Type<?> type) {
                return RECEIVERS.containsKey(type);
            }

            @Override
            public void receive(CustomPacketPayload payload) {
                deliver(payload);
            }
        };
    }

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.hasGlobalReceiver(type);
    }

    /** Hands the payload to the server receiver, as sent by the local player's server twin. Dropped when there is no player. */
    public static void send(CustomPacketPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        ServerPlayer twin = player == null ? null : player.serverPlayer();
        // Silently drops the payload without a player, whereas Fabric throws IllegalStateException
        // when not in a game.
        if (twin != null) ServerPlayNetworking.receiveFromClient(twin, payload);
    }

    /** Runs the client receiver of a (decoded) payload from the server, if one is registered. */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context(client, client.player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
