/*
 * Holds five Phantom timer values and sends them as VarInts in declaration order. The private
 * buffer constructor reads them in the same order that write emits them, so reordering either side
 * alone shifts every field.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Syncs the Phantom skill cooldowns and the Eclipse remaining ticks and cooldown to the client.
 */
public record PhantomSyncPayload(int stepCooldown, int dreadCooldown, int snareCooldown,
                                 int eclipseTicks, int eclipseCooldown) implements CustomPacketPayload {

    public static final Type<PhantomSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "phantom_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhantomSyncPayload> CODEC =
            CustomPacketPayload.codec(PhantomSyncPayload::write, PhantomSyncPayload::new);

    /**
     * Java evaluates these arguments left to right, which is what lines the five reads up with
     * stepCooldown, dreadCooldown, snareCooldown, eclipseTicks and eclipseCooldown as written.
     */
    private PhantomSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A VarInt keeps small tick counts such as 40 to one byte, while a negative value still
        // encodes but takes five bytes.
        buf.writeVarInt(stepCooldown);
        buf.writeVarInt(dreadCooldown);
        buf.writeVarInt(snareCooldown);
        buf.writeVarInt(eclipseTicks);
        buf.writeVarInt(eclipseCooldown);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
