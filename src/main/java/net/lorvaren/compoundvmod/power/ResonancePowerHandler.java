/*
 * Runs the resonance power for players who hold the registered effect. It keeps each player's echo
 * resource and three ability cooldowns in static maps keyed by UUID, and mirrors them to the
 * client through ResonanceSyncPayload. The end-of-level-tick hook seeds echo, counts cooldowns
 * down, refills echo and clears anyone who lost the effect. The three abilities (sense, cone,
 * pulse) all pass the same gates, in the same order, before they spend echo. register must run
 * first, because until powerEffect is set, hasPower is false for everyone and every ability
 * refuses.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.ResonanceSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ResonancePowerHandler {
    /**
     * Echo is capped at this in addEcho and sent to clients as the bar maximum; the costs are
     * compared against current echo in spend.
     */
    public static final int MAX_ECHO = 100;
    public static final int COST_SENSE = 15;
    public static final int COST_CONE = 30;
    public static final int COST_PULSE = 45;

    private static final int STARTING_ECHO = 35;
    /**
     * Base cooldowns in ticks, where 20 ticks make one second as in seconds(); scaledCooldown may
     * shorten them.
     */
    private static final int SENSE_COOLDOWN = 160;
    private static final int CONE_COOLDOWN = 140;
    private static final int PULSE_COOLDOWN = 320;
    private static final double SENSE_RANGE = 15.0;
    private static final double CONE_RANGE = 12.0;
    private static final double PULSE_RANGE = 7.0;
    /**
     * A target counts as inside the cone when its unit direction's dot product with the look
     * vector is at least this, which is a half-angle of roughly 40 degrees.
     */
    private static final double CONE_DOT = 0.76;

    /**
     * Dust colours are packed RGB ints; the second argument is particle size.
     */
    private static final DustParticleOptions ECHO_PARTICLE = new DustParticleOptions(0x48B8C7, 0.9F);
    private static final DustParticleOptions PALE_ECHO_PARTICLE = new DustParticleOptions(0x9CEAF0, 0.65F);

    /**
     * A missing ECHO entry reads as 0 through echo(), and tickLevel seeds it; a missing cooldown
     * entry reads as ready, since tickDown removes entries as they expire.
     */
    private static final Map<UUID, Integer> ECHO = new HashMap<>();
    private static final Map<UUID, Integer> SENSE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> CONE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> PULSE_COOLDOWNS = new HashMap<>();
    /**
     * Stays null until register runs, which makes hasPower false, so each tick clears every player
     * and the abilities refuse.
     */
    private static Holder<MobEffect> powerEffect;
    private static boolean registered;

    private ResonancePowerHandler() {
    }

    /**
     * The effect is replaced on every call, but the event hooks are added only once, so a repeat
     * call does not make cooldowns tick twice per tick.
     */
    public static synchronized void register(Holder<MobEffect> effect) {
        powerEffect = Objects.requireNonNull(effect, "effect");
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(ResonancePowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        // Clearing both bodies drops echo and cooldowns; if the new body still has the effect, the
        // next tick reseeds STARTING_ECHO, so respawning resets echo to 35.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
    }

    /**
     * Action ids 0, 1 and 2 pick the three abilities; any other id does nothing.
     */
    public static void handleAction(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> echoSense(player);
            case 1 -> sonicCone(player);
            case 2 -> vibrationPulse(player);
            default -> {
            }
        }
    }

    public static void echoSense(ServerPlayer player) {
        // Spend runs last, so echo is only deducted once the node is unlocked and the cooldown is
        // over; each failed check shows its own overlay message.
        if (!canUse(player) || !unlocked(player, "resonance.echo_chamber")
                || !ready(player, SENSE_COOLDOWNS, "compoundvmod.resonance.sense.cooldown")
                || !spend(player, COST_SENSE)) {
            return;
        }
        boolean wet = player.isInWater();
        // Example: in water the radius is 15 × 0.6 = 9, and deep_listening adds 4, giving 13 (19
        // when dry).
        double radius = wet ? SENSE_RANGE * 0.6 : SENSE_RANGE;
        if (node(player, "resonance.deep_listening")) {
            radius += 4.0;
        }
        // Copied into an effectively final local so the filter lambda can read it.
        double senseRadius = radius;
        AABB area = player.getBoundingBox().inflate(radius);
        int heard = 0;
        Vec3 origin = player.getEyePosition();
        // The box query is coarse; the predicate trims the results to a true sphere around the
        // player.
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator()
                        && player.distanceToSqr(candidate) <= senseRadius * senseRadius)) {
            // A squared speed of 0.002 is about 0.045 blocks per tick; without deep_listening,
            // still targets are not heard.
            boolean moving = target.getDeltaMovement().lengthSqr() > 0.002;
            if (!moving && !node(player, "resonance.deep_listening")) {
                continue;
            }
            // Aims at 55% of the target's height, so the dampening test runs from eye to mid-body.
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            if (dampenedBetween(player.level(), origin, center)) {
                continue;
            }
            // Four seconds of Glowing, neither ambient nor showing particles, but with an icon.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, false, false, true));
            player.level().sendParticles(PALE_ECHO_PARTICLE, center.x, center.y, center.z,
                    3, 0.18, 0.25, 0.18, 0.0);
            heard++;
        }
        // The cooldown applies even when nothing was heard, because echo has already been spent.
        SENSE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, SENSE_COOLDOWN));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, wet ? 0.65F : 1.65F);
        overlay(player, "compoundvmod.resonance.sense", heard);
        sync(player);
    }

    public static void sonicCone(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "resonance.shattering_note")
                || !ready(player, CONE_COOLDOWNS, "compoundvmod.resonance.cone.cooldown")
                || !spend(player, COST_CONE)) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // Example: with focused_cone the range is 12 + 4 = 16, and 16 × 0.6 = 9.6 when the caster
        // is in water.
        double range = CONE_RANGE + (node(player, "resonance.focused_cone") ? 4.0 : 0.0);
        boolean casterWet = player.isInWater();
        if (casterWet) {
            range *= 0.6;
        }
        int hit = 0;
        // The box is stretched along the look vector and padded sideways by 0.65 × range to cover
        // the cone's flanks; the exact angle and distance filter comes below.
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(range * 0.65);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            Vec3 offset = center.subtract(origin);
            double distance = offset.length();
            // Near-zero distances are skipped so that dividing by distance cannot blow up.
            if (distance < 0.01 || distance > range) {
                continue;
            }
            // A target needs to be within the cone angle, free of dampening blocks along the line,
            // and in vanilla line of sight.
            if (look.dot(offset.scale(1.0 / distance)) < CONE_DOT || dampenedBetween(level, origin, center)
                    || !player.hasLineOfSight(target)) {
                continue;
            }
            // Water on either side cuts both damage and knockback to 55%.
            float waterScale = casterWet || target.isInWater() ? 0.55F : 1.0F;
            // Reaching this point needs shattering_note, so its +1.25 always applies; at power
            // level 3 the damage is 5.5 + 0.9 + 1.25 = 7.65, capped at 9.5.
            float damage = damage(player, 5.5F) * waterScale;
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.RESONANCE, player),
                    Math.min(9.5F, damage));
            // The push grows with echo left after spending: with 80 echo it is 1.15 + 0.5 = 1.65,
            // times waterScale.
            Vec3 force = offset.normalize().scale((1.15 + echo(player) / 160.0) * waterScale);
            // Keeps 35% of the target's old velocity, then adds the push and a small upward lift.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.35).add(force).add(0.0, 0.18, 0.0));
            if (node(player, "resonance.shattering_note")) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, true));
            }
            level.sendParticles(ECHO_PARTICLE, center.x, center.y, center.z, 8, 0.25, 0.35, 0.25, 0.04);
            hit++;
        }
        CONE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, CONE_COOLDOWN));
        drawCone(level, origin, look, range);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.75F, casterWet ? 0.55F : 1.35F);
        overlay(player, "compoundvmod.resonance.cone", hit);
        sync(player);
    }

    public static void vibrationPulse(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "resonance.aftershock")
                || !ready(player, PULSE_COOLDOWNS, "compoundvmod.resonance.pulse.cooldown")
                || !spend(player, COST_PULSE)) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 origin = player.position().add(0.0, 0.9, 0.0);
        // Casting needs the aftershock node, so the radius here is 8.5 and Slowness below is
        // applied to every hit.
        double radius = PULSE_RANGE + (node(player, "resonance.aftershock") ? 1.5 : 0.0);
        int hit = 0;
        float waterScale = player.isInWater() ? 0.5F : 1.0F;
        AABB area = player.getBoundingBox().inflate(radius);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator()
                        && player.distanceToSqr(candidate) <= radius * radius)) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            if (dampenedBetween(level, origin, center)) {
                continue;
            }
            // A submerged target under a submerged caster takes 0.5 × 0.65 = 0.325 of the damage
            // and push; the damage is capped at 7.5.
            float targetScale = target.isInWater() ? waterScale * 0.65F : waterScale;
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.RESONANCE, player),
                    Math.min(7.5F, damage(player, 3.5F) * targetScale));
            Vec3 away = center.subtract(origin);
            // A target standing exactly at the origin is not pushed, because normalizing a
            // near-zero vector has no usable direction.
            if (away.lengthSqr() > 0.01) {
                target.setDeltaMovement(target.getDeltaMovement().scale(0.25)
                        .add(away.normalize().scale(1.55 * targetScale)).add(0.0, 0.30, 0.0));
            }
            if (node(player, "resonance.aftershock")) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
            }
            hit++;
        }
        // Projectiles are filtered by the box only, with no sphere check; every one not owned by
        // the caster has its velocity replaced, not added to, pointing outward.
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), area,
                candidate -> candidate.isAlive() && candidate.getOwner() != player)) {
            if (dampenedBetween(level, origin, projectile.position())) {
                continue;
            }
            Vec3 away = projectile.position().subtract(origin);
            if (away.lengthSqr() > 0.01) {
                projectile.setDeltaMovement(away.normalize().scale(1.25 * waterScale));
            }
        }
        // Airborne casters with recoil_step are kicked opposite to where they look; hurtMarked
        // makes the server send the new velocity to the client.
        if (node(player, "resonance.recoil_step") && !player.onGround()) {
            player.setDeltaMovement(player.getDeltaMovement()
                    .add(player.getLookAngle().scale(-0.7)).add(0.0, 0.25, 0.0));
            player.hurtMarked = true;
        }
        PULSE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, PULSE_COOLDOWN));
        ring(level, origin, radius);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.0F, player.isInWater() ? 0.5F : 0.85F);
        overlay(player, "compoundvmod.resonance.pulse", hit);
        sync(player);
    }

    /**
     * A player with no entry reads as 0 echo.
     */
    public static int echo(ServerPlayer player) {
        return ECHO.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Overwrites any current echo rather than adding to it.
     */
    public static void grantStartingEcho(ServerPlayer player) {
        ECHO.put(player.getUUID(), STARTING_ECHO);
        sync(player);
    }

    /**
     * An inactive packet goes out only if an echo entry existed, so clearing non-holders on every
     * tick does not flood them with packets.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        boolean existed = ECHO.containsKey(id);
        ECHO.remove(id);
        SENSE_COOLDOWNS.remove(id);
        CONE_COOLDOWNS.remove(id);
        PULSE_COOLDOWNS.remove(id);
        if (existed) {
            syncInactive(player);
        }
    }

    /**
     * Runs once per level per tick, after the world update; spectators and players without the
     * effect are wiped each time.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (!hasPower(player) || player.isSpectator()) {
                clear(player);
                continue;
            }
            UUID id = player.getUUID();
            ECHO.putIfAbsent(id, STARTING_ECHO);
            tickDown(SENSE_COOLDOWNS, id);
            tickDown(CONE_COOLDOWNS, id);
            tickDown(PULSE_COOLDOWNS, id);

            if (!PowerSuppressionHandler.isSuppressed(player)) {
                // Refill interval in ticks: 15 dry, 30 in water; echo_recovery takes off 5, giving
                // 10 or 25, with a floor of 6.
                int interval = player.isInWater() ? 30 : 15;
                if (node(player, "resonance.echo_recovery")) {
                    interval = Math.max(6, interval - 5);
                }
                // Counts off the player's own tickCount, so the refill timing shifts per player.
                if (player.tickCount % interval == 0) {
                    // Example: a dry, moving player with both nodes gains 2 + 1 = 3 echo every 10
                    // ticks.
                    int amount = player.isSprinting() || player.getDeltaMovement().horizontalDistanceSqr() > 0.02 ? 2 : 1;
                    if (node(player, "resonance.living_resonator")) {
                        amount++;
                    }
                    addEcho(player, amount);
                }
            }
            // Sends a full sync every fourth tick, so the client bar and cooldowns keep up even
            // without ability use.
            if (player.tickCount % 4 == 0) {
                sync(player);
            }
        }
    }

    private static boolean canUse(ServerPlayer player) {
        return hasPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean hasPower(ServerPlayer player) {
        return powerEffect != null && player.hasEffect(powerEffect);
    }

    /**
     * On failure it shows the cost against current echo and plays a faint sound; nothing is
     * deducted.
     */
    private static boolean spend(ServerPlayer player, int cost) {
        if (echo(player) < cost) {
            overlay(player, "compoundvmod.resonance.need_echo", cost, echo(player));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.25F, 1.4F);
            return false;
        }
        ECHO.put(player.getUUID(), echo(player) - cost);
        return true;
    }

    private static void addEcho(ServerPlayer player, int amount) {
        // Negative amounts are treated as 0, and the sum is clamped to MAX_ECHO.
        ECHO.put(player.getUUID(), Math.min(MAX_ECHO, echo(player) + Math.max(0, amount)));
    }

    /**
     * A positive entry blocks use and reports the remaining time rounded up to whole seconds.
     */
    private static boolean ready(ServerPlayer player, Map<UUID, Integer> cooldowns, String key) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0) {
            return true;
        }
        overlay(player, key, seconds(ticks));
        return false;
    }

    // Samples the segment every quarter block and reports whether any vibration-dampening block lies on it.
    private static boolean dampenedBetween(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Only interior points i = 1…samples−1 are tested, so the blocks at both ends are not; a
        // 3-block span gives 12 samples and 11 checks, and a span under a quarter block checks
        // nothing.
        int samples = Math.max(1, (int) Math.ceil(delta.length() * 4.0));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 1; i < samples; i++) {
            double t = (double) i / samples;
            Vec3 point = from.add(delta.scale(t));
            cursor.set(point.x, point.y, point.z);
            if (level.getBlockState(cursor).is(BlockTags.DAMPENS_VIBRATIONS)) {
                return true;
            }
        }
        return false;
    }

    private static boolean node(ServerPlayer player, String id) {
        return PowerProgression.hasNode(player, id);
    }

    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.resonance.locked");
        return false;
    }

    /**
     * Each node cuts the cooldown by 15%; with both, 320 becomes 224 ticks. The result never drops
     * below 20 ticks.
     */
    private static int scaledCooldown(ServerPlayer player, int base) {
        float scale = 1.0F;
        if (node(player, "resonance.echo_recovery")) {
            scale -= 0.15F;
        }
        if (node(player, "resonance.living_resonator")) {
            scale -= 0.15F;
        }
        return Math.max(20, Math.round(base * scale));
    }

    private static float damage(ServerPlayer player, float base) {
        // Levels below 1 count as 1, and each level above it adds 0.45.
        float value = base + (Math.max(1, PowerProgression.getLevel(player, powerEffect)) - 1) * 0.45F;
        if (node(player, "resonance.shattering_note")) {
            value += 1.25F;
        }
        if (node(player, "resonance.living_resonator")) {
            value += 1.0F;
        }
        return value;
    }

    private static void drawCone(ServerLevel level, Vec3 origin, Vec3 look, double range) {
        // Puts one particle per block along the look vector, with spread growing with distance,
        // and stops at the first dampening block; the sonic-boom particle still goes at full
        // range.
        for (double distance = 1.0; distance <= range; distance += 1.0) {
            Vec3 point = origin.add(look.scale(distance));
            if (level.getBlockState(BlockPos.containing(point.x, point.y, point.z)).is(BlockTags.DAMPENS_VIBRATIONS)) {
                break;
            }
            level.sendParticles(distance % 2.0 == 0.0 ? PALE_ECHO_PARTICLE : ECHO_PARTICLE,
                    point.x, point.y, point.z, 1, distance * 0.025, distance * 0.015,
                    distance * 0.025, 0.0);
        }
        Vec3 end = origin.add(look.scale(range));
        level.sendParticles(ParticleTypes.SONIC_BOOM, end.x, end.y, end.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius) {
        // Places 36 points, one every 10 degrees, alternating the two dust colours, flat at the
        // pulse origin's height.
        for (int i = 0; i < 36; i++) {
            double angle = Math.PI * 2.0 * i / 36.0;
            level.sendParticles(i % 2 == 0 ? ECHO_PARTICLE : PALE_ECHO_PARTICLE,
                    center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius,
                    1, 0.0, 0.02, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void sync(ServerPlayer player) {
        // Skips players whose client cannot receive the payload.
        if (!ServerPlayNetworking.canSend(player, ResonanceSyncPayload.TYPE)) {
            return;
        }
        UUID id = player.getUUID();
        // The client's dampened flag is set when the player is in water or standing inside a
        // vibration-dampening block.
        boolean dampened = player.isInWater()
                || player.level().getBlockState(player.blockPosition()).is(BlockTags.DAMPENS_VIBRATIONS);
        ServerPlayNetworking.send(player, new ResonanceSyncPayload(true, echo(player), MAX_ECHO,
                SENSE_COOLDOWNS.getOrDefault(id, 0), CONE_COOLDOWNS.getOrDefault(id, 0),
                PULSE_COOLDOWNS.getOrDefault(id, 0), dampened));
    }

    /**
     * Tells the client the power is off, with zero echo and no cooldowns.
     */
    private static void syncInactive(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, ResonanceSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ResonanceSyncPayload(false, 0, MAX_ECHO, 0, 0, 0, false));
        }
    }

    /**
     * A value of 1 or less is removed rather than stored, so an expiring cooldown goes straight to
     * absent, which reads as ready.
     */
    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        int value = map.getOrDefault(id, 0);
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    /**
     * Rounds up: 21 ticks show as 2 seconds, and 1 tick as 1; anything at or below zero still
     * shows 1.
     */
    private static int seconds(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        // The args become translation arguments filled into the key's text.
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
