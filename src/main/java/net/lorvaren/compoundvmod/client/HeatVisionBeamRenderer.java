/*
 * Draws heat-vision beams, radioactive beams and beam-clash flares in the world, and a
 * first-person heat-vision HUD with power bars, overheat border and throw-charge bar. Setters and
 * the accept methods, fed by network payloads and client state, write static flags and
 * game-time-stamped records keyed by player UUID or by clash pair. The level-render callback and
 * HUD callback hooked up by register() read that shared state every frame. The render callback
 * drops records whose time-to-live has passed and emits camera-relative textured quads. The render
 * callback, the HUD callback and the accept methods all clear the state when
 * UraniumFieldClientState suppresses power rendering.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.network.HeatVisionBeamPayload;
import net.lorvaren.compoundvmod.network.HeatVisionClashPayload;
import net.lorvaren.compoundvmod.network.RadioactiveBeamPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds only static state and static methods, so all callers share one set of beams, clashes and
 * HUD values.
 */
public class HeatVisionBeamRenderer {
    /**
     * Beam textures are picked by variant: 0 takes the red files and 1 the golden ones, while the
     * clash core and flare textures also have a mixed form for variant 2.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/laser_beam.png");
    private static final Identifier GOLDEN_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/laser_beam_golden.png");
    private static final Identifier RADIOACTIVE_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/radioactive_beam.png");
    private static final Identifier RADIOACTIVE_GOLD_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/radioactive_beam_golden.png");
    private static final Identifier CLASH_CORE_RED_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_core_red.png");
    private static final Identifier CLASH_CORE_GOLDEN_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_core_golden.png");
    private static final Identifier CLASH_CORE_MIXED_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_core_mixed.png");
    private static final Identifier CLASH_FLARE_RED_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_flare_red.png");
    private static final Identifier CLASH_FLARE_GOLDEN_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_flare_golden.png");
    private static final Identifier CLASH_FLARE_MIXED_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_flare_mixed.png");
    private static final Identifier CLASH_RING_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/heat_vision_clash_ring.png");
    /**
     * Id under which the HUD callback is registered with the HUD element registry.
     */
    private static final Identifier HUD_OVERLAY = Identifier.fromNamespaceAndPath("compoundvmod", "heat_vision_hud");
    private static final double RANGE = 34.0;
    // Indexed by heat vision power level 1-6.
    private static final double[] RANGE_BY_POWER = {0.0, 16.0, 22.0, 29.0, 36.0, 44.0, 54.0};
    /**
     * Lifetimes in game ticks, compared with the client's game time. A remote beam last stamped at
     * tick 100 still draws at 105 but is removed at 106. A radioactive beam must be refreshed
     * every tick, since one stamped at 200 is removed at 202.
     */
    private static final int REMOTE_BEAM_TTL_TICKS = 5;
    private static final int RADIOACTIVE_BEAM_TTL_TICKS = 1;
    private static final int CLASH_TTL_TICKS = 5;
    /**
     * Passed as the light value of every vertex, so beams and clashes do not take their brightness
     * from world lighting.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * One record per shooter UUID, so a newer packet from the same player replaces the older beam
     * instead of adding a second one.
     */
    private static final Map<UUID, RemoteBeam> REMOTE_BEAMS = new HashMap<>();
    private static final Map<UUID, RemoteBeam> RADIOACTIVE_BEAMS = new HashMap<>();
    /**
     * Keyed by the order-independent pair string from clashKey, so each pair of players has at
     * most one clash entry.
     */
    private static final Map<String, RemoteClash> CLASHES = new HashMap<>();
    /**
     * Makes register() idempotent so the render and HUD callbacks are hooked only once.
     */
    private static boolean registered = false;
    /**
     * The local player's heat-vision state, written by the setters and read by both callbacks;
     * setHeatVisionState keeps firing true only while active is also true.
     */
    private static boolean active;
    private static boolean firing;
    private static int chargeTicks;
    /**
     * Kept within 1 to 6 by setBeamPower; it sets the local beam's range, its layer count and the
     * number of lit HUD bars.
     */
    private static int beamPower = 1;
    /**
     * Ramps between 0 and 18 and is divided by 18 in the HUD to give the fade-in and fade-out
     * factor.
     */
    private static int activeFadeTicks;
    /**
     * Both are kept at zero or above by setOverheatState and drive the HUD's overheat flicker and
     * cooldown tint.
     */
    private static int overheatTicks;
    private static int cooldownTicks;
    private static boolean wheelMode;
    private static boolean goldenHeatVision;

    /**
     * Interpolates the eye position at partialTick so the beam origin moves smoothly between
     * ticks, then adds a face-front offset while cruising.
     */
    private static Vec3 anchoredEyePos(Player player, float partialTick, boolean cruising) {
        Vec3 eye = player.getEyePosition(partialTick);
        if (cruising) {
            // Keep the beam hanging from the front of the face instead of the player's center axis.
            Vec3 look = player.getLookAngle();
            // With a level look (y = 0) the origin moves 0.45 blocks forward and 0.35 down.
            // Looking straight down (y = -1), it drops 0.8 in total.
            eye = eye.add(look.x * 0.45, -0.35 + look.y * 0.45, look.z * 0.45);
        }
        return eye;
    }

