/*
 * Encodes one boolean and six int counters as a custom network payload. CODEC pairs the private
 * write method as encoder with the private buffer constructor as decoder. The constructor must
 * read the values in exactly the order write emits them, so adding or reordering a component means
 * changing both together.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record KineticSyncPayload(
        boolean active,
        int momentum,
        int maxMomentum,
        int punchCooldown,
        int shockwaveCooldown,
        int vaultCooldown,
        int decayDelay) implements CustomPacketPayload {

    public static final Type<KineticSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "kinetic_sync"));
    /**
     * Every int goes out as a VarInt, which takes one byte for values 0 to 127 but five bytes for
     * any negative value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, KineticSyncPayload> CODEC = CustomPacketPayload.codec(KineticSyncPayload::write, KineticSyncPayload::new);

    private KineticSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeVarInt(momentum);
        buf.writeVarInt(maxMomentum);
        buf.writeVarInt(punchCooldown);
        buf.writeVarInt(shockwaveCooldown);
        buf.writeVarInt(vaultCooldown);
        buf.writeVarInt(decayDelay);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
