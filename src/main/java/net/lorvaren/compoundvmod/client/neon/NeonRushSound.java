/*
 * At the end of each client tick, scans players within 48 blocks and starts a looping sound for
 * every one whose neon state is active, in a non-zero phase and moving at speed 0.06 or more.
 * Loops are kept in a static map by entity id, and any runner not found running on a tick has its
 * loop finished and removed from the map. A finished loop keeps ticking itself, fading until it
 * stops. register must be called to hook the scan into the tick event.
 */
package net.lorvaren.compoundvmod.client.neon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.neon.NeonSounds;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The dash's looping rush sound: one loop per nearby dashing player, with volume and
 * pitch following the dash speed.
 */
public final class NeonRushSound {
    private static final double EARSHOT = 48;
    /**
     * Holds loops only for runners seen running on the latest tick; finished loops leave the map
     * at once but go on fading by themselves.
     */
    private static final Map<Integer, Loop> LOOPS = new HashMap<>();

    private NeonRushSound() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(NeonRushSound::tick);
    }

    private static void tick(Minecraft client) {
        // With no level or player, or while power rendering is suppressed, every loop is finished
        // and tracking stops.
        if (client.level == null || client.player == null
                || UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        // Returns before the sweep, so pausing neither starts nor finishes any loop.
        if (client.isPaused()) {
            return;
        }
        Set<Integer> running = new HashSet<>();
        for (Player player : client.level.players()) {
            if (!player.isAlive() || player.distanceToSqr(client.player) > EARSHOT * EARSHOT) {
                continue;
            }
            NeonStatePayload state = NeonClientState.state(player.getId());
            if (state == null || !state.active() || state.phase() == 0
                    || NeonClientState.speed(player.getId()) < 0.06f) {
                continue;
            }
            running.add(player.getId());
            Loop loop = LOOPS.get(player.getId());
            // A stopped loop, for example one whose runner briefly left the level, is replaced so
            // that a returning runner gets sound again.
            if (loop == null || loop.isStopped()) {
                loop = new Loop(player);
                LOOPS.put(player.getId(), loop);
                client.getSoundManager().play(loop);
            }
        }
        // Any tracked id not found running this tick is finished and forgotten.
        Iterator<Map.Entry<Integer, Loop>> it = LOOPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Loop> entry = it.next();
            if (!running.contains(entry.getKey())) {
                entry.getValue().finish();
                it.remove();
            }
        }
    }

    public static void clear() {
        LOOPS.values().forEach(Loop::finish);
        LOOPS.clear();
    }

    /**
     * One looping emitter following its runner: position updated each tick, volume and
     * pitch tracking speed, and a fade-out and stop once finished.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final int id;
        private boolean finishing;

        Loop(Player runner) {
            super(NeonSounds.event(NeonSounds.Cue.LOOP), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.id = runner.getId();
            // Starts nearly silent and eases toward its target volume in tick, positioned one
            // block above the runner's feet.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.x = runner.getX();
            this.y = runner.getY() + 1;
            this.z = runner.getZ();
        }

        void finish() {
            this.finishing = true;
        }

        @Override
        public void tick() {
            ClientLevel level = Minecraft.getInstance().level;
            Entity runner = level == null ? null : level.getEntity(this.id);
            // A runner gone from the level stops the sound at once, with no fade.
            if (runner == null) {
                stop();
                return;
            }
            this.x = runner.getX();
            this.y = runner.getY() + 1;
            this.z = runner.getZ();
            // Speed is normalised by 1.15: a speed of 0.575 gives 0.5, a target volume of 0.53 and
            // a pitch of 1.025.
            float speed = Math.clamp(NeonClientState.speed(this.id) / 1.15f, 0, 1);
            float wanted = this.finishing ? 0 : 0.28f + 0.5f * speed;
            // Each tick closes 30% of the gap to the wanted volume, or 35% when finishing; from
            // 0.53 the volume drops below 0.01 after about 10 ticks.
            this.volume += (wanted - this.volume) * (this.finishing ? 0.35f : 0.3f);
            this.pitch = 0.85f + 0.35f * speed;
            if (this.finishing && this.volume < 0.01f) {
                stop();
            }
        }
    }
}
