/*
 * Renders a flock of 36 small low-poly bats around each nearby player whose synced Blood Path pose
 * has the swarm on. At the end of each client tick, flocks are kept only for the 8 closest such
 * players within 64 blocks. Each Flock then moves its bats toward goals laid along a trail of that
 * player's last 10 centers, shaped by the pose's transition, bank, roll, mode and speed. The level
 * render hook interpolates each bat between its previous and current position, orients it along
 * its heading, and writes box and triangle geometry into one deferred buffer per frame. The static
 * flock map is keyed by entity id and is emptied on disconnect, on a level change or when an
 * entity unloads.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.blood.SwarmFlight;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxRenderMode;
import net.lorvaren.compoundvmod.network.BloodPathPoseSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SanguineSwarmRenderer {
    /**
     * The vertices sample this texture at one fixed UV, so per-vertex colors give the bats their
     * look.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    private static final Map<Integer, Flock> FLOCKS = new HashMap<>();
    /**
     * The level the flocks belong to; a mismatch with the client's level clears everything.
     */
    private static ClientLevel level;
    private static boolean registered;

    private SanguineSwarmRenderer() {
    }

    public static void register() {
        // Prevents duplicate listeners if register is called more than once.
        if (registered) return;
        registered = true;
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
        ClientEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            FLOCKS.remove(e.getId());
            BloodPathPoseClientState.remove(e.getId());
        });
        ClientTickEvents.END_CLIENT_TICK.register(SanguineSwarmRenderer::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // Clearing here also nulls level, so the next tick adopts the new level.
            if (client.level != level || client.player == null) {
                clear();
                return;
            }
            if (FLOCKS.isEmpty()) return;
            float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            Vec3 camera = client.gameRenderer.mainCamera().position();
            DeferredRenderBuffer batch = new DeferredRenderBuffer("sanguine_bats");
            VertexConsumer vertices = batch.getBuffer(PowerVfxRenderMode.DEPTH_TESTED_WORLD, TEXTURE);
            for (Flock flock : FLOCKS.values()) {
                if (!BloodPathPoseClientState.swarm(flock.player.getId()) || !flock.player.isAlive()) continue;
                // Beyond 32 blocks (1024 = 32²) only the first 18 bats are drawn.
                int count = flock.player.distanceToSqr(client.player) > 1024 ? 18 : 36;
                for (int i = 0; i < count; i++) {
                    Bat bat = flock.bats[i];
                    Vec3 position = bat.previous.lerp(bat.position, partial);
                    // Skips bats within about 0.21 blocks of the camera.
                    if (position.distanceToSqr(camera) < 0.045) continue;
                    PoseStack poses = context.poseStack();
                    poses.pushPose();
                    Vec3 relative = position.subtract(camera);
                    poses.translate(relative.x, relative.y, relative.z);
                    // Adding a tenth of the look vector keeps a nearly still bat facing where the
                    // player looks. Yaw comes from atan2 of the horizontal parts, and pitch uses a
                    // horizontal length of at least 0.01.
                    Vec3 heading = bat.position.subtract(bat.previous).add(flock.player.getLookAngle().scale(0.10));
                    poses.mulPose(Axis.YP.rotation((float) Math.atan2(-heading.x, -heading.z)));
                    poses.mulPose(Axis.XP.rotation((float) Math.atan2(heading.y, Math.max(0.01, heading.horizontalDistance()))));
                    poses.mulPose(Axis.ZP.rotation(flock.bank * 0.80F + flock.roll));
                    // Bats grow from 25 % of their size at spread 0 to full size at spread 1.
                    float scale = bat.size * (0.25F + 0.75F * flock.spread);
                    poses.scale(scale, scale, scale);
                    // The partial tick keeps the wing beat smooth between ticks; each bat beats at
                    // its own frequency and phase.
                    float flap = (float) Math.sin((flock.age + partial) * bat.frequency + bat.phase);
                    drawBat(poses, vertices, flap, flock.light);
                    poses.popPose();
                }
            }
            batch.submit(context.submitNodeCollector());
        });
    }

    private static void tick(Minecraft client) {
        if (client.level != level) {
            clear();
            level = client.level;
        }
        if (level == null || client.player == null) return;
        // Drops a flock if its id now maps to a different entity (compared by identity), the
        // player died, the swarm flag is off, or the player is beyond 64 blocks (4096 = 64²).
        FLOCKS.entrySet().removeIf(e -> level.getEntity(e.getKey()) != e.getValue().player
                || !e.getValue().player.isAlive()
                || !BloodPathPoseClientState.swarm(e.getKey())
                || e.getValue().player.distanceToSqr(client.player) > 4096);
        List<AbstractClientPlayer> nearest = level.players().stream()
                .filter(p -> BloodPathPoseClientState.swarm(p.getId()) && p.isAlive() && p.distanceToSqr(client.player) < 4096)
                .sorted(Comparator.comparingDouble(p -> p.distanceToSqr(client.player)))
                .limit(8)
                .toList();
        HashSet<Integer> ids = new HashSet<>();
        for (Player player : nearest) {
            ids.add(player.getId());
            Flock flock = FLOCKS.computeIfAbsent(player.getId(), ignored -> new Flock(player));
            flock.tick(BloodPathPoseClientState.pose(player.getId()));
        }
        // A player who falls out of the nearest 8 loses their flock; if they come back, it is
        // rebuilt with bats starting at the player's center.
        FLOCKS.keySet().retainAll(ids);
    }

    private static void clear() {
        FLOCKS.clear();
        level = null;
    }

    private static final class Flock {
        final Player player;
        /**
         * history holds the newest center first, at most 10 entries.
         */
        final Bat[] bats = new Bat[36];
        final ArrayDeque<Vec3> history = new ArrayDeque<>();
        /**
         * age counts only ticks that had a pose, and it drives the wander and flap waves.
         */
        int age;
        int light;
        float spread;
        float bank;
        float roll;

        Flock(Player player) {
            this.player = player;
            // Seeding from the UUID's most significant bits gives a player the same bat layout
            // whenever their flock is rebuilt.
            Random random = new Random(player.getUUID().getMostSignificantBits());
            Vec3 center = player.position().add(0, 0.95, 0);
            for (int i = 0; i < bats.length; i++) bats[i] = new Bat(random, center);
        }

        void tick(BloodPathPoseSyncPayload pose) {
            // Without a pose nothing advances this tick.
            if (pose == null) return;
            age++;
            // Eases 55 % per tick toward transition/255; from 0 with a transition of 255 it goes
            // 0.55, then about 0.80.
            spread = Mth.lerp(0.55F, spread, pose.transition() / 255F);
            bank = Mth.lerp(0.40F, bank, pose.bank() / 127F);
            // Maps 0..255 to one full turn, with no smoothing.
            roll = (float) (pose.roll() / 255.0 * Math.PI * 2.0);
            // Packed light: block level (at least 6) in bits 4+, sky level in bits 20+
            light = Math.max(6, level.getBrightness(LightLayer.BLOCK, player.blockPosition())) << 4
                    | level.getBrightness(LightLayer.SKY, player.blockPosition()) << 20;
            Vec3 center = player.position().add(0, 0.95, 0);
            // A jump of more than 10 blocks (100 = 10²) restarts the trail and snaps every bat to
            // the center so they don't streak across.
            if (!history.isEmpty() && history.getFirst().distanceToSqr(center) > 100) {
                history.clear();
                for (Bat bat : bats) {
                    bat.position = center;
                    bat.previous = center;
                }
            }
            history.addFirst(center);
            while (history.size() > 10) history.removeLast();
            Vec3[] path = history.toArray(Vec3[]::new);
            // Uses the latest trail step if it moved more than about 0.03 blocks; otherwise it
            // falls back to the look direction.
            Vec3 forward = path.length > 1 && path[0].distanceToSqr(path[1]) > 0.001
                    ? path[0].subtract(path[1]).normalize() : player.getLookAngle();
            Vec3 right = new Vec3(-forward.z, 0, forward.x).normalize();
            boolean impact = pose.mode() == SwarmFlight.Mode.IMPACT.ordinal();
            boolean brake = pose.mode() == SwarmFlight.Mode.BRAKE.ordinal();
            double speed = Math.min(1.0, pose.speed() / 255.0);
            // Braking spreads the bats to 1.8; otherwise the width narrows from 1.25 at rest to
            // 0.55 at full speed and widens with the size of the bank, all times spread. Diving
            // then squeezes it to 65 %.
            double width = (brake ? 1.80 : 1.25 - speed * 0.70 + Math.abs(bank) * 0.35) * spread;
            if (pose.mode() == SwarmFlight.Mode.DIVE.ordinal()) width *= 0.65;
            for (int i = 0; i < bats.length; i++) {
                Bat bat = bats[i];
                Vec3 momentum = bat.position.subtract(bat.previous);
                bat.previous = bat.position;
                double x = Math.sin(age * bat.wander + bat.phase) * 0.32 + Math.sin(age * 0.53 + bat.phase * 5) * 0.12;
                double y = Math.sin(age * bat.wander * 1.7 + bat.phase * 3) * 0.25;
                // Bats 0–11 follow trail point 1, bats 12–23 points 2–4, bats 24–29 points 6–8,
                // and bats 30–35 use the current center and fly ahead. The min on the next line
                // handles a short trail.
                int delay = i >= 30 ? 0 : i < 12 ? 1 : i < 24 ? 2 + i % 3 : 6 + i % 3;
                Vec3 anchor = path[Math.min(path.length - 1, delay)];
                // Leading bats sit 0.65 + depth ahead; the rest trail by depth times a factor that
                // grows from 0.4 at speed 0 to about 1.82 at 255.
                double along = i >= 30 ? 0.65 + bat.depth : -bat.depth * (0.4 + pose.speed() / 180.0);
                double side = (bat.side + x) * width;
                double height = (bat.height + y) * spread;
                // Each later bat rolls a further 0.12 × bank, so a bank ripples along the flock.
                double delayedRoll = roll + i * 0.12 * bank;
                double c = Math.cos(delayedRoll);
                double s = Math.sin(delayedRoll);
                // Rotates the (side, height) pair by delayedRoll in the plane of right and up,
                // then adds the along-track offset.
                Vec3 offset = right.scale(side * c - height * s).add(0, height * c + side * s, 0)
                        .add(forward.scale(along * spread));
                if (impact) offset = offset.scale(1.80);
                // At spread 0 every offset is zero and anchors lerp fully to the center, so all
                // bats collapse onto the player.
                Vec3 goal = anchor.lerp(center, 1.0F - spread).add(offset)
                        .add(brake ? momentum.scale(0.30 + i * 0.012) : Vec3.ZERO);
                // Impact snaps 60 % toward the goal; otherwise bats close 38 %, 45 % or 52 % by i
                // % 3, which staggers them.
                bat.position = bat.position.lerp(goal, impact ? 0.60 : 0.38 + (i % 3) * 0.07);
            }
        }
    }

    private static final class Bat {
        Vec3 position, previous;
        /**
         * Per-bat constants: side and height are Gaussian, depth is in 0..1.4 and wander in
         * 0.11..0.35.
         */
        final double side, height, depth, wander;
        final float phase, frequency, size;

        Bat(Random r, Vec3 center) {
            // Starting previous equal to position avoids a streak on the first frame.
            position = previous = center;
            side = r.nextGaussian() * 0.66;
            height = r.nextGaussian() * 0.55;
            depth = r.nextDouble() * 1.4;
            phase = r.nextFloat() * 6.28F;
            frequency = 1.05F + r.nextFloat() * 0.60F;
            size = 0.65F + r.nextFloat() * 0.60F;
            wander = 0.11 + r.nextDouble() * 0.24;
        }
    }

    /**
     * Draws a body box and a head box, then for side -1 and +1 a fixed ear triangle and a
     * six-triangle wing fanned from its root. The wing is rotated about Z by side × (flap × 0.85 −
     * 0.12), so a flap in -1..1 swings it from -0.97 to 0.73 rad, mirrored for each side.
     */
    public static void drawBat(PoseStack poses, VertexConsumer out, float flap, int light) {
        box(poses.last().pose(), out, -0.045F, -0.040F, -0.12F, 0.045F, 0.045F, 0.10F, 0x30212B, light);
        box(poses.last().pose(), out, -0.058F, -0.025F, -0.19F, 0.058F, 0.060F, -0.10F, 0x44303C, light);
        for (int side = -1; side <= 1; side += 2) {
            Matrix4f m = poses.last().pose();
            triangle(m, out, new Vec3(side * 0.050, 0.030, -0.14), new Vec3(side * 0.045, 0.150, -0.13), new Vec3(side * 0.012, 0.050, -0.12), 0x57303D, light);
            poses.pushPose();
            poses.mulPose(Axis.ZP.rotation(side * (flap * 0.85F - 0.12F)));
            m = poses.last().pose();
            Vec3 root = new Vec3(side * 0.035, 0, -0.08);
            Vec3 elbow = new Vec3(side * 0.180, 0.018, -0.19);
            Vec3 tip = new Vec3(side * 0.430, 0, -0.10);
            Vec3 notch = new Vec3(side * 0.250, -0.014, -0.015);
            Vec3 finger = new Vec3(side * 0.270, -0.020, 0.100);
            Vec3 inner = new Vec3(side * 0.125, -0.014, 0.045);
            Vec3 tail = new Vec3(side * 0.100, 0, 0.180);
            Vec3 body = new Vec3(side * 0.030, 0, 0.065);
            triangle(m, out, root, elbow, tip, 0x682B3F, light);
            triangle(m, out, root, tip, notch, 0x482332, light);
            triangle(m, out, root, notch, finger, 0x542337, light);
            triangle(m, out, root, finger, inner, 0x381D29, light);
            triangle(m, out, root, inner, tail, 0x592436, light);
            triangle(m, out, root, tail, body, 0x381D29, light);
            poses.popPose();
        }
    }

    /**
     * Lowercase x, y, z are the min corner and uppercase X, Y, Z the max corner; the six quads
     * cover the box's faces.
     */
    private static void box(Matrix4f m, VertexConsumer v, float x, float y, float z, float X, float Y, float Z, int rgb, int light) {
        Vec3 a = new Vec3(x, y, z);
        Vec3 b = new Vec3(X, y, z);
        Vec3 c = new Vec3(X, Y, z);
        Vec3 d = new Vec3(x, Y, z);
        Vec3 e = new Vec3(x, y, Z);
        Vec3 f = new Vec3(X, y, Z);
        Vec3 g = new Vec3(X, Y, Z);
        Vec3 h = new Vec3(x, Y, Z);
        quad(m, v, a, b, c, d, rgb, light);
        quad(m, v, f, e, h, g, rgb, light);
        quad(m, v, e, a, d, h, rgb, light);
        quad(m, v, b, f, g, c, rgb, light);
        quad(m, v, d, c, g, h, rgb, light);
        quad(m, v, e, f, b, a, rgb, light);
    }

    /**
     * Each triangle is a quad with a repeated last vertex, sent twice with opposite winding so it
     * shows from both sides.
     */
    private static void triangle(Matrix4f m, VertexConsumer v, Vec3 a, Vec3 b, Vec3 c, int rgb, int light) {
        quad(m, v, a, b, c, c, rgb, light);
        quad(m, v, c, b, a, a, rgb, light);
    }

    private static void quad(Matrix4f m, VertexConsumer v, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int light) {
        vertex(m, v, a, rgb, light);
        vertex(m, v, b, rgb, light);
        vertex(m, v, c, rgb, light);
        vertex(m, v, d, rgb, light);
    }

    private static void vertex(Matrix4f m, VertexConsumer v, Vec3 p, int rgb, int light) {
        // Vertices are forced opaque with a fixed upward normal and a single UV.
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(0xff000000 | rgb)
                .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
    }
}
