/*
 * Triggers a client effect with a kind code and a duration in ticks; the compact constructor
 * clamps both, and send delivers the payload to one player.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Compact trigger for client-side blood curse effects. */
public record BloodCurseVfxPayload(int kind, int durationTicks) implements CustomPacketPayload {
    public static final int COMBAT_ECHO = 1;
    public static final int FIRST_ECHO_KILL = 2;
    public static final int SECOND_PULSE = 3;
    public static final int SHARED_FORM_START = 4;
    public static final int SHARED_FORM_END = 5;

    public static final Type<BloodCurseVfxPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_curse_vfx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodCurseVfxPayload> CODEC =
            CustomPacketPayload.codec(BloodCurseVfxPayload::write, BloodCurseVfxPayload::new);

    public BloodCurseVfxPayload {
        // Runs for every construction, including the buffer constructor, so received values are
        // clamped too: kind 0 becomes COMBAT_ECHO, kind 9 becomes SHARED_FORM_END, and the
        // duration is kept within 1..400.
        kind = Mth.clamp(kind, COMBAT_ECHO, SHARED_FORM_END);
        durationTicks = Mth.clamp(durationTicks, 1, 400);
    }

    private BloodCurseVfxPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(kind);
        buffer.writeVarInt(durationTicks);
    }

    public static void send(ServerPlayer player, int kind, int durationTicks) {
        // Skips null players and any player whose client cannot receive this type, so no payload
        // is sent to them.
        if (player != null && ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new BloodCurseVfxPayload(kind, durationTicks));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
