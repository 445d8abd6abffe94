/*
 * Tracks one drain channel per player entity id on the client. Each channel is fed by
 * NeonDrainPayload packets and advanced once per client tick. Packets create, restart or end a
 * channel and set its target progress. Ticks ease progress toward that target, end channels whose
 * packets stop, and drop them after a closing window. Both handlers share the static map and the
 * remembered level, and a level change wipes it. Renderers read channels and sample them with a
 * partial tick.
 */
package net.lorvaren.compoundvmod.client.neon;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.network.NeonDrainPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NeonDrainClientState {
    private static final int END_LIFE = 12;
    private static final int STALE = 8;
    /**
     * Capped at 16 entries: a packet for an unknown id is dropped once the map is full, while
     * known ids keep updating.
     */
    private static final Map<Integer, Channel> CHANNELS = new HashMap<>();
    /**
     * Compared by identity with the client's level so that a world switch clears every channel;
     * clear() nulls it, and the next handler call records the current level again.
     */
    private static Object level;

    private NeonDrainClientState() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NeonDrainPayload.TYPE, (packet, ctx) -> {
            Minecraft client = ctx.client();
            if (level != client.level) { clear(); level = client.level; }
            if (client.level == null || !Float.isFinite(packet.progress())) return;
            Channel channel = CHANNELS.get(packet.playerId());
            // A stage-0 packet for a channel that has already ended replaces it with a fresh one,
            // resetting age, progress and the closing counter.
            if (channel == null || (packet.stage() == 0 && channel.ended >= 0)) {
                if (channel == null && CHANNELS.size() >= 16) return;
                channel = new Channel(packet.playerId());
                CHANNELS.put(packet.playerId(), channel);
            }
            channel.source = packet.source();
            channel.karma = packet.karma();
            channel.received = client.level.getGameTime();
            channel.target = Math.clamp(packet.progress(), 0F, 1F);
            // Only the first nonzero stage counts; once the closing counter has started, later
            // stages are ignored. Stage 1 also snaps the target to full.
            if (packet.stage() != 0 && channel.ended < 0) {
                channel.stage = packet.stage();
                channel.ended = 0;
                if (channel.completed()) channel.target = 1F;
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (level != c.level) { clear(); level = c.level; }
            if (c.level == null || c.player == null || UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                return;
            }
            if (c.isPaused()) return;
            long now = c.level.getGameTime();
            CHANNELS.values().removeIf(channel -> {
                Entity entity = c.level.getEntity(channel.id);
                // An unloaded or dead holder drops its channel at once, with no closing fade.
                if (entity == null || !entity.isAlive()) return true;
                channel.age++;
                channel.previous = channel.progress;
                // Closes 42% of the remaining gap each tick, e.g. from 0 toward target 1 it goes
                // to 0.42, then about 0.66.
                channel.progress += (channel.target - channel.progress) * 0.42F;
                // If no packet has arrived for more than STALE game ticks, the channel ends with
                // stage 2, which completed() does not count as finished.
                if (channel.ended < 0 && now - channel.received > STALE) { channel.stage = 2; channel.ended = 0; }
                else if (channel.ended >= 0) channel.ended++;
                // The counter runs from 0 up to 13, so an ended channel lingers for 13 ticks while
                // weight fades over END_LIFE.
                return channel.ended > END_LIFE;
            });
        });
    }

    public static Collection<Channel> channels() { return CHANNELS.values(); }

    public static Channel of(int id) { return CHANNELS.get(id); }

    public static void clear() {
        CHANNELS.clear();
        level = null;
    }

    public static final class Channel {
        private final int id;
        private Vec3 source;
        private int stage;
        private int karma;
        private int age;
        private int ended = -1;
        private float target;
        private float progress;
        private float previous;
        private long received;
        private Channel(int id) { this.id = id; }
        public int id() { return id; }
        public Vec3 source() { return source; }
        public int karma() { return karma; }
        public int stage() { return stage; }
        public boolean completed() { return stage == 1; }
        public float age(float partial) { return age + partial; }
        public float progress(float partial) { return previous + (progress - previous) * partial; }
        public float closing(float partial) { return ended < 0 ? -1F : ended + partial; }
        public float retract(float partial) {
            float close = closing(partial);
            return close < 0F ? 0F : Math.min(1F, close / END_LIFE);
        }
        /**
         * Fades in over the first 3 ticks of age and, once ended, fades out linearly over
         * END_LIFE. For example, age 10 with ended 6 at partial 0 gives 1 * (1 - 6/12) = 0.5.
         */
        public float weight(float partial) {
            float in = Math.min(1F, (age + partial) / 3F);
            float close = closing(partial);
            return close < 0F ? in : in * Math.max(0F, 1F - close / END_LIFE);
        }
    }
}
