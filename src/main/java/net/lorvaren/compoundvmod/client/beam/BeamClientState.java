package net.lorvaren.compoundvmod.client.beam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.network.BeamStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side mirror of every power beam, fed by {@link BeamStatePayload}.
 *
 * The local player's heat vision alone is predicted on this client from its
 * own input; server packets only confirm it.
 */
public final class BeamClientState {

    /** A remote beam that stops updating for this many ticks is finished. */
    private static final int REMOTE_TIMEOUT = 8;

    /** How long an ended beam collapses before it is removed. */
    public static final int COLLAPSE_TICKS = 7;

    /** How recent a server packet must be to confirm the local heat vision. */
    private static final int CONFIRM_FRESH = 6;

    /**
     * Beams are keyed by owner and kind; see key().
     */
    private static final Map<Long, Beam> BEAMS = new HashMap<>();
    private static ClientLevel level;
    private static long clock;

    /** Local-player intent for the predicted heat vision. */
    private static boolean localArmed;
    private static boolean localFiring;
    private static float localOutput;
    private static int localVariant;
    private static int localLevel = 1;
    /** The lifecycle of the local heat vision, stepped only by {@link #tickLocalHeatVision}. */
    private static final HeatVisionLifecycle LOCAL = new HeatVisionLifecycle();
    /** Clock tick at which the latest local STARTUP began. */
    private static long burstStart = Long.MIN_VALUE;

