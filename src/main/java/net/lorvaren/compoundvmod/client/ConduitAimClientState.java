/*
 * Holds the client's Conduit aim state and draws the local shot effects. The local layer is a flag
 * plus the chosen target and hit zone. The remote layer is two per-player maps, one for aiming and
 * one for smoke pulling, filled from sync updates. startAim and endAim toggle the local flag, send
 * a ConduitAimSyncPayload only when the flag actually changes, and request the aim camera.
 * updateTarget and playShotRelease both cast the same crosshair ray, so the chosen target and the
 * drawn impact point agree. Most entry points first check
 * UraniumFieldClientState.suppressesPowerRendering and either do nothing or clear state while it
 * holds.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.aim.AimCamera;
import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimProfile;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.network.ConduitAimSyncPayload;
import net.lorvaren.compoundvmod.particle.ModParticles;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Dwie warstwy stanu celowania Conduita:
 * <ul>
 *   <li><b>lokalny</b> - {@link #aiming} ustawiane przez {@link #startAim(Minecraft)} /
 *       {@link #endAim(Minecraft)}, wraz z celem i strefą trafienia</li>
 *   <li><b>zdalny</b> - mapa UUID -> boolean dla innych graczy, aktualizowana z synchronizacji
 *       (patrz {@link #handPoseActive(UUID, boolean)})</li>
 * </ul>
 */
public final class ConduitAimClientState {

	/**
	 * Zone codes exposed through zone(). zoneOf itself only returns HEAD or BODY, so NONE means
	 * updateTarget found no target or aiming has ended.
	 */
	public static final int ZONE_NONE = 0;
	public static final int ZONE_HEAD = 1;
	public static final int ZONE_BODY = 2;

	/**
	 * RANGE is the ray length for target selection and for the cinder impact point, and BOMB_RANGE
	 * is the ray length for the bomb impact point.
	 */
	private static final double RANGE = 34.0;
	private static final double BOMB_RANGE = 32.0;
	/**
	 * playShotRelease compares the smoke reserve against these costs, and when the reserve falls
	 * short no sound or particles are played.
	 */
	private static final int CLIENT_CINDER_COST = 12;
	private static final int CLIENT_BOMB_COST = 22;
	/**
	 * Karma thresholds paired index by index with both palettes, which also have seven entries;
	 * paletteColor blends between the two palette entries that bracket a karma value.
	 */
	private static final int[] VFX_KARMA_BANDS = {0, 100, 300, 600, 1000, 1500, 2100};
	private static final int[] GOOD_HAND_VFX = {
			0x8C8C95, 0xFFD29A, 0xFFE3B7, 0xFFF0D0, 0xFFF8E7, 0xFFFFFF, 0xFFFBEF
	};
	private static final int[] EVIL_HAND_VFX = {
			0x8C8C95, 0xAA8D86, 0xBC655D, 0xCE433F, 0xE02932, 0xFF1621, 0xB90012
	};

	/**
	 * Raw local flags; aiming() and handPoseActive hide them while suppression holds without
	 * clearing them.
	 */
	private static boolean aiming;
	private static boolean videoAiming;
	/**
	 * -1 means no target; only updateTarget sets a real id, and endAim resets it.
	 */
	private static int targetId = -1;
	private static int zone = ZONE_NONE;

	/**
	 * Only true values are stored, because a false update removes the key, so getOrDefault(false)
	 * is the whole lookup rule.
	 */
	private static final Map<UUID, Boolean> REMOTE_AIMING = new HashMap<>();
	/** Osobna mapa: ściąganie syfa — nie pomieszane z celowaniem. */
	private static final Map<UUID, Boolean> SMOKE_PULLING = new HashMap<>();

	private ConduitAimClientState() {
	}

	// --- publiczny stan celowania ---

	public static boolean aiming() {
		return aiming && !UraniumFieldClientState.suppressesPowerRendering();
	}

	/**
	 * Cinder hit zones apply only to the normal aim, so they are off during video aim or while
	 * neon is active.
	 */
	public static boolean cinderZonesActive() {
		return aiming() && !videoAiming && !NeonClientState.active();
	}

