/*
 * Tracks nearby players who are flying or cruising, once per client tick, folding each one's
 * per-tick movement into a Flyer keyed by entity id with a smoothed speed and last heading. It
 * also queues short-lived Burst records for sound-barrier crossings, repeating Mach rings and
 * bursts requested through burst. The tick spawns vanilla particles directly: a cloud cone at the
 * barrier and spray under a low pass. Each frame, a render hook reads the same static state,
 * interpolates with the partial tick and draws filament geometry into a deferred buffer. Both
 * hooks compare against a stored level reference, so state is dropped when the level changes.
 */
package net.lorvaren.compoundvmod.client.flight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.ConduitLightGeometry;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.HomelanderClientState;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation-only flight effects: filament trails around nearby fliers,
 * a speed rush for the local flier in first person, a ground wash when
 * passing low, and expanding shock rings for bursts and the sound barrier.
 * All of it is a function of synced entity state and local events, so it
 * costs nothing on the wire.
 */
final class FlightVfx {
    /**
     * Every filament is drawn with this one texture, and the colour comes from each filament call.
     */
    private static final Identifier WHITE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * add evicts the oldest queued burst once this many are held.
     */
    private static final int MAX_BURSTS = 16;
    /**
     * Lifetimes are counted on clock; tick uses them for expiry and ring uses them for the fade,
     * so the two stay in step.
     */
    private static final int BURST_LIFE = 12;
    private static final int MACH_LIFE = 10;
    /**
     * Compared against the smoothed speed, and only while cruising.
     */
    private static final double SUPERSONIC = 1.6; // blocks/tick
    private static final int AIR = 0xDDF4FF;
    private static final int CORE = 0xFFFFFF;

    /**
     * born is the clock value at creation; mach selects the shorter life, the smaller radius and
     * the fainter alpha in ring.
     */
    private record Burst(Vec3 at, Vec3 normal, float strength, long born, boolean mach) {}

    /**
     * last is the previous tick's position and stays null until the first update; supersonic holds
     * last tick's state so the barrier crossing fires once; lastMach is the clock value of the
     * latest Mach ring.
     */
    private static final class Flyer {
        Vec3 last;
        Vec3 direction = Vec3.ZERO;
        double speed;
        boolean flight;
        boolean cruise;
        boolean supersonic;
        long lastMach;
    }

    /**
     * Keys are entity ids, which only mean something in the current level; that is why tick clears
     * the map on a level change.
     */
    private static final Map<Integer, Flyer> FLYERS = new HashMap<>();
    private static final ArrayDeque<Burst> BURSTS = new ArrayDeque<>();
    /**
     * clear does not reset clock, so born values of later bursts keep counting from the same base.
     */
    private static long clock;
    /**
     * Held as Object and only compared by identity with the client's current level.
     */
    private static Object level;

