/*
 * Bundles the Resonance state into one payload: two booleans at either end with five VarInts
 * between them. The writer and the private buffer constructor walk the fields in the same order,
 * so any added field must be inserted at the same position on both sides.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Syncs the Resonance power state to the client: whether it is active, the stored echo charge and its
 * maximum, the remaining cooldowns for every action, and the {@code dampened} flag.
 */
public record ResonanceSyncPayload(boolean active, int echo, int maxEcho,
                                   int senseCooldown, int coneCooldown, int pulseCooldown,
                                   boolean dampened) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ResonanceSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "resonance_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceSyncPayload> CODEC =
            CustomPacketPayload.codec(ResonanceSyncPayload::write, ResonanceSyncPayload::new);

    private ResonanceSyncPayload(RegistryFriendlyByteBuf buf) {
        // The arguments are read left to right as active, echo, maxEcho, the three cooldowns, then
        // dampened. Swapping two VarInt reads would still decode without error but would assign
        // wrong values, because every VarInt field has the same wire shape.
        this(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Each boolean takes one byte, so a payload with all zero counters is nine bytes long.
        buf.writeBoolean(active);
        buf.writeVarInt(echo);
        buf.writeVarInt(maxEcho);
        buf.writeVarInt(senseCooldown);
        buf.writeVarInt(coneCooldown);
        buf.writeVarInt(pulseCooldown);
        buf.writeBoolean(dampened);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
