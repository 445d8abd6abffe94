/*
 * Drives client-side sound, particle and camera feedback for every beam listed by BeamClientState,
 * plus radiation bursts pushed by the server. Each tick it compares a beam's phase with the phase
 * remembered in SEEN and plays one-shot cues on a change. It keeps looping sounds in LOOPS and
 * fades out any loop that was not re-marked live during that tick. It also spawns impact and steam
 * particles at a rate set by the particle quality setting. register is called once to install the
 * burst receiver, tick runs every client tick, and clear wipes all shared state.
 */
package net.lorvaren.compoundvmod.client.beam;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.RadioactiveClientState;
import net.lorvaren.compoundvmod.client.feedback.CameraImpulse;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.RadiationBurstPayload;
import net.lorvaren.compoundvmod.power.radiation.RadiationTuning;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side sound, particle and camera feedback for beams: the looping tones
 * of an emission, the cues of phase changes, the hiss of steam where a beam
 * crosses water, and the bursts received from the server.
 */
public final class BeamEffects {

    /**
     * Keyed "owner:kind:role", or "owner:local_charge" and "owner:unstable" for the local player;
     * tick rebuilds the live key set and fades any entry missing from it.
     */
    private static final Map<String, Loop> LOOPS = new HashMap<>();
    /**
     * Last phase seen per beam, keyed by owner id shifted left 8 bits OR kind id (owner 5, kind 1
     * gives 1281); keys stay distinct only while kind ids are below 256.
     */
    private static final Map<Long, BeamPhase> SEEN = new HashMap<>();
    /**
     * Server bursts, oldest first, with their local arrival clock; capped at 16 by the receiver.
     */
    private static final ArrayDeque<Burst> BURSTS = new ArrayDeque<>();
    /** Dust colours for the two discharge variants. */
    private static final DustParticleOptions GREEN = new DustParticleOptions(0x8CFF4E, 1.1F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(0xFFC23A, 1.1F);
    /** The clock at which each owner may hiss again, to spread the sound out. */
    private static final Map<Integer, Long> HISS = new HashMap<>();

    private BeamEffects() {
    }

    /**
     * The handler hands the work to the client thread through execute, so the deque and the sounds
     * are touched only there. When 16 bursts are already held, the oldest is dropped before
     * adding, so the queue never grows past 16.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(RadiationBurstPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    if (BURSTS.size() >= 16) {
                        BURSTS.removeFirst();
                    }
                    // Stamped with the local beam clock rather than a server time, because tick
                    // ages bursts against that same clock.
                    BURSTS.add(new Burst(payload, BeamClientState.clock()));
                    burstCue(payload);
                }));
    }

    /**
     * finish only starts a fade, and each loop stops itself once quiet; dropping the map entries
     * just releases this class's references while the sound manager keeps ticking them to silence.
     */
    static void clear() {
        LOOPS.values().forEach(Loop::finish);
        LOOPS.clear();
        SEEN.clear();
        HISS.clear();
        BURSTS.clear();
    }

    /**
     * Returns the live deque itself, so callers should only read it and not keep it past the
     * current tick.
     */
    static Iterable<Burst> bursts() {
        return BURSTS;
    }

    static void tick(Minecraft client) {
        long clock = BeamClientState.clock();
        // A burst expires once its age passes its kind's lifetime, e.g. a kind 1 burst born at
        // clock 100 is kept through clock 126 and removed at 127.
        BURSTS.removeIf(burst -> clock - burst.born() > burstLife(burst.payload().kind()));
        Set<String> live = new HashSet<>();
        for (BeamClientState.Beam beam : BeamClientState.beams()) {
            // Beams whose owner entity is not loaded on this client are skipped entirely, so they
            // get no cues, loops or particles until it appears.
            Entity owner = client.level.getEntity(beam.ownerId);
            if (owner == null) {
                continue;
            }
            long key = ((long) beam.ownerId << 8) | beam.kind.id;
            // put returns the prior phase. An ended beam is recorded as NONE, so its stop cue
            // fires once and not on later ticks.
            BeamPhase previous = SEEN.put(key, beam.ended ? BeamPhase.NONE : beam.phase);
            BeamPhase current = beam.ended ? BeamPhase.NONE : beam.phase;
            if (previous != current) {
                // A beam seen for the first time has no entry, so it is treated as coming from
                // NONE and still gets its start cue.
                transition(client, beam, owner, previous == null ? BeamPhase.NONE : previous, current);
            }
            // Ended beams add no loop keys to live, which lets the sweep below fade their loops.
            if (beam.ended) {
                continue;
            }
            loops(client, beam, owner, live);
            particles(client, beam, owner, clock);
        }
        // Forgets beams that are no longer listed, so a beam that later reappears starts again
        // from NONE.
        SEEN.keySet().removeIf(seen -> BeamClientState.beams().stream()
                .noneMatch(beam -> (((long) beam.ownerId << 8) | beam.kind.id) == seen));
        // Runs before the sweep so the local player's loop keys are in live before anything is
        // finished.
        localCharge(client, live);
        Iterator<Map.Entry<String, Loop>> loops = LOOPS.entrySet().iterator();
        while (loops.hasNext()) {
            Map.Entry<String, Loop> entry = loops.next();
            // Loops the sound manager or the fade has already stopped are removed too, so the next
            // loop call for that key builds a fresh instance.
            if (!live.contains(entry.getKey()) || entry.getValue().isStopped()) {
                entry.getValue().finish();
                loops.remove();
            }
        }
    }

    private static void transition(Minecraft client, BeamClientState.Beam beam, Entity owner,
                                   BeamPhase from, BeamPhase to) {
        Vec3 at = source(beam, owner);
        if (beam.kind == BeamKind.HEAT_VISION) {
            if (to == BeamPhase.FIRING) {
                // Pitch grows with output: output 0.5 gives 1.85.
                play(client, ModSounds.HEAT_VISION_IGNITE, at, 0.55F, 1.75F + beam.output * 0.20F);
            } else if (from == BeamPhase.FIRING) {
                play(client, ModSounds.HEAT_VISION_RELEASE, at, 0.35F, 1.30F);
            }
            return;
        }
        // The local player's predicted charge plays its own gather sound.
        if (to == BeamPhase.CHARGING && (owner != client.player || !RadioactiveClientState.predictedCharging())) {
            // Variant bit 1 selects the higher gather pitch, 1.10 against 0.85.
            play(client, ModSounds.RADIATION_GATHER, at, 0.8F,
                    (beam.variant & 1) == 1 ? 1.10F : 0.85F);
        } else if (to == BeamPhase.DISCHARGE) {
            // Overload discharges are louder and lower.
            boolean overload = (beam.variant & 2) != 0;
            // Variant 3 (bit 1 and overload) gives volume 1.6 and pitch 0.95 − 0.15 = 0.80;
            // variant 0 gives 1.1 and 0.78.
            play(client, ModSounds.RADIATION_DISCHARGE, at, overload ? 1.6F : 1.1F,
                    ((beam.variant & 1) == 1 ? 0.95F : 0.78F) - (overload ? 0.15F : 0.0F));
            if (owner == client.player) {
                // At charge 1 with overload: shake 1.2, punch 6.5, flash 1.0.
                CameraImpulse.shake(0.55F + beam.charge * 0.35F + (overload ? 0.3F : 0.0F));
                CameraImpulse.punch(3.5F + beam.charge * 3.0F);
                RadioactiveClientState.flash(0.6F + beam.charge * 0.4F);
            } else if (client.player != null) {
                // Nearby players feel a shake that fades out with distance.
                double distance = client.player.distanceTo(owner);
                // At 12 blocks the shake is 0.225; at 24 or more the max clamps it to 0.
                CameraImpulse.shake((float) Math.max(0, 0.45 * (1.0 - distance / 24.0)));
            }
        }
    }

    /**
     * The suppliers read the captured beam object on every sound tick. Because loop keeps an
     * existing instance, a loop goes on following the beam object it was created with.
     */
    private static void loops(Minecraft client, BeamClientState.Beam beam, Entity owner, Set<String> live) {
        String prefix = beam.ownerId + ":" + beam.kind.id;
        if (beam.kind == BeamKind.HEAT_VISION) {
            if (beam.phase == BeamPhase.FIRING) {
                loop(client, prefix + ":beam", ModSounds.HEAT_VISION_BEAM, () -> source(beam, owner),
                        () -> 0.30F + 0.20F * beam.output, () -> 1.65F + 0.35F * beam.output, live);
                // The burn loop sits at the end point and needs both a hit and a known end.
                if (beam.hit != BeamTrace.Hit.NONE && beam.end != null) {
                    loop(client, prefix + ":burn", ModSounds.HEAT_VISION_BURN, () -> beam.end,
                            () -> 0.55F + 0.35F * beam.output, () -> 1.20F, live);
                }
            }
            return;
        }
        // Same exclusion as in transition, so a locally predicted charge is not voiced twice
        // alongside localCharge.
        if (beam.phase == BeamPhase.CHARGING && (owner != client.player || !RadioactiveClientState.predictedCharging())) {
            // Charge 0 gives volume 0.45 and pitch 0.55; charge 1 gives 0.95 and 1.45.
            loop(client, prefix + ":charge", ModSounds.RADIATION_CHARGE, () -> source(beam, owner),
                    () -> 0.45F + 0.50F * beam.charge, () -> 0.55F + 0.90F * beam.charge, live);
        }
        if (beam.phase == BeamPhase.DISCHARGE) {
            loop(client, prefix + ":beam", ModSounds.RADIATION_BEAM, () -> source(beam, owner),
                    () -> 0.9F, () -> 0.60F + 0.20F * beam.charge, live);
        }
    }

    /**
     * Voices the local player's predicted charge from client state rather than from a beam. The
     * one-shot gather plays only while no loop exists under its key, that is, on the first tick of
     * a charge after the previous loop was swept.
     */
    private static void localCharge(Minecraft client, Set<String> live) {
        if (client.player == null || !RadioactiveClientState.predictedCharging()) {
            return;
        }
        LocalPlayer player = client.player;
        String key = player.getId() + ":local_charge";
        if (!LOOPS.containsKey(key)) {
            play(client, ModSounds.RADIATION_GATHER, player.position(), 0.8F,
                    RadioactiveClientState.isGoldenVariant() ? 1.1F : 0.85F);
        }
        loop(client, key, ModSounds.RADIATION_CHARGE, () -> BeamAnchors.chest(player, 1.0F),
                () -> 0.45F + 0.50F * RadioactiveClientState.dischargeCharge(),
                () -> 0.55F + 0.90F * RadioactiveClientState.dischargeCharge(), live);
        // The unstable crackle follows the same pattern: a one-shot when its loop is absent, then
        // a loop whose volume and pitch rise with instability.
        if (RadioactiveClientState.unstable()) {
            String crackle = player.getId() + ":unstable";
            if (!LOOPS.containsKey(crackle)) {
                play(client, ModSounds.RADIATION_UNSTABLE, player.position(), 0.7F, 1.35F);
            }
            loop(client, crackle, ModSounds.RADIATION_UNSTABLE, () -> BeamAnchors.chest(player, 1.0F),
                    () -> 0.25F + 0.50F * RadioactiveClientState.instability(),
                    () -> 1.10F + 0.60F * RadioactiveClientState.instability(), live);
        }
    }

    /** All of the scattered particle work, gated by the particle quality setting. */
    private static void particles(Minecraft client, BeamClientState.Beam beam, Entity owner, long clock) {
        ClientPresentationConfig config = ClientPresentationConfig.get();
        // Any quality value other than "low" or "high" falls back to every 2nd clock tick; "low"
        // spawns only on multiples of 4.
        int interval = switch (config.particleQuality()) {
            case "low" -> 4;
            case "high" -> 1;
            default -> 2;
        };
        if (clock % interval != 0 || beam.end == null) {
            return;
        }
        RandomSource random = client.level.getRandom();
        Vec3 at = beam.end;
        // Without a surface normal, the lift and smoke drift point straight up.
        Vec3 normal = beam.normal != null ? beam.normal : new Vec3(0.0, 1.0, 0.0);
        if (beam.kind == BeamKind.HEAT_VISION && beam.phase == BeamPhase.FIRING) {
            // Where the beam crosses a water surface, it raises steam there.
            Vec3 source = source(beam, owner);
            // A positive result is used as the fraction of the way from source to end, which lerp
            // turns into the surface point.
            double crossing = BeamWater.crossing(client.level, source, at);
            if (crossing > 0.0) {
                Vec3 surface = source.lerp(at, crossing);
                client.level.addParticle(ParticleTypes.WHITE_SMOKE,
                        surface.x + (random.nextDouble() - 0.5) * 0.2, surface.y + 0.05,
                        surface.z + (random.nextDouble() - 0.5) * 0.2, 0.0, 0.04 + random.nextDouble() * 0.03, 0.0);
                if (random.nextFloat() < 0.5F) {
                    client.level.addParticle(ParticleTypes.SPLASH, surface.x, surface.y + 0.02, surface.z,
                            0.0, 0.0, 0.0);
                }
                // Throttled per owner rather than played on every particle tick.
                if (clock >= HISS.getOrDefault(beam.ownerId, 0L)) {
                    client.level.playLocalSound(surface.x, surface.y, surface.z,
                            SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.PLAYERS,
                            0.16F + 0.12F * beam.output, 1.5F + random.nextFloat() * 0.3F, false);
                    // The next hiss for this owner is allowed 9 to 13 ticks later, since
                    // nextInt(5) yields 0 to 4.
                    HISS.put(beam.ownerId, clock + 9 + random.nextInt(5));
                }
            }
            // Without a hit, only the steam above is drawn.
            if (beam.hit == BeamTrace.Hit.NONE) {
                return;
            }
            // The point is lifted 0.08 blocks along the normal.
            Vec3 lift = at.add(normal.scale(0.08));
            if (BeamWater.submerged(client.level, lift)) {
                // The burn point sits in water: bubbles instead of smoke and flames.
                client.level.addParticle(ParticleTypes.BUBBLE, lift.x + (random.nextDouble() - 0.5) * 0.15,
                        lift.y, lift.z + (random.nextDouble() - 0.5) * 0.15, 0.0, 0.06 + random.nextDouble() * 0.05, 0.0);
                client.level.addParticle(ParticleTypes.BUBBLE_COLUMN_UP, lift.x, lift.y, lift.z, 0.0, 0.04, 0.0);
                return;
            }
            // Lifted a little off the surface, or the smoke dies inside the block.
            client.level.addParticle(ParticleTypes.SMOKE, lift.x, lift.y, lift.z,
                    normal.x * 0.02, 0.03 + random.nextDouble() * 0.02, normal.z * 0.02);
            // Entity hits always flame; otherwise the chance is 0.25 + 0.30 × output, e.g. 40% at
            // output 0.5.
            if (beam.hit == BeamTrace.Hit.ENTITY || random.nextFloat() < 0.25F + 0.30F * beam.output) {
                client.level.addParticle(ParticleTypes.SMALL_FLAME, lift.x, lift.y, lift.z,
                        (random.nextDouble() - 0.5) * 0.04, 0.02, (random.nextDouble() - 0.5) * 0.04);
            }
            // Lava sparks need output above 0.7 and then appear on 35% of spawn ticks.
            if (beam.output > 0.7F && random.nextFloat() < 0.35F) {
                client.level.addParticle(ParticleTypes.LAVA, lift.x, lift.y, lift.z, 0.0, 0.0, 0.0);
            }
        } else if (beam.kind == BeamKind.RADIATION && beam.phase == BeamPhase.DISCHARGE
                && beam.hit != BeamTrace.Hit.NONE) {
            // Variant bit 1 picks gold dust, otherwise green.
            DustParticleOptions dust = (beam.variant & 1) == 1 ? GOLD : GREEN;
            // Three motes scatter within ±0.6 blocks horizontally and up to 0.8 blocks above the
            // hit.
            for (int n = 0; n < 3; n++) {
                client.level.addParticle(dust, at.x + (random.nextDouble() - 0.5) * 1.2,
                        at.y + random.nextDouble() * 0.8, at.z + (random.nextDouble() - 0.5) * 1.2,
                        0.0, 0.04, 0.0);
            }
            client.level.addParticle(ParticleTypes.LARGE_SMOKE,
                    at.x, at.y + 0.2, at.z, (random.nextDouble() - 0.5) * 0.06, 0.05,
                    (random.nextDouble() - 0.5) * 0.06);
            client.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y + 0.3, at.z, (random.nextDouble() - 0.5) * 0.4,
                    random.nextDouble() * 0.3, (random.nextDouble() - 0.5) * 0.4);
            // Residue is left only on block hits and only every 6th clock tick, limiting
            // how many marks accumulate.
            if (beam.hit == BeamTrace.Hit.BLOCK && clock % 6 == 0) {
                // The residue radius comes from the beam's charge, and only variant bit 1 is
                // passed along.
                RadiationVisual.leaveResidue(at, beam.normal, RadiationTuning.radius(beam.charge), beam.variant & 1);
            }
        }
    }