	public static boolean remoteAiming(UUID playerId) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return false;
		}
		return REMOTE_AIMING.getOrDefault(playerId, false);
	}

	public static boolean handPoseActive(UUID playerId, boolean localPlayer) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return false;
		}
		// The pose is raised by aiming or by smoke pulling. For the local player, aiming comes
		// from the local flag, but smoke pulling is still read from the map by UUID.
		return (localPlayer ? aiming : REMOTE_AIMING.getOrDefault(playerId, false))
				|| SMOKE_PULLING.getOrDefault(playerId, false);
	}

	public static void updateRemote(UUID playerId, boolean aiming) {
		// While suppressed the maps are emptied rather than left alone, so no stale pose reappears
		// when suppression ends.
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			REMOTE_AIMING.clear();
			SMOKE_PULLING.clear();
			return;
		}
		if (aiming) {
			REMOTE_AIMING.put(playerId, true);
		} else {
			REMOTE_AIMING.remove(playerId);
		}
	}

	public static void updateSmokePull(UUID playerId, boolean pulling) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			SMOKE_PULLING.clear();
			return;
		}
		if (pulling) {
			SMOKE_PULLING.put(playerId, true);
		} else {
			SMOKE_PULLING.remove(playerId);
		}
	}

	/**
	 * Does nothing without a player or when the server cannot receive the payload; other clients
	 * then never see this player's pose change.
	 */
	private static void broadcastAim(boolean value) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) {
			return;
		}
		if (ClientPlayNetworking.canSend(ConduitAimSyncPayload.TYPE)) {
			ClientPlayNetworking.send(new ConduitAimSyncPayload(client.player.getUUID(), value));
		}
	}

	public static int targetId() {
		return targetId;
	}

	public static int zone() {
		return zone;
	}

	/** Wejście w celowanie. */
	public static void startAim(Minecraft client) {
		startAim(client, false);
	}

	public static void startVideoAim(Minecraft client) {
		startAim(client, true);
	}

	/**
	 * Under suppression this becomes endAim, which still sends a false update if the flag was set.
	 */
	private static void startAim(Minecraft client, boolean video) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			endAim(client);
			return;
		}
		// Sending only on the false-to-true transition means repeated calls while already aiming
		// send nothing.
		if (!aiming) {
			broadcastAim(true);
		}
		aiming = true;
		videoAiming = video;
		boolean neon = NeonClientState.active();
		// The camera request runs on every call, so switching between normal and video aim or
		// toggling neon re-requests the distance: 40 with neon, 34 without.
		AimCamera.request(AimProfile.CONDUIT, AimSource.LEFT_PALM, neon ? 40.0 : 34.0);
	}

	/** Wyjście z celowania. */
	public static void endAim(Minecraft client) {
		if (aiming) {
			broadcastAim(false);
		}
		// Resets are unconditional, so calling endAim when not aiming is harmless and just clears
		// the fields.
		aiming = false;
		videoAiming = false;
		targetId = -1;
		zone = ZONE_NONE;
	}

	/**
	 * Wyznacza cel i strefę. Cel = najbliższa {@link LivingEntity} na promieniu celownika;
	 * strefa z Y trafienia (głowa = najwyższe ~22% bounding-boxa).
	 */
	public static void updateTarget(Minecraft client) {
		// Clearing first means every early return below leaves no target and ZONE_NONE.
		targetId = -1;
		zone = ZONE_NONE;
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return;
		}
		Player player = client.player;
		if (player == null || client.level == null) {
			return;
		}
		AimFrame.Ray ray = crosshairRay(client);
		Vec3 start = ray.origin();
		Vec3 look = ray.direction();
		Vec3 end = start.add(look.scale(RANGE));

		BlockHitResult blockHit = client.level.clip(
				new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// bestSqr starts at the distance to the first solid block, so an entity can only win if
		// its entry point is nearer than that block.
		Vec3 limit = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
		double bestSqr = start.distanceToSqr(limit);
		Entity best = null;
		Vec3 bestLoc = null;

		// The search box spans the ray inflated by 1, but each candidate must still be hit by the
		// ray on its 0.45-inflated box, which makes targeting forgiving near edges.
		AABB search = new AABB(start, limit).inflate(1.0);
		for (Entity e : client.level.getEntities(player, search,
				candidate -> candidate instanceof LivingEntity && candidate != player
						&& candidate.isAlive() && !candidate.isInvisible())) {
			Optional<Vec3> clip = e.getBoundingBox().inflate(0.45).clip(start, end);
			if (clip.isPresent()) {
				double sqr = start.distanceToSqr(clip.get());
				if (sqr < bestSqr) {
					bestSqr = sqr;
					best = e;
					bestLoc = e.getBoundingBox().clip(start, end).orElse(clip.get());
				}
			}
		}
		if (best != null) {
			targetId = best.getId();
			// The zone is computed from the entry point on the real box, or on the inflated box
			// when the ray misses it, so zoneOf clamps its fraction to 0..1.
			zone = zoneOf(best, bestLoc);
		}
	}

	/**
	 * Kliencki dźwięk i VFX wystrzału: tylko gdy węzeł drzewka umiejętności jest odblokowany,
	 * nie trwa cooldown i wystarcza syfu (stan z {@link ConduitClientState}). Zwraca, czy
	 * wystrzał został zagrany.
	 */
	public static boolean playShotRelease(Minecraft client, boolean bomb) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return false;
		}
		Player player = client.player;
		if (player == null || client.level == null) {
			return false;
		}
		// Each shot type checks its own skill node and cooldown against the shared smoke reserve.
		// With a reserve of 15, a cinder shot (cost 12) passes and a bomb (cost 22) is refused.
		// Only a locked node shows a message; cooldown or low smoke fail silently.
		if (bomb) {
			if (!SkillTreeClientState.hasNode("conduit.bomb_shot")) {
				showSkillTreeLocked("conduit.bomb_shot");
				return false;
			}
			if (ConduitClientState.bombCooldownTicks() > 0 || ConduitClientState.smokeReserve() < CLIENT_BOMB_COST) {
				return false;
			}
		} else {
			if (!SkillTreeClientState.hasNode("conduit.cinder_shot")) {
				showSkillTreeLocked("conduit.cinder_shot");
				return false;
			}
			if (ConduitClientState.shotCooldownTicks() > 0 || ConduitClientState.smokeReserve() < CLIENT_CINDER_COST) {
				return false;
			}
		}
		int karma = ConduitClientState.karma();
		Vec3 hand = aimHand(player);
		// The impact point comes from the crosshair ray, but the trail starts at the estimated
		// palm, so the beam runs from hand to crosshair hit.
		Vec3 impact = localAimImpact(client, bomb ? BOMB_RANGE : RANGE);
		playLocalShotReleaseSound(client, player, karma, bomb);
		spawnReleaseTrail(client, hand, impact, karma, bomb);
		spawnReleaseImpact(client, impact, karma, bomb);
		return true;
	}

	private static void showSkillTreeLocked(String nodeId) {
		// Title and message are translation keys built from the node id, for example
		// compoundvmod.skill.conduit.bomb_shot.title.
		Component name = Component.translatable("compoundvmod.skill." + nodeId + ".title");
		Minecraft.getInstance().gui.hud.setOverlayMessage(
				Component.translatable("compoundvmod.skill_tree.ability_locked", name)
						.withStyle(ChatFormatting.GRAY), false);
	}

	private static void playLocalShotReleaseSound(Minecraft client, Player player, int karma, boolean bomb) {
		// A cinder shot plays only the siphon sound at a fixed volume of 0.78 and pitch of 0.92,
		// then returns.
		if (!bomb) {
			client.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
					ModSounds.CONDUIT_BAD_SMOKE_SIPHON, SoundSource.PLAYERS,
					0.78F, 0.92F, false);
			return;
		}

		float volume = bomb ? 1.05F : 0.78F;
		float pitch = karma < 0 ? (bomb ? 0.82F : 0.92F) : (bomb ? 1.0F : 1.12F);
		client.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
				karma < 0 ? ModSounds.CONDUIT_BAD_BOMB_SHOT_RELEASE : ModSounds.CONDUIT_GOOD_BOMB_SHOT_RELEASE,
				SoundSource.PLAYERS, volume, pitch, false);
		// With negative karma a quieter siphon is layered on. At volume 1.05 and pitch 0.82 it
		// plays at 0.441 volume and max(0.55, 0.7216) = 0.7216 pitch.
		if (karma < 0) {
			client.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
					ModSounds.CONDUIT_BAD_SMOKE_SIPHON, SoundSource.PLAYERS,
					volume * 0.42F, Math.max(0.55F, pitch * 0.88F), false);
		}
	}

	/** Dym i żar ściągane do dłoni co tick celowania. */
	public static void tickAimVisuals(Minecraft client) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return;
		}
		Player player = client.player;
		if (player == null || client.level == null) {
			return;
		}
		Vec3 hand = aimHand(player);
		int karma = ConduitClientState.karma();
		int tintColor = karmaVfxColor(karma);
		DustParticleOptions tint = new DustParticleOptions(tintColor, 0.68F);
		RandomSource random = client.level.getRandom();
		// Three particles spawn in a ±0.6 cube around the hand, each moving at 0.18 of its offset
		// back toward the hand so it drifts inward. Only the first also gets tinted dust and, with
		// nonzero karma, embers.
		for (int i = 0; i < 3; i++) {
			double ox = (random.nextDouble() - 0.5) * 1.2;
			double oy = (random.nextDouble() - 0.5) * 1.2;
			double oz = (random.nextDouble() - 0.5) * 1.2;
			Vec3 spawn = hand.add(ox, oy, oz);
			Vec3 inward = hand.subtract(spawn).scale(0.18);
			client.level.addParticle(ParticleTypes.SMOKE, spawn.x, spawn.y, spawn.z, inward.x, inward.y, inward.z);
			if (i == 0) {
				client.level.addParticle(tint, spawn.x, spawn.y, spawn.z, inward.x, inward.y, inward.z);
			}
			// The even-tick test halves the ember rate.
			if (karma != 0 && i == 0 && (player.tickCount & 1) == 0) {
				client.level.addParticle(ModParticles.CONDUIT_HAND_EMBER, spawn.x, spawn.y, spawn.z,
						inward.x * 0.65, inward.y * 0.65, inward.z * 0.65);
				ParticleOptions variant = karmaEmberVariant(karma);
				if (variant != null) {
					client.level.addParticle(variant, spawn.x, spawn.y, spawn.z,
							inward.x * 0.55, inward.y * 0.55, inward.z * 0.55);
				}
			}
		}
		// A motionless dust particle marks the hand itself each tick.
		client.level.addParticle(new DustParticleOptions(tintColor, 0.54F), hand.x, hand.y, hand.z, 0.0, 0.0, 0.0);
	}

	/** Celowanie wideo: kolorowy pył i iskry elektryczne przy dłoni. */
	public static void tickVideoAimVisuals(Minecraft client) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return;
		}
		Player player = client.player;
		if (player == null || client.level == null) {
			return;
		}
		Vec3 hand = aimHand(player);
		boolean infamous = ConduitClientState.karma() < 0;
		// Video aim colours depend only on the karma sign, not on the karma palette.
		DustParticleOptions tint = new DustParticleOptions(infamous ? 0xE72C55 : 0x63CFFF, 0.62F);
		RandomSource random = client.level.getRandom();
		for (int i = 0; i < 3; i++) {
			double ox = (random.nextDouble() - 0.5) * 1.1;
			double oy = (random.nextDouble() - 0.5) * 1.1;
			double oz = (random.nextDouble() - 0.5) * 1.1;
			Vec3 spawn = hand.add(ox, oy, oz);
			Vec3 inward = hand.subtract(spawn).scale(0.22);
			client.level.addParticle(tint, spawn.x, spawn.y, spawn.z, inward.x, inward.y, inward.z);
			if (i == 0) {
				client.level.addParticle(ParticleTypes.ELECTRIC_SPARK, spawn.x, spawn.y, spawn.z,
						inward.x * 0.8, inward.y * 0.8, inward.z * 0.8);
			}
		}
		client.level.addParticle(new DustParticleOptions(infamous ? 0xFF6A7E : 0xCFF4FF, 0.5F), hand.x, hand.y, hand.z,
				0.0, 0.0, 0.0);
	}

	/** Przybliżona pozycja lewej dłoni: przed oczami, w lewo i nieco niżej. */
	private static Vec3 aimHand(Player player) {
		Vec3 eye = player.getEyePosition(1.0F);
		Vec3 look = player.getViewVector(1.0F);
		Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
		right = right.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
		return eye.add(look.scale(0.55)).add(right.scale(-0.42)).add(0.0, -0.30, 0.0);
	}

	/** Promień celownika — wspólny dla wyboru celu i wystrzału. */
	private static AimFrame.Ray crosshairRay(Minecraft client) {
		// The camera ray uses the aim camera's lateral and vertical offsets. Its origin is then
		// passed through AimFrame.safePivot with the level, player and eye, while the direction is
		// kept.
		Player player = client.player;
		Vec3 eye = player.getEyePosition(1.0F);
		AimFrame.Ray raw = AimFrame.cameraRay(eye, player.getViewVector(1.0F), player.getYRot(),
				AimCamera.lateral(), AimCamera.vertical());
		return new AimFrame.Ray(AimFrame.safePivot(client.level, player, eye, raw.origin()), raw.direction());
	}

	/** Kliencki punkt trafienia celownika (bloki + istoty). */
	private static Vec3 localAimImpact(Minecraft client, double range) {
		Player player = client.player;
		AimFrame.Ray ray = crosshairRay(client);
		Vec3 start = ray.origin();
		Vec3 look = ray.direction();
		Vec3 end = start.add(look.scale(range));

		BlockHitResult blockHit = client.level.clip(
				new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		Vec3 limit = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
		double bestSqr = start.distanceToSqr(limit);
		Vec3 bestLoc = limit;
		AABB search = new AABB(start, limit).inflate(1.0);
		for (Entity e : client.level.getEntities(player, search,
				candidate -> candidate instanceof LivingEntity && candidate != player
						&& candidate.isAlive() && !candidate.isInvisible())) {
			Optional<Vec3> clip = e.getBoundingBox().inflate(0.45).clip(start, end);
			if (clip.isPresent()) {
				double sqr = start.distanceToSqr(clip.get());
				if (sqr < bestSqr) {
					bestSqr = sqr;
					bestLoc = clip.get();
				}
			}
		}
		return bestLoc;
	}

	private static void spawnReleaseTrail(Minecraft client, Vec3 start, Vec3 end, int karma, boolean bomb) {
		Vec3 beam = end.subtract(start);
		double length = beam.length();
		// Skipping very short beams avoids dividing by a near-zero length when building dir.
		if (length < 0.1) {
			return;
		}
		Vec3 dir = beam.scale(1.0 / length);
		int tintColor = karmaVfxColor(karma);
		DustParticleOptions tint = new DustParticleOptions(tintColor, bomb ? 0.86F : 0.72F);
		ParticleOptions variant = karmaEmberVariant(karma);
		// The point count is the beam length divided by a step of 0.72 for a bomb or 0.55 for a
		// cinder shot, floored at 7 and capped at 24 or 32. A 20-block cinder beam gives 36,
		// capped to 32, so 33 positions are drawn. A 3-block bomb beam gives 4, raised to 7.
		int points = Math.min(bomb ? 24 : 32, Math.max(7, (int) (length / (bomb ? 0.72 : 0.55))));
		RandomSource random = client.level.getRandom();
		for (int i = 0; i <= points; i++) {
			double t = (double) i / points;
			Vec3 point = start.add(beam.scale(t));
			// Dust goes on every second point, smoke on every third, and embers on every fourth
			// when karma is nonzero, so particle density scales with the point count.
			if (i % 2 == 0) {
				client.level.addParticle(tint, point.x, point.y, point.z, dir.x * 0.02, dir.y * 0.02, dir.z * 0.02);
			}
			if (i % 3 == 0) {
				client.level.addParticle(ModParticles.CONDUIT_SMOKE, point.x, point.y, point.z,
						dir.x * 0.06, dir.y * 0.06, dir.z * 0.06);
			}
			if (karma != 0 && i % 4 == 0) {
				double jitter = bomb ? 0.025 : 0.014;
				client.level.addParticle(ModParticles.CONDUIT_EMBER,
						point.x + (random.nextDouble() - 0.5) * jitter,
						point.y + (random.nextDouble() - 0.5) * jitter,
						point.z + (random.nextDouble() - 0.5) * jitter,
						dir.x * 0.05, dir.y * 0.05, dir.z * 0.05);
				if (variant != null) {
					client.level.addParticle(variant, point.x, point.y, point.z,
							dir.x * 0.04, dir.y * 0.04, dir.z * 0.04);
				}
			}
		}
	}

	private static void spawnReleaseImpact(Minecraft client, Vec3 impact, int karma, boolean bomb) {
		int tintColor = karmaVfxColor(karma);
		DustParticleOptions tint = new DustParticleOptions(tintColor, bomb ? 0.95F : 0.72F);
		ParticleOptions variant = karmaEmberVariant(karma);
		RandomSource random = client.level.getRandom();
		// A bomb bursts 8 smoke and 8 embers over a wider spread, while a cinder shot uses 3 of
		// each. The rank variant goes on even-indexed embers, and a bomb adds one flame.
		int smoke = bomb ? 8 : 3;
		int embers = bomb ? 8 : 3;
		for (int i = 0; i < smoke; i++) {
			double ox = (random.nextDouble() - 0.5) * (bomb ? 0.34 : 0.14);
			double oy = (random.nextDouble() - 0.5) * (bomb ? 0.24 : 0.10);
			double oz = (random.nextDouble() - 0.5) * (bomb ? 0.34 : 0.14);
			client.level.addParticle(ModParticles.CONDUIT_SMOKE, impact.x + ox, impact.y + oy, impact.z + oz,
					ox * 0.04, 0.018 + Math.abs(oy) * 0.02, oz * 0.04);
		}
		for (int i = 0; i < embers; i++) {
			double ox = (random.nextDouble() - 0.5) * (bomb ? 0.28 : 0.12);
			double oy = (random.nextDouble() - 0.5) * (bomb ? 0.20 : 0.08);
			double oz = (random.nextDouble() - 0.5) * (bomb ? 0.28 : 0.12);
			client.level.addParticle(ModParticles.CONDUIT_EMBER, impact.x + ox, impact.y + oy, impact.z + oz,
					ox * 0.04, 0.025, oz * 0.04);
			if (variant != null && (i % 2 == 0)) {
				client.level.addParticle(variant, impact.x + ox, impact.y + oy, impact.z + oz,
						ox * 0.035, 0.020, oz * 0.035);
			}
		}
		client.level.addParticle(tint, impact.x, impact.y, impact.z, 0.0, 0.0, 0.0);
		if (bomb) {
			client.level.addParticle(ParticleTypes.FLAME,
					impact.x, impact.y, impact.z, 0.0, 0.03, 0.0);
		}
	}

	/**
	 * Returns null below tier 3 or for a neutral rank, and every caller checks for null before
	 * spawning.
	 */
	private static ParticleOptions karmaEmberVariant(int karma) {
		KarmaRank rank = KarmaRank.of(karma);
		if (rank.tier() < 3 || rank.isNeutral()) {
			return null;
		}
		return rank.isGood()
				? ModParticles.CONDUIT_HERO_EMBER
				: ModParticles.CONDUIT_INFAMOUS_EMBER;
	}

	private static int karmaVfxColor(int karma) {
		// Karma is capped at 2100, the top band. Zero karma, and also Integer.MIN_VALUE (whose
		// Math.abs stays negative), returns the neutral colour, which is also the first entry of
		// both palettes.
		int abs = Math.min(2100, Math.abs(karma));
		if (abs <= 0) {
			return 0x8C8C95;
		}
		return paletteColor(karma > 0 ? GOOD_HAND_VFX : EVIL_HAND_VFX, abs);
	}

	/**
	 * Finds the first band whose upper bound covers the value, then eases the fraction through it.
	 * Karma 150 lies in band 100..300, so t = 0.25, smoothStep gives 0.15625, and the colour sits
	 * that far from palette[1] toward palette[2].
	 */
	private static int paletteColor(int[] palette, int absKarma) {
		int clamped = Math.max(0, Math.min(2100, absKarma));
		for (int i = 1; i < VFX_KARMA_BANDS.length; i++) {
			int low = VFX_KARMA_BANDS[i - 1];
			int high = VFX_KARMA_BANDS[i];
			if (clamped <= high) {
				float t = (float) (clamped - low) / Math.max(1, high - low);
				return mixRgb(palette[i - 1], palette[i], smoothStep(t));
			}
		}
		return palette[palette.length - 1];
	}

	/**
	 * Computes 3t² − 2t³, so blends change slowly near band edges and quickly in the middle.
	 */
	private static float smoothStep(float t) {
		float clamped = Math.max(0.0F, Math.min(1.0F, t));
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Blends each 8-bit channel linearly and repacks only the low 24 bits, so the result carries
	 * no alpha.
	 */
	private static int mixRgb(int from, int to, float t) {
		float c = Math.max(0.0F, Math.min(1.0F, t));
		int fr = (from >> 16) & 0xFF;
		int fg = (from >> 8) & 0xFF;
		int fb = from & 0xFF;
		int tr = (to >> 16) & 0xFF;
		int tg = (to >> 8) & 0xFF;
		int tb = to & 0xFF;
		int r = Math.round(fr + (tr - fr) * c);
		int g = Math.round(fg + (tg - fg) * c);
		int b = Math.round(fb + (tb - fb) * c);
		return (r << 16) | (g << 8) | b;
	}

	/** Czysta geometria: najwyższe ~22% bounding-boxa = headshot, reszta = body-shot. */
	public static int zoneOf(Entity target, Vec3 hitLoc) {
		AABB box = target.getBoundingBox();
		double height = box.maxY - box.minY;
		if (height <= 1.0e-4 || hitLoc == null) {
			return ZONE_BODY;
		}
		double frac = Math.max(0.0, Math.min(1.0, (hitLoc.y - box.minY) / height));
		return frac >= 0.78 ? ZONE_HEAD : ZONE_BODY;
	}
}
