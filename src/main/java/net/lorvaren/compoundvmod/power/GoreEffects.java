/*
 * Emits server-side gore particles and keeps short-lived blood pools. The public entry points pick
 * a point on the target from its bounding-box height and scale particle counts by intensity. Every
 * burst runs through `bloodBurst`, which sends dust, block-chunk, damage-indicator and poof
 * particles, records a ground stain and sends a splatter payload to nearby Homelander players
 * looking toward it. Stains are held per dimension and capped at 120. `tickBloodStains` re-emits
 * them each level tick until they expire, which requires `register` to have run; its `registered`
 * guard makes repeat calls harmless.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.GoreSplatterPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class GoreEffects {
    /**
     * Used both for bursts and for the pooled stain particles.
     */
    private static final DustParticleOptions BLOOD_DUST = new DustParticleOptions(0x8B0000, 1.35f);
    /**
     * The four block-textured chunk options are mixed by `spawnBlockGore` in falling counts.
     */
    private static final BlockParticleOption BLOOD_CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.REDSTONE_BLOCK.defaultBlockState()
    );
    private static final BlockParticleOption DARK_CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.NETHER_WART_BLOCK.defaultBlockState()
    );
    private static final BlockParticleOption WET_CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.CONCRETE.red().defaultBlockState()
    );
    private static final BlockParticleOption FLESH_CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.CRIMSON_NYLIUM.defaultBlockState()
    );

    /**
     * When full, the oldest stains are evicted first.
     */
    private static final int MAX_STAINS_PER_LEVEL = 120;
    /**
     * Compared with the squared distance from the player to the burst centre.
     */
    private static final double FACE_SPLATTER_RANGE_SQR = 27.5625;
    /**
     * Each list is in insertion order, oldest first, which `remove(0)` relies on for eviction.
     */
    private static final Map<ResourceKey<Level>, List<BloodStain>> BLOOD_STAINS = new HashMap<>();
    private static boolean registered;

    private GoreEffects() {}

    public static void register() {
        if (registered) return;
        ServerTickEvents.END_LEVEL_TICK.register(GoreEffects::tickBloodStains);
        registered = true;
    }

    /**
     * Centres the burst at 55% of the target's height with a spread of 0.55.
     */
    public static void bloodBurst(ServerLevel level, LivingEntity target, int intensity) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        bloodBurst(level, center, intensity, 0.55);
    }

    /**
     * Aims at 88% of height and adds 20 dust. For example, intensity 40 gives 60 dust through
     * `bloodBurst`, plus max(18, 20) = 20 extra chunks.
     */
    public static void headBurst(ServerLevel level, LivingEntity target, int intensity) {
        Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.88, 0.0);
        bloodBurst(level, head, intensity + 20, 0.38);
        spawnBlockGore(level, head, Math.max(18, intensity / 2), 0.28, 0.22, 0.18);
        level.playSound(null, head.x, head.y, head.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.75f, 0.55f);
    }

    /**
     * Splits the burst to the left and right of the impulse, at an offset of at least 0.18 or 45%
     * of the target's width. A width of 0.6 gives 0.27.
     */
    public static void limbBurst(ServerLevel level, LivingEntity target, Vec3 impulse, int intensity) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
        // Bursts on both sides, perpendicular to the impulse.
        Vec3 side = impulse.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical or zero impulse crossed with the up vector is near zero, so the x axis is
        // used instead.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize().scale(Math.max(0.18, target.getBbWidth() * 0.45));

        bloodBurst(level, center.add(side), intensity, 0.32);
        bloodBurst(level, center.subtract(side), intensity, 0.32);
        spawnBlockGore(level, center, Math.max(8, intensity / 3), 0.34, 0.18, 0.2);
    }

    /**
     * Picks the severity from damage. Damage 5 gives intensity 14 and a body burst. Damage 10
     * gives 28 and a limb burst. Damage 20, or any dead target, gives intensity 56: a head burst
     * at 68 plus a limb burst at 56.
     */
    public static void impactGore(ServerLevel level, LivingEntity target, Vec3 impulse, float damage) {
        int intensity = Math.max(10, Math.round(damage * 2.8f));
        if (!target.isAlive() || damage >= 20.0f) {
            headBurst(level, target, intensity + 12);
            limbBurst(level, target, impulse, intensity);
            return;
        }

        if (damage >= 8.0f) {
            limbBurst(level, target, impulse, intensity);
            return;
        }

        bloodBurst(level, target, intensity);
    }

    /**
     * A hit at or above 72% of the target's height, or any fatal hit, bursts the head. Other hits
     * bleed at the hit point, with the limb burst pushed along the direction from feet to hit.
     * Flame and smoke mark the hit point in both cases.
     */
    public static void laserGore(ServerLevel level, LivingEntity target, Vec3 hitLocation, float damage, boolean fatal) {
        int intensity = Math.max(8, Math.round(damage * 3.2f));
        double headLine = target.getY() + target.getBbHeight() * 0.72;
        if (fatal || hitLocation.y >= headLine) {
            headBurst(level, target, intensity + 18);
        } else {
            Vec3 impulse = hitLocation.subtract(target.position());
            if (impulse.lengthSqr() < 1.0E-4) impulse = new Vec3(1.0, 0.0, 0.0);
            bloodBurst(level, hitLocation, intensity, 0.26);
            limbBurst(level, target, impulse.normalize(), Math.max(8, intensity / 2));
        }

        level.sendParticles(ParticleTypes.FLAME, hitLocation.x, hitLocation.y, hitLocation.z, 8, 0.05, 0.05, 0.05, 0.015);
        level.sendParticles(ParticleTypes.SMOKE, hitLocation.x, hitLocation.y, hitLocation.z, 6, 0.08, 0.08, 0.08, 0.02);
    }

    /**
     * Secondary counts come from `count`. For example, 40 gives 10 chunks, 5 damage indicators and
     * 4 poofs. Each call also adds a stain and checks for splatter.
     */
    private static void bloodBurst(ServerLevel level, Vec3 center, int count, double spread) {
        level.sendParticles(BLOOD_DUST, center.x, center.y, center.z, count, spread, spread * 0.7, spread, 0.16);
        spawnBlockGore(level, center, Math.max(5, count / 4), spread * 0.55, spread * 0.35, 0.14);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x, center.y, center.z, Math.max(3, count / 7), spread * 0.5, spread * 0.25, spread * 0.5, 0.08);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, Math.max(2, count / 10), spread * 0.45, spread * 0.30, spread * 0.45, 0.04);
        addBloodStain(level, center, count, spread);
        splatterHomelanders(level, center, count);
    }

    /**
     * Each later layer is smaller, tighter and slower. For example, 20 base chunks give 6 wet, 4
     * flesh and 2 dark.
     */
    private static void spawnBlockGore(ServerLevel level, Vec3 center, int count, double xzSpread, double ySpread, double speed) {
        int wet = Math.max(2, count / 3);
        int flesh = Math.max(1, count / 5);
        int dark = Math.max(1, count / 7);

        level.sendParticles(BLOOD_CHUNK, center.x, center.y, center.z, count, xzSpread, ySpread, xzSpread, speed);
        level.sendParticles(WET_CHUNK, center.x, center.y, center.z, wet, xzSpread * 0.8, ySpread * 0.7, xzSpread * 0.8, speed * 0.85);
        level.sendParticles(FLESH_CHUNK, center.x, center.y, center.z, flesh, xzSpread * 0.65, ySpread * 0.55, xzSpread * 0.65, speed * 0.7);
        level.sendParticles(DARK_CHUNK, center.x, center.y, center.z, dark, xzSpread * 0.5, ySpread * 0.45, xzSpread * 0.5, speed * 0.55);
    }

    /**
     * Intensity is clamped to 25–100 for the payload. Players must hold the Homelander effect, be
     * in range, accept the payload type and look toward the blood.
     */
    private static void splatterHomelanders(ServerLevel level, Vec3 center, int intensity) {
        int clamped = Math.max(25, Math.min(100, intensity));
        GoreSplatterPayload payload = new GoreSplatterPayload(clamped);
        for (ServerPlayer player : level.players()) {
            if (!player.hasEffect(ModEffects.HOMELANDER)) continue;
            if (player.distanceToSqr(center) > FACE_SPLATTER_RANGE_SQR) continue;
            if (ServerPlayNetworking.canSend(player, GoreSplatterPayload.TYPE)) {
                // Only players roughly facing the blood get splattered.
                Vec3 toBlood = center.subtract(player.getEyePosition()).normalize();
                // A dot product below 0.18 means the blood lies too far off the player's view
                // direction.
                if (player.getLookAngle().normalize().dot(toBlood) < 0.18) continue;
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Stains need ground within reach. For example, count 40 with spread 0.55 gives lifetime 78,
     * radius 0.6325 + 0.16 = 0.7925 and strength 5.
     */
    private static void addBloodStain(ServerLevel level, Vec3 source, int count, double spread) {
        Vec3 ground = findGround(level, source);
        if (ground == null) return;
        List<BloodStain> stains = BLOOD_STAINS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>());
        // A loop rather than a single removal, so the list drops back under the cap in every case.
        while (stains.size() >= MAX_STAINS_PER_LEVEL) {
            stains.remove(0);
        }
        int lifetime = Math.max(45, Math.min(110, 38 + count));
        double radius = Math.max(0.22, Math.min(1.05, spread * 1.15 + count * 0.004));
        int strength = Math.max(2, Math.min(10, count / 8));
        stains.add(new BloodStain(ground, 0, lifetime, radius, strength));
    }

    /**
     * Checks the seven blocks below the source's block, top down. The search stops with null at
     * unloaded chunks or when nothing solid is found. A hit keeps the source's x and z and sits
     * just above the block's top face.
     */
    private static Vec3 findGround(ServerLevel level, Vec3 source) {
        BlockPos base = BlockPos.containing(source);
        for (int y = 0; y <= 6; y++) {
            BlockPos pos = base.below(y);
            BlockPos below = pos.below();
            if (!level.isLoaded(below)) return null;
            if (!level.getBlockState(below).isAir()) {
                return new Vec3(source.x, below.getY() + 1.025, source.z);
            }
        }
        return null;
    }

    /**
     * `age` counts level ticks since creation; the stain is dropped once it reaches `lifetime`.
     */
    private record BloodStain(Vec3 pos, int age, int lifetime, double radius, int strength) {}

    /**
     * Only the stains of the dimension being ticked advance. Particles go out every fifth tick and
     * fade linearly. For example, strength 5 at age 40 of 80 gives ceil(2.5) = 3 dust. Wet chunks
     * appear only at ages 0, 5, 10 and 15.
     */
    private static void tickBloodStains(ServerLevel level) {
        List<BloodStain> stains = BLOOD_STAINS.get(level.dimension());
        if (stains == null || stains.isEmpty()) return;
        Iterator<BloodStain> iterator = stains.iterator();
        List<BloodStain> updated = new ArrayList<>(stains.size());
        while (iterator.hasNext()) {
            BloodStain stain = iterator.next();
            if (stain.age() >= stain.lifetime()) {
                iterator.remove();
                continue;
            }

            if (stain.age() % 5 == 0) {
                double fade = 1.0 - (stain.age() / (double) stain.lifetime());
                int count = Math.max(1, (int) Math.ceil(stain.strength() * fade));
                Vec3 pos = stain.pos();
                level.sendParticles(BLOOD_DUST, pos.x, pos.y, pos.z, count, stain.radius(), 0.004, stain.radius(), 0.0);
                if (stain.age() < 18) {
                    level.sendParticles(WET_CHUNK, pos.x, pos.y, pos.z, Math.max(1, count / 2), stain.radius() * 0.7, 0.003, stain.radius() * 0.7, 0.0);
                }
            }

            // Records are immutable: replace the stain with an aged copy.
            iterator.remove();
            // Aged copies are gathered in a separate list and appended after the loop, because
            // adding to `stains` mid-iteration would break the iterator.
            updated.add(new BloodStain(stain.pos(), stain.age() + 1, stain.lifetime(), stain.radius(), stain.strength()));
        }
        stains.addAll(updated);
        // Drops the empty list so that idle dimensions return early.
        if (stains.isEmpty()) BLOOD_STAINS.remove(level.dimension());
    }
}
