/*
 * Server-side driver of the optional limb system for a fixed set of vanilla humanoid types.
 * applyHit resolves a hit to a region, accumulates damage into the LimbState attachment, adjusts a
 * movement-speed modifier and pushes masks to clients. Callbacks set up in register reapply the
 * modifier when entities load or players join, change level or respawn. LOADED_AFFECTED is the
 * shared set of loaded entities with limb state, which the tick handler restores once the config
 * turns the feature off.
 */
package net.lorvaren.compoundvmod.limb;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class LimbSystem {
	/**
	 * One fixed modifier id lets applyMobility replace the modifier rather than stack it.
	 */
	private static final Identifier MOBILITY = Identifier.fromNamespaceAndPath("compoundvmod", "limb_mobility");
	/**
	 * Entities are added on a state change or on load, and removed on unload, on restore and at
	 * server stop.
	 */
	private static final Set<LivingEntity> LOADED_AFFECTED = new HashSet<>();
	private static final Set<String> HUMANOIDS = Set.of(
			"player", "zombie", "zombie_villager", "husk", "drowned", "skeleton", "stray",
			"bogged", "wither_skeleton", "piglin", "piglin_brute", "zombified_piglin", "giant"
	);

	private LimbSystem() {
	}

	/**
	 * Only the minecraft namespace matches, so modded entities with the same paths are
	 * unsupported; a null type returns false.
	 */
	public static boolean supports(Identifier type) {
		return type != null && "minecraft".equals(type.getNamespace()) && HUMANOIDS.contains(type.getPath());
	}

	public static boolean supports(LivingEntity entity) {
		return entity != null && supports(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
	}

	public static LimbState state(LivingEntity entity) {
		LimbState value = entity.getAttached(LimbAttachments.STATE);
		return value == null ? LimbState.INTACT : value;
	}

	/**
	 * Every limb counts as usable while the feature is off or the entity type is unsupported.
	 */
	public static boolean isUsable(LivingEntity entity, LimbRegion region) {
		return !ModConfig.get().experimentalLimbSystem() || !supports(entity)
				|| state(entity).condition(region) == LimbState.Condition.NORMAL;
	}

	public static boolean hasFunctionalArm(LivingEntity entity) {
		return isUsable(entity, LimbRegion.LEFT_ARM) || isUsable(entity, LimbRegion.RIGHT_ARM);
	}

	/**
	 * A pure computation: when disabled, unsupported, or given a non-finite or non-positive max
	 * health, it returns before unchanged; otherwise LimbTuning scales the damage and thresholds
	 * from max health.
	 */
	public static LimbState accumulate(
			LimbState before,
			LimbRegion region,
			LimbHitContext hit,
			float maxHealth,
			boolean enabled,
			boolean supported
	) {
		if (!enabled || !supported || !Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
			return before;
		}
		return before.add(region, LimbTuning.structuralDamage(hit, maxHealth),
				LimbTuning.disabledAt(maxHealth), LimbTuning.detachedAt(maxHealth));
	}

	public static void applyHit(LivingEntity entity, LimbHitContext hit) {
		// Non-finite hit coordinates are rejected before the rotation math in LimbRegionResolver.
		if (entity == null || entity.level().isClientSide() || !ModConfig.get().experimentalLimbSystem()
				|| !supports(entity) || !entity.isAlive() || entity.isSpectator()
				|| !Double.isFinite(hit.hitPosition().x)
				|| !Double.isFinite(hit.hitPosition().y)
				|| !Double.isFinite(hit.hitPosition().z)) {
			return;
		}

		LimbRegionResolver.Resolved resolved = LimbRegionResolver.resolve(entity, hit.hitPosition());
		LimbState before = state(entity);
		LimbState after = accumulate(before, resolved.region(), hit, entity.getMaxHealth(), true, true);
		// Damage-only changes are stored, but while the masks stay the same they skip the mobility
		// update and the sync, since clients receive only masks.
		if (!after.equals(before)) {
			entity.setAttached(LimbAttachments.STATE, after);
			LOADED_AFFECTED.add(entity);
			if (!before.samePresentation(after)) {
				applyMobility(entity, after);
				sync(entity);
			}
		}

		// The debug flag is a JVM system property read on every hit.
		if (Boolean.getBoolean("compoundvmod.debugLimbs")) {
			CompoundvMod.LOGGER.info("[limbs] power={} entity={} worldHit={} localHit={} normalizedHeight={} region={} damageAdded={} accumulated={} state={} -> {}",
					hit.sourcePower(), BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
					hit.hitPosition(), resolved.localHit(), resolved.normalizedHeight(), resolved.region(),
					after.damage(resolved.region()) - before.damage(resolved.region()),
					after.damage(resolved.region()), before.condition(resolved.region()), after.condition(resolved.region()));
		}
	}

	/**
	 * Removes the attachment, recomputes mobility for an intact state and sends the resulting
	 * masks to observers.
	 */
	public static void restore(LivingEntity entity) {
		if (entity.level().isClientSide()) {
			return;
		}
		entity.removeAttached(LimbAttachments.STATE);
		applyMobility(entity, LimbState.INTACT);
		LOADED_AFFECTED.remove(entity);
		sync(entity);
	}

	/**
	 * Removing first keeps at most one modifier; ADD_MULTIPLIED_TOTAL scales the final speed by 1
	 * + penalty, so -0.3 leaves 70%.
	 */
	private static void applyMobility(LivingEntity entity, LimbState state) {
		AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) {
			return;
		}

		// The modifier is derived state and is recomputed from the authoritative limb map.
		speed.removeModifier(MOBILITY);
		double penalty = LimbTuning.movementPenalty(state);
		if (penalty != 0.0) {
			speed.addOrUpdateTransientModifier(new AttributeModifier(
					MOBILITY, penalty, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	/**
	 * Players tracking the entity get the masks, and a player entity is also sent its own.
	 */
	private static void sync(LivingEntity entity) {
		for (ServerPlayer observer : PlayerLookup.tracking(entity)) {
			send(entity, observer);
		}
		if (entity instanceof ServerPlayer owner) {
			send(entity, owner);
		}
	}

	private static void send(LivingEntity entity, ServerPlayer observer) {
		if (!ServerPlayNetworking.canSend(observer, LimbSyncPayload.TYPE)) {
			return;
		}
		// While the feature is off or the type is unsupported, zero masks are sent so clients show
		// intact limbs.
		LimbState state = ModConfig.get().experimentalLimbSystem() && supports(entity) ? state(entity) : LimbState.INTACT;
		ServerPlayNetworking.send(observer, new LimbSyncPayload(entity.getId(), entity.getUUID(), state.disabledMask(), state.detachedMask()));
	}

	/**
	 * Entities without an attachment are skipped. A stored state is reapplied if the feature is on
	 * and the type is supported, and wiped otherwise.
	 */
	private static void loaded(LivingEntity entity) {
		if (entity.getAttached(LimbAttachments.STATE) == null) {
			return;
		}
		if (ModConfig.get().experimentalLimbSystem() && supports(entity)) {
			LOADED_AFFECTED.add(entity);
			applyMobility(entity, state(entity));
		} else {
			restore(entity);
		}
	}

	public static void register() {
		// Runs first so the attachment type exists before any load callback reads it.
		LimbAttachments.register();

		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			if (entity instanceof LivingEntity living) {
				loaded(living);
			}
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> LOADED_AFFECTED.remove(entity));
		EntityTrackingEvents.START_TRACKING.register((entity, observer) -> {
			if (entity instanceof LivingEntity living) {
				send(living, observer);
			}
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			loaded(handler.getPlayer());
			send(handler.getPlayer(), handler.getPlayer());
		});
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			loaded(player);
			sync(player);
		});
		// When alive is false the new body starts intact; otherwise its state is reapplied and
		// synced.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldBody, newBody, alive) -> {
			if (!alive) {
				restore(newBody);
			} else {
				loaded(newBody);
				sync(newBody);
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (!ModConfig.get().experimentalLimbSystem() && !LOADED_AFFECTED.isEmpty()) {
				// Iterates over a copy because restore removes entries from the set being looped
				// over.
				for (LivingEntity entity : Set.copyOf(LOADED_AFFECTED)) {
					restore(entity);
				}
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> LOADED_AFFECTED.clear());
	}
}
