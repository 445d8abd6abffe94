/*
 * Builds and draws trailing wing effects for up to eight nearby players whose video surge is
 * active. On each client tick, a per-player Wings record, keyed by entity id, is updated: its
 * spread is eased toward 1 or 0, a position-and-orientation frame is pushed into a twelve-frame
 * history, and the history is passed to VideoAngelWings.shed. The render callback reads the same
 * ACTORS map and draws each history with VideoAngelWings.draw, shifted to the partial-tick
 * position. ROOTS holds short-lived anchor offsets from captureRoot, and both maps are cleared on
 * a level change or while power rendering is suppressed.
 */
package net.lorvaren.compoundvmod.client;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.video.VideoAngelWings;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.TraversalStatePayload;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ConduitSignalWingRenderer {
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    private static final Map<Integer, Wings> ACTORS = new HashMap<>();
    private static final Map<Integer, Root> ROOTS = new HashMap<>();
    /**
     * Level seen on the previous tick, compared by reference so that switching worlds drops every
     * record from the old one.
     */
    private static Object level;

    /**
     * Stores an anchor offset from the player's position, stamped with the current game time.
     * Offsets of length 4 or more (squared length 16) are ignored, as are calls made with no
     * level; the tick handler expires entries older than 3 ticks.
     */
    public static void captureRoot(final int player, final Vec3 offset) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != null && offset.lengthSqr() < 16.0) ROOTS.put(player, new Root(offset, client.level.getGameTime()));
    }

    private record Root(Vec3 offset, long tick) {}

    /**
     * History holds the newest frame first, last is the position on the previous tick, spread
     * eases between 0 and 1, age counts ticks tracked, and karma selects the tone.
     */
    private static final class Wings {
        final ArrayDeque<VideoWingMesh.Frame> history = new ArrayDeque<>();
        Vec3 last; float spread; int age; int karma;
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ConduitVideoClientState.clientTick();
            // Runs before the null check, so moving to a null level also clears state.
            if (level != client.level) { ACTORS.clear(); ROOTS.clear(); level = client.level; }
            if (client.level == null || client.player == null || UraniumFieldClientState.suppressesPowerRendering())
                { ACTORS.clear(); ROOTS.clear(); return; }
            // While paused, state is kept but not advanced, so the wings resume unchanged.
            if (client.isPaused()) return;
            ROOTS.entrySet().removeIf(r -> client.level.getGameTime() - r.getValue().tick > 3L);
            Set<Integer> seen = new HashSet<>();
            // Takes alive, non-spectator players within 72 blocks and keeps the nearest eight; the
            // local player is at distance zero and always qualifies.
            for (Player player : client.level.players().stream().filter(p -> p.isAlive() && !p.isSpectator() && p.distanceToSqr(client.player) < 72.0 * 72.0).sorted(Comparator.comparingDouble(p -> p.distanceToSqr(client.player))).limit(8).toList()) {
                boolean local = player == client.player;
                boolean video = local ? ConduitVideoClientState.videoMode() : ConduitVideoClientState.remoteVideoMode(player.getId());
                boolean surge = video && (local ? ConduitVideoClientState.surging() : ConduitVideoClientState.remoteSurging(player.getId()));
                Wings wings = ACTORS.get(player.getId());
                // A record is only created while surging; an existing record keeps updating after
                // the surge ends so the wings can fold.
                if (wings == null && !surge) continue;
                if (wings == null) ACTORS.put(player.getId(), wings = new Wings());
                wings.age++; seen.add(player.getId());
                float target = surge ? 1.0f : 0.0f;
                // Rising uses rate 0.24: from 0 the spread goes to 0.24, then 0.4224. Falling uses
                // 0.30, so from 1 it drops below 0.01 after 13 ticks (0.7^13 ≈ 0.0097).
                wings.spread += (target - wings.spread) * (target > wings.spread ? 0.24f : 0.30f);
                // Removing the id from seen makes retainAll discard the folded record at the end
                // of the tick.
                if (wings.spread < 0.01 && target == 0.0f) { seen.remove(player.getId()); continue; }
                // On the first tick there is no previous position, so velocity stands in for the
                // movement delta.
                Vec3 delta = wings.last == null ? player.getDeltaMovement() : player.position().subtract(wings.last);
                wings.last = player.position();
                // A jump of over 5 blocks in one tick (squared length 25) is treated as a
                // teleport, and the history is cleared so the trail does not stretch.
                if (delta.lengthSqr() > 25.0) { wings.history.clear(); delta = Vec3.ZERO; }
                Vec3 look = player.getLookAngle();
                // Below 0.2 blocks per tick, the look direction sets forward.
                Vec3 forward = delta.lengthSqr() > 0.04 ? delta.normalize() : look;
                Vec3 side = forward.cross(new Vec3(0, 1, 0));
                // When forward is nearly vertical, its cross product with up is near zero, so a
                // horizontal side vector is built from yaw instead.
                if (side.lengthSqr() < 0.001) side = new Vec3(-Math.cos(Math.toRadians(player.getYRot())), 0, -Math.sin(Math.toRadians(player.getYRot())));
                side = side.normalize(); Vec3 up = side.cross(forward).normalize();
                TraversalStatePayload state = TraversalClient.state(player.getId());
                float bank = state == null ? 0.0f : state.bank(); float thrust = state == null ? 0.0f : state.acceleration();
                // Rotates side and up around forward by bank × 0.45 radians to tilt the wings into
                // turns.
                Vec3 right = side.scale(Math.cos(bank * 0.45)).subtract(up.scale(Math.sin(bank * 0.45)));
                Vec3 raised = up.scale(Math.cos(bank * 0.45)).add(side.scale(Math.sin(bank * 0.45)));
                // The default root sits lower and slightly ahead while surging, and higher and
                // behind otherwise; a captured root replaces it.
                Vec3 root = player.position().add(0, surge ? 0.72 : 1.32, 0).add(forward.scale(surge ? 0.14 : -0.12));
                Root stored = ROOTS.get(player.getId());
                if (stored != null) root = player.position().add(stored.offset);
                wings.history.addFirst(new VideoWingMesh.Frame(root, forward, raised, right, delta.length(), bank, thrust, wings.spread));
                while (wings.history.size() > 12) wings.history.removeLast();
                wings.karma = local ? ConduitClientState.karma() : ConduitVideoClientState.remoteKarmaValue(player.getId());
                // In first person, the local player still records history but sheds nothing.
                if (local && client.options.getCameraType().isFirstPerson()) continue;
                VideoAngelWings.shed(wings.history.toArray(VideoWingMesh.Frame[]::new), VideoTones.of(wings.karma, KarmaRank.of(wings.karma)), wings.age);
            }
            // Drops records for players not processed this tick: out of range, beyond the nearest
            // eight, or fully folded.
            ACTORS.keySet().retainAll(seen);
        });
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            Minecraft client = Minecraft.getInstance();
            // The level identity check skips rendering until the tick handler has reset state for
            // a new level.
            if (client.level == null || client.player == null || client.level != level || UraniumFieldClientState.suppressesPowerRendering() || ACTORS.isEmpty()) return;
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_signal_wings");
            VideoPixels.view(client.gameRenderer.mainCamera()); float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            for (var entry : ACTORS.entrySet()) {
                Entity entity = client.level.getEntity(entry.getKey());
                if (!(entity instanceof Player player) || !player.isAlive() || player.isInvisible() || entry.getValue().history.isEmpty() || (player == client.player && client.options.getCameraType().isFirstPerson())) continue;
                Wings wings = entry.getValue(); VideoWingMesh.Frame[] frames = wings.history.toArray(VideoWingMesh.Frame[]::new);
                // History positions are at tick time; this offset moves them to the interpolated
                // position for the current frame.
                Vec3 offset = player.getPosition(partial).subtract(player.position());
                VideoTones tone = VideoTones.of(wings.karma, KarmaRank.of(wings.karma));
                // Full detail needs both a distance within 32 blocks and a vfxScale of at least
                // 0.9.
                boolean detail = player.distanceToSqr(client.player) <= 32.0 * 32.0 && ClientPresentationConfig.get().vfxScale() >= 0.9;
                // Both passes are lit around the player's mid-height.
                VideoPixels.Canvas canvas = new VideoPixels.Canvas(buffers.getBuffer(PowerVfxLightPass.blended(player.getPosition(partial).add(0, player.getBbHeight() * 0.5, 0)), WHITE, 205), buffers.getBuffer(PowerVfxLightPass.light(player.getPosition(partial).add(0, player.getBbHeight() * 0.5, 0)), WHITE, 230), ctx.poseStack().last());
                VideoAngelWings.draw(canvas, frames, tone, wings.age + partial, offset, detail, player.getId());
            }
            // All players' geometry is submitted at once.
            buffers.submit(ctx.submitNodeCollector());
        });
    }
}
