/*
 * Client-side vision mode for a player who has the HOMELANDER effect. While the mode is on, it
 * tints the HUD, shows health and plays a heartbeat for the living entity under the crosshair,
 * makes nearby living entities glow, and draws coloured boxes through terrain around them and
 * around categorised blocks. clientTick runs periodic scans that fill the static GLOWING set and
 * the BLOCK_MARKERS list, and the HUD and level-render callbacks installed by register read that
 * state every frame. Blocks are categorised by substrings of their registry path, and entity
 * scans, look-target picks and the radius block scan skip anything whose line from the eye crosses
 * a POWER_SUPPRESSING_ZINC block. Several entry points switch the mode off when
 * UraniumFieldClientState reports suppression. A separate method counts categorised blocks in the
 * player's chunk column behind a cooldown.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.block.ModBlockTags;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class HomelanderXrayRenderer {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "homelander_xray_overlay");
	private static final Identifier XRAY_BLOCK_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/homelander_xray_block_blue.png");
	private static final Identifier XRAY_MOB_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/homelander_xray_mob_yellow.png");
	private static final Identifier XRAY_CONTAINER_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/homelander_xray_container_green.png");
	private static final Identifier XRAY_RED_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/effect/homelander_xray_red.png");
	private static final double XRAY_RANGE = 64.0D;
	/**
	 * Squared once so that every range test can compare squared distances without a square root;
	 * 64 squared is 4096.
	 */
	private static final double XRAY_RANGE_SQR = XRAY_RANGE * XRAY_RANGE;
	/**
	 * Both intervals are counted in client ticks by clientTick, so at 20 ticks per second entities
	 * are rescanned every 0.4 s and blocks every 0.6 s.
	 */
	private static final int SCAN_INTERVAL_TICKS = 8;
	private static final int BLOCK_SCAN_INTERVAL_TICKS = 12;
	/**
	 * Half-extents of the block scan box around the player's block, giving 61 by 45 by 61
	 * positions; its far corners lie about 48 blocks away, inside the 64-block range.
	 */
	private static final int BLOCK_SCAN_RADIUS = 30;
	private static final int BLOCK_SCAN_VERTICAL = 22;
	/**
	 * Only the nearest 128 matches of a block scan are kept as markers.
	 */
	private static final int MAX_BLOCK_MARKERS = 128;
	/**
	 * Packed light value passed to every vertex so that markers render at full brightness whatever
	 * the light at their position.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/**
	 * UUIDs of the entities this class has tagged as glowing; clearGlowing uses it to know which
	 * tags to undo.
	 */
	private static final Set<UUID> GLOWING = new HashSet<>();
	/**
	 * Glowing state each entity had before it was tagged, so that clearGlowing can restore it
	 * instead of always switching glowing off.
	 */
	private static final Map<UUID, Boolean> PREVIOUS_GLOWING = new HashMap<>();
	/**
	 * Replaced as a whole by scanBlocks and read every frame by renderBlockMarkers.
	 */
	private static final List<BlockMarker> BLOCK_MARKERS = new ArrayList<>();
	/**
	 * 2400 ticks, which is two minutes at 20 ticks per second.
	 */
	private static final int CHUNK_SCAN_COOLDOWN_TICKS = 20 * 120;
	/**
	 * Starts at minus the cooldown, so at game time 0 the remaining time is 2400 - (0 + 2400) = 0
	 * and the first chunk scan is allowed at once.
	 */
	private static long lastChunkScanTick = -CHUNK_SCAN_COOLDOWN_TICKS;
	/**
	 * Guards register so that the HUD element and render callback are attached only once.
	 */
	private static boolean registered;
	private static boolean active;
	private static int scanTicks;
	private static int blockScanTicks;
	/**
	 * Game time at which the next heartbeat may play; 0 lets it play on the next HUD frame that
	 * has a target.
	 */
	private static long nextHeartbeatGameTime;

	private HomelanderXrayRenderer() {
	}

	/**
	 * Must be called before the overlay or markers can appear; later calls return without doing
	 * anything.
	 */
	public static void register() {
		if (registered) {
			return;
		}

		registered = true;
		// Draws the tint and vitals just after the vanilla crosshair layer.
		HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, HUD_ID, HomelanderXrayRenderer::renderHud);
		// Runs at the end of the main level pass and draws the entity boxes and the block boxes
		// from BLOCK_MARKERS.
		LevelRenderEvents.END_MAIN.register(context -> {
			Minecraft client = Minecraft.getInstance();
			if (UraniumFieldClientState.suppressesPowerRendering()) {
				setActive(false);
				return;
			}

			if (!active || client.player == null || client.level == null || !hasHomelanderVision(client.player)) {
				return;
			}

			// With depth testing off, the boxes draw over terrain that would otherwise hide them.
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			renderEntityMarkers(context.poseStack(), context.bufferSource(), client.gameRenderer.getMainCamera(), client);
			renderBlockMarkers(context.poseStack(), context.bufferSource(), client.gameRenderer.getMainCamera(), client);
			// Flushing the batch here makes the queued quads draw while depth testing is still
			// off; if the flush came after re-enabling, they would be occluded.
			context.bufferSource().endBatch();
			GL11.glEnable(GL11.GL_DEPTH_TEST);
		});
	}

    /**
     * Called every client tick; it decides whether scans run and clears all glow tags and markers
     * when the mode is suppressed or unavailable.
     */
    public static void clientTick(Minecraft client) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            setActive(false);
            clearGlowing(client);
            BLOCK_MARKERS.clear();
            return;
        }

        // Losing the effect or the level also turns the mode off, so it does not resume on its own
        // when the effect returns.
        if (client.player == null || client.level == null || !hasHomelanderVision(client.player)) {
            setActive(false);
            clearGlowing(client);
            BLOCK_MARKERS.clear();
            return;
        }

        // While the mode is merely off, the stale state is cleared again each tick, so nothing is
        // left glowing.
        if (!active) {
            clearGlowing(client);
            BLOCK_MARKERS.clear();
            return;
        }

		// Each counter is incremented before its comparison, so a scan fires on the 8th or 12th
		// call after a reset; setActive resets both counters to 0.
		scanTicks++;
		if (scanTicks >= SCAN_INTERVAL_TICKS) {
			scanTicks = 0;
			scanEntities(client);
		}

		blockScanTicks++;
		if (blockScanTicks >= BLOCK_SCAN_INTERVAL_TICKS) {
			blockScanTicks = 0;
			scanBlocks(client);
		}
	}

	/**
	 * Flips the mode, but suppression forces it off.
	 */
	public static void toggle() {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			setActive(false);
			return;
		}
		setActive(!active);
	}

	/**
	 * Does nothing when the requested state matches the current one, which avoids a needless chunk
	 * rebuild; enabling while suppressed is treated as disabling.
	 */
	public static void setActive(boolean enabled) {
		if (enabled && UraniumFieldClientState.suppressesPowerRendering()) {
			enabled = false;
		}
		// The counters and the heartbeat timer are reset below only on a real change.
		if (active == enabled) {
			return;
		}

		active = enabled;
		scanTicks = 0;
		blockScanTicks = 0;
		nextHeartbeatGameTime = 0L;
		Minecraft client = Minecraft.getInstance();
		if (!enabled) {
			clearGlowing(client);
			BLOCK_MARKERS.clear();
		} else {
			// Blocks are scanned at once so that markers appear before the first 12-tick interval;
			// entities wait for the next 8-tick scan in clientTick.
			scanBlocks(client);
		}
		// Chunks are rebuilt on every change, because shouldHideBlockForXray answers differently
		// depending on active.
		rebuildChunks(client);
	}

    /**
     * Reads as false while suppressed, even if active is still set.
     */
    public static boolean isActive() {
        return active && !UraniumFieldClientState.suppressesPowerRendering();
    }

	public static boolean hasHomelanderVision(LivingEntity entity) {
		return entity != null && entity.hasEffect(ModEffects.HOMELANDER);
	}

	/**
	 * HUD callback that runs every frame; it draws nothing unless the mode is on and the player
	 * has the effect.
	 */
	private static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
		Minecraft client = Minecraft.getInstance();
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			setActive(false);
			return;
		}

		if (!active || client.player == null || !hasHomelanderVision(client.player)) {
			return;
		}

		long time = client.level == null ? 0L : client.level.getGameTime();
		// wave swings between 0 and 1 with the game time, and it drives both the overlay pulse and
		// the vitals pulse.
		float wave = 0.5F + 0.5F * Mth.sin(time * 0.12F);
		// Overlay alpha therefore ranges from 24 to 32 out of 255, packed into the top byte of the
		// ARGB fill colour.
		int overlayAlpha = 24 + Math.round(wave * 8.0F);
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (overlayAlpha << 24) | 0x557F9F);

		int centerX = graphics.guiWidth() / 2;
		int centerY = graphics.guiHeight() / 2;
		// Vitals and heartbeat follow only the entity that findLookTarget picks this frame; with
		// no target, only the tint is drawn.
		LivingEntity target = findLookTarget(client);
		if (target != null) {
			renderTargetVitals(graphics, client, target, centerX, centerY, wave);
			tickHeartbeat(client, target);
		}
	}

	/**
	 * Draws an 82 by 5 pixel health bar 19 pixels below screen centre, with a backing panel, a
	 * pulsing marker to its left and a centred "health / max HP" label.
	 */
	private static void renderTargetVitals(GuiGraphicsExtractor graphics, Minecraft client, LivingEntity target, int centerX, int centerY, float wave) {
		float health = Math.max(0.0F, target.getHealth());
		float maxHealth = Math.max(1.0F, target.getMaxHealth());
		// Health is floored at 0 and max health at 1, so the ratio never divides by zero and stays
		// within 0 to 1.
		float ratio = Mth.clamp(health / maxHealth, 0.0F, 1.0F);
		int width = 82;
		int height = 5;
		int x = centerX - width / 2;
		int y = centerY + 19;
		// The filled width leaves a 1-pixel border on each side; at half health it is round(80 *
		// 0.5) = 40 pixels.
		int fill = Math.round((width - 2) * ratio);
		int pulse = 130 + Math.round(wave * 75.0F);
		// Below 28% of max health the bar is red, below 62% it is amber, and otherwise it is
		// green.
		int healthColor = ratio < 0.28F ? 0xFFE33A36 : ratio < 0.62F ? 0xFFFFC341 : 0xFF72F6A0;

		graphics.fill(x - 2, y - 2, x + width + 2, y + height + 9, 0x8C050A0D);
		graphics.fill(x, y, x + width, y + height, 0xCC111820);
		graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, healthColor);
		// Pulse alpha runs from 130 to 205 as wave goes from 0 to 1.
		graphics.fill(x - 5, y + 1, x - 3, y + 3, (pulse << 24) | 0xFF2748);

		String text = Mth.ceil(health) + " / " + Mth.ceil(maxHealth) + " HP";
		graphics.text(client.font, text, centerX - client.font.width(text) / 2, y + 7, 0xE6D7ECFF, true);
	}

	/**
	 * Plays the warden heartbeat at the player, faster and higher for a healthier target;
	 * nextHeartbeatGameTime limits how often it plays.
	 */
	private static void tickHeartbeat(Minecraft client, LivingEntity target) {
		if (client.level == null || client.player == null) {
			return;
		}

		long now = client.level.getGameTime();
		// Game time is used instead of frame count, so the rate does not depend on frame rate.
		if (now < nextHeartbeatGameTime) {
			return;
		}

		float ratio = Mth.clamp(target.getHealth() / Math.max(1.0F, target.getMaxHealth()), 0.0F, 1.0F);
		// The interval shrinks from 44 ticks at 0 health to 16 ticks at full health; at half
		// health it is round(44 - 14) = 30 ticks.
		int intervalTicks = Math.max(16, Math.round(44.0F - ratio * 28.0F));
		nextHeartbeatGameTime = now + intervalTicks;
		// Pitch runs from 0.68 at 0 health to 1.20 at full health; at half health it is 0.94.
		float pitch = 0.68F + ratio * 0.52F;
		client.level.playLocalSound(client.player.getX(), client.player.getY(), client.player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.52F, pitch, true);
	}

	/**
	 * Casts the player's view ray up to 64 blocks and returns the nearest living entity it hits
	 * before the first colliding block, or null.
	 */
	private static LivingEntity findLookTarget(Minecraft client) {
		if (client.player == null || client.level == null) {
			return null;
		}

		Vec3 start = client.player.getEyePosition();
		Vec3 look = client.player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(XRAY_RANGE));
		BlockHitResult blockHit = client.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
		// If no block is hit, the full 64-block end point caps the search.
		Vec3 blockLocation = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
		double bestDistanceSqr = start.distanceToSqr(blockLocation);
		LivingEntity best = null;
		// The search box sweeps the player's box along the whole ray and adds 1 block of margin,
		// so any entity near the ray is a candidate.
		AABB search = client.player.getBoundingBox().expandTowards(look.scale(XRAY_RANGE)).inflate(1.0D);
		for (Entity entity : client.level.getEntities(EntityTypeTest.forClass(Entity.class), search, candidate -> candidate != client.player && candidate.isAlive() && !candidate.isSpectator())) {
			if (!(entity instanceof LivingEntity living) || ZincEquipmentHandler.isFullContainmentSet(living)) {
				continue;
			}

			// Inflating the entity box by 0.45 makes small or thin entities easier to target.
			Optional<Vec3> clip = living.getBoundingBox().inflate(0.45D).clip(start, end);
			if (clip.isEmpty()) {
				continue;
			}

			double distanceSqr = start.distanceToSqr(clip.get());
			// Candidates at or beyond the current best, which starts at the block hit, are
			// skipped, so a wall or a nearer entity wins.
			if (distanceSqr >= bestDistanceSqr) {
				continue;
			}

			// The line is tested to a point at 55% of the entity's height, the same point the
			// scans use.
			if (isBlockedByZinc(client, start, living.position().add(0.0D, living.getBbHeight() * 0.55D, 0.0D))) {
				continue;
			}

			bestDistanceSqr = distanceSqr;
			best = living;
		}

		return best;
	}

	/**
	 * Tags every visible living entity within 64 blocks as glowing and records its prior glow
	 * state.
	 */
	private static void scanEntities(Minecraft client) {
		// Earlier tags are undone first, so entities that left range or went behind zinc stop
		// glowing, and the isCurrentlyGlowing read below sees the restored state rather than this
		// class's own tag.
		clearGlowing(client);

		AABB area = client.player.getBoundingBox().inflate(XRAY_RANGE);
		Vec3 eye = client.player.getEyePosition();
		for (LivingEntity entity : client.level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area, candidate -> candidate != client.player && candidate.isAlive() && !candidate.isSpectator() && !ZincEquipmentHandler.isFullContainmentSet(candidate) && client.player.distanceToSqr(candidate) <= XRAY_RANGE_SQR)) {
			Vec3 target = entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
			if (isBlockedByZinc(client, eye, target)) {
				continue;
			}

			UUID id = entity.getUUID();
			// putIfAbsent keeps the first recorded state for an entity.
			PREVIOUS_GLOWING.putIfAbsent(id, entity.isCurrentlyGlowing());
			entity.setGlowingTag(true);
			GLOWING.add(id);
		}
	}

	/**
	 * Rebuilds BLOCK_MARKERS from scratch and keeps only the nearest matches.
	 */
	private static void scanBlocks(Minecraft client) {
        BLOCK_MARKERS.clear();

        if (client.player == null || client.level == null) {
			return;
		}

		BlockPos center = client.player.blockPosition();
		Vec3 eye = client.player.getEyePosition();
		List<BlockMarker> found = new ArrayList<>();
		// betweenClosed reuses one mutable position during the loop, which is why immutable() is
		// taken before a position is stored.
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-BLOCK_SCAN_RADIUS, -BLOCK_SCAN_VERTICAL, -BLOCK_SCAN_RADIUS), center.offset(BLOCK_SCAN_RADIUS, BLOCK_SCAN_VERTICAL, BLOCK_SCAN_RADIUS))) {
			// Distance is measured from the eye to the block centre and reused for sorting and
			// alpha.
			double distSqr = pos.distToCenterSqr(eye);
			if (distSqr > XRAY_RANGE_SQR) {
				continue;
			}

			BlockState state = client.level.getBlockState(pos);
			BlockKind kind = blockKind(state);
			// Blocks with no category are skipped before the more costly zinc line walk.
			if (kind == BlockKind.NONE || isBlockedByZinc(client, eye, Vec3.atCenterOf(pos))) {
				continue;
			}

			found.add(new BlockMarker(pos.immutable(), kind, distSqr));
		}

		// Sorting ascending and taking the first 128 keeps the closest blocks when more are found.
		found.sort(Comparator.comparingDouble(BlockMarker::distanceSqr));
		int limit = Math.min(MAX_BLOCK_MARKERS, found.size());
		for (int i = 0; i < limit; i++) {
			BLOCK_MARKERS.add(found.get(i));
		}
	}

	/**
	 * Draws a yellow box and a brighter horizontal band for each living entity that the entity
	 * scan would accept.
	 */
	private static void renderEntityMarkers(PoseStack poseStack, MultiBufferSource bufferSource, Camera camera, Minecraft client) {
		if (client.player == null || client.level == null) {
			return;
		}

		Matrix4f matrix = poseStack.last().pose();
		Vec3 cameraPosition = camera.position();
		VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(XRAY_MOB_TEXTURE));
		AABB area = client.player.getBoundingBox().inflate(XRAY_RANGE);
		Vec3 eye = client.player.getEyePosition();
		long time = client.level.getGameTime();
		// pulse runs from 0.56 to 1.00.
		float pulse = 0.78F + 0.22F * Mth.sin(time * 0.26F);
		for (LivingEntity entity : client.level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area, candidate -> candidate != client.player && candidate.isAlive() && !candidate.isSpectator() && !ZincEquipmentHandler.isFullContainmentSet(candidate) && client.player.distanceToSqr(candidate) <= XRAY_RANGE_SQR)) {
			if (isBlockedByZinc(client, eye, entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D))) {
				continue;
			}

			AABB box = entity.getBoundingBox().inflate(0.10D, 0.12D, 0.10D);
			double distance = Math.sqrt(Math.max(0.01D, client.player.distanceToSqr(entity)));
			// At 32 blocks the clamp gives 1.20 - 0.5 = 0.70, and with pulse 1 the alpha is
			// round(185 * 0.70) = 130; the result is kept between 95 and 210.
			float alphaScale = (float) Mth.clamp(1.20D - distance / XRAY_RANGE, 0.36D, 0.95D) * pulse;
			int alpha = Math.max(95, Math.min(210, Math.round(185.0F * alphaScale)));
			double minX = box.minX - cameraPosition.x;
			double minY = box.minY - cameraPosition.y;
			double minZ = box.minZ - cameraPosition.z;
			double maxX = box.maxX - cameraPosition.x;
			double maxY = box.maxY - cameraPosition.y;
			double maxZ = box.maxZ - cameraPosition.z;
			drawBox(consumer, matrix, minX, minY, minZ, maxX, maxY, maxZ, 0xFF, 0xD6, 0x48, alpha);

			double midY = minY + (maxY - minY) * 0.58D;
			// The band is 35 alpha steps more opaque than the box, capped at 255.
			double coreAlpha = Math.min(255, alpha + 35);
			drawThinBand(consumer, matrix, minX - 0.03D, midY - 0.035D, minZ - 0.03D, maxX + 0.03D, midY + 0.035D, maxZ + 0.03D, 0xFF, 0xEE, 0x96, (int) coreAlpha);
		}
	}

	/**
	 * Emits the four side-face calls of drawBox with no top or bottom, so the band reads as a ring
	 * around the entity.
	 */
	private static void drawThinBand(VertexConsumer consumer, Matrix4f matrix, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int red, int green, int blue, int alpha) {
		face(consumer, matrix, minX, minY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
		face(consumer, matrix, maxX, minY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
		face(consumer, matrix, minX, minY, maxZ, minX, maxY, minZ, red, green, blue, alpha);
		face(consumer, matrix, maxX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
	}

	/**
	 * Draws each stored marker with its category colour and texture, using the distance recorded
	 * at scan time.
	 */
	private static void renderBlockMarkers(PoseStack poseStack, MultiBufferSource bufferSource, Camera camera, Minecraft client) {
		Matrix4f matrix = poseStack.last().pose();
		Vec3 cameraPosition = camera.position();
		long time = client.level == null ? 0L : client.level.getGameTime();
		float pulse = 0.78F + 0.22F * Mth.sin(time * 0.18F);
		Vec3 eye = client.player == null ? Vec3.ZERO : client.player.getEyePosition();
		for (BlockMarker marker : BLOCK_MARKERS) {
			// The zinc check is repeated at draw time because blocks may have changed since the
			// scan, which is up to 12 ticks old.
			if (client.player != null && isBlockedByZinc(client, eye, Vec3.atCenterOf(marker.pos()))) {
				continue;
			}

			// A buffer is requested per marker because the texture depends on the category.
			VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(textureFor(marker.kind())));
			BlockPos pos = marker.pos();
			double distance = Math.sqrt(Math.max(0.01D, marker.distanceSqr()));
			// Ore boxes are grown by 0.08 blocks on each side and other boxes by 0.05.
			float grow = marker.kind() == BlockKind.ORE ? 0.08F : 0.05F;
			// For an ore 16 blocks away the clamp gives 1.15 - 0.25 = 0.90, so with pulse 1 the
			// alpha is round(185 * 0.90) = 167; the result is kept between 82 and 210.
			float alphaScale = (float) Mth.clamp(1.15D - distance / XRAY_RANGE, 0.32D, 0.92D) * pulse;
			int alpha = Math.max(82, Math.min(210, Math.round(marker.kind().alpha * alphaScale)));
			double minX = pos.getX() - cameraPosition.x - grow;
			double minY = pos.getY() - cameraPosition.y - grow;
			double minZ = pos.getZ() - cameraPosition.z - grow;
			double maxX = pos.getX() + 1.0D - cameraPosition.x + grow;
			double maxY = pos.getY() + 1.0D - cameraPosition.y + grow;
			double maxZ = pos.getZ() + 1.0D - cameraPosition.z + grow;
			drawBox(consumer, matrix, minX, minY, minZ, maxX, maxY, maxZ, marker.kind().red, marker.kind().green, marker.kind().blue, alpha);
		}
	}

	/**
	 * Containers get the green texture, danger and signal blocks the red one, and ores the blue
	 * one.
	 */
	private static Identifier textureFor(BlockKind kind) {
		return switch (kind) {
			case CONTAINER -> XRAY_CONTAINER_TEXTURE;
			case DANGER, SIGNAL -> XRAY_RED_TEXTURE;
			default -> XRAY_BLOCK_TEXTURE;
		};
	}

	/**
	 * Coordinates are already relative to the camera; the four face calls pass opposite corner
	 * pairs of the box, then a bottom quad and a top quad follow.
	 */
	private static void drawBox(VertexConsumer consumer, Matrix4f matrix, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int red, int green, int blue, int alpha) {
		face(consumer, matrix, minX, minY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
		face(consumer, matrix, maxX, minY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
		face(consumer, matrix, minX, minY, maxZ, minX, maxY, minZ, red, green, blue, alpha);
		face(consumer, matrix, maxX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
		// The bottom is drawn 20 alpha steps fainter than the rest, but never below 24.
		faceHorizontal(consumer, matrix, minX, minY, minZ, maxX, minY, maxZ, red, green, blue, Math.max(24, alpha - 20));
		faceHorizontal(consumer, matrix, minX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha);
	}

	/**
	 * Emits one quad with corners (x1,y1,z1), (x2,y1,z1), (x2,y2,z2) and (x1,y2,z2), mapping the
	 * texture from 0 to 1 across it.
	 */
	private static void face(VertexConsumer consumer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, int red, int green, int blue, int alpha) {
		vertex(consumer, matrix, x1, y1, z1, 0.0F, 0.0F, red, green, blue, alpha);
		vertex(consumer, matrix, x2, y1, z1, 1.0F, 0.0F, red, green, blue, alpha);
		vertex(consumer, matrix, x2, y2, z2, 1.0F, 1.0F, red, green, blue, alpha);
		vertex(consumer, matrix, x1, y2, z2, 0.0F, 1.0F, red, green, blue, alpha);
	}

	/**
	 * Emits a quad spanning x and z, using y for the first edge and sameY for the second; callers
	 * pass the same height for both.
	 */
	private static void faceHorizontal(VertexConsumer consumer, Matrix4f matrix, double minX, double y, double minZ, double maxX, double sameY, double maxZ, int red, int green, int blue, int alpha) {
		vertex(consumer, matrix, minX, y, minZ, 0.0F, 0.0F, red, green, blue, alpha);
		vertex(consumer, matrix, maxX, y, minZ, 1.0F, 0.0F, red, green, blue, alpha);
		vertex(consumer, matrix, maxX, sameY, maxZ, 1.0F, 1.0F, red, green, blue, alpha);
		vertex(consumer, matrix, minX, sameY, maxZ, 0.0F, 1.0F, red, green, blue, alpha);
	}

	/**
	 * Each vertex gets no overlay, full-bright light and a fixed upward normal, so shading does
	 * not vary with face direction.
	 */
	private static void vertex(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z, float u, float v, int red, int green, int blue, int alpha) {
		consumer.addVertex(matrix, (float) x, (float) y, (float) z)
				.setColor(red, green, blue, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_BRIGHT)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	/**
	 * Restores each tagged entity to its recorded glow state, then empties both maps; without a
	 * level, the maps are simply emptied.
	 */
	private static void clearGlowing(Minecraft client) {
		if (client == null || client.level == null) {
			GLOWING.clear();
			PREVIOUS_GLOWING.clear();
			return;
		}

		if (!GLOWING.isEmpty()) {
			for (UUID id : GLOWING) {
				LivingEntity entity = findLivingById(client, id);
				if (entity != null) {
					// Entities with no recorded state fall back to not glowing.
					entity.setGlowingTag(PREVIOUS_GLOWING.getOrDefault(id, false));
				}
			}
		}
		GLOWING.clear();
		PREVIOUS_GLOWING.clear();
	}

	/**
	 * Linear search by UUID among live entities within 68 blocks of the player; it returns null
	 * when none matches.
	 */
	private static LivingEntity findLivingById(Minecraft client, UUID id) {
		if (client.level == null || client.player == null) {
			return null;
		}

		for (LivingEntity entity : client.level.getEntities(EntityTypeTest.forClass(LivingEntity.class), client.player.getBoundingBox().inflate(XRAY_RANGE + 4.0D), LivingEntity::isAlive)) {
			if (entity.getUUID().equals(id)) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Counts categorised blocks in the player's chunk column and reports the totals in chat, at
	 * most once per cooldown period.
	 */
	public static void scanCurrentChunkWithCooldown(Minecraft client) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			setActive(false);
			return;
		}

		if (client == null || client.player == null || client.level == null || !hasHomelanderVision(client.player)) {
			return;
		}

		long now = client.level.getGameTime();
		// A game time below the last scan time means the clock went backwards, so the cooldown is
		// reset and the scan is allowed.
		if (now < lastChunkScanTick) {
			lastChunkScanTick = -CHUNK_SCAN_COOLDOWN_TICKS;
		}
		// Remaining ticks until the next scan is allowed; 0 or less means the cooldown has passed.
		long remaining = CHUNK_SCAN_COOLDOWN_TICKS - (now - lastChunkScanTick);
		if (remaining > 0L) {
			// Ticks are rounded up to whole seconds with a minimum of 1; 45 ticks left gives (45 +
			// 19) / 20 = 3 seconds.
			long seconds = Math.max(1L, (remaining + 19L) / 20L);
			client.player.sendSystemMessage(Component.translatable("compoundvmod.homelander.xray.scan_cooldown", seconds).withStyle(ChatFormatting.GRAY));
			return;
		}

		lastChunkScanTick = now;
		ChunkScanResult result = scanCurrentChunk(client);
		ChatFormatting color = result.total() > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY;
		client.player.sendSystemMessage(Component.translatable("compoundvmod.homelander.xray.scan_result", result.ores(), result.containers(), result.danger(), result.signals()).withStyle(color));
		client.player.sendSystemMessage(Component.translatable("compoundvmod.homelander.xray.next_scan", CHUNK_SCAN_COOLDOWN_TICKS / 20).withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Checks every position from y -64 to 320 inclusive across the 16 by 16 column, which is
	 * 98,560 block lookups, with no zinc check.
	 */
	private static ChunkScanResult scanCurrentChunk(Minecraft client) {
		BlockPos center = client.player.blockPosition();
		// Shifting right then left by 4 rounds down to the chunk's lowest coordinate, including
		// negatives: x = -5 gives -1 << 4 = -16, so the column covers -16 to -1.
		int minX = (center.getX() >> 4) << 4;
		int minZ = (center.getZ() >> 4) << 4;
		int ores = 0;
		int containers = 0;
		int danger = 0;
		int signals = 0;
		for (int y = -64; y <= 320; y++) {
			for (int x = minX; x < minX + 16; x++) {
				for (int z = minZ; z < minZ + 16; z++) {
					BlockKind kind = blockKind(client.level.getBlockState(new BlockPos(x, y, z)));
					if (kind == BlockKind.ORE) {
						ores++;
					} else if (kind == BlockKind.CONTAINER) {
						containers++;
					} else if (kind == BlockKind.DANGER) {
						danger++;
					} else if (kind == BlockKind.SIGNAL) {
						signals++;
					}
				}
			}
		}
		return new ChunkScanResult(ores, containers, danger, signals);
	}

	// Walks the segment in small steps and reports whether any block along it is zinc.
	private static boolean isBlockedByZinc(Minecraft client, Vec3 start, Vec3 end) {
		// Samples are taken every 0.35 blocks starting one step from start; the last sample may
		// pass end by up to one step.
		Vec3 diff = end.subtract(start);
		double length = diff.length();
		// Segments shorter than 0.25 blocks are treated as clear.
		if (length < 0.25D) {
			return false;
		}

		Vec3 step = diff.normalize().scale(0.35D);
		// A 10-block segment takes ceil(10 / 0.35) = 29 samples; the cap of 160 samples covers the
		// first 56 blocks of a longer segment.
		int steps = Math.min(160, Math.max(1, Mth.ceil(length / 0.35D)));
		BlockPos last = null;
		for (int i = 1; i <= steps; i++) {
			BlockPos pos = BlockPos.containing(start.add(step.scale(i)));
			// Consecutive samples that land in the same block are checked only once.
			if (pos.equals(last)) {
				continue;
			}
			last = pos;
			BlockState state = client.level.getBlockState(pos);
			if (!state.isAir() && isZinc(state)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Answers whether a block should be hidden while the mode is on: true only for common terrain
	 * and never for zinc or for anything that blockKind might mark.
	 */
	public static boolean shouldHideBlockForXray(BlockState state) {
		if (UraniumFieldClientState.suppressesPowerRendering() || !active || state == null || state.isAir()) {
			return false;
		}

		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null) {
			return false;
		}

		// Matching is by substring of the lower-cased registry path.
		String path = id.getPath().toLowerCase();
		if (isZinc(state)) {
			return false;
		}

		// This exclusion runs before the terrain test, so names such as an ore inside deepslate or
		// redstone, which also contain "stone", stay visible.
		if (path.contains("ore") || path.contains("ancient_debris") || path.contains("chest") || path.contains("barrel") || path.contains("shulker") || path.contains("spawner") || path.contains("vault") || path.contains("trial") || path.contains("redstone") || path.contains("torch") || path.contains("lantern") || path.contains("water") || path.contains("lava") || path.contains("glass") || path.contains("portal")) {
			return false;
		}

		// Any remaining path containing one of these terrain words is hidden; for example
		// cobblestone matches "stone".
		return path.contains("stone") || path.contains("deepslate") || path.contains("dirt") || path.contains("grass_block") || path.contains("sand") || path.contains("gravel") || path.contains("granite") || path.contains("diorite") || path.contains("andesite") || path.contains("tuff") || path.contains("calcite") || path.contains("dripstone") || path.contains("clay") || path.contains("mud") || path.contains("terracotta") || path.contains("basalt") || path.contains("blackstone") || path.contains("netherrack") || path.contains("end_stone");
	}

	/**
	 * Asks the level renderer by reflection to rebuild all chunks; if allChanged cannot be found
	 * or invoked, nothing happens.
	 */
	private static void rebuildChunks(Minecraft client) {
		if (client == null || client.levelRenderer == null) {
			return;
		}

		try {
			client.levelRenderer.getClass().getMethod("allChanged").invoke(client.levelRenderer);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * Returns NONE for air, unregistered blocks and unmatched paths; the order of checks decides
	 * names that match several words.
	 */
	private static BlockKind blockKind(BlockState state) {
		if (state == null || state.isAir()) {
			return BlockKind.NONE;
		}

		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null) {
			return BlockKind.NONE;
		}

		String path = id.getPath().toLowerCase();
		// Ore is tested first, so redstone ore counts as ORE and not SIGNAL.
		if (path.contains("ore") || path.contains("ancient_debris")) {
			return BlockKind.ORE;
		}
		if (path.contains("spawner") || path.contains("vault") || path.contains("trial")) {
			return BlockKind.DANGER;
		}
		if (path.contains("chest") || path.contains("barrel") || path.contains("shulker")) {
			return BlockKind.CONTAINER;
		}
		if (path.contains("redstone") || path.contains("torch") || path.contains("lantern")) {
			return BlockKind.SIGNAL;
		}
		if (path.contains("lava")) {
			return BlockKind.DANGER;
		}
		return BlockKind.NONE;
	}

	private static boolean isZinc(BlockState state) {
		return state != null && !state.isAir() && state.is(ModBlockTags.POWER_SUPPRESSING_ZINC);
	}

	/**
	 * Colour and base alpha of each category's markers; NONE is never drawn.
	 */
	private enum BlockKind {
		NONE(0, 0, 0, 0),
		ORE(0x5A, 0xAA, 0xFF, 0xB9),
		CONTAINER(0x5A, 0xFF, 0x82, 0xAF),
		DANGER(0xFF, 0x56, 0x56, 0xB4),
		SIGNAL(0xFF, 0x56, 0x56, 0xAA);

		final int red;
		final int green;
		final int blue;
		final int alpha;

		BlockKind(int red, int green, int blue, int alpha) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
		}
	}

	/**
	 * pos is immutable, and distanceSqr is the eye-to-centre distance at scan time, used for
	 * sorting and fading.
	 */
	private record BlockMarker(BlockPos pos, BlockKind kind, double distanceSqr) {
	}

	/**
	 * Per-category counts from a chunk column scan; total decides the colour of the chat message.
	 */
	private record ChunkScanResult(int ores, int containers, int danger, int signals) {
		int total() {
			return ores + containers + danger + signals;
		}
	}
}