    /**
     * Heat vision starts at the owner's brow, every other kind at the chest.
     */
    private static Vec3 source(BeamClientState.Beam beam, Entity owner) {
        return beam.kind == BeamKind.HEAT_VISION ? BeamAnchors.brow(owner, 1.0F) : BeamAnchors.chest(owner, 1.0F);
    }

    /**
     * Runs once per burst as it arrives; only kinds 1 and 3 produce anything.
     */
    private static void burstCue(RadiationBurstPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        switch (payload.kind()) {
            case 1 -> {
                // Shake and punch fade out with distance from the burst origin.
                double distance = client.player.getEyePosition().distanceTo(payload.origin());
                // With radius 5 the falloff distance is 8, so at 4 blocks the shake is 0.5 and the
                // punch 3.0; from 8 blocks on, both clamp to 0.
                CameraImpulse.shake((float) Math.max(0, 1.0 - distance / (payload.radius() * 1.6)));
                CameraImpulse.punch(6.0F * (float) Math.max(0, 1.0 - distance / (payload.radius() * 1.6)));
            }
            case 3 -> play(client, ModSounds.RADIATION_FIZZLE, payload.origin(), 0.7F, 1.3F);
            default -> {
            }
        }
    }

    /** Lifetime in ticks of each burst kind. */
    static int burstLife(int kind) {
        // Read by tick when pruning BURSTS; kinds other than 0 and 1 last 10 ticks.
        return switch (kind) {
            case 1 -> 26;
            case 0 -> 16;
            default -> 10;
        };
    }

