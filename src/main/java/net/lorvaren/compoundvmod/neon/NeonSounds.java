/*
 * Registers one sound event per cue, and plays, layers or stops those sounds around a server
 * player. The static block fills EVENTS when the class first loads, and calling register triggers
 * that load. layer keeps a per-player ledger of the highest cue priority heard in the current game
 * tick and turns down quieter-ranked cues that follow in the same tick. forget drops a player's
 * ledger entry.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class NeonSounds {
    public enum Cue {
        START, START_BIG, LOOP, STOP,
        WALL_CONTACT, WALL_TRANSITION, PHOTON_JUMP, AIR_DASH, DOUBLE_DASH, DASH_STRIKE, SHOT, HEAVY_CHARGE,
        HEAVY_RELEASE, STASIS, MISSILE_LAUNCH, MISSILE_CHARGE, MISSILE_FLY, MISSILE_LOCK, MISSILE_IMPACT_ENTITY, MISSILE_IMPACT_SURFACE,
        MISSILE_SALVO,
        FOCUS_START, FOCUS_END, FINISHER, ULTIMATE_CHARGE, ULTIMATE_SHOCKWAVE, ULTIMATE_ASCEND, ULTIMATE_TARGET_LOCK,
        ULTIMATE_GOOD_BARRAGE, ULTIMATE_GOOD_SUBDUE, ULTIMATE_EVIL_BARRAGE, ULTIMATE_EVIL_IMPACT, ULTIMATE_FINAL_PULSE,
        ULTIMATE_DESCENT,
        DRAIN_START, DRAIN_LOOP, DRAIN_END,
        CHARGE, PRECISION_GOOD, PRECISION_EVIL, IMPACT_ENTITY, IMPACT_SURFACE, MELEE_SWING, MELEE_HIT, SUBDUE, EXECUTE,
            RUSH_COMBAT_EXIT, HEAVY_CHARGE_B, HEAVY_RELEASE_B;

        /**
         * Ranks cues for layer: SUBDUE and EXECUTE highest at 4, precision at 3, shots, heavy
         * releases and melee hits at 2, impacts and swings at 1, and every other cue at 0.
         */
        int priority() {
            return switch (this) {
                case SHOT, HEAVY_RELEASE, MELEE_HIT, HEAVY_RELEASE_B -> 2;
                case PRECISION_GOOD, PRECISION_EVIL -> 3;
                case IMPACT_ENTITY, IMPACT_SURFACE, MELEE_SWING -> 1;
                case SUBDUE, EXECUTE -> 4;
                default -> 0;
            };
        }
    }

    private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);

    // Per-player sound layering: within one tick, a cue of lower priority than the
    // one already recorded for the player is played quieter instead of at full volume.
    private record Ledger(long tick, int priority) {}
    private static final Map<UUID, Ledger> LEDGER = new HashMap<>();

    static {
        // Each cue gets the id compoundvmod:neon.<lowercase name>; for example, HEAVY_CHARGE_B
        // registers as neon.heavy_charge_b.
        for (Cue cue : Cue.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("compoundvmod", "neon." + cue.name().toLowerCase(Locale.ROOT));
            EVENTS.put(cue, Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id)));
        }
    }

    /**
     * The body is empty; calling it forces class initialization, which runs the static block that
     * registers every cue's event.
     */
    public static void register() {}
    public static SoundEvent event(Cue cue) { return EVENTS.get(cue); }

    public static void play(ServerPlayer player, Cue cue) {
        player.level().playSound(null, player.blockPosition(), event(cue), SoundSource.PLAYERS, 0.65f, 1.0f);
    }

    public static void play(ServerPlayer player, Cue cue, BlockPos at, float volume, float pitch) {
        player.level().playSound(null, at, event(cue), SoundSource.PLAYERS, volume, pitch);
    }

    /** Layered play: suppresses simultaneous secondary noise instead of stacking it. */
    public static void layer(ServerPlayer player, Cue cue, Vec3 at, float volume, float pitch) {
        long tick = player.level().getGameTime();
        Ledger ledger = LEDGER.get(player.getUUID());
        // Trace: if SHOT (2) was recorded this tick and IMPACT_ENTITY (1) follows, the impact
        // plays at volume times 0.35 and the ledger keeps 2. A cue of equal priority plays at full
        // volume and also leaves the ledger unchanged.
        float scale = ledger != null && ledger.tick == tick && ledger.priority > cue.priority() ? 0.35f : 1.0f;
        if (ledger == null || ledger.tick != tick || cue.priority() > ledger.priority) {
            // Keeps the map bounded by wiping every player's entry once more than 256 are held, so
            // cues right after a wipe play at full volume.
            if (LEDGER.size() > 256) LEDGER.clear();
            LEDGER.put(player.getUUID(), new Ledger(tick, cue.priority()));
        }
        player.level().playSound(null, at.x, at.y, at.z, event(cue), SoundSource.PLAYERS, volume * scale, pitch);
    }

    /**
     * After this, the next layered cue for the player plays at full volume, because no ledger
     * entry exists for them.
     */
    public static void forget(ServerPlayer player) { LEDGER.remove(player.getUUID()); }

    public static void stop(ServerPlayer player, Cue cue) {
        var packet = new ClientboundStopSoundPacket(event(cue).location(), SoundSource.PLAYERS);
        for (ServerPlayer listener : player.level().players()) {
            // Comparing squared distances checks the 48-block radius without a square root. The
            // player is at distance zero from itself, so it also receives the stop packet.
            if (listener.distanceToSqr(player) < 48 * 48) listener.connection.send(packet);
        }
    }
}