    private FlightVfx() {}

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(FlightVfx::tick);
        // The level identity check skips frames until tick has recorded the new level, so old
        // entity ids are never looked up in a new world.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null || minecraft.player == null
                    || minecraft.level != level
                    || UraniumFieldClientState.suppressesPowerRendering()
                    || FLYERS.isEmpty() && BURSTS.isEmpty()) return;
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("flight_air");
            PoseStack poseStack = context.poseStack();
            Camera camera = minecraft.gameRenderer.mainCamera();
            float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            poseStack.pushPose();
            // With the camera offset undone here, render and its helpers can pass plain world
            // coordinates.
            poseStack.translate(
                    -camera.position().x, -camera.position().y, -camera.position().z);
            render(minecraft, buffers, poseStack.last(), camera, partialTick);
            poseStack.popPose();
            buffers.submit(context.submitNodeCollector());
        });
    }

    /**
     * Anchored 0.9 above the feet; the ring faces the motion when speed squared exceeds 0.04 (0.2
     * blocks per tick), otherwise it faces up and so lies flat in the x–z plane.
     */
    static void burst(Player player, float strength) {
        Vec3 motion = player.getDeltaMovement();
        add(new Burst(player.position().add(0, 0.9, 0), motion.lengthSqr() > 0.04 ? motion.normalize() : UP,
                strength, clock, false));
    }

    private static void add(Burst burst) {
        // With 16 queued, a seventeenth burst pushes out the first one.
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.removeFirst();
        BURSTS.add(burst);
    }

    static void clear() {
        FLYERS.clear();
        BURSTS.clear();
    }

    /**
     * The local player reads its own cruise flag; other players are looked up by UUID.
     */
    private static boolean cruising(Minecraft minecraft, Player player) {
        return player == minecraft.player
                ? HomelanderClientState.cruising()
                : HomelanderClientState.remoteCruising(player.getUUID());
    }

    private static void tick(Minecraft minecraft) {
        // Checked before the null guard, so leaving a world also clears state.
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
        }
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()) return;
        // Only advances on unpaused ticks, so bursts neither age nor expire while paused.
        clock++;
        for (Player player : minecraft.level.players()) {
            boolean nearby = player.distanceToSqr(minecraft.player) < 96 * 96;
            boolean flying = nearby && FlightPowerClient.flying(player);
            // Cruising counts only when not flying, so at most one of the two flags is set.
            boolean cruising = nearby && !flying && cruising(minecraft, player);
            Flyer flyer = FLYERS.get(player.getId());
            // A tracked player is still updated after it stops, so its flags go false and the
            // removeIf below drops it; this also drops players beyond 96 blocks.
            if (!flying && !cruising && flyer == null) continue;
            if (flyer == null) FLYERS.put(player.getId(), flyer = new Flyer());
            Vec3 position = player.position();
            // A new Flyer sees a zero delta on its first tick instead of a jump from the origin.
            Vec3 delta = flyer.last == null ? Vec3.ZERO : position.subtract(flyer.last);
            flyer.last = position;
            // A jump of more than 10 blocks, such as a teleport, skips the update, but last has
            // already moved, so the next tick measures normally.
            if (delta.lengthSqr() > 100) continue;
            double moved = delta.length();
            // Exponential average with factor 0.5: from 0 with 2 blocks moved each tick, speed
            // goes 1, 1.5, 1.75.
            flyer.speed += (moved - flyer.speed) * 0.5;
            // Below 0.001 blocks the old heading is kept, so trails and rings still have a
            // direction while hovering.
            if (moved > 0.001) flyer.direction = delta.scale(1 / moved);
            flyer.flight = flying;
            flyer.cruise = cruising;
            boolean supersonic = cruising && flyer.speed > SUPERSONIC;
            Vec3 center = position.add(0, player.getBbHeight() * 0.5, 0);
            // Rising edge only: the cone and the 1.8-strength ring fire once per crossing.
            if (supersonic && !flyer.supersonic) { // breaking the sound barrier
                add(new Burst(center, flyer.direction, 1.8f, clock, false));
                vapour(minecraft, center, flyer.direction);
            }
            flyer.supersonic = supersonic;
            // Repeats every 6 ticks, centred 1.6 blocks behind the flier; since lastMach starts at
            // 0, the first one can fire on the same tick as the crossing.
            if (supersonic && clock - flyer.lastMach >= 6) { // the Mach boom, repeating
                flyer.lastMach = clock;
                add(new Burst(center.subtract(flyer.direction.scale(1.6)),
                        flyer.direction, 1.0f, clock, true));
            }
            // Spray needs a flier above 90% of the profile's flight speed, or a cruiser past the
            // barrier.
            if ((flying && moved > FlightPowerClient.PROFILE.flightSpeed() * 0.9) || supersonic) {
                groundWash(minecraft, player, flyer, moved);
            }
        }
        FLYERS.entrySet().removeIf(entry ->
                (!entry.getValue().flight && !entry.getValue().cruise)
                        || minecraft.level.getEntity(entry.getKey()) == null);
        // Mach rings expire after more than 10 ticks, other bursts after more than 12.
        BURSTS.removeIf(burst -> clock - burst.born() > (burst.mach() ? MACH_LIFE : BURST_LIFE));
    }

    /**
     * The shockwave's white cone — the visible cloud that forms where shock
     * waves stack at the sound barrier.
     */
    private static void vapour(Minecraft minecraft, Vec3 center, Vec3 direction) {
        // right and down span the plane across the heading; a straight-up or straight-down heading
        // has no horizontal cross product, so x is used instead.
        Vec3 right = direction.cross(UP);
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 down = right.cross(direction).normalize();
        // Three rings of 12 clouds, with radii 0.6, 1.05 and 1.5, each 0.7 blocks further back,
        // drifting outward at 0.08 and backward at 0.05.
        for (int ring = 0; ring < 3; ring++) {
            double radius = 0.6 + ring * 0.45;
            Vec3 centerAt = center.subtract(direction.scale(ring * 0.7));
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI * 2 / 12;
                Vec3 at = centerAt.add(right.scale(Math.cos(angle) * radius))
                        .add(down.scale(Math.sin(angle) * radius));
                Vec3 drift = right.scale(Math.cos(angle) * 0.08)
                        .add(down.scale(Math.sin(angle) * 0.08))
                        .subtract(direction.scale(0.05));
                minecraft.level.addParticle(ParticleTypes.CLOUD,
                        at.x, at.y, at.z, drift.x, drift.y, drift.z);
            }
        }
    }

    /**
     * Buzzing low over ground/water throws it up in a spray.
     */
    private static void groundWash(Minecraft minecraft, Player player, Flyer flyer, double moved) {
        Vec3 feet = player.position();
        // Casts 3.5 blocks straight down from the feet, stopping at block colliders or any fluid.
        BlockHitResult hit = minecraft.level.clip(new ClipContext(
                feet, feet.add(0, -3.5, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double height = feet.y - hit.getLocation().y;
        // Closer ground and higher speed give more spray, capped at 4: at a height of 1.75 and 2
        // blocks per tick, ceil(0.5 × 4) gives 2.
        int splashes = (int) Math.ceil((1 - height / 3.5) * Math.min(4.0, 1.0 + moved * 1.5));
        // Water if there is a fluid source just below the hit point or any fluid in the hit block.
        boolean water = minecraft.level.getFluidState(BlockPos.containing(hit.getLocation().add(0, -0.05, 0))).isSource()
                || !minecraft.level.getFluidState(hit.getBlockPos()).isEmpty();
        Vec3 wind = flyer.direction.scale(-0.12);
        for (int i = 0; i < splashes; i++) {
            // Scatters sideways across the heading in the horizontal plane, by up to one
            // heading-length each side.
            Vec3 spread = new Vec3(flyer.direction.z, 0, -flyer.direction.x)
                    .scale((random.nextDouble() - 0.5) * 2.0);
            Vec3 at = hit.getLocation().add(spread).add(0, 0.1, 0);
            minecraft.level.addParticle(water ? ParticleTypes.SPLASH : ParticleTypes.POOF,
                    at.x, at.y, at.z,
                    wind.x + spread.x * 0.1, 0.04 + random.nextDouble() * 0.06, wind.z + spread.z * 0.1);
        }
    }

    private static void render(
            Minecraft minecraft,
            DeferredRenderBuffer buffers,
            PoseStack.Pose pose,
            Camera camera,
            float partialTick
    ) {
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        float time = clock + partialTick;
        // The first-person rush needs a scale above 0.3 and trails need one above 0.5; rings draw
        // at any scale.
        float quality = ClientPresentationConfig.get().vfxScale();
        for (Map.Entry<Integer, Flyer> entry : FLYERS.entrySet()) {
            // The entity may have left since the last tick, and invisible players get no effects.
            if (!(minecraft.level.getEntity(entry.getKey()) instanceof Player player)
                    || player.isInvisible()) continue;
            Flyer flyer = entry.getValue();
            // The local player in first person gets the camera-relative rush instead of trails.
            if (player == minecraft.player && firstPerson) {
                if (!flyer.flight && !flyer.cruise) continue;
                if (!(quality > 0.3f)) continue;
                rush(buffers.getBuffer(PowerVfxLightPass.light(camera.position()), WHITE, 0xE1), pose, camera, flyer, time);
                continue;
            }
            VertexConsumer trails = buffers.getBuffer(
                    PowerVfxLightPass.light(player.getPosition(partialTick).add(0, 1, 0)), WHITE, 0xE1);
            // Trails show above 0.8 blocks per tick when cruising, otherwise above 80% of the
            // profile's flight speed.
            double trail = flyer.cruise
                    ? 0.8
                    : FlightPowerClient.PROFILE.flightSpeed() * 0.8;
            if ((flyer.flight || flyer.cruise) && flyer.speed > trail && quality > 0.5f) {
                wind(trails, pose, player, flyer, time, partialTick);
            }
        }
        Iterator<Burst> bursts = BURSTS.iterator();
        while (bursts.hasNext()) {
            Burst burst = bursts.next();
            // Adding the partial tick lets rings grow smoothly between ticks; ring clamps any age
            // beyond the lifetime.
            float age = clock - burst.born() + partialTick;
            ring(buffers.getBuffer(PowerVfxLightPass.light(burst.at()), WHITE, 0xE1), pose, burst, age);
        }
    }

    /** Helical filament trails streaming back down the flight path. */
    private static void wind(VertexConsumer out, PoseStack.Pose pose, Player player,
                             Flyer flyer, float time, float partialTick) {
        Vec3 d = flyer.direction;
        // The heading is zero until the flier first moves, and then there is no axis to wrap
        // trails around.
        if (d.lengthSqr() < 1.0E-4) return;
        Vec3 center = player.getPosition(partialTick).add(0, player.getBbHeight() * 0.5, 0);
        Vec3 u = d.cross(UP);
        u = u.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = u.cross(d).normalize();
        // Opacity grows with speed relative to the mode's top speed, but never falls below 20%.
        float fade = (float) Math.clamp(flyer.speed / (flyer.cruise
                ? 3.2
                : FlightPowerClient.PROFILE.burstSpeed()), 0.2, 1.0);
        // Cruise gets longer, denser streaks.
        int streams = flyer.cruise ? 16 : 10;
        double tailLength = flyer.cruise ? 4.5 : 3.2;
        for (int i = 0; i < streams; i++) {
            // The extra i × 0.37 breaks up the even angular spacing of the streams.
            double offset = i * Math.PI * 2 / streams + i * 0.37;
            double radius = (flyer.cruise ? 0.7 : 0.6) + 0.3 * grain(i * 31 + player.getId());
            // Each stream loops from 0 to 1 with its own phase, every 2 ticks when cruising and
            // about every 3.1 ticks in flight.
            double progress = ((time * (flyer.cruise ? 0.5 : 0.32)
                    + grain(i * 17 + player.getId())) % 1.0);
            Vec3 ring = u.scale(Math.cos(offset) * radius).add(v.scale(Math.sin(offset) * radius));
            // A streak head starts 1.2 blocks ahead of the centre and slides back along the
            // heading by tailLength.
            Vec3 head = center.add(ring).add(d.scale(1.2 - progress * tailLength));
            // Streak length is seeded from the stream index alone, so it is the same for every
            // player.
            Vec3 tail = head.subtract(d.scale((0.7 + 0.6 * grain(i * 7))
                    * (flyer.cruise ? 1.8 : 1.0)));
            // The sine fades each streak in and out over its loop and peaks at 110 × fade halfway
            // through.
            int alpha = (int) (110 * fade * Math.sin(Math.PI * progress));
            ConduitLightGeometry.filament(out, pose, tail, head,
                    flyer.cruise ? 0.016 : 0.012, AIR, alpha);
        }
    }

    /**
     * World-anchored speed rush for the flier's own first-person view:
     * camera-aware cylindrical streaks flying past the viewer.
     */
    private static void rush(VertexConsumer out, PoseStack.Pose pose, Camera camera,
                             Flyer flyer, float time) {
        double ceiling = flyer.cruise
                ? 3.2
                : FlightPowerClient.PROFILE.burstSpeed();
        // Strength rises from a mode-specific floor: cruising at speed 2.0 gives (2.0 − 0.6) /
        // 2.56 ≈ 0.55.
        float strength = (float) Math.clamp((flyer.speed - (flyer.cruise ? 0.6 : 0.35))
                / (ceiling * 0.8), 0.0, 1.0);
        if (strength <= 0.02f || flyer.direction.lengthSqr() < 1.0E-4) return;
        Vec3 d = flyer.direction;
        Vec3 u = d.cross(UP);
        u = u.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = u.cross(d).normalize();
        Vec3 eye = camera.position();
        // Ranges from 10 to 24 streaks; strength 0.55 gives 17.
        int streaks = 10 + (int) (14 * strength);
        for (int i = 0; i < streaks; i++) {
            double offset = grain(i * 13 + 5) * Math.PI * 2;
            double radius = 1.1 + 2.2 * grain(i * 29 + 3);
            double progress = ((time * (0.35 + 0.35 * strength)
                    + grain(i * 41 + 7)) % 1.0);
            Vec3 ring = u.scale(Math.cos(offset) * radius).add(v.scale(Math.sin(offset) * radius));
            // Streaks sweep from 6 blocks ahead of the eye to 1.5 blocks behind it, so they pass
            // the viewer.
            Vec3 head = eye.add(ring).add(d.scale(6.0 - progress * 7.5));
            Vec3 tail = head.subtract(d.scale(0.8 + 1.6 * strength));
            int alpha = (int) (70 * strength * Math.sin(Math.PI * progress));
            ConduitLightGeometry.filament(out, pose, tail, head, 0.008, AIR, alpha);
        }
    }

    /** An expanding shockwave ring. */
    private static void ring(VertexConsumer out, PoseStack.Pose pose, Burst burst, float age) {
        float lifetime = burst.mach() ? MACH_LIFE : BURST_LIFE;
        float progress = Math.clamp(age / lifetime, 0f, 1f);
        // Ease-out curve: at half life the ring has covered 0.75 of its growth.
        double ease = 1 - (1 - progress) * (1 - progress);
        // For the barrier burst of strength 1.8 at half life, the radius is 0.35 + 2.3 × 0.75 ×
        // 1.32 ≈ 2.63.
        double radius = burst.mach()
                ? 0.5 + 1.4 * ease
                : 0.35 + 2.3 * ease * (0.6 + 0.4 * burst.strength());
        // Strength above 1 does not brighten the ring; the alpha falls off with the square of the
        // remaining life.
        int alpha = (int) ((burst.mach() ? 120 : 170) * Math.min(1f, burst.strength())
                * (1 - progress) * (1 - progress));
        if (alpha <= 2) return;
        Vec3 u = burst.normal().cross(UP);
        u = u.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = u.cross(burst.normal()).normalize();
        // Chord i runs from angle (i − 1) to angle i, and starting previous at angle 0 makes the
        // last chord close the circle.
        int segments = 28;
        Vec3 previous = burst.at().add(u.scale(radius));
        for (int i = 1; i <= segments; i++) {
            double angle = i * Math.PI * 2 / segments;
            Vec3 point = burst.at().add(u.scale(Math.cos(angle) * radius))
                    .add(v.scale(Math.sin(angle) * radius));
            // The wide body thins to half its width by the end of the life, and bursts stronger
            // than 1 get a 1.6× wider body.
            ConduitLightGeometry.filament(out, pose, previous, point,
                    0.05 * (1 - 0.5 * progress) * (burst.strength() > 1 ? 1.6 : 1.0),
                    AIR, alpha / 3); // broad air body
            ConduitLightGeometry.filament(out, pose, previous, point, 0.016, CORE, alpha);
            previous = point;
        }
    }

    // Integer hash of the seed, mapped to [0, 1].
    private static double grain(int seed) {
        // Multiply, fold the high bits down with an xor shift, and repeat; the low 16 bits over
        // 65535 give a value from 0 to 1 that is the same for the same seed every frame, so streak
        // layouts stay stable.
        int h = seed * 0x45d9f3b;
        h = (h ^ (h >>> 16)) * 0x45d9f3b;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0;
    }
}