    /**
     * A one-shot sound fixed at a position in the PLAYERS category.
     */
    private static void play(Minecraft client, SoundEvent sound, Vec3 at, float volume, float pitch) {
        client.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch,
                SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
    }

    /**
     * Marks the key live even when the loop already exists, which keeps the sweep from finishing
     * it. A new instance is made only when none exists or the old one has stopped, and the
     * suppliers passed in later calls are then ignored.
     */
    private static void loop(Minecraft client, String key, SoundEvent sound, Supplier<Vec3> position,
                             Supplier<Float> volume, Supplier<Float> pitch, Set<String> live) {
        live.add(key);
        Loop existing = LOOPS.get(key);
        if (existing != null && !existing.isStopped()) {
            return;
        }
        Loop created = new Loop(sound, position, volume, pitch);
        LOOPS.put(key, created);
        client.getSoundManager().play(created);
    }

    /**
     * born is the BeamClientState clock at arrival, used for expiry.
     */
    record Burst(RadiationBurstPayload payload, long born) {
    }

    /**
     * A looping sound that follows a moving position and eases its volume and pitch toward
     * supplier targets each tick, fading out after finish.
     */
    private static final class Loop extends AbstractTickableSoundInstance {

        private final Supplier<Vec3> position;
        private final Supplier<Float> targetVolume;
        private final Supplier<Float> targetPitch;
        /**
         * Set once by finish and never cleared; from then on the target volume is 0.
         */
        private boolean finishing;