    /**
     * Registers the world-render and HUD callbacks; these callbacks only draw what the setters and
     * accept methods have already stored.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        // Runs at the end of the main level pass and draws the local beam, then remote heat beams,
        // radioactive beams and clashes, then flushes the buffers once.
        LevelRenderEvents.END_MAIN.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // Before a player and level exist there is nothing to anchor beams to and no game time
            // for expiry.
            if (client.player == null || client.level == null) return;
            // Wiping all state each frame while suppressed keeps stale beams from reappearing as
            // soon as the suppression ends.
            if (UraniumFieldClientState.suppressesPowerRendering()) {
                clearPowerRenderingState();
                return;
            }

            boolean rendered = false;
            long now = client.level.getGameTime();
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            // When the local player is part of a live clash, its beam stops at the clash point
            // instead of at the ray-cast hit.
            RemoteClash localClash = findLocalClash(client.player.getUUID(), now);
            if (firing) {
                Vec3 start = anchoredEyePos(client.player, partialTick, HomelanderClientState.cruising());
                // The 0.16-block overlap pushes the end just past the clash centre, so two
                // opposing beams meet inside the flare with no visible gap.
                Vec3 end = localClash != null ? extendClashEnd(start, localClash.location(), 0.16) : findBeamEnd(client, start);
                // The golden flag becomes variant 1, or variant 0 otherwise, which is the integer
                // form renderBeam and renderBeamStack expect.
                renderBeam(context.poseStack(), context.bufferSource(), client.gameRenderer.getMainCamera(), start, end, beamPower, goldenHeatVision ? 1 : 0);
                rendered = true;
            }
            // An explicit iterator lets expired entries be removed during the loop without a
            // ConcurrentModificationException.
            for (var iterator = REMOTE_BEAMS.entrySet().iterator(); iterator.hasNext(); ) {
                var entry = iterator.next();
                RemoteBeam beam = entry.getValue();
                if (now - beam.lastSeenTick() > REMOTE_BEAM_TTL_TICKS) {
                    iterator.remove();
                    continue;
                }

                // Follow moving players locally, with the ray cast coming out of the eyes.
                Vec3 start = beam.start();
                // If the shooter is not loaded in the client level, the start point sent in the
                // packet is used as is.
                Player remote = client.level.getPlayerByUUID(entry.getKey());
                if (remote != null) {
                    start = anchoredEyePos(remote, partialTick, HomelanderClientState.remoteCruising(entry.getKey()));
                }
                // Remote beams snap to their clash point the same way as the local beam; otherwise
                // they end at the packet's end point, with no local ray cast.
                RemoteClash beamClash = findClashForParticipant(entry.getKey(), now);
                Vec3 beamEnd = beamClash != null ? extendClashEnd(start, beamClash.location(), 0.16) : beam.end();
                renderBeam(context.poseStack(), context.bufferSource(), client.gameRenderer.getMainCamera(), start, beamEnd, beam.power(), beam.variant());
                rendered = true;
            }
            for (var iterator = RADIOACTIVE_BEAMS.entrySet().iterator(); iterator.hasNext(); ) {
                var entry = iterator.next();
                RemoteBeam beam = entry.getValue();
                // Radioactive beams use a one-tick lifetime, so a beam vanishes almost as soon as
                // its packets stop.
                if (now - beam.lastSeenTick() > RADIOACTIVE_BEAM_TTL_TICKS) {
                    iterator.remove();
                    continue;
                }

                Vec3 start = beam.start();
                Player remote = client.level.getPlayerByUUID(entry.getKey());
                if (remote != null) {
                    // Radioactive beams re-anchor to the shooter's eyes but never take the
                    // cruising face offset.
                    start = anchoredEyePos(remote, partialTick, false);
                }
                renderRadioactiveBeam(context.poseStack(), context.bufferSource(), client.gameRenderer.getMainCamera(), start, beam.end(), beam.power(), beam.variant());
                rendered = true;
            }
            for (var iterator = CLASHES.entrySet().iterator(); iterator.hasNext(); ) {
                var entry = iterator.next();
                RemoteClash clash = entry.getValue();
                // Expired clashes are removed here. Beams drawn earlier in this frame already
                // skipped them, because the find methods check the same lifetime themselves.
                if (now - clash.lastSeenTick() > CLASH_TTL_TICKS) {
                    iterator.remove();
                    continue;
                }
                renderClash(
                    context.poseStack(),
                    context.bufferSource(),
                    client.gameRenderer.getMainCamera(),
                    clash.sourceId(),
                    clash.opponentId(),
                    clash.location(),
                    clash.variant(),
                    clash.intensity(),
                    clash.pressure(),
                    clash.stamina(),
                    clash.mode(),
                    now
                );
                rendered = true;
            }
            // Flushing only when something was drawn submits this frame's translucent quads within
            // the level pass.
            if (rendered) {
                context.bufferSource().endBatch();
            }
        });

        // Draws the screen tint, the six power bars, the overheat border and the throw-charge bar
        // in first person only.
        HudElementRegistry.addLast(HUD_OVERLAY, (graphics, deltaTracker) -> {
            Minecraft client = Minecraft.getInstance();
            if (UraniumFieldClientState.suppressesPowerRendering()) {
                clearPowerRenderingState();
                return;
            }
            // The throw-charge bar can show on its own, without heat vision being active.
            boolean showingThrowCharge = HomelanderClientState.grabbing() || HomelanderClientState.chargingThrow();
            // Exits when there is nothing to show, no player, or the camera is not first person.
            if ((!active && activeFadeTicks <= 0 && !showingThrowCharge) || client.player == null || !client.options.getCameraType().isFirstPerson()) return;

            // The fade is activeFadeTicks / 18 capped at 1, so 9 fade ticks give 0.5. Throw
            // charging forces full opacity.
            float fade = showingThrowCharge ? 1.0F : Math.min(1.0F, activeFadeTicks / 18.0F);
            // Reaching here with heat vision inactive means only the throw-charge bar is shown,
            // drawn 68 px above the bottom with no tint or bars.
            if (!active && activeFadeTicks <= 0) {
                renderThrowCharge(graphics, graphics.guiWidth() / 2, graphics.guiHeight() - 68, fade);
                return;
            }

            // Tint alpha is 56 while firing and 34 otherwise. Cooldown sets it to 42, and overheat
            // above 125 ticks adds 20 or 6, switching every 4 ticks to flicker.
            int targetAlpha = firing ? 56 : 34;
            if (cooldownTicks > 0) {
                targetAlpha = 42;
            } else if (overheatTicks > 125) {
                targetAlpha += overheatTicks % 8 < 4 ? 20 : 6;
            }

            // Tint alpha is scaled by the fade and capped at 92. Firing at fade 0.5 gives round(56
            // × 0.5) = 28.
            int overlayAlpha = Math.min(92, Math.round(targetAlpha * fade));
            int overlayTint = goldenHeatVision ? 0xE66A0A : 0xE01814;
            // Packs the alpha into the top byte of an ARGB colour over the variant's RGB tint.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (overlayAlpha << 24) | overlayTint);

            int centerX = graphics.guiWidth() / 2;
            int y = graphics.guiHeight() - 54;
            // Bar alpha is 216 × fade clamped to 68..232, so bars stay faintly visible even while
            // fading out.
            int alpha = Math.min(232, Math.max(68, Math.round(216 * fade)));
            int barWidth = 13;
            int barHeight = 3;
            int gap = 3;
            // Six 13 px bars with five 3 px gaps make 93 px, and startX centres that strip on the
            // screen.
            int totalWidth = 6 * barWidth + 5 * gap;
            int startX = centerX - totalWidth / 2;

            for (int i = 0; i < 6; i++) {
                int x = startX + i * (barWidth + gap);
                // Higher power deepens the colour. For red at power 6, redDepth is 5, so green is
                // max(8, 44 − 30) = 14 and blue max(6, 24 − 15) = 9.
                int redDepth = Math.min(5, Math.max(0, beamPower - 1));
                int green = goldenHeatVision ? Math.max(132, 192 - redDepth * 9) : Math.max(8, 44 - redDepth * 6);
                int blue = goldenHeatVision ? Math.max(12, 38 - redDepth * 3) : Math.max(6, 24 - redDepth * 3);
                int red = goldenHeatVision ? 255 : 255;
                int activeColor = (red << 16) | (green << 8) | blue;
                int idleColor = goldenHeatVision ? 0x2A1604 : 0x2A0807;
                // Bars with index below beamPower are lit; the rest use the dark idle colour at
                // 35% of the alpha. Power 3 lights bars 0 to 2.
                int color = i < beamPower ? (alpha << 24) | activeColor : (Math.round(alpha * 0.35F) << 24) | idleColor;
                graphics.fill(x, y, x + barWidth, y + barHeight, color);
                if (i == beamPower - 1) {
                    graphics.fill(x, y - 2, x + barWidth, y - 1, (alpha << 24) | 0xFFF1D8);
                }
            }

            // y − 14 equals guiHeight − 68, the same spot used when only the throw-charge bar
            // shows, so the bar does not jump when heat vision toggles.
            if (HomelanderClientState.grabbing() || HomelanderClientState.chargingThrow()) {
                renderThrowCharge(graphics, centerX, y - 14, fade);
            }

            // While overheated and not cooling down, a red border pulses between alpha 36 and 16
            // every 3 ticks and cycles 1 to 3 px thick for a shaking look.
            if (overheatTicks > 125 && cooldownTicks <= 0) {
                int pulseAlpha = overheatTicks % 6 < 3 ? 36 : 16;
                int shake = 1 + overheatTicks % 3;
                graphics.fill(0, 0, graphics.guiWidth(), shake, (pulseAlpha << 24) | 0xFF0000);
                graphics.fill(0, graphics.guiHeight() - shake, graphics.guiWidth(), graphics.guiHeight(), (pulseAlpha << 24) | 0xFF0000);
                graphics.fill(0, 0, shake, graphics.guiHeight(), (pulseAlpha << 24) | 0xFF0000);
                graphics.fill(graphics.guiWidth() - shake, 0, graphics.guiWidth(), graphics.guiHeight(), (pulseAlpha << 24) | 0xFF0000);
            }
        });
    }

    /**
     * Draws a 92×5 bar whose fill is chargeTicks / 55 capped at 1. At 22 ticks, charge is 0.4 and
     * the fill is round(90 × 0.4) = 36 px; when grabbing without charging, the bar stays empty.
     */
    private static void renderThrowCharge(GuiGraphicsExtractor graphics, int centerX, int y, float fade) {
        int width = 92;
        int height = 5;
        int x = centerX - width / 2;
        float charge = HomelanderClientState.chargingThrow()
            ? Math.min(1.0F, HomelanderClientState.chargeTicks() / 55.0F)
            : 0.0F;
        int alpha = Math.min(230, Math.max(80, Math.round(216 * fade)));
        int fill = Math.round((width - 2) * charge);
        // While charging, the highlight brightens in a 12-tick cycle from 24 to 68 extra alpha.
        int pulse = HomelanderClientState.chargingThrow() ? 24 + (HomelanderClientState.chargeTicks() % 12) * 4 : 18;

        // A dark backing frame with a 3 px margin, its alpha capped at 153 so it stays lighter
        // than the bar.
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, (Math.min(153, alpha) << 24) | 0x14080A);
        graphics.fill(x, y, x + width, y + height, (alpha << 24) | 0x271014);
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, (alpha << 24) | 0xFF2C22);
        // The highlight is at least 2 px wide so it shows even at zero charge.
        graphics.fill(x + 1, y - 2, x + 1 + Math.max(2, fill), y - 1, (Math.min(255, alpha + pulse) << 24) | 0xFFE1C6);
    }

    /**
     * Treats charging as both active and firing, so the beam is drawn for as long as the charge is
     * held.
     */
    public static void setCharging(boolean charging, int chargeTicks) {
        setHeatVisionState(charging, charging, chargeTicks);
    }

    /**
     * Stores the local flags and steps the HUD fade. Firing needs both active and charging, and
     * every entry is ignored and cleared while rendering is suppressed.
     */
    public static void setHeatVisionState(boolean active, boolean charging, int chargeTicks) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clearPowerRenderingState();
            return;
        }
        HeatVisionBeamRenderer.active = active;
        HeatVisionBeamRenderer.firing = active && charging;
        HeatVisionBeamRenderer.chargeTicks = chargeTicks;
        // Each active call raises the fade by 1 up to 18, and each inactive call lowers it by 2.
        // From full, 9 inactive calls empty it, so fading out takes half as many calls as fading
        // in.
        if (active) {
            activeFadeTicks = Math.min(18, activeFadeTicks + 1);
        } else {
            activeFadeTicks = Math.max(0, activeFadeTicks - 2);
        }
    }

    /**
     * Clamps to 1..6 so indexing RANGE_BY_POWER and the bar loop stay in bounds; 0 becomes 1 and 9
     * becomes 6.
     */
    public static void setBeamPower(int beamPower) {
        HeatVisionBeamRenderer.beamPower = Math.max(1, Math.min(6, beamPower));
    }

    public static void setWheelMode(boolean wheelMode) {
        HeatVisionBeamRenderer.wheelMode = wheelMode;
    }

    public static void setGoldenHeatVision(boolean goldenHeatVision) {
        HeatVisionBeamRenderer.goldenHeatVision = goldenHeatVision;
    }

    /**
     * When suppressed this only zeroes the two counters; otherwise negative inputs are raised to
     * 0.
     */
    public static void setOverheatState(int overheatTicks, int cooldownTicks) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            HeatVisionBeamRenderer.overheatTicks = 0;
            HeatVisionBeamRenderer.cooldownTicks = 0;
            return;
        }
        HeatVisionBeamRenderer.overheatTicks = Math.max(0, overheatTicks);
        HeatVisionBeamRenderer.cooldownTicks = Math.max(0, cooldownTicks);
    }

    /**
     * Resets the local flags and drops every remote beam, radioactive beam and clash. The power
     * level and golden flag are kept.
     */
    public static void clearPowerRenderingState() {
        active = false;
        firing = false;
        chargeTicks = 0;
        activeFadeTicks = 0;
        overheatTicks = 0;
        cooldownTicks = 0;
        REMOTE_BEAMS.clear();
        RADIOACTIVE_BEAMS.clear();
        CLASHES.clear();
    }

    /**
     * For the local player this reports the firing flag; for others, whether a heat-vision beam
     * record is still within its lifetime. Radioactive beams are not counted.
     */
    public static boolean isFiringFor(UUID playerId) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || playerId == null) {
            return false;
        }
        if (playerId.equals(client.player.getUUID())) {
            return firing;
        }
        RemoteBeam beam = REMOTE_BEAMS.get(playerId);
        return beam != null && client.level.getGameTime() - beam.lastSeenTick() <= REMOTE_BEAM_TTL_TICKS;
    }

    /**
     * Stores another player's heat-vision beam. The local player's own echo is dropped because its
     * beam is drawn from the firing flag and a local ray cast.
     */
    public static void acceptRemoteBeam(HeatVisionBeamPayload payload) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clearPowerRenderingState();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || payload.playerId().equals(client.player.getUUID())) return;

        // Power values of 10 and above carry the golden variant.
        int rawPower = payload.power();
        // A raw value of 13 gives variant 1 at power 3, while 4 stays variant 0 at power 4; 17
        // would be power 7 and is clamped to 6.
        int variant = rawPower >= 10 ? 1 : 0;
        int power = variant == 1 ? rawPower - 10 : rawPower;
        // Stamped with this client's game time, so expiry is measured on the local clock rather
        // than the sender's.
        REMOTE_BEAMS.put(payload.playerId(), new RemoteBeam(payload.start(), payload.end(), Math.max(1, Math.min(6, power)), variant, client.level.getGameTime()));
    }

    /**
     * Stores or refreshes one clash, clamping each field to the range renderClash and the texture
     * switches rely on: variant 0..2, mode 0..3, pressure −1..1, stamina 0..1.
     */
    public static void acceptClash(HeatVisionClashPayload payload) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clearPowerRenderingState();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        // A clash sent as A against B and one sent as B against A share one key, so they overwrite
        // one entry instead of drawing two flares.
        String key = clashKey(payload.sourceId(), payload.opponentId());
        CLASHES.put(key, new RemoteClash(
            payload.sourceId(),
            payload.opponentId(),
            payload.location(),
            Math.max(0, Math.min(2, payload.variant())),
            Math.max(0.4F, Math.min(3.4F, payload.intensity())),
            Math.max(-1.0F, Math.min(1.0F, payload.pressure())),
            Math.max(0.0F, Math.min(1.0F, payload.stamina())),
            Math.max(0, Math.min(3, payload.mode())),
            client.level.getGameTime()
        ));
    }

    /**
     * Orders the two UUIDs by compareTo before joining them, which makes the key independent of
     * argument order.
     */
    private static String clashKey(UUID first, UUID second) {
        return first.compareTo(second) <= 0 ? first + ":" + second : second + ":" + first;
    }

    /**
     * Unlike the heat-vision path, the local player's own radioactive beam is stored and drawn
     * from the packet too.
     */
    public static void acceptRadioactiveBeam(RadioactiveBeamPayload payload) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clearPowerRenderingState();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        int rawPower = payload.power();
        int variant = rawPower >= 10 ? 1 : 0;
        int power = variant == 1 ? rawPower - 10 : rawPower;
        RADIOACTIVE_BEAMS.put(payload.playerId(), new RemoteBeam(payload.start(), payload.end(), Math.max(1, Math.min(6, power)), variant, client.level.getGameTime()));
    }

    /**
     * Casts from start along the look vector for the power's range. A block hit shortens the beam,
     * and any live entity whose inflated box the ray enters nearer than that becomes the end.
     * Power 4 gives 36 blocks with no hit.
     */
    private static Vec3 findBeamEnd(Minecraft client, Vec3 start) {
        Vec3 look = client.player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(rangeForPower(beamPower)));
        BlockHitResult blockHit = client.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        Vec3 blockLocation = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
        double bestDistanceSqr = start.distanceToSqr(blockLocation);
        Vec3 bestLocation = blockLocation;

        // Searches the player's box swept along the beam and grown by 1.25, so only entities near
        // the ray are tested.
        AABB searchArea = client.player.getBoundingBox().expandTowards(look.scale(rangeForPower(beamPower))).inflate(1.25);
        for (var entity : client.level.getEntities(
            EntityTypeTest.forClass(Entity.class),
            searchArea,
            entity -> entity != client.player && entity.isAlive() && entity.getBoundingBox().intersects(searchArea)
        )) {
            // Growing each box by 0.7 makes the beam stop on near misses, not only exact hits.
            var clip = entity.getBoundingBox().inflate(0.7).clip(start, end);
            if (clip.isPresent()) {
                double distanceSqr = start.distanceToSqr(clip.get());
                // Only hits nearer than the current best count, so a wall hit first blocks
                // entities behind it.
                if (distanceSqr < bestDistanceSqr) {
                    bestDistanceSqr = distanceSqr;
                    bestLocation = clip.get();
                }
            }
        }
        return bestLocation;
    }

    /**
     * Clamping to at least 1 keeps the unused 0.0 entry at index 0 from ever being returned.
     */
    private static double rangeForPower(int powerLevel) {
        int clamped = Math.max(1, Math.min(6, powerLevel));
        return RANGE_BY_POWER[clamped];
    }

    /**
     * Draws the beam as two parallel stacks, 0.085 blocks either side of the origin and 0.18
     * forward, both meeting at the same end. The power factor 0.24 + 0.19 × level is 0.43 at level
     * 1 and 1.38 at level 6.
     */
    private static void renderBeam(PoseStack poseStack, MultiBufferSource bufferSource, Camera camera, Vec3 start, Vec3 end, int powerLevel, int variant) {
        Vec3 cameraPosition = camera.position();
        Vec3 beam = end.subtract(start);
        if (beam.lengthSqr() < 0.01) return;
        int clampedPower = Math.max(1, Math.min(6, powerLevel));
        float power = 0.24F + clampedPower * 0.19F;

        Vec3 direction = beam.normalize();
        // The eye axis is horizontal, taken from the cross product with world up. A straight up or
        // down beam gives zero, so the X axis is used instead.
        Vec3 eyeSide = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (eyeSide.lengthSqr() < 0.0001) eyeSide = new Vec3(1.0, 0.0, 0.0);
        eyeSide = eyeSide.normalize();
        Vec3 forwardOffset = direction.scale(0.18);
        Vec3 leftEye = start.add(forwardOffset).add(eyeSide.scale(0.085));
        Vec3 rightEye = start.add(forwardOffset).subtract(eyeSide.scale(0.085));

        renderBeamStack(poseStack, bufferSource, cameraPosition, leftEye, end, power, clampedPower, variant);
        renderBeamStack(poseStack, bufferSource, cameraPosition, rightEye, end, power, clampedPower, variant);
    }

    /**
     * Draws one beam of four crossed quads sized by base = 2.35 + 0.44 × power. Power 1 gives
     * 2.79, so the widest half-width is 0.132 × 2.79 ≈ 0.37 blocks.
     */
    private static void renderRadioactiveBeam(PoseStack poseStack, MultiBufferSource bufferSource, Camera camera, Vec3 start, Vec3 end, int powerLevel, int variant) {
        Vec3 cameraPosition = camera.position();
        Vec3 beam = end.subtract(start);
        if (beam.lengthSqr() < 0.01) return;

        Vec3 direction = beam.normalize();
        // The side axis is perpendicular to both the beam and the line of sight, so the first quad
        // faces the camera; up is perpendicular to both and holds the crossing quad.
        Vec3 cameraDirection = start.subtract(cameraPosition).normalize();
        Vec3 side = direction.cross(cameraDirection);
        // When the camera looks along the beam the first cross product vanishes, so world up and
        // then the X axis are tried.
        if (side.lengthSqr() < 0.0001) side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = direction.cross(side);
        if (up.lengthSqr() < 0.0001) up = new Vec3(0.0, 1.0, 0.0);
        up = up.normalize();

        // Vertices are given relative to the camera position before the current pose matrix
        // transforms them.
        Vec3 startRelative = start.subtract(cameraPosition);
        Vec3 endRelative = end.subtract(cameraPosition);
        Matrix4f matrix = poseStack.last().pose();
        float length = (float) beam.length();
        int power = Math.max(1, Math.min(6, powerLevel));
        float base = 2.35F + power * 0.44F;
        Identifier texture = variant == 1 ? RADIOACTIVE_GOLD_TEXTURE : RADIOACTIVE_TEXTURE;

        // Two wide, softer layers come first, then two narrow, more opaque ones, alternating
        // between the side and up planes so the beam keeps its body from any viewing angle.
        renderRadioactiveVisibleLayer(bufferSource, matrix, texture, startRelative, endRelative, side, 0.132F * base, length, 255, 255, 255, 200);
        renderRadioactiveVisibleLayer(bufferSource, matrix, texture, startRelative, endRelative, up, 0.114F * base, length, 255, 255, 255, 188);
        renderRadioactiveVisibleLayer(bufferSource, matrix, texture, startRelative, endRelative, side, 0.072F * base, length, 255, 255, 255, 244);
        renderRadioactiveVisibleLayer(bufferSource, matrix, texture, startRelative, endRelative, up, 0.052F * base, length, 255, 255, 255, 232);
    }

    /**
     * Draws one eye's beam as crossed camera-facing quads. Each half-width is a coefficient ×
     * power × levelWidth, where levelWidth = 0.58 + 0.28 × level. At level 6 the outer red layer
     * is 0.034 × 1.38 × 2.26 ≈ 0.106 blocks; at level 1 it is about 0.013.
     */
    private static void renderBeamStack(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition, Vec3 start, Vec3 end, float power, int powerLevel, int variant) {
        Vec3 beam = end.subtract(start);
        if (beam.lengthSqr() < 0.01) return;

        Vec3 direction = beam.normalize();
        Vec3 cameraDirection = start.subtract(cameraPosition).normalize();
        // Builds the same camera-facing basis as the radioactive beam, with world up as the
        // fallback when looking straight along the beam.
        Vec3 side = direction.cross(cameraDirection);
        if (side.lengthSqr() < 0.0001) side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.normalize();
        Vec3 up = direction.cross(side);
        if (up.lengthSqr() < 0.0001) up = new Vec3(0.0, 1.0, 0.0);
        up = up.normalize();

        Vec3 startRelative = start.subtract(cameraPosition);
        Vec3 endRelative = end.subtract(cameraPosition);
        Matrix4f matrix = poseStack.last().pose();
        float length = (float) beam.length();
        float levelWidth = 0.58F + powerLevel * 0.28F;
        Identifier texture = variant == 1 ? GOLDEN_TEXTURE : TEXTURE;

        // The golden branch returns early so the red layers below are not also drawn over it.
        if (variant == 1) {
            // Golden variant: brighter gold core and amber outer layers.
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.038F * power * levelWidth, length, 255, 174, 28, 190);
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.030F * power * levelWidth, length, 255, 126, 12, 150);
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.012F * power * levelWidth, length, 255, 245, 183, 245);
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.009F * power * levelWidth, length, 255, 232, 150, 218);

            // Extra layers stack as the level rises: level 1 draws 4 quads per eye and level 6
            // draws 10.
            if (powerLevel >= 2) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.056F * power * levelWidth, length, 255, 146, 18, 140);
            if (powerLevel >= 3) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.073F * power * levelWidth, length, 255, 190, 34, 118);
            if (powerLevel >= 4) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.019F * power * levelWidth, length, 255, 255, 218, 248);
            if (powerLevel >= 5) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.089F * power * levelWidth, length, 255, 114, 14, 150);
            if (powerLevel >= 6) {
                renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.102F * power * levelWidth, length, 255, 230, 94, 190);
                renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.023F * power * levelWidth, length, 255, 255, 238, 250);
            }
            return;
        }

        // Red form: a wide red glow first, then narrow near-white cores, so the centre reads as
        // white-hot.
        renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.034F * power * levelWidth, length, 255, 24, 18, 175);
        renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.026F * power * levelWidth, length, 255, 18, 16, 135);
        renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.010F * power * levelWidth, length, 255, 246, 222, 235);
        renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.008F * power * levelWidth, length, 255, 246, 222, 205);

        if (powerLevel >= 2) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.052F * power * levelWidth, length, 255, 70, 24, 125);
        if (powerLevel >= 3) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.069F * power * levelWidth, length, 255, 90, 28, 105);
        if (powerLevel >= 4) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.017F * power * levelWidth, length, 255, 238, 210, 245);
        if (powerLevel >= 5) renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.084F * power * levelWidth, length, 255, 42, 24, 140);
        if (powerLevel >= 6) {
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, up, 0.096F * power * levelWidth, length, 255, 245, 225, 180);
            renderLayer(bufferSource, texture, matrix, startRelative, endRelative, side, 0.021F * power * levelWidth, length, 255, 255, 245, 245);
        }
    }

    /**
     * Emits one quad whose texture U runs 0 to 1 from start to end whatever the beam's length,
     * with V running across its width.
     */
    private static void renderLayer(MultiBufferSource bufferSource, Identifier texture, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 axis, float halfWidth, float length, int red, int green, int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        Vec3 offset = axis.scale(halfWidth);
        float uMax = 1.0F;

        vertex(consumer, matrix, start.add(offset), 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(offset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.add(offset), uMax, 0.0F, red, green, blue, alpha);
    }

    /**
     * Builds one emissive quad in the same way as renderLayer, with the texture stretched once
     * along the beam.
     */
    private static void renderRadioactiveVisibleLayer(MultiBufferSource bufferSource, Matrix4f matrix, Identifier texture, Vec3 start, Vec3 end, Vec3 axis, float halfWidth, float length, int red, int green, int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        Vec3 offset = axis.scale(halfWidth);
        float uMax = 1.0F;

        vertex(consumer, matrix, start.add(offset), 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(offset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.add(offset), uMax, 0.0F, red, green, blue, alpha);
    }

    private static void renderRadioactiveStraightLayer(MultiBufferSource bufferSource, Matrix4f matrix, Identifier texture, Vec3 start, Vec3 end, Vec3 axis, float halfWidth, float length, int red, int green, int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        Vec3 offset = axis.scale(halfWidth);
        float uMax = Math.max(1.0F, length / 7.0F);

        vertex(consumer, matrix, start.add(offset), 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(offset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.add(offset), uMax, 0.0F, red, green, blue, alpha);

        vertex(consumer, matrix, end.add(offset), uMax, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(offset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(offset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.add(offset), 0.0F, 0.0F, red, green, blue, alpha);
    }

    private static void renderRadioactiveTaperedLayer(MultiBufferSource bufferSource, Matrix4f matrix, Identifier texture, Vec3 start, Vec3 end, Vec3 axis, float startHalfWidth, float endHalfWidth, float length, int red, int green, int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        Vec3 startOffset = axis.scale(startHalfWidth);
        Vec3 endOffset = axis.scale(endHalfWidth);
        float uMax = Math.max(1.0F, length / 6.0F);

        vertex(consumer, matrix, start.add(startOffset), 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(startOffset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(endOffset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.add(endOffset), uMax, 0.0F, red, green, blue, alpha);

        vertex(consumer, matrix, end.add(endOffset), uMax, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, end.subtract(endOffset), uMax, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.subtract(startOffset), 0.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, start.add(startOffset), 0.0F, 0.0F, red, green, blue, alpha);
    }

    /**
     * Returns the newest live clash that has the local player on either side, or null. It checks
     * the lifetime itself because it runs before the render loop prunes expired clashes.
     */
    private static RemoteClash findLocalClash(UUID localPlayerId, long now) {
        RemoteClash best = null;
        for (RemoteClash clash : CLASHES.values()) {
            if (now - clash.lastSeenTick() > CLASH_TTL_TICKS) continue;
            if (!clash.sourceId().equals(localPlayerId) && !clash.opponentId().equals(localPlayerId)) continue;
            if (best == null || clash.lastSeenTick() > best.lastSeenTick()) {
                best = clash;
            }
        }
        return best;
    }

    /**
     * Same search as findLocalClash for any player, used to snap each remote beam to its clash
     * point.
     */
    private static RemoteClash findClashForParticipant(UUID playerId, long now) {
        RemoteClash best = null;
        for (RemoteClash clash : CLASHES.values()) {
            if (now - clash.lastSeenTick() > CLASH_TTL_TICKS) continue;
            if (!clash.sourceId().equals(playerId) && !clash.opponentId().equals(playerId)) continue;
            if (best == null || clash.lastSeenTick() > best.lastSeenTick()) {
                best = clash;
            }
        }
        return best;
    }

    /**
     * Moves the clash point further along the start-to-clash line by overlap. With start (0,0,0),
     * clash (10,0,0) and overlap 0.16, the result is (10.16,0,0); a degenerate line returns the
     * clash point unchanged.
     */
    private static Vec3 extendClashEnd(Vec3 start, Vec3 clashLocation, double overlap) {
        Vec3 line = clashLocation.subtract(start);
        if (line.lengthSqr() < 0.0001) return clashLocation;
        return clashLocation.add(line.normalize().scale(overlap));
    }

    /** Returns a direction in the camera-facing plane that points toward the winning player.
     * Falls back to the side axis. */
    private static Vec3 clashWinnerPlaneDirection(UUID sourceId, UUID opponentId, Vec3 location, float pressure, Vec3 side, Vec3 up) {
        Minecraft client = Minecraft.getInstance();
        // With no level or near-zero pressure there is no clear winner, so the plain side axis is
        // returned.
        if (client.level == null || Math.abs(pressure) < 0.01F) return side;
        // Positive or zero pressure picks the source player as the winner, and negative pressure
        // picks the opponent.
        UUID winnerId = pressure >= 0.0F ? sourceId : opponentId;
        Entity winner = client.level.getPlayerByUUID(winnerId);
        if (winner == null) return side;
        Vec3 worldDir = winner.getEyePosition().subtract(location);
        if (worldDir.lengthSqr() < 0.0001) return side;
        worldDir = worldDir.normalize();
        // Projects the direction to the winner's eyes onto the side and up axes, dropping the part
        // that points toward or away from the camera.
        Vec3 plane = side.scale(worldDir.dot(side)).add(up.scale(worldDir.dot(up)));
        if (plane.lengthSqr() < 0.0001) return side;
        return plane.normalize();
    }

    /**
     * Draws a camera-facing flare at the clash point. Its size base grows with intensity, mode and
     * pressure. With intensity 1, mode 0 and pressure 0, base is about 0.88 × 1.05 ≈ 0.92 times
     * the pulse, and the core alpha is about 170 + 31 = 201.
     */
    private static void renderClash(PoseStack poseStack, MultiBufferSource bufferSource, Camera camera, UUID sourceId, UUID opponentId, Vec3 location, int variant, float intensity, float pressure, float stamina, int mode, long gameTime) {
        Vec3 cameraPosition = camera.position();
        Vec3 center = location.subtract(cameraPosition);
        Vec3 toCamera = cameraPosition.subtract(location);
        if (toCamera.lengthSqr() < 0.0001) toCamera = new Vec3(0.0, 0.0, 1.0);
        Vec3 facing = toCamera.normalize();
        Vec3 side = facing.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(facing);
        if (up.lengthSqr() < 0.0001) up = new Vec3(0.0, 1.0, 0.0);
        up = up.normalize();

        // The sine pulse keeps the size within 0.88 to 1.04 of normal as game time advances.
        float pulse = 0.96F + (float) Math.sin((gameTime % 40L) * 0.55F) * 0.08F;
        // Mode 3 swells the flare most (1.20) and mode 2 least (0.98); mode 0 uses 1.05.
        float modePulse = mode == 1 ? 1.12F : mode == 2 ? 0.98F : mode == 3 ? 1.20F : 1.05F;
        float pressurePulse = 1.0F + Math.abs(pressure) * 0.22F;
        // Stamina maps 0..1 to 0.82..1.10 and only affects the extra halo in modes 1 and 3.
        float staminaPulse = 0.82F + stamina * 0.28F;
        // The 0.34 floor keeps the flare from shrinking to nothing at low intensity.
        float base = Math.max(0.34F, intensity * 0.88F) * pulse * modePulse * pressurePulse;
        Matrix4f matrix = poseStack.last().pose();
        Identifier core = clashCoreTexture(variant);
        Identifier flare = clashFlareTexture(variant);

        // Determine winner direction in the camera-facing plane so the shove plume tilts toward
        // whoever is overpowering the other. pressure >= 0 means source is winning.
        Vec3 winnerDir = clashWinnerPlaneDirection(sourceId, opponentId, location, pressure, side, up);
        Vec3 winnerPerp = new Vec3(-winnerDir.y, winnerDir.x, winnerDir.z);
        if (winnerPerp.lengthSqr() < 0.0001) winnerPerp = up; else winnerPerp = winnerPerp.normalize();
        // The plume moves toward the winner by base × 0.08 × |pressure|; with base 1 and pressure
        // 0.5 that is 0.04 blocks.
        Vec3 flareShift = winnerDir.scale(base * 0.08F * Math.abs(pressure));

        // Alpha grows with size but stays within 120..245, and the outer layers subtract from it
        // so they stay fainter than the core.
        int alpha = Math.min(245, Math.max(120, Math.round(170 + (base * 34))));
        // Layer order: a wide horizontal streak, a vertical streak, the plume tilted toward the
        // winner, a faint ring, the core, then a small bright centre.
        renderBillboardLayer(bufferSource, matrix, flare, center, side, up, base * 1.48F, base * 0.16F, 255, 255, 255, Math.max(70, alpha - 60));
        renderBillboardLayer(bufferSource, matrix, flare, center, up, side, base * 1.0F, base * 0.11F, 255, 255, 255, Math.max(56, alpha - 88));
        renderBillboardLayer(bufferSource, matrix, flare, center.add(flareShift), winnerDir, winnerPerp, base * (0.78F + Math.abs(pressure) * 0.52F), base * 0.045F, 255, 255, 255, Math.max(68, alpha - 86));
        renderBillboardLayer(bufferSource, matrix, CLASH_RING_TEXTURE, center, side, up, base * (0.60F + Math.abs(pressure) * 0.1F), base * (0.60F + Math.abs(pressure) * 0.1F), 255, 250, 236, 84);
        renderBillboardLayer(bufferSource, matrix, core, center, side, up, base * 0.30F, base * 0.30F, 255, 255, 255, alpha);
        renderBillboardLayer(bufferSource, matrix, core, center, side, up, base * 0.12F, base * 0.12F, 255, 252, 232, 255);

        // Modes 1 and 3 add a faint halo around the core sized by stamina.
        if (mode == 1 || mode == 3) {
            renderBillboardLayer(bufferSource, matrix, core, center, side, up, base * 0.38F * staminaPulse, base * 0.38F * staminaPulse, 255, 250, 228, 92);
        }
        // Modes 2 and 3 add a shorter second plume, placed at 65% of the main plume's shift toward
        // the winner.
        if (mode == 2 || mode == 3) {
            renderBillboardLayer(bufferSource, matrix, flare, center.add(flareShift.scale(0.65)), winnerDir, winnerPerp, base * 0.48F, base * 0.034F, 255, 255, 255, 82);
        }
    }

    /**
     * Any variant other than 1 or 2 falls back to red; acceptClash already clamps it to 0..2.
     */
    private static Identifier clashCoreTexture(int variant) {
        return switch (variant) {
            case 1 -> CLASH_CORE_GOLDEN_TEXTURE;
            case 2 -> CLASH_CORE_MIXED_TEXTURE;
            default -> CLASH_CORE_RED_TEXTURE;
        };
    }

    private static Identifier clashFlareTexture(int variant) {
        return switch (variant) {
            case 1 -> CLASH_FLARE_GOLDEN_TEXTURE;
            case 2 -> CLASH_FLARE_MIXED_TEXTURE;
            default -> CLASH_FLARE_RED_TEXTURE;
        };
    }

    /**
     * Emits one quad spanning ±halfWidth along axisA and ±halfHeight along axisB around the
     * centre, with the whole texture mapped once.
     */
    private static void renderBillboardLayer(MultiBufferSource bufferSource, Matrix4f matrix, Identifier texture, Vec3 center, Vec3 axisA, Vec3 axisB, float halfWidth, float halfHeight, int red, int green, int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        Vec3 a = axisA.scale(halfWidth);
        Vec3 b = axisB.scale(halfHeight);

        vertex(consumer, matrix, center.add(a).add(b), 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, center.subtract(a).add(b), 1.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, matrix, center.subtract(a).subtract(b), 1.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, matrix, center.add(a).subtract(b), 0.0F, 1.0F, red, green, blue, alpha);
    }

    /**
     * Every vertex gets full-bright light, no overlay and a fixed up normal, so the glow does not
     * change with world light or with the quad's orientation.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position, float u, float v, int red, int green, int blue, int alpha) {
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
            .setColor(red, green, blue, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_BRIGHT)
            .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Power is stored already clamped to 1..6 and variant as 0 or 1, and lastSeenTick is the
     * client game time at which the packet arrived.
     */
    private record RemoteBeam(Vec3 start, Vec3 end, int power, int variant, long lastSeenTick) {}
    /**
     * Fields hold the clamped payload values; lastSeenTick is the client game time used for expiry
     * and for choosing the newest clash.
     */
    private record RemoteClash(UUID sourceId, UUID opponentId, Vec3 location, int variant, float intensity, float pressure, float stamina, int mode, long lastSeenTick) {}
}