    private BeamClientState() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BeamStatePayload.TYPE,
                (payload, context) -> context.client()
                        .execute(() -> accept(payload)));
        ClientTickEvents.END_CLIENT_TICK
                .register(BeamClientState::tick);
        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> clear());
    }

    private static long key(
            int ownerId,
            BeamKind kind
    ) {
        // The kind id takes the low 8 bits, so it must stay below 256 or it bleeds into the owner
        // id.
        return ((long) ownerId << 8) | kind.id;
    }

    /**
     * Resets the local prediction as well as the replicated beams; the chosen level and variant
     * are kept.
     */
    public static void clear() {
        BEAMS.clear();
        localFiring = false;
        localArmed = false;
        localOutput = 0.0F;
        LOCAL.reset();
        HeatVisionPresentation.reset();
        level = null;
    }

    private static void accept(BeamStatePayload payload) {
        Minecraft client = Minecraft.getInstance();
        BeamKind kind = BeamKind.byId(payload.kind());
        if (kind == null || client.level == null
                || UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        boolean local = client.player != null
                && payload.ownerId() == client.player.getId();
        BeamPhase phase = BeamPhase.byId(payload.phase());
        long key = key(payload.ownerId(), kind);
        Beam beam = BEAMS.get(key);
        // A NONE packet for an unknown beam is dropped rather than creating a beam that only
        // collapses.
        if (beam == null) {
            if (phase == BeamPhase.NONE) {
                return;
            }
            beam = new Beam(payload.ownerId(), kind,
                    local && kind == BeamKind.HEAT_VISION);
            BEAMS.put(key, beam);
        }
        beam.updated = clock;
        beam.serverPhase = phase;
        // Marks when an unbroken emitting stretch began; any non-emitting packet resets it.
        if (phase.emitting() && beam.serverFiringSince < 0) {
            beam.serverFiringSince = clock;
        } else if (!phase.emitting()) {
            beam.serverFiringSince = -1;
        }
        beam.hit = BeamTrace.Hit.byId(payload.hit());
        beam.normal = BeamStatePayload.unpackNormal(payload.normal());
        beam.targetId = payload.targetId();
        beam.variant = payload.variant();
        beam.seed = payload.seed();
        beam.goal = payload.end();
        // Only the first packet seeds the drawn tip; after that the tip eases toward goal in
        // tick().
        if (beam.end == null) {
            beam.end = beam.endO = payload.end();
        }
        // Fields above are stored for the local beam too, so confirmation and hit display still
        // work.
        if (beam.local) {
            // The local heat vision's phase, output and end are driven by
            // LOCAL; the server packet only confirms it.
            return;
        }
        beam.output = payload.output() / 255.0F;
        beam.charge = payload.charge() / 255.0F;
        if (phase == BeamPhase.NONE) {
            finish(beam);
        } else {
            beam.ended = false;
            beam.endedAge = 0;
            beam.phase(phase);
        }
    }

    /**
     * Idempotent: a second call leaves the collapse timer alone. A beam cut off while FIRING also
     * starts its shutdown flare.
     */
    private static void finish(Beam beam) {
        if (!beam.ended) {
            beam.ended = true;
            beam.endedAge = 0;
            if (beam.phase == BeamPhase.FIRING && beam.shutdownAge < 0) {
                beam.shutdownAge = 0;
            }
        }
    }

    /** Local intent for the predicted heat vision. */
    public static void predictLocalHeatVision(
            boolean armed,
            boolean firing,
            int level,
            boolean golden
    ) {
        localArmed = armed;
        // Firing counts only while armed.
        localFiring = armed && firing;
        // Level is clamped to 1..6 and mapped onto a 0..1 output.
        localLevel = Math.max(1, Math.min(6, level));
        // Level 1 maps to output 0 and level 6 to 1; 3 gives 0.4.
        localOutput = Math.clamp((localLevel - 1) / 5.0F, 0.0F, 1.0F);
        localVariant = golden ? 1 : 0;
    }

    /** Drops the local heat vision intent. */
    public static void releaseLocalHeatVision() {
        localArmed = false;
        localFiring = false;
    }

    /** Whether the local player holds the heat vision armed. */
    public static boolean localHeatVisionArmed() {
        return localArmed;
    }

    /** Whether the local heat vision's lifecycle is ACTIVE. */
    public static boolean localHeatVisionFiring() {
        return LOCAL.state() == HeatVisionLifecycle.State.ACTIVE;
    }

    /** Whether the local lifecycle refused the latest press. */
    public static boolean localHeatVisionRefused() {
        return LOCAL.refused();
    }

    /** The local heat vision's lifecycle state. */
    public static HeatVisionLifecycle.State localHeatVisionState() {
        return LOCAL.state();
    }

    /** How many ticks the local beam has shown its current state. */
    public static int localHeatVisionAge() {
        return LOCAL.age();
    }

    /** The predicted local output, derived from the chosen level. */
    public static float localHeatVisionOutput() {
        return localOutput;
    }

    /** The clamped 1..6 level of the local heat vision. */
    public static int localHeatVisionLevel() {
        return localLevel;
    }

    private static void tick(Minecraft client) {
        // A changed level invalidates every beam, including on first join.
        if (client.level != level) {
            BEAMS.clear();
            level = client.level;
        }
        if (client.level == null || client.player == null
                || UraniumFieldClientState.suppressesPowerRendering()) {
            BEAMS.clear();
            return;
        }
        // The beam clock does not advance while the game is paused.
        if (client.isPaused()) {
            return;
        }
        // The clock counts only unpaused ticks, so timeouts and freshness stay unchanged across a
        // pause.
        clock++;
        tickLocalHeatVision(client);
        List<Long> dead = new ArrayList<>();
        for (Map.Entry<Long, Beam> entry : BEAMS.entrySet()) {
            Beam beam = entry.getValue();
            // Previous values are saved before any change so the partial-tick lerps ease between
            // this tick and the last.
            beam.outputO = beam.output;
            beam.chargeO = beam.charge;
            beam.endO = beam.end;
            // The tip snaps on a jump of more than 8 blocks and otherwise
            // eases toward the goal.
            if (beam.goal != null && beam.end != null) {
                // A squared distance above 64 means a jump of over 8 blocks.
                beam.end = beam.end.lerp(beam.goal,
                        beam.end.distanceToSqr(beam.goal) > 64.0 ? 1.0 : 0.55);
            }
            beam.phaseAge++;
            if (beam.shutdownAge >= 0 && ++beam.shutdownAge > 5) {
                beam.shutdownAge = -1;
            }
            // Local beams are exempt from the timeout because the client drives them itself.
            if (!beam.local && !beam.ended && clock - beam.updated > REMOTE_TIMEOUT) {
                finish(beam);
            }
            // The owning entity is gone from the level: end its beam.
            if (client.level.getEntity(beam.ownerId) == null) {
                finish(beam);
            }
            // Removal comes COLLAPSE_TICKS after ending, once collapse() has reached 1.
            if (beam.ended && ++beam.endedAge > COLLAPSE_TICKS) {
                dead.add(entry.getKey());
            }
        }
        // Removal happens after the loop to avoid changing the map while iterating it.
        dead.forEach(BEAMS::remove);
        BeamEffects.tick(client);
    }

    private static void tickLocalHeatVision(Minecraft client) {
        long key = key(client.player.getId(), BeamKind.HEAT_VISION);
        Beam beam = BEAMS.get(key);
        HeatVisionLifecycle.State before = LOCAL.state();
        // Confirmed by a recent STARTUP or FIRING packet received since the
        // current burst began.
        boolean accepted = beam != null && beam.updated >= burstStart
                && clock - beam.updated <= CONFIRM_FRESH
                && (beam.serverPhase == BeamPhase.STARTUP
                || beam.serverPhase == BeamPhase.FIRING);
        HeatVisionLifecycle.State state = LOCAL.step(localArmed, localFiring,
                accepted);
        // A burst begins only on the transition into STARTUP, not on every tick spent in it.
        if (state == HeatVisionLifecycle.State.STARTUP
                && before != HeatVisionLifecycle.State.STARTUP) {
            burstStart = clock;
        }
        HeatVisionPresentation.tick(before, state);
        if (state == HeatVisionLifecycle.State.IDLE) {
            if (beam != null && beam.local && !beam.ended) {
                finish(beam);
            }
            return;
        }
        // A remote-flagged entry, or one that has already begun collapsing, is replaced by a fresh
        // local beam so its animation restarts.
        if (beam == null || !beam.local
                || beam.ended && beam.endedAge > 0) {
            beam = new Beam(client.player.getId(),
                    BeamKind.HEAT_VISION, true);
            BEAMS.put(key, beam);
        }
        beam.ended = false;
        beam.endedAge = 0;
        // Mirror the lifecycle state onto the beam phase.
        beam.phase(switch (state) {
            case STARTUP -> BeamPhase.STARTUP;
            case ACTIVE -> BeamPhase.FIRING;
            default -> BeamPhase.CHARGING;
        });
        // Output moves halfway toward the predicted target each tick.
        beam.output += (localOutput - beam.output) * 0.5F;
        beam.variant = localVariant;
    }

    /**
     * Live view of the map; it changes as beams are added and removed.
     */
    public static Collection<Beam> beams() {
        return BEAMS.values();
    }

    public static Beam get(
            int ownerId,
            BeamKind kind
    ) {
        return BEAMS.get(key(ownerId, kind));
    }

    public static Beam local(BeamKind kind) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : BEAMS.get(key(player.getId(), kind));
    }

    /** Alive and emitting. */
    public static boolean emitting(
            int ownerId,
            BeamKind kind
    ) {
        Beam beam = BEAMS.get(key(ownerId, kind));
        return beam != null && !beam.ended && beam.phase.emitting();
    }

    /** Whether any beam from this entity is still alive. */
    public static boolean active(int ownerId) {
        for (BeamKind kind : BeamKind.values()) {
            Beam beam = BEAMS.get(key(ownerId, kind));
            if (beam != null && !beam.ended) {
                return true;
            }
        }
        return false;
    }

    static long clock() {
        return clock;
    }

    /** One beam's replicated state, plus the client-only easing around it. */
    public static final class Beam {

        public final int ownerId;
        public final BeamKind kind;
        public final boolean local;
        public BeamPhase phase = BeamPhase.NONE;
        public int phaseAge;
        public int endedAge;
        public boolean ended;
        /** Beam output, 0..1. */
        public float output;
        public float outputO;
        /** Beam charge, 0..1. */
        public float charge;
        public float chargeO;
        public int variant;
        public int seed;
        public int targetId = -1;
        /** Where the beam's tip is drawn, eased toward {@link #goal}. */
        public Vec3 end;
        public Vec3 endO;
        /** The latest tip reported by the server; {@link #end} seeks it each tick. */
        public Vec3 goal;
        public Vec3 normal;
        public BeamTrace.Hit hit = BeamTrace.Hit.NONE;
        /** Ticks since a firing beam began shutting down, or -1. */
        public int shutdownAge = -1;
        /** Clock tick of the last server packet; starts long stale. */
        long updated = Long.MIN_VALUE / 2;
        /**
         * The phase the last packet carried, and the clock tick since which it
         * has been an emitting one (-1 if not emitting).
         */
        BeamPhase serverPhase = BeamPhase.NONE;
        long serverFiringSince = -1;

        Beam(
                int ownerId,
                BeamKind kind,
                boolean local
        ) {
            this.ownerId = ownerId;
            this.kind = kind;
            this.local = local;
        }

        /**
         * Linear blend of the previous and current tick values by partial tick.
         */
        public float output(float partial) {
            return outputO + (output - outputO) * partial;
        }

        public float charge(float partial) {
            return chargeO + (charge - chargeO) * partial;
        }

        public Vec3 end(float partial) {
            if (end == null) {
                return null;
            }
            // With no previous tip yet, the current tip is used.
            return endO == null ? end : endO.lerp(end, partial);
        }

        public float phaseAge(float partial) {
            return phaseAge + partial;
        }

        /** 0 while alive, climbing to 1 over the collapse after the beam ends. */
        public float collapse(float partial) {
            return ended
                    ? Math.min(1.0F,
                    (endedAge + partial) / COLLAPSE_TICKS) :
                    0.0F;
        }

        /** Whether this beam has hit a clashing beam. */
        public boolean clash() {
            return hit == BeamTrace.Hit.CLASH;
        }

        /** -1 when not shutting down, otherwise 0 at the break climbing to 1. */
        public float shutdown(float partial) {
            // Shutdown runs 5 ticks, matching the limit in tick().
            return shutdownAge < 0 ? -1.0F :
                    Math.min(1.0F, (shutdownAge + partial) / 5.0F);
        }

        /**
         * Leaving FIRING starts the shutdown timer and entering FIRING cancels it; phaseAge
         * restarts only on a real change.
         */
        void phase(BeamPhase next) {
            if (next != phase) {
                if (phase == BeamPhase.FIRING) {
                    shutdownAge = 0;
                } else if (next == BeamPhase.FIRING) {
                    shutdownAge = -1;
                }
                phase = next;
                phaseAge = 0;
            }
        }
    }
}
