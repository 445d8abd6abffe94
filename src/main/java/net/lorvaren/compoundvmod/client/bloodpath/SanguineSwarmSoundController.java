/*
 * Starts and fades a looping, listener-relative swarm sound on the client, driven by repeated tick
 * calls with the server-reported swarm flag and a local intent flag. tick remembers the previous
 * authoritative state, so a sound starts only on a false-to-true change while intent is held.
 * Losing readiness, authority or intent starts a fade, and the reference is dropped once the sound
 * reports it has stopped. The nested sound keeps its own fade counter, which the sound manager
 * advances through its tick calls. disconnect fades any sound and clears the remembered state.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Ties the swarm sound to the predicted hold while the server owns activation truth.
 */
public final class SanguineSwarmSoundController {
    /**
     * The one sound this controller tracks, playing or fading; null when none is tracked.
     */
    private static SwarmSound activeSound;
    /**
     * Authoritative flag from the previous tick, used to detect a fresh activation.
     */
    private static boolean lastAuthoritativeState;

    private SanguineSwarmSoundController() {
    }

    public static void tick(Minecraft minecraft, boolean localIntentActive) {
        // When not ready, authority reads as false, so after death or respawn a swarm that is
        // still active counts as a fresh activation again.
        boolean ready = minecraft.player != null && minecraft.level != null && minecraft.player.isAlive();
        boolean authoritativeActive = ready && BloodPathClientState.sanguineSwarmActive();
        // Audio begins only when a fresh authoritative activation is seen;
        // an already-running swarm stays silent.
        if (authoritativeActive && !lastAuthoritativeState && localIntentActive) {
            // If an older sound is still fading, only the reference is replaced; the old instance
            // keeps fading on its own until it stops.
            activeSound = new SwarmSound();
            minecraft.getSoundManager().play(activeSound);
        }

        // This can fire on every tick while the condition holds; fadeOut starts the fade only
        // once.
        if (activeSound != null && (!authoritativeActive || !localIntentActive || !ready)) {
            activeSound.fadeOut();
        }

        if (activeSound != null && activeSound.isStopped()) {
            // Cleared only after the sound stops, so a fading sound stays reachable for fadeOut
            // calls until it ends.
            activeSound = null;
        }
        lastAuthoritativeState = authoritativeActive;
    }

    public static void disconnect() {
        if (activeSound != null) {
            activeSound.fadeOut();
        }
        // Forgetting the last state makes a swarm that is still active after reconnecting count as
        // a fresh activation; the reference is released by a later tick once the fade ends.
        lastAuthoritativeState = false;
    }

    static final class SwarmSound extends AbstractTickableSoundInstance {
        private static final float START_VOLUME = 0.92F;
        private static final int FADE_TICKS = 10;

        /**
         * -1 means no fade yet; from 0 it counts fade ticks up to FADE_TICKS.
         */
        private int fadeTicks = -1;

        private SwarmSound() {
            this(SoundInstance.createUnseededRandom());
        }

        private SwarmSound(RandomSource random) {
            super(ModSounds.SANGUINE_SWARM_ACTIVATION, SoundSource.PLAYERS, random);
            this.volume = START_VOLUME;
            // Pitch falls in 0.96 to 1.04.
            this.pitch = 0.96F + random.nextFloat() * 0.08F;
            this.looping = true;
            // Relative with no attenuation: the sound stays at the listener at constant loudness
            // wherever the player moves.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        private void fadeOut() {
            if (this.fadeTicks < 0) {
                this.fadeTicks = 0;
            }
        }

        @Override
        public void tick() {
            if (this.fadeTicks < 0) {
                return;
            }
            this.fadeTicks++;
            float fade = Math.min(1.0F, this.fadeTicks / (float) FADE_TICKS);
            // Cosine-squared ease: at fadeTicks 5, fade is 0.5, cos(π/4)² is 0.5, so volume is
            // 0.46.
            float eased = (float) Math.cos(fade * Math.PI * 0.5D);
            this.volume = START_VOLUME * eased * eased;
            if (this.fadeTicks >= FADE_TICKS) {
                this.volume = 0.0F;
                this.stop();
            }
        }
    }
}
