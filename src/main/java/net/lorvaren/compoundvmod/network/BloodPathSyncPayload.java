/*
 * Snapshot of a player's blood-path state, sent from server to client in one packet of 27 fields.
 * Six fields are booleans (one byte each) and the other 21 are VarInts. The private reading
 * constructor and write walk the fields in exactly the record's declaration order. CODEC pairs
 * them so the network layer can encode and decode the record. Any field added to the record must
 * be inserted at the same position in all three places, or every later field is decoded from the
 * wrong bytes.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BloodPathSyncPayload(
        boolean awakened,
        boolean maryIntroduced,
        boolean veinsCurseActive,
        boolean secondPulseAvailable,
        int blood,
        int maxBlood,
        int hungerStage,
        int bondLevel,
        int mastery,
        int gripCooldownTicks,
        int shadowStepCooldownTicks,
        int storyFlags,
        int readyVeins,
        int openedVeins,
        boolean sanguineSwarmActive,
        int sanguineSwarmSpeed,
        int gripMode,
        boolean sharedFormActive,
        int sharedFormTicksRemaining,
        int recallCooldownTicks,
        int fervorTicks,
        boolean heartsightActive,
        int heartsightCooldownTicks,
        int swarmCooldownTicks,
        int locationMissionType,
        int locationMissionKills,
        int locationMissionTotal
) implements CustomPacketPayload {
    /**
     * Identifier in the compoundvmod namespace; BloodPathNetworking registers it for the
     * client-bound play direction together with CODEC.
     */
    public static final Type<BloodPathSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "blood_path_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodPathSyncPayload> CODEC = CustomPacketPayload.codec(BloodPathSyncPayload::write, BloodPathSyncPayload::new);

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in parameter order
     * and line up with write: four booleans, then ten VarInts, then the groups that begin with
     * sanguineSwarmActive, sharedFormActive and heartsightActive, then the three mission counts.
     */
    private BloodPathSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    /**
     * VarInt size grows with magnitude: a blood of 20 takes one byte, 300 takes two, and any
     * negative value such as -1 takes five, so cooldown and tick counts stay compact while they
     * are small and non-negative.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(awakened);
        buf.writeBoolean(maryIntroduced);
        buf.writeBoolean(veinsCurseActive);
        buf.writeBoolean(secondPulseAvailable);
        buf.writeVarInt(blood);
        buf.writeVarInt(maxBlood);
        buf.writeVarInt(hungerStage);
        buf.writeVarInt(bondLevel);
        buf.writeVarInt(mastery);
        buf.writeVarInt(gripCooldownTicks);
        buf.writeVarInt(shadowStepCooldownTicks);
        buf.writeVarInt(storyFlags);
        buf.writeVarInt(readyVeins);
        buf.writeVarInt(openedVeins);
        buf.writeBoolean(sanguineSwarmActive);
        buf.writeVarInt(sanguineSwarmSpeed);
        buf.writeVarInt(gripMode);
        buf.writeBoolean(sharedFormActive);
        buf.writeVarInt(sharedFormTicksRemaining);
        buf.writeVarInt(recallCooldownTicks);
        buf.writeVarInt(fervorTicks);
        buf.writeBoolean(heartsightActive);
        buf.writeVarInt(heartsightCooldownTicks);
        buf.writeVarInt(swarmCooldownTicks);
        buf.writeVarInt(locationMissionType);
        buf.writeVarInt(locationMissionKills);
        buf.writeVarInt(locationMissionTotal);
    }

    /**
     * Returning the shared TYPE lets the networking layer choose CODEC for this record.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
