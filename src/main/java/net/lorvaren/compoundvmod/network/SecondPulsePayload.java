/*
 * Defines a field-free signal payload and a server-side helper that sends it to one player. The
 * codec writes nothing and reads nothing, so the packet is identified by its type alone.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * An empty signal packet telling the client to play a second pulse.
 */
public record SecondPulsePayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SecondPulsePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "second_pulse"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SecondPulsePayload> CODEC =
            CustomPacketPayload.codec(SecondPulsePayload::write, SecondPulsePayload::new);

    /**
     * The buffer is ignored because write adds no bytes, and reading anything here would put the
     * stream out of step with the writer.
     */
    private SecondPulsePayload(RegistryFriendlyByteBuf buf) {
        this();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    /** Sends the pulse to {@code player} if they can receive it. */
    public static void send(ServerPlayer player) {
        // A null player is skipped, and canSend checks that the client has registered this type. A
        // client without the channel therefore gets nothing instead of a packet it cannot handle.
        if (player != null && ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new SecondPulsePayload());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