        Loop(SoundEvent sound, Supplier<Vec3> position, Supplier<Float> volume, Supplier<Float> pitch) {
            super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.position = position;
            this.targetVolume = volume;
            this.targetPitch = pitch;
            this.looping = true;
            this.delay = 0;
            // Volume starts near silence, so a new loop fades in; pitch starts at its target
            // immediately.
            this.volume = 0.01F;
            this.pitch = pitch.get();
            Vec3 at = position.get();
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
        }

        void finish() {
            finishing = true;
        }

        @Override
        public void tick() {
            Vec3 at = position.get();
            // A null position keeps the last coordinates rather than moving the sound.
            if (at != null) {
                this.x = at.x;
                this.y = at.y;
                this.z = at.z;
            }
            float wanted = finishing ? 0.0F : targetVolume.get();
            // Each tick closes 35% of the gap while rising and 45% while finishing; from 0.9 the
            // fade takes 8 ticks to drop below 0.01 (0.9 × 0.55⁸ ≈ 0.0075).
            volume += (wanted - volume) * (finishing ? 0.45F : 0.35F);
            pitch += (targetPitch.get() - pitch) * 0.3F;
            if (finishing && volume < 0.01F) {
                // Once stopped, the next tick sweep sees isStopped and removes the map entry.
                stop();
            }
        }
    }
}
