/*
 * Keeps a static map from player UUID to one beam per kind, and at the end of each server tick
 * prunes and publishes it. Skills call open on every tick they hold a beam, then set its phase,
 * output, charge and trace, optionally solving the trace through cast. publish drops beams not
 * reopened within a tick, ages the rest and sends state when it is dirty or stale. close, closeAll
 * and the player events remove beams at once and announce phase NONE.
 */
package net.lorvaren.compoundvmod.combat.beam;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.network.BeamStatePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side ledger of every active beam, one per kind per player.
 *
 * <p>The system publishes beam state; skills query a beam through {@link #cast} when they need a
 * trace, and the broadcast state carries where that ray ended. Damage decisions stay with whoever
 * casts.
 */
public final class BeamSystem {
    /** Viewers farther than this from both the owner and the beam end receive no updates. */
    private static final double VIEW_RANGE = 128.0D;

    /**
     * Inner EnumMaps are created on first open, and the outer entry is removed once its map
     * empties, both in close and in publish.
     */
    private static final Map<UUID, Map<BeamKind, BeamInstance>> ACTIVE = new HashMap<>();
    private static int seeds = 0x5EED;

    private BeamSystem() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BeamSystem::publish);

        // Beams close on disconnect, death and dimension change; otherwise clients would keep a
        // phase nobody tells them to stop.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> closeAll(handler.getPlayer()));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                closeAll(player);
            }
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> closeAll(player));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ACTIVE.clear());
    }

    /** Returns this player's beam of the kind, binding a fresh one if none exists or the holder changed. */
    public static BeamInstance open(ServerPlayer owner, BeamProfile profile) {
        Map<BeamKind, BeamInstance> beams = ACTIVE.computeIfAbsent(owner.getUUID(), id -> new EnumMap<>(BeamKind.class));
        BeamInstance beam = beams.get(profile.kind());
        // The same UUID under a different ServerPlayer object, such as after a respawn, gets a new
        // beam with the next seed. An existing beam otherwise keeps the profile it was first
        // opened with.
        if (beam == null || beam.owner != owner) {
            beam = new BeamInstance(owner, profile, seeds++);
            beams.put(profile.kind(), beam);
        }
        // Refreshing touched is what keeps the beam alive: publish closes it once the game time is
        // more than one tick past this value.
        beam.touched = owner.level().getGameTime();
        return beam;
    }

    public static BeamInstance get(ServerPlayer owner, BeamKind kind) {
        Map<BeamKind, BeamInstance> beams = ACTIVE.get(owner.getUUID());
        return beams == null ? null : beams.get(kind);
    }

    public static void close(ServerPlayer owner, BeamKind kind) {
        Map<BeamKind, BeamInstance> beams = ACTIVE.get(owner.getUUID());
        if (beams == null) {
            return;
        }
        // Removing before sending means a later publish pass cannot announce this beam again; the
        // NONE packet goes out once, here.
        BeamInstance beam = beams.remove(kind);
        if (beams.isEmpty()) {
            ACTIVE.remove(owner.getUUID());
        }
        if (beam != null) {
            beam.phase = BeamPhase.NONE;
            send(beam);
        }
    }

    public static void closeAll(ServerPlayer owner) {
        for (BeamKind kind : BeamKind.values()) {
            close(owner, kind);
        }
    }

    /**
     * Scans every holder; beams in phase NONE are skipped even though publish has not yet removed
     * them.
     */
    public static List<BeamInstance> active(ServerLevel level, BeamKind kind) {
        List<BeamInstance> result = new ArrayList<>();
        for (Map<BeamKind, BeamInstance> beams : ACTIVE.values()) {
            BeamInstance beam = beams.get(kind);
            if (beam != null && beam.owner.level() == level && beam.phase != BeamPhase.NONE) {
                result.add(beam);
            }
        }
        return result;
    }

    /** Casts the beam at the range of its current output. */
    public static BeamTrace cast(BeamInstance beam, Predicate<? super LivingEntity> valid) {
        // Range follows output linearly between the profile's minimum and maximum; at output 0.5
        // with 8 and 32 blocks it is 20.
        return cast(beam, beam.profile.range(beam.output), valid);
    }

    /** Casts the beam at the given range. */
    public static BeamTrace cast(BeamInstance beam, double range, Predicate<? super LivingEntity> valid) {
        ServerPlayer owner = beam.owner;
        BeamProfile profile = beam.profile;
        Vec3 source = profile.source().at(owner);
        AimFrame.Solution aim = PowerAim.solve(owner, source, range, 0.3, valid);
        // The corridor radius still follows the current output even when the caller passes its own
        // range.
        return BeamTrace.cast(owner.level(), owner, aim, range, profile.entityInflate(), profile.radius(beam.output), valid);
    }

    private static void publish(MinecraftServer server) {
        for (Iterator<Map.Entry<UUID, Map<BeamKind, BeamInstance>>> holders = ACTIVE.entrySet().iterator(); holders.hasNext(); ) {
            Map<BeamKind, BeamInstance> beams = holders.next().getValue();
            for (Iterator<BeamInstance> it = beams.values().iterator(); it.hasNext(); ) {
                BeamInstance beam = it.next();
                long now = beam.owner.level().getGameTime();

                // A beam not reopened this tick or the last one is closed and announced as such.
                if (beam.owner.isRemoved() || now - beam.touched > 1L || beam.phase == BeamPhase.NONE) {
                    // Covers removed owners, skills that stopped calling open (touched at 100
                    // still passes at 101 but closes at 102) and beams a skill set to NONE.
                    it.remove();
                    beam.phase = BeamPhase.NONE;
                    send(beam);
                    continue;
                }

                // phaseAge counts publish ticks since the last phase change, which resets it to 0.
                beam.phaseAge++;
                // Unchanged beams still resend every syncInterval ticks; with an interval of 20, a
                // quiet beam sent at tick 100 goes out again at 120.
                if (!beam.dirty && now - beam.published < beam.profile.syncInterval()) {
                    continue;
                }
                beam.published = now;
                beam.dirty = false;
                send(beam);
            }
            if (beams.isEmpty()) {
                holders.remove();
            }
        }
    }

    private static void send(BeamInstance beam) {
        ServerPlayer owner = beam.owner;
        BeamTrace trace = beam.trace;
        // Without a trace the end falls back to the owner's eyes, and the hit, normal and entity
        // fields carry their empty values.
        Vec3 end = trace != null ? trace.end() : owner.getEyePosition();
        BeamStatePayload packet = new BeamStatePayload(
                owner.getId(),
                beam.profile.kind().id,
                beam.phase.id,
                Math.round(beam.output * 255F),
                Math.round(beam.charge * 255F),
                beam.variant,
                end,
                trace != null ? trace.hit().id : 0,
                trace != null ? BeamStatePayload.packNormal(trace.normal()) : 6,
                trace != null && trace.entity() != null ? trace.entity().getId() : -1,
                beam.seed);
        double rangeSqr = VIEW_RANGE * VIEW_RANGE;
        for (ServerPlayer viewer : owner.level().players()) {
            // The owner always receives its own state; other players receive it only within 128
            // blocks of the owner or of the beam end, compared squared as 16384.
            if (viewer != owner && !(viewer.distanceToSqr(owner) <= rangeSqr) && !(viewer.position().distanceToSqr(end) <= rangeSqr)) {
                continue;
            }
            // Clients that have not registered the payload type are skipped.
            if (ServerPlayNetworking.canSend(viewer, BeamStatePayload.TYPE)) {
                ServerPlayNetworking.send(viewer, packet);
            }
        }
    }
}
