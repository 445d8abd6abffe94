/*
 * Keeps a per-player momentum pool on the server. Physical damage the player takes fills it, and
 * three actions spend it: a targeted punch, a radial shockwave and a forward vault. register hooks
 * the level tick, disconnect, respawn and damage events. The damage hook feeds
 * recordPhysicalImpact, and the tick hook counts down cooldowns, decays momentum and pushes state
 * to the client. handleAction dispatches action codes to the three abilities. All state sits in
 * static UUID-keyed maps shared by these paths, and progression nodes change gains, damage, decay
 * delay and cooldowns.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.KineticSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KineticPowerHandler {
    /**
     * setMomentum keeps momentum within 0..MAX_MOMENTUM. Each COST_ value is the minimum stored
     * amount an action needs. Punch and shockwave then drain up to their MAX_RELEASE, while vault
     * drains exactly its cost.
     */
    public static final int MAX_MOMENTUM = 100;
    public static final int COST_PUNCH = 20;
    public static final int COST_SHOCKWAVE = 45;
    public static final int COST_VAULT = 15;
    private static final int PUNCH_MAX_RELEASE = 35;
    private static final int SHOCKWAVE_MAX_RELEASE = 70;
    /**
     * Cooldowns and the decay delay are counted in server ticks; tickLevel lowers each by one per
     * level tick that the player is in.
     */
    private static final int PUNCH_COOLDOWN = 40;
    private static final int SHOCKWAVE_COOLDOWN = 200;
    private static final int VAULT_COOLDOWN = 80;
    private static final int BASE_DECAY_DELAY = 240;
    private static final double PUNCH_RANGE = 5.5;
    private static final double SHOCKWAVE_RANGE = 6.5;
    private static final DustParticleOptions MOMENTUM_PARTICLE = new DustParticleOptions(0xD88935, 0.95F);
    private static final DustParticleOptions HOT_MOMENTUM_PARTICLE = new DustParticleOptions(0xFFC46B, 0.70F);
    /**
     * A missing entry reads as zero everywhere through getOrDefault. tickDown removes cooldown
     * entries instead of storing zero.
     */
    private static final Map<UUID, Integer> MOMENTUM = new HashMap<>();
    private static final Map<UUID, Integer> DECAY_DELAYS = new HashMap<>();
    private static final Map<UUID, Integer> PUNCH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SHOCKWAVE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> VAULT_COOLDOWNS = new HashMap<>();
    /**
     * hasPower gates every feature on powerEffect. If radioactiveEffect is null, isRadioactive
     * never matches.
     */
    private static Holder<MobEffect> powerEffect;
    private static Holder<MobEffect> radioactiveEffect;
    private static boolean registered;

    private KineticPowerHandler() {}

    /**
     * The effects are reassigned on every call, but the listeners are attached only on the first
     * call. Later calls therefore swap effects without registering duplicate handlers. A null
     * power effect throws.
     */
    public static synchronized void register(Holder<MobEffect> effect, Holder<MobEffect> radiationEffect) {
        powerEffect = Objects.requireNonNull(effect, "effect");
        radioactiveEffect = radiationEffect;
        if (registered)
            return;
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(KineticPowerHandler::tickLevel);
        // Disconnect and respawn wipe stored state, so momentum and cooldowns do not survive
        // either. On respawn both the old and the new player objects are cleared.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
        // The callback always returns true, so it only observes damage and never cancels it.
        // Suppressed players gain nothing from hits.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player && amount > 0 && hasPower(player)
                    && !PowerSuppressionHandler.isSuppressed(player) && isPhysical(source))
                recordPhysicalImpact(player, amount);
            return true;
        });
    }

    public static void register(Holder<MobEffect> effect) { register(effect, null); }

    /**
     * 0 is punch, 1 is shockwave and 2 is vault; any other code is ignored.
     */
    public static void handleAction(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> impactPunch(player);
            case 1 -> shockwave(player);
            case 2 -> vault(player);
            default -> {}
        }
    }

    /**
     * Example: 8 damage without braced_body gives round(8 × 2.30) = 18. With braced_body it gives
     * round(22.0) = 22, and return_force then adds 4 for 26, capped at 28. Any positive hit grants
     * at least 1 momentum. The total is still clamped to 100, and every gain restarts the decay
     * delay.
     */
    public static void recordPhysicalImpact(ServerPlayer player, float incomingDamage) {
        if (!hasPower(player) || incomingDamage <= 0)
            return;
        float gainScale = node(player, "kinetic.braced_body") ? 2.75F : 2.30F;
        int gain = Math.max(1, Math.min(24, Math.round(incomingDamage * gainScale)));
        if (node(player, "kinetic.return_force") && incomingDamage >= 6)
            gain = Math.min(28, gain + 4);
        setMomentum(player, momentum(player) + gain);
        DECAY_DELAYS.put(player.getUUID(), decayDelay(player));
        sync(player);
    }

    /**
     * Checks run in this order: usable, node unlocked, off cooldown. canUse fails silently, while
     * the other two show their own overlay. Momentum and target are checked before spending, so a
     * miss costs nothing and starts no cooldown.
     */
    public static void impactPunch(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "kinetic.impact_reservoir")
                || !ready(player, PUNCH_COOLDOWNS, "compoundvmod.kinetic.punch.cooldown"))
            return;
        int stored = momentum(player);
        if (stored < COST_PUNCH) {
            needMomentum(player, COST_PUNCH);
            return;
        }
        LivingEntity target = lookedAtTarget(player, PUNCH_RANGE);
        if (target == null) {
            overlay(player, "compoundvmod.kinetic.punch.miss");
            return;
        }
        // Example: with 60 stored, 35 is released and 25 kept. Damage is then 4.5 + 35 × 0.13 =
        // 9.05, plus 1.25 and 0.75 for the two nodes, giving 11.05, which is capped to 11. With
        // exactly 20 stored, damage is 7.1.
        int released = Math.min(PUNCH_MAX_RELEASE, stored);
        spend(player, released);
        float damage = 4.5F + released * 0.13F;
        if (node(player, "kinetic.heavy_hand"))
            damage += 1.25F;
        if (node(player, "kinetic.living_flywheel"))
            damage += 0.75F;
        damage = Math.min(11.0F, damage);
        ServerLevel level = player.level();
        target.hurtServer(level, player.damageSources().source(ModDamageTypes.KINETIC, player), damage);
        Vec3 away = target.position().subtract(player.position());
        // Knockback is skipped when the target stands almost on the player, because normalizing a
        // near-zero offset gives no usable direction. At 35 released, horizontal force is 2.15 and
        // the added lift is about 0.52.
        if (away.lengthSqr() > 0.01) {
            double force = 1.15 + released / (double) PUNCH_MAX_RELEASE;
            target.setDeltaMovement(target.getDeltaMovement().scale(0.25)
                    .add(away.normalize().scale(force)).add(0.0, 0.30 + released / 160.0, 0.0));
        }
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        // At 35 released the burst uses 18 + 17 = 35 dust particles.
        impactBurst(level, center, 18 + released / 2);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.55F, 1.25F);
        PUNCH_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, PUNCH_COOLDOWN));
        overlay(player, "compoundvmod.kinetic.punch", released);
        sync(player);
    }

    public static void shockwave(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "kinetic.fault_line")
                || !ready(player, SHOCKWAVE_COOLDOWNS, "compoundvmod.kinetic.shockwave.cooldown"))
            return;
        int stored = momentum(player);
        if (stored < COST_SHOCKWAVE) {
            needMomentum(player, COST_SHOCKWAVE);
            return;
        }
        // Only kinetic.fault_line unlocks this ability, so at this point radius is 8.0 and the +1
        // damage bonus applies.
        int released = Math.min(SHOCKWAVE_MAX_RELEASE, stored);
        spend(player, released);
        double radius = SHOCKWAVE_RANGE + (node(player, "kinetic.fault_line") ? 1.5 : 0.0);
        ServerLevel level = player.level();
        Vec3 origin = player.position().add(0.0, 0.35, 0.0);
        // The inflated bounding box is a coarse cube. The predicate narrows it to a sphere by
        // squared distance from the player.
        AABB area = player.getBoundingBox().inflate(radius);
        int hit = 0;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator()
                        && player.distanceToSqr(candidate) <= radius * radius)) {
            double distance = Math.sqrt(player.distanceToSqr(target));
            // Falloff shrinks linearly over 1.65 × radius and is floored at 0.45. With radius 8
            // and 70 released, a target at 4 blocks gets falloff 0.697, damage 8.4 × 0.697 + 1 ≈
            // 6.86 and push (1 + 70/55) × 0.697 ≈ 1.58. From about 7.26 blocks outward, falloff
            // stays at 0.45.
            float falloff = (float) Math.max(0.45, 1.0 - distance / (radius * 1.65));
            float damage = (3.5F + released * 0.07F) * falloff;
            if (node(player, "kinetic.fault_line"))
                damage += 1.0F;
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.KINETIC, player),
                    Math.min(10.0F, damage));
            Vec3 away = target.position().subtract(player.position());
            if (away.lengthSqr() > 0.01) {
                double force = (1.0 + released / 55.0) * falloff;
                target.setDeltaMovement(target.getDeltaMovement().scale(0.25)
                        .add(away.normalize().scale(force)).add(0.0, 0.35, 0.0));
            }
            hit++;
        }
        shockwaveRing(level, origin, radius);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.90F, 0.65F);
        // The cooldown and spend apply even when nothing was hit, and the overlay reports the hit
        // count.
        SHOCKWAVE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, SHOCKWAVE_COOLDOWN));
        overlay(player, "compoundvmod.kinetic.shockwave", hit, released);
        sync(player);
    }

    public static void vault(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "kinetic.spring_heel")
                || !ready(player, VAULT_COOLDOWNS, "compoundvmod.kinetic.vault.cooldown"))
            return;
        if (momentum(player) < COST_VAULT) {
            needMomentum(player, COST_VAULT);
            return;
        }
        // Vault always drains the flat cost, regardless of how much is stored.
        spend(player, COST_VAULT);
        Vec3 facing = player.getLookAngle();
        // The look direction is flattened to the horizontal plane. Looking almost straight up or
        // down falls back to +Z, so the push always has a direction. spring_heel is required to
        // get here, so forward 1.65 and lift 0.95 apply.
        Vec3 horizontal = new Vec3(facing.x, 0.0, facing.z);
        if (horizontal.lengthSqr() < 0.01)
            horizontal = new Vec3(0.0, 0.0, 1.0);
        double forward = node(player, "kinetic.spring_heel") ? 1.65 : 1.30;
        double lift = node(player, "kinetic.spring_heel") ? 0.95 : 0.78;
        player.setDeltaMovement(player.getDeltaMovement().scale(0.20)
                .add(horizontal.normalize().scale(forward)).add(0.0, lift, 0.0));
        // hurtMarked makes the server send the new velocity to the client. Resetting fall distance
        // discards any fall accumulated before the jump.
        player.hurtMarked = true;
        player.resetFallDistance();
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.GUST, player.getX(), player.getY() + 0.15, player.getZ(),
                12, 0.35, 0.08, 0.35, 0.08);
        level.sendParticles(MOMENTUM_PARTICLE, player.getX(), player.getY() + 0.20, player.getZ(),
                16, 0.30, 0.12, 0.30, 0.04);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_WHIRL,
                SoundSource.PLAYERS, 0.65F, 0.90F);
        VAULT_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, VAULT_COOLDOWN));
        overlay(player, "compoundvmod.kinetic.vault");
        sync(player);
    }

    /**
     * Returns 0 for players with no entry, so callers need no null checks.
     */
    public static int momentum(ServerPlayer player) { return MOMENTUM.getOrDefault(player.getUUID(), 0); }

    /**
     * Null is ignored. The inactive packet is sent only if a momentum entry existed. tickLevel
     * calls this every tick for powerless players, so without that check they would get a packet
     * each tick.
     */
    public static void clear(ServerPlayer player) {
        if (player == null)
            return;
        UUID id = player.getUUID();
        boolean existed = MOMENTUM.containsKey(id);
        MOMENTUM.remove(id);
        DECAY_DELAYS.remove(id);
        PUNCH_COOLDOWNS.remove(id);
        SHOCKWAVE_COOLDOWNS.remove(id);
        VAULT_COOLDOWNS.remove(id);
        if (existed)
            syncInactive(player);
    }

    /**
     * Runs once per level tick for each player in that level. Players without the power, or in
     * spectator mode, are cleared. putIfAbsent creates the entry that later lets clear detect a
     * formerly active player.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (!hasPower(player) || player.isSpectator()) {
                clear(player);
                continue;
            }
            UUID id = player.getUUID();
            MOMENTUM.putIfAbsent(id, 0);
            tickDown(PUNCH_COOLDOWNS, id);
            tickDown(SHOCKWAVE_COOLDOWNS, id);
            tickDown(VAULT_COOLDOWNS, id);
            // The decay delay keeps counting down while the player is suppressed, but decay itself
            // pauses. Once active, decay removes 1 every 10 ticks, or every 20 with
            // holding_pattern. At the 10-tick rate a full pool drains in 1000 ticks.
            int delay = DECAY_DELAYS.getOrDefault(id, 0);
            if (delay > 0)
                DECAY_DELAYS.put(id, delay - 1);
            else if (!PowerSuppressionHandler.isSuppressed(player) && momentum(player) > 0) {
                int interval = node(player, "kinetic.holding_pattern") ? 20 : 10;
                if (player.tickCount % interval == 0)
                    setMomentum(player, momentum(player) - 1);
            }
            if (momentum(player) >= 80 && player.tickCount % 10 == 0)
                level.sendParticles(MOMENTUM_PARTICLE, player.getX(), player.getY() + 0.15, player.getZ(),
                        3, 0.22, 0.08, 0.22, 0.015);
            // A sync every 4 ticks keeps the client's cooldown and decay display current between
            // action-driven syncs.
            if (player.tickCount % 4 == 0)
                sync(player);
        }
    }

    // Only blunt, attributable hits build momentum; power, elemental and radioactive damage never does.
    private static boolean isPhysical(DamageSource source) {
        // Exclusions are checked first, so a tagged power or elemental hit is rejected even when
        // an entity caused it. The radioactive check looks at both the attacker and the direct
        // source.
        if (source.is(ModDamageTypeTags.IS_V_POWER) || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(ModDamageTypes.HEAT_VISION) || source.is(ModDamageTypes.BLOOD_CONTROL)
                || source.is(ModDamageTypes.WATER_LIFE) || source.is(ModDamageTypes.TELEPORTATION)
                || isRadioactive(source.getEntity()) || isRadioactive(source.getDirectEntity()))
            return false;
        // Otherwise projectile, explosion and fall damage count, as does any hit tied to an
        // entity. Damage with none of those tags and no entity does not count.
        return source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FALL)
                || source.getEntity() != null || source.getDirectEntity() != null;
    }

    private static boolean isRadioactive(Entity entity) {
        // A null entity fails the instanceof test, so sourceless damage is never radioactive.
        return radioactiveEffect != null && entity instanceof LivingEntity living && living.hasEffect(radioactiveEffect);
    }

    private static boolean canUse(ServerPlayer player) {
        return hasPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean hasPower(ServerPlayer player) {
        return powerEffect != null && player.hasEffect(powerEffect);
    }

    private static void spend(ServerPlayer player, int amount) {
        // Negative amounts are treated as zero, so spending never adds momentum.
        setMomentum(player, momentum(player) - Math.max(0, amount));
    }

    private static void setMomentum(ServerPlayer player, int amount) {
        MOMENTUM.put(player.getUUID(), Math.max(0, Math.min(MAX_MOMENTUM, amount)));
    }

    private static int decayDelay(ServerPlayer player) {
        // The delay is 240 ticks, plus 120 with holding_pattern and plus 80 with living_flywheel,
        // for at most 440.
        int delay = BASE_DECAY_DELAY
                + (node(player, "kinetic.holding_pattern") ? 120 : 0);
        if (node(player, "kinetic.living_flywheel"))
            delay += 80;
        return delay;
    }

    /**
     * A remaining cooldown is reported in whole seconds, rounded up by seconds.
     */
    private static boolean ready(ServerPlayer player, Map<UUID, Integer> cooldowns, String key) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0)
            return true;
        overlay(player, key, seconds(ticks));
        return false;
    }

    /**
     * Each of the two nodes cuts 15%. With both, the scale is 0.7: shockwave 200 → 140, vault 80 →
     * 56, punch 40 → 28. No result goes below 12 ticks.
     */
    private static int scaledCooldown(ServerPlayer player, int base) {
        float scale = 1.0F;
        if (node(player, "kinetic.holding_pattern"))
            scale -= 0.15F;
        if (node(player, "kinetic.living_flywheel"))
            scale -= 0.15F;
        return Math.max(12, Math.round(base * scale));
    }

    private static boolean node(ServerPlayer player, String id) {
        return PowerProgression.hasNode(player, id);
    }

    /**
     * Unlike node, this shows the locked overlay on failure.
     */
    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId))
            return true;
        overlay(player, "compoundvmod.kinetic.locked");
        return false;
    }

    /**
     * Casts a ray of the given range from the eyes along the look vector, against each candidate's
     * box widened by 0.35. The closest intersection with line of sight wins. The search box is
     * stretched along the look and padded by 1 so edge targets are still collected. Returns null
     * when nothing qualifies.
     */
    private static LivingEntity lookedAtTarget(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        double bestDistance = range;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.35).clip(start, end);
            if (clip.isEmpty() || !player.hasLineOfSight(target))
                continue;
            double distance = clip.get().distanceTo(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best;
    }

    private static void needMomentum(ServerPlayer player, int cost) {
        // The overlay shows the required cost beside the current momentum.
        overlay(player, "compoundvmod.kinetic.need_momentum", cost, momentum(player));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.25F, 0.75F);
    }

    private static void impactBurst(ServerLevel level, Vec3 center, int count) {
        level.sendParticles(MOMENTUM_PARTICLE, center.x, center.y, center.z, count, 0.4, 0.35, 0.4, 0.12);
        // Crit count is a third of the dust, at least 5; a count of 35 gives 11.
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, Math.max(5, count / 3), 0.3, 0.3, 0.3, 0.2);
    }

    private static void shockwaveRing(ServerLevel level, Vec3 center, double radius) {
        // Places 42 single particles evenly around a circle at the given radius, alternating the
        // two dust colours.
        for (int i = 0; i < 42; i++) {
            double angle = Math.PI * 2.0 * i / 42.0;
            level.sendParticles(i % 2 == 0 ? MOMENTUM_PARTICLE : HOT_MOMENTUM_PARTICLE,
                    center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius,
                    1, 0.0, 0.03, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.GUST, center.x, center.y, center.z, 18, radius * 0.35, 0.15, radius * 0.35, 0.12);
    }

    private static void sync(ServerPlayer player) {
        // Clients that cannot receive the payload type are skipped. The payload carries the active
        // flag, momentum, the maximum, the three cooldowns and the decay delay, all in ticks.
        if (!ServerPlayNetworking.canSend(player, KineticSyncPayload.TYPE))
            return;
        UUID id = player.getUUID();
        ServerPlayNetworking.send(player, new KineticSyncPayload(true, momentum(player), MAX_MOMENTUM,
                PUNCH_COOLDOWNS.getOrDefault(id, 0), SHOCKWAVE_COOLDOWNS.getOrDefault(id, 0),
                VAULT_COOLDOWNS.getOrDefault(id, 0), DECAY_DELAYS.getOrDefault(id, 0)));
    }

    private static void syncInactive(ServerPlayer player) {
        // Sends active=false with zeroed values so the client can hide its momentum display.
        if (ServerPlayNetworking.canSend(player, KineticSyncPayload.TYPE))
            ServerPlayNetworking.send(player, new KineticSyncPayload(false, 0, MAX_MOMENTUM, 0, 0, 0, 0));
    }

    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        int value = map.getOrDefault(id, 0);
        // Entries at 1 or below are removed rather than set to 0, so each map holds only players
        // still on cooldown.
        if (value <= 1)
            map.remove(id);
        else
            map.put(id, value - 1);
    }

    private static int seconds(int ticks) {
        // Ceiling division: 20 ticks shows 1 second and 21 ticks shows 2. Never less than 1.
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        // The arguments fill the translation key's placeholders in order.
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
