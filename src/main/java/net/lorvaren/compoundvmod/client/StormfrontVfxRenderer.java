/*
 * Draws client-side lightning effects: short-lived arcs and expanding ring bursts that arrive as
 * StormfrontVfxPayload messages, plus effects rebuilt every frame for players flying under the
 * stormfront effect and for living entities carrying the electrified effect. register installs one
 * COLLECT_SUBMITS callback that ages out expired arcs and bursts, draws everything into a fresh
 * DeferredRenderBuffer, and submits that buffer only when something was drawn. accept feeds the
 * two static lists, and clear empties them along with the per-player ground-contact cache whenever
 * UraniumFieldClientState suppresses power rendering. Every shape comes down to renderDirectArc or
 * renderPoints building a jagged polyline, which renderLayer turns into double-sided,
 * camera-relative ribbon quads; ground effects come from vertical ray clips in traceSurface.
 * Random generators are seeded from UUIDs, payload coordinates and game-tick buckets, so a shape
 * stays the same across frames until its bucket changes.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.StormfrontVfxPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class StormfrontVfxRenderer {
    /**
     * Texture for every ribbon quad that renderLayer emits, which covers arcs, flashes, tendrils
     * and coronas.
     */
    private static final Identifier THUNDER_TEXTURE = Identifier.fromNamespaceAndPath(
            "compoundvmod",
            "textures/effect/stormfront_thunder.png"
    );
    /**
     * Texture for the flat decals that renderContactQuad lays on block faces.
     */
    private static final Identifier CONTACT_TEXTURE = Identifier.fromNamespaceAndPath(
            "compoundvmod",
            "textures/effect/stormfront_contact_flare.png"
    );
    /**
     * Light value passed to the layers that should not be darkened by world lighting, such as arc
     * cores and the bright flare quad.
     */
    private static final int FULL_BRIGHT = 15_728_880;
    /**
     * How far below a flying player createFlightStormField searches for ground before deciding
     * there are no contacts.
     */
    private static final double FLIGHT_GROUND_REACH = 24.0;
    /**
     * Each range below is stored squared so it can be compared with distanceToSqr without a square
     * root; this one is 72 blocks for any flight effect.
     */
    private static final double FLIGHT_RENDER_RANGE_SQR = 72.0 * 72.0;
    /**
     * Between 48 and 72 blocks a flying player gets only two short wake arcs instead of coronas
     * and ground contacts.
     */
    private static final double FLIGHT_DETAILED_RANGE_SQR = 48.0 * 48.0;
    private static final double ELECTRIFIED_RENDER_RANGE_SQR = 52.0 * 52.0;
    private static final double STANDARD_RENDER_RANGE_SQR = 112.0 * 112.0;
    private static final double THUNDER_RENDER_RANGE_SQR = 160.0 * 160.0;
    /**
     * Per-frame cap on electrified entities; the candidates are sorted nearest first, so the
     * farthest ones are dropped.
     */
    private static final int MAX_ELECTRIFIED_ENTITIES = 24;
    /**
     * Maximum number of queued bursts; accept discards the oldest once this is exceeded.
     */
    private static final int MAX_BURSTS = 32;

    /**
     * Kept in arrival order because accept appends, so trimming from the front always removes the
     * oldest arcs.
     */
    private static final List<StormArc> ARCS = new ArrayList<>();
    private static final List<StormBurst> BURSTS = new ArrayList<>();
    /**
     * Cached ground contacts per flying player, rebuilt after 12 ticks or after the player moves
     * away, and pruned each frame to the players that are still eligible.
     */
    private static final Map<UUID, FlightStormField> FLIGHT_FIELDS = new HashMap<>();
    /**
     * Guards register so the render callback is installed at most once.
     */
    private static boolean registered;

    private StormfrontVfxRenderer() {
    }

    /**
     * Repeated calls return early, so the callback never runs twice in one frame.
     */
    public static void register() {
        if (registered) {
            return;
        }

        registered = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // Nothing can be placed or lit without a local player and a loaded level.
            if (client.player == null || client.level == null) {
                return;
            }
            // Clearing here, rather than just skipping, means arcs queued before suppression do
            // not reappear after it ends.
            if (UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                return;
            }

            // Ages are measured on the same game-time clock that accept stamps into createdTick.
            long now = client.level.getGameTime();
            boolean rendered = false;
            // A new buffer every frame; it is handed to the collector only if at least one effect
            // below reports drawing.
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("stormfront");
            // Fraction of the current tick, used to interpolate entity positions and animate
            // bursts between ticks.
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);

            // Expired arcs are removed in place while iterating. For example, an arc created at
            // tick 100 with a ttl of 10 is drawn at ages 0 through 10 and removed once now reaches
            // 111.
            Iterator<StormArc> arcIterator = ARCS.iterator();
            while (arcIterator.hasNext()) {
                StormArc arc = arcIterator.next();
                int age = (int) (now - arc.createdTick());
                if (age > arc.ttlTicks()) {
                    arcIterator.remove();
                    continue;
                }
                // The arc counts as rendered even when renderPoints later skips it for distance,
                // which at worst submits a buffer with nothing in it.
                renderArc(context.poseStack(), buffers, client.gameRenderer.mainCamera(), arc, age);
                rendered = true;
            }

            // Bursts are removed on the same integer-age rule as arcs, but drawn with a fractional
            // age so their growth is smooth between ticks.
            Iterator<StormBurst> burstIterator = BURSTS.iterator();
            while (burstIterator.hasNext()) {
                StormBurst burst = burstIterator.next();
                int age = (int) (now - burst.createdTick());
                if (age > burst.ttlTicks()) {
                    burstIterator.remove();
                    continue;
                }
                rendered |= renderBurst(context.poseStack(), buffers, client.gameRenderer.mainCamera(),
                        client, burst, age + partialTick);
            }

            // Lightspeed runs before flight; the two never overlap because the flight pass skips
            // lightspeed players and drops their cached field.
            rendered |= renderAttachedLightspeedVfx(
                    context.poseStack(),
                    buffers,
                    client.gameRenderer.mainCamera(),
                    client,
                    now,
                    partialTick
            );
            rendered |= renderAttachedFlightVfx(
                    context.poseStack(),
                    buffers,
                    client.gameRenderer.mainCamera(),
                    client,
                    now,
                    partialTick
            );
            rendered |= renderElectrifiedEntities(
                    context.poseStack(),
                    buffers,
                    client.gameRenderer.mainCamera(),
                    client,
                    now,
                    partialTick
            );

            // Skipping the submit keeps an empty buffer out of the frame.
            if (rendered) {
                buffers.submit(context.submitNodeCollector());
            }
        });
    }

    /**
     * Queues one effect from the network; it must run where client.level can be read, since
     * creation stamps the current game time.
     */
    public static void accept(StormfrontVfxPayload payload) {
        // While power rendering is suppressed, incoming payloads are dropped and existing state is
        // cleared.
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }

        // Kind 9 becomes an expanding StormBurst; every other kind becomes a single StormArc.
        if (payload.kind() == 9) {
            BURSTS.add(StormBurst.create(payload, client, client.level.getGameTime()));
            // Drops the oldest bursts beyond the cap; with 33 queued, subList(0, 1) removes only
            // the first.
            if (BURSTS.size() > MAX_BURSTS) {
                BURSTS.subList(0, BURSTS.size() - MAX_BURSTS).clear();
            }
            return;
        }

        // Arcs are capped at 180 the same way; with 182 queued, the two oldest are cut.
        ARCS.add(StormArc.create(payload, client.level.getGameTime()));
        if (ARCS.size() > 180) {
            ARCS.subList(0, ARCS.size() - 180).clear();
        }
    }

    /**
     * Empties all three collections together so no cached field or queued effect outlives
     * suppression or a level change.
     */
    public static void clear() {
        ARCS.clear();
        BURSTS.clear();
        FLIGHT_FIELDS.clear();
    }

    /**
     * Draws foot and hand coronas plus ground contacts for players who have the stormfront effect
     * and are airborne, caching each player's contacts in FLIGHT_FIELDS; returns whether any
     * player was drawn.
     */
    private static boolean renderAttachedFlightVfx(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            long now,
            float partialTick
    ) {
        boolean rendered = false;
        // UUIDs are recorded before the range check, so a distant eligible player keeps its cached
        // field; only players who stop qualifying are pruned at the end.
        Set<UUID> activeFields = new HashSet<>();

        for (AbstractClientPlayer player : client.level.players()) {
            // Requires a live, non-spectator player with the effect who also passes
            // isStormfrontFlightVisible.
            if (!player.isAlive() || player.isSpectator()
                    || !player.hasEffect(ModEffects.STORMFRONT) || !isStormfrontFlightVisible(player)) {
                continue;
            }
            // Lightspeed players are drawn by renderAttachedLightspeedVfx; removing their field
            // makes it rebuild fresh once they slow down.
            if (isLightspeedPlayer(player, client)) {
                FLIGHT_FIELDS.remove(player.getUUID());
                continue;
            }
            activeFields.add(player.getUUID());

            Vec3 look = player.getLookAngle();
            // A near-zero look vector falls back to +Z so normalize and the cross products below
            // stay defined.
            if (look.lengthSqr() < 0.0001) {
                look = new Vec3(0.0, 0.0, 1.0);
            }
            look = look.normalize();
            // Horizontal right vector, used to place the left and right outlets symmetrically.
            Vec3 right = horizontalRight(look);
            Vec3 base = player.getPosition(partialTick);
            double viewerDistanceSqr = camera.position().distanceToSqr(base);
            // Out of range the player is skipped, but its entry in activeFields keeps the cached
            // field alive.
            if (viewerDistanceSqr > FLIGHT_RENDER_RANGE_SQR) {
                continue;
            }

            // Feet sit 0.14 blocks to each side, 0.24 blocks forward and 0.03 blocks up from the
            // interpolated position.
            Vec3 leftFoot = base.add(0.0, 0.03, 0.0)
                    .add(right.scale(-0.14))
                    .add(look.scale(0.24));
            Vec3 rightFoot = base.add(0.0, 0.03, 0.0)
                    .add(right.scale(0.14))
                    .add(look.scale(0.24));
            // Hands are at 60% of the bounding-box height, but never below 0.82; a 1.8-tall box
            // gives 1.08.
            double handHeight = Math.max(0.82, player.getBbHeight() * 0.60);
            Vec3 leftHand = base.add(0.0, handHeight, 0.0)
                    .add(right.scale(-0.48))
                    .add(look.scale(0.20));
            Vec3 rightHand = base.add(0.0, handHeight, 0.0)
                    .add(right.scale(0.48))
                    .add(look.scale(0.20));
            // Per-player constant that gives each player a different arc pattern.
            long identitySeed = player.getUUID().getMostSignificantBits()
                    ^ player.getUUID().getLeastSignificantBits();
            // Multiplication binds before XOR, so the seed changes once every 3 ticks and the arc
            // jitter re-rolls at that rate.
            long seed = identitySeed ^ (now / 3L) * 67L;
            // Medium-range players get only two short backward-and-down arcs and skip the coronas
            // and the cached ground field.
            if (viewerDistanceSqr > FLIGHT_DETAILED_RANGE_SQR) {
                Vec3 wake = look.scale(-0.42).add(0.0, -0.18, 0.0);
                renderDirectArc(poseStack, bufferSource, camera, leftFoot, leftFoot.add(wake),
                        2, 3, seed + 41L, 0.62F, 1.18F);
                renderDirectArc(poseStack, bufferSource, camera, rightFoot, rightFoot.add(wake),
                        2, 3, seed + 42L, 0.62F, 1.18F);
                rendered = true;
                continue;
            }

            // Four coronas: the feet ones have radius 0.18 and are brighter than the 0.14 hand
            // ones.
            renderOutletCorona(poseStack, bufferSource, camera, leftFoot, right, look,
                    seed + 501L, 0.18F, 0.92F);
            renderOutletCorona(poseStack, bufferSource, camera, rightFoot, right, look,
                    seed + 502L, 0.18F, 0.92F);
            renderOutletCorona(poseStack, bufferSource, camera, leftHand, right, look,
                    seed + 503L, 0.14F, 0.78F);
            renderOutletCorona(poseStack, bufferSource, camera, rightHand, right, look,
                    seed + 504L, 0.14F, 0.78F);

            // The field is rebuilt when missing, at least 12 ticks old, or when its anchor is more
            // than 2.65 blocks away (2.65 squared is 7.0225).
            FlightStormField field = FLIGHT_FIELDS.get(player.getUUID());
            if (field == null || now - field.createdTick() >= 12L
                    || field.anchor().distanceToSqr(base) > 7.0225) {
                field = createFlightStormField(client, player, base, identitySeed, now);
                FLIGHT_FIELDS.put(player.getUUID(), field);
            }

            // With no ground found, each foot gets a short arc pointing down and slightly back
            // instead of contacts.
            if (field.contacts().isEmpty()) {
                Vec3 reach = new Vec3(0.0, -0.72, 0.0).add(look.scale(-0.18));
                renderDirectArc(poseStack, bufferSource, camera, leftFoot, leftFoot.add(reach),
                        2, 4, seed + 31L, 0.58F, 0.72F);
                renderDirectArc(poseStack, bufferSource, camera, rightFoot, rightFoot.add(reach),
                        2, 4, seed + 32L, 0.58F, 0.72F);
            } else {
                // fieldAge goes from 0 to 1 over the field's 12-tick life. The envelope rises fast
                // and eases off late: at fieldAge 0.1 it is 0.35 × 1 = 0.35, and at 0.9 it is 1 ×
                // min(1, 0.5 + 0.35) = 0.85.
                float fieldAge = Mth.clamp((now - field.createdTick() + partialTick) / 12.0F, 0.0F, 1.0F);
                float envelope = Math.min(1.0F, fieldAge * 3.5F)
                        * Math.min(1.0F, (1.0F - fieldAge) * 5.0F + 0.35F);
                int index = 0;
                for (GroundContact contact : field.contacts()) {
                    // Outlets 0 to 3 come from createFlightStormField as i & 3; any other value
                    // would fall to the right hand.
                    Vec3 outlet = switch (contact.outlet()) {
                        case 0 -> leftFoot;
                        case 1 -> rightFoot;
                        case 2 -> leftHand;
                        default -> rightHand;
                    };
                    // Pulse swings between 0.48 and 1.0; offsetting by index keeps contacts from
                    // flickering in step.
                    float pulse = 0.74F + 0.26F * (float) Math.sin((now + partialTick + index * 1.7F) * 2.15F);
                    // The floor of 0.2 keeps contacts visible even at the very start of a field's
                    // life.
                    float contactAlpha = Mth.clamp(envelope * pulse, 0.2F, 1.0F);
                    int power = contact.outlet() < 2 ? 7 : 5;
                    // ((now / 3) & 1) is 0 or 1, so the seed alternates between two values every 3
                    // ticks and each contact arc flips between two fixed shapes.
                    renderDirectArc(poseStack, bufferSource, camera, outlet, contact.hit().point(),
                            2, power, contact.seed() ^ ((now / 3L) & 1L) * -7046029254386353131L,
                            contactAlpha, contact.outlet() < 2 ? 1.18F : 0.90F);
                    // Crawls were fully built when the field was made, so they are drawn at full
                    // growth.
                    renderGroundTendril(poseStack, bufferSource, camera, client, contact.crawl(), 1.0F,
                            contactAlpha * 0.82F, 0);
                    renderContactFlare(poseStack, bufferSource, camera, client, contact.hit(),
                            contact.outlet() < 2 ? 0.52F : 0.38F, contactAlpha * 0.92F, contact.seed());
                    index++;
                }
            }
            rendered = true;
        }

        // Drops cached fields for players who no longer qualify or who left the level list.
        FLIGHT_FIELDS.keySet().retainAll(activeFields);
        return rendered;
    }

    /**
     * Draws a cone of arcs ahead of each lightspeed player and a long three-strand wake behind it;
     * returns whether any player was drawn.
     */
    private static boolean renderAttachedLightspeedVfx(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            long now,
            float partialTick
    ) {
        boolean rendered = false;

        for (AbstractClientPlayer player : client.level.players()) {
            if (!player.isAlive() || player.isSpectator()
                    || !player.hasEffect(ModEffects.STORMFRONT) || !isStormfrontFlightVisible(player)
                    || !isLightspeedPlayer(player, client)) {
                continue;
            }

            Vec3 base = player.getPosition(partialTick);
            if (camera.position().distanceToSqr(base) > STANDARD_RENDER_RANGE_SQR) {
                continue;
            }
            Vec3 look = player.getLookAngle();
            // Unlike the flight pass, this only normalizes when the vector is non-degenerate,
            // falling back to +Z otherwise.
            if (look.lengthSqr() < 0.0001) {
                look = new Vec3(0.0, 0.0, 1.0);
            } else {
                look = look.normalize();
            }
            Vec3 right = horizontalRight(look);
            // Up is perpendicular to both right and look; if those are parallel, world up is used.
            Vec3 up = right.cross(look);
            if (up.lengthSqr() < 0.0001) {
                up = new Vec3(0.0, 1.0, 0.0);
            } else {
                up = up.normalize();
            }

            // Scales effects to the body relative to a 0.6 by 1.8 box, clamped to 0.75..1.75; a
            // standard-size player gives 1.0.
            double bodyScale = Mth.clamp(Math.max(player.getBbWidth() / 0.6, player.getBbHeight() / 1.8), 0.75, 1.75);
            // Speed relative to 2.55 blocks per tick, clamped to 0.82..1.28; a speed of 3.0 gives
            // about 1.18.
            double speedScale = Mth.clamp(player.getDeltaMovement().length() / 2.55, 0.82, 1.28);
            double sideRadius = Math.max(0.38, player.getBbWidth() * 0.72) * bodyScale;
            double upRadius = Math.max(0.46, player.getBbHeight() * 0.25) * bodyScale;
            Vec3 center = base.add(0.0, player.getBbHeight() * 0.52, 0.0);
            Vec3 coneBase = center.add(look.scale(0.12 * bodyScale));
            // The cone tip sits ahead of the body centre; with both scales at 1.0 that is 1.52
            // blocks ahead.
            Vec3 nose = center.add(look.scale((1.18 + speedScale * 0.34) * bodyScale));
            // Slow brightness wobble between 0.80 and 0.96.
            double pulse = 0.88 + Math.sin((now + partialTick) * 1.35) * 0.08;
            // In the local player's own first-person view the whole cone is drawn at 42% opacity.
            boolean localFirstPerson = player == client.player && client.options.getCameraType().isFirstPerson();
            float viewAlpha = localFirstPerson ? 0.42F : 1.0F;

            long identitySeed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
            // The seed changes every 2 ticks, so the cone arcs re-jitter twice as often as the
            // flight arcs.
            long seed = identitySeed ^ (now / 2L) * -7046029254386353131L;
            // Six rim points on an ellipse around the cone base: four at the axis ends and two on
            // opposite diagonals at 62% of the radii.
            Vec3[] rim = {
                    coneBase.add(right.scale(sideRadius)),
                    coneBase.subtract(right.scale(sideRadius)),
                    coneBase.add(up.scale(upRadius)),
                    coneBase.subtract(up.scale(upRadius)),
                    coneBase.add(right.scale(sideRadius * 0.62)).add(up.scale(upRadius * 0.62)),
                    coneBase.subtract(right.scale(sideRadius * 0.62)).subtract(up.scale(upRadius * 0.62))
            };
            // Odd-indexed arcs reach 0.08 × bodyScale past the nose; the four axis arcs use power
            // 7 and a wider multiplier than the diagonal ones.
            for (int i = 0; i < rim.length; i++) {
                renderDirectArc(poseStack, bufferSource, camera, rim[i],
                        nose.add(look.scale((i % 2) * 0.08 * bodyScale)),
                        10,
                        i < 4 ? 7 : 5,
                        seed + i * 43L,
                        (float) pulse * viewAlpha,
                        i < 4 ? 0.62F : 0.48F);
            }

            // Two crossed flashes at the tip, the second set slightly back and rotated by swapping
            // the axis and cross vectors.
            renderPointFlash(poseStack, bufferSource, camera, nose, right, up, (float) (0.38 * bodyScale * speedScale), (float) (1.18 * pulse * viewAlpha));
            renderPointFlash(poseStack, bufferSource, camera, nose.subtract(look.scale(0.18 * bodyScale)), up, right, (float) (0.25 * bodyScale), (float) (0.92 * pulse * viewAlpha));

            // The wake trails behind the centre; with both scales at 1.0 it runs 7.6 blocks back.
            double wakeLength = (4.8 + speedScale * 2.8) * bodyScale;
            Vec3 tailRoot = center.subtract(look.scale(0.24 * bodyScale));
            Vec3 wake = center.subtract(look.scale(wakeLength));
            renderDirectArc(poseStack, bufferSource, camera, tailRoot, wake,
                    10, 8, seed + 701L, 0.96F * viewAlpha, 1.72F);
            renderDirectArc(poseStack, bufferSource, camera, tailRoot.add(right.scale(0.28 * bodyScale)),
                    wake.add(right.scale(0.92 * bodyScale)).subtract(up.scale(0.34 * bodyScale)),
                    10, 6, seed + 702L, 0.82F * viewAlpha, 0.92F);
            renderDirectArc(poseStack, bufferSource, camera, tailRoot.subtract(right.scale(0.28 * bodyScale)),
                    wake.subtract(right.scale(0.92 * bodyScale)).add(up.scale(0.30 * bodyScale)),
                    10, 6, seed + 703L, 0.82F * viewAlpha, 0.92F);
            rendered = true;
        }

        return rendered;
    }

    /**
     * Draws arcs wrapping around living entities that have the electrified effect, plus ground
     * crawls under nearby grounded ones; returns whether any entity was drawn.
     */
    private static boolean renderElectrifiedEntities(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            long now,
            float partialTick
    ) {
        List<LivingEntity> candidates = new ArrayList<>();
        // Collects only live, non-spectator entities with the effect within 52 blocks of the
        // camera.
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living
                    && living.isAlive()
                    && !living.isSpectator()
                    && living.hasEffect(ModEffects.ELECTRIFIED)
                    && camera.position().distanceToSqr(living.getPosition(partialTick)) <= ELECTRIFIED_RENDER_RANGE_SQR) {
                candidates.add(living);
            }
        }
        // Sorting nearest first makes the cap below keep the closest entities.
        candidates.sort(Comparator.comparingDouble(candidate ->
                camera.position().distanceToSqr(candidate.getPosition(partialTick))));

        int renderedEntities = 0;
        for (LivingEntity living : candidates) {
            Vec3 base = living.getPosition(partialTick);
            double distanceSqr = camera.position().distanceToSqr(base);
            // Beyond 32 blocks each entity is drawn on alternate ticks, phased by its id so
            // neighbours alternate rather than blink together.
            if (distanceSqr > 32.0 * 32.0 && Math.floorMod(now + living.getId(), 2L) != 0L) {
                continue;
            }

            double width = Math.max(0.36, living.getBbWidth() * 0.62);
            // Minimum sizes keep the wrap visible around very small entities.
            double height = Math.max(0.75, living.getBbHeight());
            MobEffectInstance effect = living.getEffect(ModEffects.ELECTRIFIED);
            // If the effect has vanished since the filter ran, amplifier 0 is used.
            int amplifier = effect == null ? 0 : effect.getAmplifier();
            int arcs;
            // Arc count by distance: within 16 blocks 4 + amplifier capped at 6; within 32 blocks
            // 3 or 4; farther away 1 or 2, alternating every 2 ticks per entity.
            if (distanceSqr <= 16.0 * 16.0) {
                arcs = Math.min(6, 4 + amplifier);
            } else if (distanceSqr <= 32.0 * 32.0) {
                arcs = 3 + Math.min(1, amplifier);
            } else {
                arcs = 1 + Math.floorMod(living.getId() + (int) (now / 2L), 2);
            }

            // Shapes are stable for 2 ticks per entity, then re-roll.
            long seed = living.getUUID().getMostSignificantBits() ^ living.getUUID().getLeastSignificantBits()
                    ^ (now / 2L) * 97L;
            Random random = new Random(seed);
            // Each arc runs around the body from a random angle to 1.05–3.40 radians further on,
            // between heights at 14–86% and 12–90% of the entity height.
            for (int i = 0; i < arcs; i++) {
                double startAngle = random.nextDouble() * Math.PI * 2.0;
                double endAngle = startAngle + 1.05 + random.nextDouble() * 2.35;
                double startY = height * (0.14 + random.nextDouble() * 0.72);
                double endY = height * (0.12 + random.nextDouble() * 0.78);
                Vec3 start = base.add(Math.cos(startAngle) * width, startY, Math.sin(startAngle) * width);
                Vec3 end = base.add(Math.cos(endAngle) * width, endY, Math.sin(endAngle) * width);
                renderDirectArc(poseStack, bufferSource, camera, start, end, 8,
                        2 + Math.min(2, amplifier), seed + i * 41L, 0.78F, 0.78F);
            }

            // Ground crawls need the entity within 32 blocks and on the ground, and appear only in
            // 2 of every 4 ticks.
            if (distanceSqr <= 32.0 * 32.0 && living.onGround() && Math.floorMod(now + living.getId(), 4L) < 2L) {
                // Looks for the floor from 0.35 blocks above the feet, scanning 0.25 up and 1.25
                // down.
                GroundHit feet = traceSurface(client, living, base.add(0.0, 0.35, 0.0), 0.25, 1.25);
                if (feet != null) {
                    boolean close = distanceSqr <= 16.0 * 16.0;
                    // Close entities get 2 + amplifier crawls, at most 4; farther ones get a
                    // single crawl.
                    int crawls = close ? 2 + Math.min(2, amplifier) : 1;
                    for (int crawlIndex = 0; crawlIndex < crawls; crawlIndex++) {
                        long crawlSeed = seed + 301L + crawlIndex * 59L;
                        Random crawlRandom = new Random(crawlSeed);
                        GroundTendril crawl = buildSurfaceTendril(
                                client,
                                living,
                                feet,
                                crawlRandom.nextDouble() * Math.PI * 2.0,
                                width * (0.88 + crawlRandom.nextDouble() * 0.82),
                                close ? 2 + crawlRandom.nextInt(2) : 2,
                                crawlSeed,
                                0.0F
                        );
                        // Distance band 0 or 1 is passed, so forks are still drawn at both ranges;
                        // renderGroundTendril only skips them at band 2.
                        renderGroundTendril(poseStack, bufferSource, camera, client, crawl, 1.0F, 0.38F,
                                close ? 0 : 1);
                    }
                }
            }

            renderedEntities++;
            // Only entities that reached this point count toward the cap; alternate-tick skips do
            // not.
            if (renderedEntities >= MAX_ELECTRIFIED_ENTITIES) {
                break;
            }
        }
        return renderedEntities > 0;
    }

    /**
     * Draws one frame of an expanding burst: a horizontal ring, an optional camera-facing ring,
     * spokes, an early flash and ground tendrils. age is fractional ticks; returns false once
     * expired or out of range.
     */
    private static boolean renderBurst(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            StormBurst burst,
            float age
    ) {
        // progress runs 0 to 1 over the ttl; Math.max guards against a zero ttl.
        float progress = Mth.clamp(age / Math.max(1.0F, burst.ttlTicks()), 0.0F, 1.0F);
        if (progress >= 1.0F) {
            return false;
        }

        double distanceSqr = camera.position().distanceToSqr(burst.center());
        if (distanceSqr > STANDARD_RENDER_RANGE_SQR) {
            return false;
        }

        // Distance bands: within 24 blocks, within 56 blocks, and up to the 112-block cut.
        int distanceBand = distanceSqr <= 24.0 * 24.0 ? 0 : distanceSqr <= 56.0 * 56.0 ? 1 : 2;
        BlockPos lightPos = BlockPos.containing(burst.center().x, burst.center().y, burst.center().z);
        // The light level feeds both the variant choice and how strongly the burst fades.
        int rawLight = client.level.getRawBrightness(lightPos, client.level.getSkyDarken());
        int lightBand = rawLight <= 4 ? 0 : rawLight <= 10 ? 1 : 2;
        // variant is 0, 1 or 2; because lightBand is mixed in, the same burst can switch variant
        // when its light level crosses a band.
        int variant = Math.floorMod((int) (burst.seed() ^ (lightBand * 31L)), 3);
        // Close bursts get 13–15 ring points and 6–8 spokes, mid-range 9–10 and 4–5, far bursts a
        // fixed 6 and 2.
        int segments = switch (distanceBand) {
            case 0 -> 13 + variant;
            case 1 -> 9 + (variant & 1);
            default -> 6;
        };
        int radials = switch (distanceBand) {
            case 0 -> 6 + variant;
            case 1 -> 4 + (variant & 1);
            default -> 2;
        };

        // darkness runs from 0 in full light to 1 in total darkness.
        float darkness = 1.0F - rawLight / 15.0F;
        // Fades linearly with progress, scaled between 0.84 in bright light and 1.0 in the dark.
        float life = (1.0F - progress) * (0.84F + darkness * 0.16F);
        // Ease-out growth: the ring starts at 12% of the radius. At progress 0.5, eased is 0.75
        // and the radius is 0.78 of the full value.
        double eased = 1.0 - (1.0 - progress) * (1.0 - progress);
        double radius = burst.radius() * (0.12 + eased * 0.88);
        // Re-seeding each frame keeps every ring point's noise fixed, so only the radius changes
        // between frames.
        Random random = new Random(burst.seed());

        Vec3[] horizontal = new Vec3[segments];
        // Random starting angle so bursts do not all line up their first point.
        double phase = random.nextDouble() * Math.PI * 2.0;
        for (int s = 0; s < segments; s++) {
            double angle = phase + Math.PI * 2.0 * s / segments;
            double radiusNoise = radius * (0.88 + random.nextDouble() * 0.22);
            horizontal[s] = burst.center().add(Math.cos(angle) * radiusNoise,
                    (random.nextDouble() - 0.5) * radius * 0.12,
                    Math.sin(angle) * radiusNoise);
        }
        // Horizontal ring, nearly flat, with a small vertical scatter of ±6% of the radius.
        renderBurstRing(poseStack, bufferSource, camera, horizontal, burst, life, distanceBand, 0x65L);

        // The camera-facing ring appears only for close bursts with variant 0 or 2; it draws more
        // values from the same Random after the horizontal ring, so reordering these loops changes
        // its shape.
        if (distanceBand == 0 && variant != 1) {
            Vec3 left = new Vec3(camera.leftVector()).normalize();
            Vec3 up = new Vec3(camera.upVector()).normalize();
            // At least 12 points, or segments − 4 if that is larger.
            Vec3[] facing = new Vec3[Math.max(12, segments - 4)];
            for (int f = 0; f < facing.length; f++) {
                double angle = phase * 0.70 + Math.PI * 2.0 * f / facing.length;
                double radiusNoise = radius * (0.76 + random.nextDouble() * 0.18);
                facing[f] = burst.center()
                        .add(left.scale(Math.cos(angle) * radiusNoise))
                        .add(up.scale(Math.sin(angle) * radiusNoise));
            }
            renderBurstRing(poseStack, bufferSource, camera, facing, burst, life * 0.72F, distanceBand, 0x191L);
        }

        // Spokes go to evenly spaced ring points; with 13 points and 6 spokes the indices are 0,
        // 2, 4, 6, 8 and 10.
        for (int r = 0; r < radials; r++) {
            int index = r * segments / radials;
            renderDirectArc(poseStack, bufferSource, camera, burst.center(), horizontal[index],
                    5, Math.max(2, burst.power() - 1),
                    burst.seed() + 701L + r * 0x1DL,
                    life * (distanceBand == 2 ? 0.52F : 0.72F), distanceBand == 2 ? 1.22F : 0.92F);
        }

        // The flash appears in the first 62% of life and fades linearly to zero at that point; far
        // bursts skip it.
        if (distanceBand < 2 && progress < 0.62F) {
            renderBurstFlash(poseStack, bufferSource, camera, client, burst.center(), (float) radius,
                    life * (1.0F - progress / 0.62F), variant, rawLight);
        }

        // Close bursts draw every tendril, mid-range at most 5, far at most 3.
        int tendrilLimit = distanceBand == 0
                ? burst.tendrils().size()
                : Math.min(burst.tendrils().size(), distanceBand == 1 ? 5 : 3);
        for (int t = 0; t < tendrilLimit; t++) {
            GroundTendril tendril = burst.tendrils().get(t);
            // Each tendril starts after its own delay and reaches full length 0.56 of the burst
            // life later.
            float localProgress = Mth.clamp((progress - tendril.delay()) / 0.56F, 0.0F, 1.0F);
            if (localProgress <= 0.0F) {
                continue;
            }
            // Ease-out growth, so tendrils shoot out quickly and then slow down.
            float growth = 1.0F - (1.0F - localProgress) * (1.0F - localProgress);
            // Tendrils keep full strength until progress 0.70, then fade to zero by the end.
            float tailFade = progress <= 0.70F ? 1.0F : Mth.clamp((1.0F - progress) / 0.30F, 0.0F, 1.0F);
            float flicker = 0.76F + 0.24F * (float) Math.sin(age * 2.35F + t * 1.91F);
            float tendrilAlpha = life * tailFade * flicker;
            renderGroundTendril(poseStack, bufferSource, camera, client, tendril, growth, tendrilAlpha, distanceBand);
            // The terminal flare fades in once growth passes 0.76 and is at full strength just
            // under growth 1.0.
            if (growth > 0.76F && distanceBand < 2) {
                renderContactFlare(poseStack, bufferSource, camera, client, tendril.terminal(),
                        (float) (0.28 + burst.radius() * 0.045),
                        tendrilAlpha * Mth.clamp((growth - 0.76F) * 4.2F, 0.0F, 1.0F),
                        tendril.seed());
            }
        }
        // The flare under the burst centre needs a ground hit and is skipped for far bursts.
        if (burst.groundCenter() != null && distanceBand < 2) {
            renderContactFlare(poseStack, bufferSource, camera, client, burst.groundCenter(),
                    (float) (0.46 + burst.radius() * 0.075), life * (0.82F + darkness * 0.18F), burst.seed() + 0x38FL);
        }
        // Reports drawn once past the range check, even when some parts were skipped.
        return true;
    }

    /**
     * Connects each point to the next and the last back to the first, closing the loop; the seed
     * offset separates the two rings' jitter.
     */
    private static void renderBurstRing(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3[] points,
            StormBurst burst,
            float alpha,
            int distanceBand,
            long seedOffset
    ) {
        for (int i = 0; i < points.length; i++) {
            renderDirectArc(poseStack, bufferSource, camera, points[i], points[(i + 1) % points.length],
                    5, burst.power(), burst.seed() + seedOffset + i * 0x11L,
                    alpha, distanceBand == 2 ? 1.28F : 1.0F);
        }
    }

    /**
     * Draws a camera-facing cross of three ribbon layers at the burst centre; skipped when the
     * radius or alpha is negligible.
     */
    private static void renderBurstFlash(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            Vec3 center,
            float radius,
            float alphaMul,
            int variant,
            int rawLight
    ) {
        if (radius <= 0.01F || alphaMul <= 0.01F) {
            return;
        }
        Matrix4f matrix = poseStack.last().pose();
        Vec3 cameraPosition = camera.position();
        Vec3 left = new Vec3(camera.leftVector()).normalize();
        Vec3 up = new Vec3(camera.upVector()).normalize();
        // Flash half-size by variant: 48%, 38% or 56% of the current ring radius, never below 0.1.
        float size = Math.max(0.1F, radius * (variant == 0 ? 0.48F : variant == 1 ? 0.38F : 0.56F));
        // Alpha is clamped to 12..230; alphaMul 1.0 gives 205.
        int alpha = Mth.clamp(Math.round(205.0F * alphaMul), 12, 230);
        BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
        int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
        // The broad outer glow uses world light with extra emission 10 added, so it still dims
        // somewhat in the dark.
        int middleLight = LightCoordsUtil.lightCoordsWithEmission(packedLight, 10);
        Vec3 leftA = center.subtract(left.scale(size));
        Vec3 leftB = center.add(left.scale(size));
        Vec3 upA = center.subtract(up.scale(size));
        Vec3 upB = center.add(up.scale(size));

        // Order of layers: a wide, dim vertical strip, then a bright horizontal bar, then a thin
        // white vertical core, all centred on the burst.
        renderLayer(bufferSource, matrix, cameraPosition,
                upA, upB, left, size * 0.24F, 0.82F, 154, 166, 194,
                Math.round(alpha * 0.58F), middleLight);
        renderLayer(bufferSource, matrix, cameraPosition,
                leftA, leftB, up, size * 0.105F, 0.82F, 236, 246, 255,
                alpha, FULL_BRIGHT);
        renderLayer(bufferSource, matrix, cameraPosition,
                upA, upB, left, size * 0.07F, 0.82F, 255, 255, 255,
                Math.round(alpha * 0.90F), FULL_BRIGHT);
    }

    /**
     * Airborne test: always true when flying; false on the ground; otherwise true unless the
     * player is falling faster than 0.32 blocks per tick with a horizontal speed of at most about
     * 0.11 (0.012 squared).
     */
    private static boolean isStormfrontFlightVisible(AbstractClientPlayer player) {
        if (player.getAbilities().flying) {
            return true;
        }
        if (player.onGround()) {
            return false;
        }
        Vec3 delta = player.getDeltaMovement();
        return delta.y > -0.32 || delta.x * delta.x + delta.z * delta.z > 0.0120;
    }

    /**
     * The local player uses the StormfrontClientState flag; other players are judged by flying
     * with a squared speed above 4, meaning more than 2 blocks per tick.
     */
    private static boolean isLightspeedPlayer(AbstractClientPlayer player, Minecraft client) {
        if (player == client.player && StormfrontClientState.lightspeed()) {
            return true;
        }
        return player.getAbilities().flying && player.getDeltaMovement().lengthSqr() > 4.0;
    }

    /**
     * Draws two crossed point flashes and five short sparks at one outlet; the seed keeps the
     * spark layout fixed until the caller's seed changes.
     */
    private static void renderOutletCorona(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3 origin,
            Vec3 right,
            Vec3 look,
            long seed,
            float radius,
            float alphaMul
    ) {
        Random random = new Random(seed);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // The first flash lies along the right vector and the second, smaller one along the look
        // vector, nudged slightly forward.
        renderPointFlash(poseStack, bufferSource, camera, origin, right, up, radius, alphaMul);
        renderPointFlash(poseStack, bufferSource, camera, origin.add(look.scale(0.035)),
                look, up, radius * 0.70F, alphaMul * 0.70F);

        int sparks = 5;
        for (int i = 0; i < sparks; i++) {
            // Sparks are spread evenly around the outlet, each angle jittered by up to 0.72
            // radians.
            double angle = Math.PI * 2.0 * i / sparks + random.nextDouble() * 0.72;
            // Lift is biased upward because the random value is shifted by 0.35 rather than 0.5.
            double lift = (random.nextDouble() - 0.35) * radius * 1.10;
            Vec3 rim = origin.add(right.scale(Math.cos(angle) * radius * (0.65 + random.nextDouble() * 0.55)))
                    .add(look.scale(Math.sin(angle) * radius * (0.48 + random.nextDouble() * 0.45)))
                    .add(0.0, lift, 0.0);
            // Each spark starts near the outlet centre and reaches out to its rim point.
            Vec3 core = origin.add(right.scale((random.nextDouble() - 0.5) * radius * 0.34))
                    .add(0.0, (random.nextDouble() - 0.5) * radius * 0.34, 0.0);
            renderDirectArc(poseStack, bufferSource, camera, core, rim,
                    2, 3, seed + i * 19L, alphaMul * 0.72F, 0.74F);
        }
    }

    /**
     * Draws a short two-layer glint: a dim wide layer and a bright narrow core, both spanning
     * ±radius along axis and widened along cross.
     */
    private static void renderPointFlash(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3 origin,
            Vec3 axis,
            Vec3 cross,
            float radius,
            float alphaMul
    ) {
        Matrix4f matrix = poseStack.last().pose();
        Vec3 cameraPosition = camera.position();
        // Alpha is clamped to 18..210; alphaMul 1.0 gives 170.
        int alpha = Math.max(18, Math.min(210, Math.round(170.0F * alphaMul)));
        Vec3 a = origin.subtract(axis.scale(radius));
        Vec3 b = origin.add(axis.scale(radius));
        renderLayer(bufferSource, matrix, cameraPosition, a, b, cross, radius * 0.42F, 0.72F,
                112, 124, 148, Math.round(alpha * 0.52F));
        renderLayer(bufferSource, matrix, cameraPosition, a, b, cross, radius * 0.18F, 0.72F,
                246, 251, 255, alpha);
    }

    /**
     * Builds a flight field: finds ground below the anchor, then places 4 or 5 contacts around it,
     * each with a crawl tendril and an outlet index; an empty contact list means no ground was
     * found.
     */
    private static FlightStormField createFlightStormField(
            Minecraft client,
            Entity source,
            Vec3 anchor,
            long identitySeed,
            long now
    ) {
        // Scans from 0.3 blocks above the anchor, 0.6 up and 24 down.
        GroundHit center = traceSurface(client, source, anchor.add(0.0, 0.30, 0.0), 0.60, FLIGHT_GROUND_REACH);
        if (center == null) {
            // The empty field is still cached, so the ground is not searched again until the field
            // expires or the player moves.
            return new FlightStormField(anchor, List.of(), now);
        }

        // The seed changes at every rebuild tick, so each new field gets a new layout.
        long seed = identitySeed ^ now * -7046029254386353131L;
        Random random = new Random(seed);
        // 4 or 5 contacts: the first two land close (0.28–0.74 blocks out) and the rest farther
        // (0.72–2.17).
        int desiredContacts = 4 + random.nextInt(2);
        List<GroundContact> contacts = new ArrayList<>(desiredContacts);
        double phase = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < desiredContacts; i++) {
            double angle = phase + Math.PI * 2.0 * i / desiredContacts + (random.nextDouble() - 0.5) * 0.58;
            double radius = i < 2 ? 0.28 + random.nextDouble() * 0.46 : 0.72 + random.nextDouble() * 1.45;
            Vec3 probe = center.point().add(Math.cos(angle) * radius, 0.35, Math.sin(angle) * radius);
            GroundHit hit = traceSurface(client, source, probe, 1.75, 3.25);
            // Probes with no ground are dropped, so a field can end up with fewer contacts than
            // desired.
            if (hit != null) {
                long contactSeed = seed + i * 7146057691288625177L;
                double crawlAngle = angle + (random.nextDouble() - 0.5) * 1.10;
                GroundTendril crawl = buildSurfaceTendril(client, source, hit, crawlAngle,
                        1.15 + random.nextDouble() * 1.55, 3 + random.nextInt(3), contactSeed + 0x47L, 0.0F);
                // Outlet i & 3 gives 0, 1, 2, 3 for the first four contacts, and a fifth contact
                // maps back to outlet 0.
                contacts.add(new GroundContact(hit, crawl, i & 3, contactSeed));
            }
        }
        // Stored as an immutable copy because the field is cached across frames.
        return new FlightStormField(anchor, List.copyOf(contacts), now);
    }

    /**
     * Creates the fanned-out ground tendrils for one burst, once, at creation; with no centre hit
     * it returns an empty list.
     */
    private static List<GroundTendril> createBurstTendrils(
            Minecraft client,
            Entity source,
            GroundHit center,
            double radius,
            int power,
            long seed
    ) {
        if (center == null) {
            return List.of();
        }
        Random random = new Random(seed);
        // Count grows with power and is clamped to 4..9; power 8 gives 8 or 9, power 1 gives 4 or
        // 5.
        int count = Mth.clamp(4 + power / 2 + random.nextInt(2), 4, 9);
        List<GroundTendril> tendrils = new ArrayList<>(count);
        double phase = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            double angle = phase + Math.PI * 2.0 * i / count + (random.nextDouble() - 0.5) * 0.54;
            // Length is 56–112% of the burst radius, with one step per 0.72 blocks clamped to
            // 3..10; a length of 2.0 gives 3 steps.
            double length = radius * (0.56 + random.nextDouble() * 0.56);
            int steps = Mth.clamp((int) Math.ceil(length / 0.72), 3, 10);
            tendrils.add(buildSurfaceTendril(client, source, center, angle, length, steps,
                    seed + i * 5871781006564002453L, i * (0.035F + random.nextFloat() * 0.018F)));
        }
        return List.copyOf(tendrils);
    }

    /**
     * Walks a tendril across terrain from start, re-tracing the surface at each step, then adds up
     * to two forks. The terminal is the last surface hit reached.
     */
    private static GroundTendril buildSurfaceTendril(
            Minecraft client,
            Entity source,
            GroundHit start,
            double initialAngle,
            double length,
            int desiredSteps,
            long seed,
            float delay
    ) {
        Random random = new Random(seed);
        List<Vec3> points = new ArrayList<>(desiredSteps + 1);
        points.add(start.point());
        GroundHit current = start;
        double angle = initialAngle;
        // Math.max guards against dividing by zero steps.
        double baseStep = length / Math.max(1, desiredSteps);
        for (int i = 0; i < desiredSteps; i++) {
            // The heading wanders by up to ±0.36 radians per step.
            angle += (random.nextDouble() - 0.5) * 0.72;
            double step = baseStep * (0.72 + random.nextDouble() * 0.48);
            Vec3 probe = current.point().add(Math.cos(angle) * step, 0.20, Math.sin(angle) * step);
            GroundHit next = traceSurface(client, source, probe, 1.55, 2.55);
            // Stops at a gap or a vertical jump over 1.65 blocks, so tendrils do not leap up walls
            // or off ledges.
            if (next == null || Math.abs(next.point().y - current.point().y) > 1.65) {
                break;
            }
            points.add(next.point());
            current = next;
        }
        // If the first step failed, a tiny 0.08-block nudge is added so the line still has two
        // points to draw.
        if (points.size() == 1) {
            points.add(start.point().add(Math.cos(angle) * 0.08, 0.015, Math.sin(angle) * 0.08));
        }

        List<SurfaceBranch> forks = new ArrayList<>();
        // 1–2 forks when there are at least 5 points, 1 for 3–4 points, and none for shorter
        // lines.
        int forkCount = points.size() >= 5 ? 1 + random.nextInt(2) : points.size() >= 3 ? 1 : 0;
        for (int forkIndex = 0; forkIndex < forkCount; forkIndex++) {
            // Picks an interior point, index 1 to size − 2; with 3 points it is always index 1.
            int mainIndex = 1 + random.nextInt(Math.max(1, points.size() - 2));
            Vec3 forkStartPoint = points.get(mainIndex);
            GroundHit forkStart = traceSurface(client, source, forkStartPoint.add(0.0, 0.20, 0.0), 0.60, 0.90);
            if (forkStart != null) {
                // Forks turn 0.72–1.30 radians to a random side of the main line's final heading.
                double forkAngle = angle + (random.nextBoolean() ? 1.0 : -1.0) * (0.72 + random.nextDouble() * 0.58);
                Vec3[] branch = buildSurfaceBranch(client, source, forkStart, forkAngle,
                        baseStep * (1.25 + random.nextDouble()), 2 + random.nextInt(2),
                        seed + 0x191L + forkIndex * 0x2BL);
                if (branch.length > 1) {
                    // startProgress is where the fork sits along the main line as a fraction, for
                    // example index 2 of 5 points gives 0.5; forks of one point are dropped.
                    forks.add(new SurfaceBranch(branch, (float) mainIndex / Math.max(1, points.size() - 1),
                            seed + 0x2BDL + forkIndex * 0x2FL));
                }
            }
        }

        return new GroundTendril(
                points.toArray(Vec3[]::new),
                List.copyOf(forks),
                current,
                seed,
                delay
        );
    }

    /**
     * Same surface walk as the main tendril with stronger wobble and lower limits, and no fork or
     * fallback point; the result may hold only the start point.
     */
    private static Vec3[] buildSurfaceBranch(
            Minecraft client,
            Entity source,
            GroundHit start,
            double initialAngle,
            double length,
            int desiredSteps,
            long seed
    ) {
        Random random = new Random(seed);
        List<Vec3> points = new ArrayList<>(desiredSteps + 1);
        points.add(start.point());
        GroundHit current = start;
        double angle = initialAngle;
        for (int i = 0; i < desiredSteps; i++) {
            angle += (random.nextDouble() - 0.5) * 0.88;
            double step = length / desiredSteps * (0.68 + random.nextDouble() * 0.52);
            Vec3 probe = current.point().add(Math.cos(angle) * step, 0.18, Math.sin(angle) * step);
            GroundHit next = traceSurface(client, source, probe, 1.30, 2.10);
            if (next == null || Math.abs(next.point().y - current.point().y) > 1.45) {
                break;
            }
            points.add(next.point());
            current = next;
        }
        return points.toArray(Vec3[]::new);
    }

    /**
     * Draws a tendril grown to progress, plus its forks, which begin growing once the main line
     * passes their start fraction.
     */
    private static void renderGroundTendril(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            GroundTendril tendril,
            float progress,
            float alphaMul,
            int distanceBand
    ) {
        float clampedProgress = Mth.clamp(progress, 0.0F, 1.0F);
        if (clampedProgress <= 0.0F || alphaMul <= 0.01F) {
            return;
        }
        // Width grows with closeness: 0.78 far, 0.92 mid, 1.06 near.
        float widthMul = distanceBand == 2 ? 0.78F : distanceBand == 1 ? 0.92F : 1.06F;
        renderGrowingPolyline(poseStack, bufferSource, camera, tendril.points(), clampedProgress,
                alphaMul, tendril.seed(), widthMul);
        // Far tendrils draw only the main line.
        if (distanceBand >= 2) {
            return;
        }
        for (SurfaceBranch branch : tendril.forks()) {
            // Forks grow from their start fraction to full at the end of the main line. With
            // startProgress 0.5 and progress 0.75, the branch is at 0.25 / 0.5 = 0.5; the 0.12
            // floor avoids dividing by zero near the end.
            float branchProgress = Mth.clamp(
                    (clampedProgress - branch.startProgress()) / Math.max(0.12F, 1.0F - branch.startProgress()),
                    0.0F,
                    1.0F
            );
            renderGrowingPolyline(poseStack, bufferSource, camera, branch.points(), branchProgress,
                    alphaMul * 0.70F, branch.seed(), widthMul * 0.72F);
        }
    }

    /**
     * Draws only the first progress fraction of a polyline, the last visible segment partly drawn;
     * each segment becomes its own kind-6 arc.
     */
    private static void renderGrowingPolyline(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3[] points,
            float progress,
            float alphaMul,
            long seed,
            float widthMul
    ) {
        if (points.length < 2 || progress <= 0.0F) {
            return;
        }
        // For 4 points at progress 0.5, visibleSegments is 1.5, so two segments are drawn: the
        // first in full and the second to its midpoint.
        float visibleSegments = progress * (points.length - 1);
        int segmentCount = Math.min(points.length - 1, Math.max(1, (int) Math.ceil(visibleSegments)));
        for (int i = 0; i < segmentCount; i++) {
            float segmentProgress = Mth.clamp(visibleSegments - i, 0.0F, 1.0F);
            Vec3 end = points[i].lerp(points[i + 1], segmentProgress);
            renderDirectArc(poseStack, bufferSource, camera, points[i], end,
                    6, 3, seed + i * 0x35L, alphaMul, widthMul);
        }
    }

    /**
     * Lays a flare decal flat on the block face at a surface hit, with a dim halo when near;
     * skipped beyond 64 blocks or when size or alpha is negligible.
     */
    private static void renderContactFlare(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Minecraft client,
            GroundHit hit,
            float size,
            float alphaMul,
            long seed
    ) {
        if (hit == null || size <= 0.01F || alphaMul <= 0.01F) {
            return;
        }

        double distanceSqr = camera.position().distanceToSqr(hit.point());
        if (distanceSqr > 64.0 * 64.0) {
            return;
        }

        Vec3 normal = hit.normal();
        // The reference vector is chosen so it is never nearly parallel to the face normal,
        // keeping the cross product usable.
        Vec3 reference = Math.abs(normal.y) > 0.86 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 axisA = normal.cross(reference);
        if (axisA.lengthSqr() < 0.0001) {
            axisA = new Vec3(1.0, 0.0, 0.0);
        } else {
            axisA = axisA.normalize();
        }
        Vec3 axisB = normal.cross(axisA).normalize();
        // Lifted 0.012 off the surface to keep the decal from z-fighting with the block face.
        Vec3 center = hit.point().add(normal.scale(0.012));

        BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
        int rawLight = client.level.getRawBrightness(pos, client.level.getSkyDarken());
        int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
        // The halo gets more added emission in dark spots (light 5 or less) than in lit ones.
        int haloLight = LightCoordsUtil.lightCoordsWithEmission(packedLight, rawLight <= 5 ? 7 : 4);
        float darkness = 1.0F - rawLight / 15.0F;

        // The pulse depends only on the seed, not on time, so each flare keeps a fixed brightness
        // between 0.76 and 1.0.
        float pulse = 0.88F + 0.12F * (float) Math.sin((seed & 1023L) * 0.071F);
        int alpha = Mth.clamp(Math.round(235.0F * alphaMul * pulse), 8, 245);
        Matrix4f matrix = poseStack.last().pose();
        Vec3 cameraPosition = camera.position();
        // The larger halo is drawn only within 32 blocks and grows up to 36% larger in the dark.
        if (distanceSqr <= 32.0 * 32.0) {
            renderContactQuad(bufferSource, matrix, cameraPosition, center, axisA, axisB, size * (1.62F + darkness * 0.36F),
                    112, 128, 158, Math.round(alpha * (0.36F + darkness * 0.14F)), haloLight);
        }
        // The bright core sits another 0.006 above the halo so it draws on top of it.
        renderContactQuad(bufferSource, matrix, cameraPosition, center.add(normal.scale(0.006)), axisA, axisB, size,
                255, 248, 255, alpha, FULL_BRIGHT);
    }

    /**
     * Emits one square of half-size halfSize spanned by axisA and axisB, camera-relative, with
     * vertices written in both windings so it shows from either side.
     */
    private static void renderContactQuad(
            DeferredRenderBuffer bufferSource,
            Matrix4f matrix,
            Vec3 cameraPosition,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            float halfSize,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        // The buffer is chosen per call by the light-pass key at the quad centre, the texture and
        // the value 250.
        VertexConsumer consumer = bufferSource.getBuffer(
                PowerVfxLightPass.light(center),
                CONTACT_TEXTURE,
                250
        );
        Vec3 relative = center.subtract(cameraPosition);
        Vec3 a = axisA.scale(halfSize);
        Vec3 b = axisB.scale(halfSize);
        Vec3 p0 = relative.subtract(a).subtract(b);
        Vec3 p1 = relative.add(a).subtract(b);
        Vec3 p2 = relative.add(a).add(b);
        Vec3 p3 = relative.subtract(a).add(b);
        vertex(consumer, matrix, p0, 0.0F, 0.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p1, 1.0F, 0.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p2, 1.0F, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p3, 0.0F, 1.0F, red, green, blue, alpha, light);

        vertex(consumer, matrix, p3, 0.0F, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p2, 1.0F, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p1, 1.0F, 0.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, p0, 0.0F, 0.0F, red, green, blue, alpha, light);
    }

    /**
     * Clips a vertical segment from rise above the probe to drop below it against block collision
     * shapes and any fluid, returning null without a hit; the point is pushed 0.045 blocks out
     * along the face normal.
     */
    private static GroundHit traceSurface(Minecraft client, Entity source, Vec3 probe, double rise, double drop) {
        BlockHitResult hit = client.level.clip(new ClipContext(
                probe.add(0.0, Math.max(0.05, rise), 0.0),
                probe.add(0.0, -Math.max(0.35, drop), 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                source
        ));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 normal = directionVector(hit.getDirection());
        return new GroundHit(hit.getLocation().add(normal.scale(0.045)), normal);
    }

    /**
     * Unit vector for the struck face, used to offset hit points and orient flares.
     */
    private static Vec3 directionVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vec3(0.0, -1.0, 0.0);
            case UP -> new Vec3(0.0, 1.0, 0.0);
            case NORTH -> new Vec3(0.0, 0.0, -1.0);
            case SOUTH -> new Vec3(0.0, 0.0, 1.0);
            case WEST -> new Vec3(-1.0, 0.0, 0.0);
            case EAST -> new Vec3(1.0, 0.0, 0.0);
        };
    }

    /**
     * Rotates the horizontal part of look by 90 degrees, so (0, 0, 1) gives (−1, 0, 0); looking
     * straight up or down falls back to +X.
     */
    private static Vec3 horizontalRight(Vec3 look) {
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        if (right.lengthSqr() < 0.0001) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return right.normalize();
    }

    /**
     * Draws a queued payload arc with its stored points, fading linearly over the ttl and
     * flickering with a seed-dependent phase.
     */
    private static void renderArc(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            StormArc arc,
            int age
    ) {
        float life = 1.0F - Math.min(1.0F, (float) age / Math.max(1, arc.ttlTicks()));
        // Pulse ranges from 0.40 to 1.00; seed % 11 may be negative, which only shifts the phase.
        float pulse = 0.70F + 0.30F * (float) Math.sin((age + (arc.seed() % 11L)) * 1.9F);

        renderPoints(poseStack, bufferSource, camera, arc.points(), arc.width(), arc.alpha(),
                arc.uScale(), life * pulse, arc.kind(), arc.seed());
    }

    /**
     * Builds and draws a fresh jagged arc between two points, deterministic for a given seed;
     * spans under 0.05 blocks are skipped.
     */
    private static void renderDirectArc(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3 start,
            Vec3 end,
            int kind,
            int power,
            long seed,
            float alphaMul,
            float widthMul
    ) {
        if (start.distanceToSqr(end) < 0.0025) {
            return;
        }

        Random random = new Random(seed);
        // Power is clamped to 1..8 only for shaping the points; the width and alpha helpers below
        // receive the unclamped value.
        Vec3[] points = createPoints(start, end, random, kind, Math.max(1, Math.min(8, power)));
        float width = baseWidth(kind, power) * widthMul;
        int alpha = baseAlpha(kind, power);
        float uScale = baseUScale(kind);

        // alphaMul is clamped to 0..1, so callers passing more than 1 get no extra brightness.
        renderPoints(poseStack, bufferSource, camera, points, width, alpha, uScale,
                Math.max(0.0F, Math.min(1.0F, alphaMul)), kind, seed);
    }

    /**
     * Turns a polyline into layered ribbons whose colours, widths and layer count depend on kind,
     * distance band and light level; the whole line is culled by its nearest point to the camera.
     */
    private static void renderPoints(
            PoseStack poseStack,
            DeferredRenderBuffer bufferSource,
            Camera camera,
            Vec3[] points,
            float width,
            int alpha,
            float uScale,
            float alphaMultiplier,
            int kind,
            long seed
    ) {
        Vec3 cameraPosition = camera.position();
        double distanceSqr = distanceToPolylineSqr(cameraPosition, points);
        // Kind 1 is visible out to 160 blocks, everything else to 112.
        double renderRangeSqr = kind == 1
                ? THUNDER_RENDER_RANGE_SQR
                : STANDARD_RENDER_RANGE_SQR;
        if (distanceSqr > renderRangeSqr) {
            return;
        }

        int distanceBand = distanceSqr <= 24.0 * 24.0 ? 0 : distanceSqr <= 56.0 * 56.0 ? 1 : 2;
        // Light is sampled once, at the middle point, for the whole polyline.
        Vec3 anchor = points[points.length / 2];
        Minecraft client = Minecraft.getInstance();
        // Without a level, full light is assumed.
        int rawLight = 15;
        int packedLight = FULL_BRIGHT;
        if (client.level != null) {
            BlockPos pos = BlockPos.containing(anchor.x, anchor.y, anchor.z);
            rawLight = client.level.getRawBrightness(pos, client.level.getSkyDarken());
            packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
        }

        float darkness = 1.0F - rawLight / 15.0F;
        float distanceAlpha = distanceBand == 0 ? 1.0F : distanceBand == 1 ? 0.90F : 0.70F;
        // Alpha is clamped to 12..245; base 236 × 0.5 × 0.90 at mid range gives 106.
        int alphaBase = Mth.clamp(Math.round(alpha * alphaMultiplier * distanceAlpha), 12, 245);
        int middleLight = LightCoordsUtil.lightCoordsWithEmission(packedLight, 10);
        // Folds both halves of the seed into a colour variant 0..2, giving a slightly different
        // core tint per arc.
        int colorVariant = Math.floorMod((int) (seed ^ (seed >>> 32)), 3);
        int coreRed = colorVariant == 0 ? 232 : colorVariant == 1 ? 240 : 224;
        int coreGreen = colorVariant == 0 ? 242 : colorVariant == 1 ? 248 : 238;
        // Far lines join every second point, halving the quads; the last segment is clamped to the
        // final point.
        int step = distanceBand == 2 ? 2 : 1;
        Matrix4f matrix = poseStack.last().pose();
        for (int i = 0; i < points.length - 1; i += step) {
            Vec3 start = points[i];
            Vec3 end = points[Math.min(points.length - 1, i + step)];
            Vec3 beam = end.subtract(start);
            if (beam.lengthSqr() < 0.0025) {
                continue;
            }

            Vec3 direction = beam.normalize();
            Vec3 cameraDirection = start.subtract(cameraPosition);
            if (cameraDirection.lengthSqr() < 0.0001) {
                cameraDirection = new Vec3(0.0, 0.0, 1.0);
            } else {
                cameraDirection = cameraDirection.normalize();
            }

            // Side is perpendicular to both the segment and the view ray, so the main ribbon faces
            // the camera; the fallbacks cover segments pointing straight at the camera or straight
            // up.
            Vec3 side = direction.cross(cameraDirection);
            if (side.lengthSqr() < 0.0001) {
                side = direction.cross(new Vec3(0.0, 1.0, 0.0));
            }
            if (side.lengthSqr() < 0.0001) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            side = side.normalize();

            // Up is perpendicular to both, so layers drawn along it cross the side-facing ribbon.
            Vec3 up = direction.cross(side);
            if (up.lengthSqr() < 0.0001) {
                up = new Vec3(0.0, 1.0, 0.0);
            }
            up = up.normalize();

            // Alternating 88% and 100% widths give a slight beaded look; darkness adds up to 10%
            // more.
            float segmentWidth = width * (0.88F + 0.12F * (i % 2));
            segmentWidth *= 1.0F + darkness * 0.10F;
            if (distanceBand == 2) {
                segmentWidth *= 1.22F;
            }
            if (kind == 7) {
                segmentWidth *= 1.35F;
            }

            // Kind 8 draws only a core along side and, close by in darker light, a thin white core
            // on alternating segments; it has no dim middle layer.
            if (kind == 8) {
                renderLayer(bufferSource, matrix, cameraPosition, start, end, side,
                        segmentWidth * 0.50F, uScale, coreRed, coreGreen, 255,
                        Math.min(255, alphaBase + 28), FULL_BRIGHT);
                if (distanceBand == 0 && rawLight <= 10 && Math.floorMod(colorVariant + i, 2) == 0) {
                    renderLayer(bufferSource, matrix, cameraPosition, start, end, up,
                            segmentWidth * 0.18F, uScale, 255, 255, 255,
                            Math.min(245, alphaBase + 12), FULL_BRIGHT);
                }
                continue;
            }

            // The dim middle layer appears only for the near and mid bands and takes a darker tint
            // when the light level is 4 or less.
            if (distanceBand < 2) {
                int middleRed = rawLight <= 4 ? 138 : 158;
                int middleGreen = rawLight <= 4 ? 150 : 170;
                int middleBlue = rawLight <= 4 ? 180 : 196;
                renderLayer(bufferSource, matrix, cameraPosition, start, end, up,
                        segmentWidth * 1.02F, uScale, middleRed, middleGreen, middleBlue,
                        Math.round(alphaBase * 0.58F), middleLight);
            }
            renderLayer(bufferSource, matrix, cameraPosition, start, end, side,
                    segmentWidth * 0.48F, uScale, coreRed, coreGreen, 255,
                    Math.min(255, alphaBase + 26), FULL_BRIGHT);
            // Kinds 1, 7, 5 and 10 get an extra thin white core up close.
            if (distanceBand == 0 && (kind == 1
                    || kind == 7
                    || kind == 5
                    || kind == 10)) {
                renderLayer(bufferSource, matrix, cameraPosition, start, end, up,
                        segmentWidth * 0.20F, uScale, 255, 255, 255,
                        Math.min(255, alphaBase + 18), FULL_BRIGHT);
            }
        }
    }

    /**
     * Smallest squared distance from a point to any segment; fewer than two points give
     * Double.MAX_VALUE, which every range check culls.
     */
    private static double distanceToPolylineSqr(Vec3 point, Vec3[] points) {
        double closest = Double.MAX_VALUE;
        for (int i = 0; i < points.length - 1; i++) {
            closest = Math.min(closest, distanceToSegmentSqr(point, points[i], points[i + 1]));
        }
        return closest;
    }

    /**
     * Projects the point onto the segment and clamps to its ends; degenerate segments use the
     * start point.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0e-6) {
            return point.distanceToSqr(start);
        }
        double t = Mth.clamp(point.subtract(start).dot(segment) / lengthSqr, 0.0, 1.0);
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    /**
     * Same as the full overload, with FULL_BRIGHT as the light.
     */
    private static void renderLayer(
            DeferredRenderBuffer bufferSource,
            Matrix4f matrix,
            Vec3 cameraPosition,
            Vec3 start,
            Vec3 end,
            Vec3 axis,
            float halfWidth,
            float uScale,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        renderLayer(bufferSource, matrix, cameraPosition, start, end, axis, halfWidth, uScale,
                red, green, blue, alpha, FULL_BRIGHT);
    }

    /**
     * Emits one ribbon from start to end, ±halfWidth along axis, camera-relative and in both
     * windings; a zero or negative alpha draws nothing.
     */
    private static void renderLayer(
            DeferredRenderBuffer bufferSource,
            Matrix4f matrix,
            Vec3 cameraPosition,
            Vec3 start,
            Vec3 end,
            Vec3 axis,
            float halfWidth,
            float uScale,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        if (alpha <= 0) {
            return;
        }

        // The buffer is keyed by an emissive light-pass entry at the midpoint, the thunder texture
        // and the value 275.
        VertexConsumer consumer = bufferSource.getBuffer(
                PowerVfxLightPass.emissive(start.lerp(end, 0.5)),
                THUNDER_TEXTURE,
                275
        );
        Vec3 startRelative = start.subtract(cameraPosition);
        Vec3 endRelative = end.subtract(cameraPosition);
        Vec3 offset = axis.scale(halfWidth);
        float length = (float) end.distanceTo(start);
        // u runs along the ribbon at length × uScale with a floor of 0.55; a 2-block span at
        // uScale 0.78 gives 1.56.
        float uMax = Math.max(0.55F, length * uScale);

        vertex(consumer, matrix, startRelative.add(offset), 0.0F, 0.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, startRelative.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, endRelative.subtract(offset), uMax, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, endRelative.add(offset), uMax, 0.0F, red, green, blue, alpha, light);

        vertex(consumer, matrix, endRelative.add(offset), uMax, 0.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, endRelative.subtract(offset), uMax, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, startRelative.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha, light);
        vertex(consumer, matrix, startRelative.add(offset), 0.0F, 0.0F, red, green, blue, alpha, light);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 position,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        // Every vertex gets the same up-facing normal and no overlay.
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Builds segments + 1 points from start to end, displaced sideways and up by jitter that
     * tapers to zero at both ends; segment count and jitter come from kind, length and power.
     */
    private static Vec3[] createPoints(Vec3 start, Vec3 end, Random random, int kind, int power) {
        Vec3 diff = end.subtract(start);
        double length = diff.length();
        // Very short spans are kept straight.
        if (length < 0.05) {
            return new Vec3[] { start, end };
        }

        Vec3 direction = diff.normalize();
        // Side is horizontal; a vertical span falls back to +X.
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.normalize();

        Vec3 up = direction.cross(side);
        if (up.lengthSqr() < 0.0001) {
            up = new Vec3(0.0, 1.0, 0.0);
        }
        up = up.normalize();

        // For example, kind 1 with length 4 and power 5 gives (int) 7.4 = 7 segments and jitter
        // 0.44; kinds without their own branch use the final defaults.
        int segments;
        double jitter;
        if (kind == 1) {
            segments = Math.max(6, Math.min(15, (int) (length * 1.85)));
            jitter = 0.18 + power * 0.052;
        } else if (kind == 10) {
            segments = Math.max(7, Math.min(20, (int) (length * 2.15)));
            jitter = 0.14 + power * 0.034;
        } else if (kind == 2) {
            segments = Math.max(4, Math.min(14, (int) (length * 2.35)));
            jitter = 0.07 + power * 0.018;
        } else if (kind == 3 || kind == 4) {
            segments = Math.max(3, Math.min(9, (int) (length * 1.55)));
            jitter = 0.06 + power * 0.016;
        } else if (kind == 6) {
            segments = Math.max(4, Math.min(11, (int) (length * 2.1)));
            jitter = 0.065 + power * 0.018;
        } else if (kind == 7) {
            segments = Math.max(2, Math.min(5, (int) (length * 1.25)));
            jitter = 0.11 + power * 0.020;
        } else if (kind == 8) {
            segments = Math.max(3, Math.min(8, (int) (length * 2.2)));
            jitter = 0.055 + power * 0.014;
        } else {
            segments = Math.max(3, Math.min(10, (int) (length * 1.45)));
            jitter = 0.09 + power * 0.020;
        }

        // The endpoints stay exact, so arcs join their anchors without gaps.
        Vec3[] points = new Vec3[segments + 1];
        points[0] = start;
        points[segments] = end;

        for (int i = 1; i < segments; i++) {
            double t = (double) i / segments;
            // sin(πt) is 0 at the ends and 1 in the middle, so bends are largest mid-arc.
            double taper = Math.sin(Math.PI * t);
            // A sine wave with a random phase nudge adds a regular wiggle on top of the random
            // offset.
            double wave = Math.sin((t * 5.0 + random.nextDouble() * 0.75) * Math.PI) * jitter * 0.45;
            double sideOffset = ((random.nextDouble() - 0.5) * jitter * 2.0 + wave) * taper;
            // Kind 6 is offset only upward in world Y, by 0.018–0.073 scaled by the taper, which
            // keeps surface tendrils from dipping into the ground.
            if (kind == 6) {
                double upOffset = (0.018 + random.nextDouble() * 0.055) * taper;
                points[i] = start.add(diff.scale(t))
                        .add(side.scale(sideOffset))
                        .add(0.0, upOffset, 0.0);
            } else {
                double upOffset = (random.nextDouble() - 0.5) * jitter * 1.35 * taper;
                points[i] = start.add(diff.scale(t))
                        .add(side.scale(sideOffset))
                        .add(up.scale(upOffset));
            }
        }

        return points;
    }

    /**
     * Half-width grows linearly with power, with a different base and slope per kind.
     */
    private static float baseWidth(int kind, int power) {
        if (kind == 1) {
            return 0.160F + power * 0.026F;
        }
        if (kind == 10) {
            return 0.110F + power * 0.025F;
        }
        if (kind == 2) {
            return 0.070F + power * 0.018F;
        }
        if (kind == 3) {
            return 0.072F + power * 0.015F;
        }
        if (kind == 4) {
            return 0.084F + power * 0.018F;
        }
        if (kind == 5) {
            return 0.066F + power * 0.015F;
        }
        if (kind == 6) {
            return 0.050F + power * 0.011F;
        }
        if (kind == 7) {
            return 0.085F + power * 0.022F;
        }
        if (kind == 8) {
            return 0.052F + power * 0.010F;
        }
        return 0.056F + power * 0.012F;
    }

    /**
     * Most kinds have a fixed alpha; kind 8 and the default grow with power, capped at 239 and
     * 240.
     */
    private static int baseAlpha(int kind, int power) {
        if (kind == 1) {
            return 236;
        }
        if (kind == 10) {
            return 248;
        }
        if (kind == 2) {
            return 224;
        }
        if (kind == 6) {
            return 238;
        }
        if (kind == 7) {
            return 240;
        }
        if (kind == 8) {
            return 215 + Math.min(24, power * 4);
        }
        return 210 + Math.min(30, power * 3);
    }

    /**
     * How fast the texture repeats along a ribbon, per kind; unlisted kinds use 1.10.
     */
    private static float baseUScale(int kind) {
        if (kind == 1) {
            return 0.78F;
        }
        if (kind == 10) {
            return 0.96F;
        }
        if (kind == 2) {
            return 1.10F;
        }
        if (kind == 6) {
            return 1.38F;
        }
        if (kind == 7) {
            return 1.25F;
        }
        if (kind == 8) {
            return 1.32F;
        }
        return 1.10F;
    }

    /**
     * A payload arc whose points, width, alpha and texture scale are fixed at creation, so its
     * shape holds steady for its whole life.
     */
    private record StormArc(
            Vec3[] points,
            int kind,
            int power,
            int ttlTicks,
            long createdTick,
            long seed,
            float width,
            int alpha,
            float uScale
    ) {
        static StormArc create(StormfrontVfxPayload payload, long createdTick) {
            int kind = payload.kind();
            // Power is clamped to 1..8 and the lifetime to 2..40 ticks.
            int power = Math.max(1, Math.min(8, payload.power()));
            int ttl = Math.max(2, Math.min(40, payload.ttlTicks()));
            // The seed is the bit pattern of a double mixing start x, end z, the creation tick and
            // the kind, so repeated payloads in different ticks get different shapes.
            long seed = Double.doubleToLongBits(payload.start().x
                    + payload.end().z * 31.0
                    + createdTick * 17.0
                    + kind * 131.0);
            Random random = new Random(seed);
            Vec3[] points = createPoints(payload.start(), payload.end(), random, kind, power);
            return new StormArc(points, kind, power, ttl, createdTick, seed,
                    baseWidth(kind, power), baseAlpha(kind, power), baseUScale(kind));
        }
    }

    /**
     * A surface point already pushed off the face, plus the face's unit normal.
     */
    private record GroundHit(Vec3 point, Vec3 normal) {
    }

    /**
     * A fork polyline and the fraction of the main line at which it starts growing.
     */
    private record SurfaceBranch(Vec3[] points, float startProgress, long seed) {
    }

    /**
     * A surface polyline, its forks, the last surface hit reached, its seed and its start delay as
     * a fraction of burst life.
     */
    private record GroundTendril(
            Vec3[] points,
            List<SurfaceBranch> forks,
            GroundHit terminal,
            long seed,
            float delay
    ) {
    }

    /**
     * One ground contact of a flight field: the hit, its crawl tendril, the outlet index 0..3 and
     * its seed.
     */
    private record GroundContact(
            GroundHit hit,
            GroundTendril crawl,
            int outlet,
            long seed
    ) {
    }

    /**
     * The cached ground contacts for one player, with the position and tick used to decide when to
     * rebuild.
     */
    private record FlightStormField(
            Vec3 anchor,
            List<GroundContact> contacts,
            long createdTick
    ) {
    }

    /**
     * An expanding ring centred on the payload start, with ground tendrils computed once at
     * creation.
     */
    private record StormBurst(
            Vec3 center,
            double radius,
            int power,
            int ttlTicks,
            long createdTick,
            long seed,
            GroundHit groundCenter,
            List<GroundTendril> tendrils
    ) {
        static StormBurst create(StormfrontVfxPayload payload, Minecraft client, long createdTick) {
            // The radius is the distance from start to end, clamped to 0.25..8 blocks.
            double radius = Mth.clamp(payload.start().distanceTo(payload.end()), 0.25, 8.0);
            int power = Mth.clamp(payload.power(), 1, 8);
            // The lifetime is clamped to 4..30 ticks.
            int ttl = Mth.clamp(payload.ttlTicks(), 4, 30);
            long seed = Double.doubleToLongBits(payload.start().x * 31.0
                    + payload.start().y * 17.0
                    + payload.start().z * 13.0
                    + createdTick * 19.0);
            // Ground tracing uses the local player as the clip-context entity, so without one
            // there is no ground centre and no tendrils.
            GroundHit groundCenter = client.player == null
                    ? null
                    : traceSurface(client, client.player, payload.start().add(0.0, 0.35, 0.0), 2.25, 5.75);
            // A null groundCenter also yields an empty tendril list, since createBurstTendrils
            // returns early for it.
            List<GroundTendril> tendrils = client.player == null
                    ? List.of()
                    : createBurstTendrils(client, client.player, groundCenter, radius, power, seed + 0x515L);
            return new StormBurst(payload.start(), radius, power, ttl, createdTick, seed, groundCenter, tendrils);
        }
    }
}
