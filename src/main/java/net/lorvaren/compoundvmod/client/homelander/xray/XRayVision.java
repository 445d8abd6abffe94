/*
 * Client-side x-ray vision that finds nearby living entities, fades them in and out as tracked
 * targets, and picks one focused target whose heartbeat is played as a sound. clientTick must run
 * every client tick: it advances the global fade, rescans on an interval, and updates each
 * target's weight, motion, stress and heartbeat. The render hooks tag, forcesVisible and capture
 * read the same static TARGETS map that the tick fills. scanCurrentChunkWithCooldown is a separate
 * one-shot action that counts blocks of interest in the player's chunk and reports the totals in
 * chat. All state is static and is reset on disconnect.
 */
package net.lorvaren.compoundvmod.client.homelander.xray;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.block.ModBlockTags;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class XRayVision {

    /**
     * Render-state slot that holds the entity id of a tracked target with a skeleton, or null; it
     * is written only by tag.
     */
    public static final RenderStateDataKey<Integer> KEY = RenderStateDataKey.create(() -> "compoundvmod:xray_target");
    /**
     * Used for the entity search box, the squared-distance filter, and as the divisor of the
     * heartbeat volume falloff.
     */
    public static final double RANGE = 34.0D;
    public static final int MAX_TARGETS = 24;
    private static final int SCAN_INTERVAL_TICKS = 5;
    /**
     * 2400 ticks is 120 seconds at 20 ticks per second, which is the figure the next_scan message
     * reports.
     */
    private static final int CHUNK_SCAN_COOLDOWN_TICKS = 2400;
    /**
     * Half-angle in degrees around the view direction inside which a target can become the focus.
     */
    private static final double FOCUS_CONE = 9.0D;
    /**
     * Keyed by entity id, so a target keeps its heartbeat and body data across scans.
     */
    private static final Map<Integer, Target> TARGETS = new HashMap<>();
    private static boolean active;
    /**
     * Current and previous fade values in 0..1; transition(float) interpolates between them by
     * partial tick.
     */
    private static float transition;
    private static float transitionO;
    private static int scanTicks;
    private static int focusId = -1;
    /**
     * Starting at minus the cooldown makes the first scan allowed: at game time now, remaining =
     * 2400 - (now + 2400) = -now, which is never positive.
     */
    private static long lastChunkScanTick = -CHUNK_SCAN_COOLDOWN_TICKS;

    private XRayVision() {
    }

    public static void register() {
        // Clears everything so no targets or cooldown carry over into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            active = false;
            transitionO = 0.0F;
            transition = 0.0F;
            TARGETS.clear();
            focusId = -1;
            lastChunkScanTick = -CHUNK_SCAN_COOLDOWN_TICKS;
        });
        XRayRenderer.register();
        XRayOverlay.register();
    }

    public static boolean hasHomelanderVision(LivingEntity pPlayer) {
        return pPlayer != null && pPlayer.hasEffect(ModEffects.HOMELANDER);
    }

    public static void toggle() {
        setActive(!active);
    }

    public static void setActive(boolean pActive) {
        // Power suppression overrides any request to turn the vision on.
        if (pActive && UraniumFieldClientState.suppressesPowerRendering()) {
            pActive = false;
        }
        if (active == pActive) return;
        active = pActive;
        // Force an immediate scan on the next tick
        if (pActive) scanTicks = SCAN_INTERVAL_TICKS;
    }

    public static boolean isActive() {
        return active && !UraniumFieldClientState.suppressesPowerRendering();
    }

    public static float transition(float pPartial) {
        // Smoothstep maps 0.5 to 0.5 and 0.25 to 0.15625, easing both ends of the fade.
        float t = Mth.lerp(pPartial, transitionO, transition);
        // Smoothstep easing
        return t * t * (3.0F - 2.0F * t);
    }

    public static void clientTick(Minecraft pClient) {
        // The previous value is saved first so rendering can interpolate within this tick.
        transitionO = transition;
        if (pClient.player == null || pClient.level == null
                || UraniumFieldClientState.suppressesPowerRendering()
                || !hasHomelanderVision(pClient.player)) active = false;
        // A full fade-in takes 5 ticks at 0.2 per tick; a fade-out takes 4 ticks at 0.25 per tick.
        transition = Math.clamp(transition + (active ? 0.2F : -0.25F), 0.0F, 1.0F);
        // Once fully faded and inactive, the targets are dropped and no further work is done until
        // reactivation.
        if (transition <= 0.0F && !active) {
            if (!TARGETS.isEmpty()) {
                TARGETS.clear();
                focusId = -1;
            }
            return;
        }
        // While paused, the fade still advances above, but scanning and target updates wait.
        if (pClient.isPaused()) return;
        // While fading out, every target is marked unwanted so its weight decays toward zero in
        // tickTargets.
        if (active && ++scanTicks >= SCAN_INTERVAL_TICKS) {
            scanTicks = 0;
            scan(pClient);
        } else if (!active)
            TARGETS.values().forEach(t -> t.wanted = false);
        tickTargets(pClient);
    }

    private static void scan(Minecraft pClient) {
        Player player = pClient.player;
        Vec3 eye = pClient.gameRenderer.mainCamera().position();
        Vec3 look = player.getViewVector(1.0F);
        // The box query is cheap but square, so the predicate also applies the true spherical
        // range from the camera.
        List<LivingEntity> found = pClient.level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && !ZincEquipmentHandler.isFullContainmentSet(e)
                        && e.distanceToSqr(eye) <= RANGE * RANGE);
        List<LivingEntity> ranked = new ArrayList<>(found);
        // Ascending sort, so the best-priority entities are considered first and only the first 24
        // that are not blocked are kept.
        ranked.sort((a, b) -> Double.compare(priority(a, eye, look), priority(b, eye, look)));
        // Entities not found again are not removed here; they keep wanted = false and fade out in
        // tickTargets.
        TARGETS.values().forEach(t -> t.wanted = false);
        int taken = 0;
        for (LivingEntity candidate : ranked) {
            if (taken >= MAX_TARGETS) break;
            // The sight line is aimed at 55% of the entity's height.
            Vec3 middle = candidate.position().add(0.0D, candidate.getBbHeight() * 0.55D, 0.0D);
            if (blockedByZinc(pClient, eye, middle)) continue;
            // An existing Target is reused, so only newly seen entities get a fresh heartbeat and
            // body.
            TARGETS.computeIfAbsent(candidate.getId(), id -> new Target(candidate)).wanted = true;
            taken++;
        }
    }

    // Lower is better: distance, with a penalty for entities well outside the view direction
    private static double priority(LivingEntity pEntity, Vec3 pEye, Vec3 pLook) {
        // Example: an entity 10 blocks directly behind has facing -1 and scores 10 + 40 = 50,
        // ranking after one 45 blocks ahead; within 6 blocks no penalty applies.
        Vec3 to = pEntity.position().add(0.0D, pEntity.getBbHeight() * 0.5D, 0.0D).subtract(pEye);
        double d = to.length();
        double facing = d < 0.0001D ? 1.0D : to.dot(pLook) / d;
        return d + (facing < 0.35D && d > 6.0D ? 40.0D : 0.0D);
    }

    private static void tickTargets(Minecraft pClient) {
        Vec3 eye = pClient.gameRenderer.mainCamera().position();
        Vec3 look = pClient.player.getViewVector(1.0F);
        double bestFocus = Double.MAX_VALUE;
        int focus = -1;
        Iterator<Map.Entry<Integer, Target>> it = TARGETS.entrySet().iterator();
        while (it.hasNext()) {
            Target t = it.next().getValue();
            Entity e = pClient.level.getEntity(t.id);
            // weightO keeps last tick's weight for interpolated rendering.
            t.weightO = t.weight;
            boolean present = e instanceof LivingEntity l && l.isAlive() && !l.isRemoved();
            float goal = (present && t.wanted && active) ? 1.0F : 0.0F;
            // Each tick closes 30% of the gap when rising and 22% when falling; from 0 toward 1
            // that gives 0.3, 0.51, 0.657.
            t.weight += (goal - t.weight) * (goal > t.weight ? 0.3F : 0.22F);
            // A target is dropped as soon as its entity is gone, or once it has faded below 0.01
            // while unwanted.
            if (!present || goal == 0.0F && t.weight < 0.01F) {
                it.remove();
                continue;
            }
            LivingEntity living = (LivingEntity) e;
            Vec3 position = living.position();
            // Speed is the distance moved since last tick, so it is 0 on a target's first tick.
            t.speed = t.last == null ? 0.0F : (float) position.distanceTo(t.last);
            t.last = position;
            // A rise in hurtTime is read as a fresh hit: stress jumps to 1 and then decays by 1.5%
            // per tick.
            if (living.hurtTime > t.lastHurtTime) t.stress = 1.0F;
            t.lastHurtTime = living.hurtTime;
            t.stress *= 0.985F;
            // The resting rate from body size and any special per-type rate is combined with
            // current vitals to give the heartbeat's target rate.
            float floor = Heartbeat.HeartRate.resting(living.getBbHeight(), living.getBbWidth(),
                    specialRate(living));
            Heartbeat.HeartRate.Vitals vitals = new Heartbeat.HeartRate.Vitals(living.getHealth(), living.getMaxHealth(),
                    t.speed, t.stress, living.isSprinting(), living.getBbHeight());
            t.heart.tick(Heartbeat.HeartRate.target(floor, vitals));
            Vec3 to = living.position().add(0.0D, living.getBbHeight() * 0.55D, 0.0D).subtract(eye);
            double d = to.length();
            // Angle in degrees between the look vector and the target's chest; the clamp keeps
            // acos inside its domain despite rounding.
            double angle = d < 0.0001D ? 0.0D
                    : Math.toDegrees(Math.acos(Math.clamp(to.dot(look) / d, -1.0D, 1.0D)));
            // Focus score is the angle plus 0.15 per block, so 4 degrees at 20 blocks (7.0) beats
            // 2 degrees at 40 blocks (8.0).
            if (t.wanted && angle < FOCUS_CONE && angle + d * 0.15D < bestFocus) {
                bestFocus = angle + d * 0.15D;
                focus = t.id;
            }
        }
        focusId = focus;
        Target focused = TARGETS.get(focusId);
        // The sound plays only on the tick a beat begins and only once the vision is more than
        // half faded in.
        if (focused != null && focused.hasHeart && focused.heart.beganThisTick() && transition > 0.5F) {
            Entity fe = pClient.level.getEntity(focusId);
            double dist = fe == null ? RANGE : fe.distanceTo(pClient.player);
            // Example: at 17 blocks the volume is 0.55 x (1 - 17/34) = 0.275; it never drops below
            // 0.12.
            float volume = (float) Math.max(0.12D, 0.55D * (1.0D - dist / RANGE));
            // Example: 78 bpm gives 0.62 + 0.3 = 0.92, within the 0.6 to 1.35 clamp.
            float pitch = Math.clamp(0.62F + focused.heart.bpm() / 260.0F, 0.6F, 1.35F);
            pClient.level.playLocalSound(pClient.player.getX(), pClient.player.getY(), pClient.player.getZ(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, volume, pitch, false);
        }
    }

    public static boolean forcesVisible(Entity pEntity) {
        // Only tracked targets with a skeleton and a positive weight are forced visible.
        if (transition <= 0.0F || TARGETS.isEmpty()) return false;
        Target t = TARGETS.get(pEntity.getId());
        return t != null && t.skeleton && t.weight > 0.0F;
    }

    public static void tag(LivingEntity pEntity, LivingEntityRenderState pState) {
        if (transition <= 0.0F || TARGETS.isEmpty()) {
            // Written as null rather than left untouched, so no id is set in the state while the
            // vision is off.
            pState.setData(KEY, null);
            return;
        }
        Target t = TARGETS.get(pEntity.getId());
        pState.setData(KEY, t != null && t.skeleton && t.weight > 0.0F ? pEntity.getId() : null);
    }

    static void capture(int pEntityId, EntityModel<?> pModel, PoseStack pPoses) {
        Target t = TARGETS.get(pEntityId);
        if (t == null) return;
        // The body is reset for the current frame before the model pose is captured into it;
        // untracked ids are ignored.
        t.body.reset(pEntityId, XRayRenderer.frame());
        XRayAnatomy.capture(t.body, pModel, pPoses, t.hasHeart);
    }

    static Iterable<Target> targets() {
        return TARGETS.values();
    }

    static int focus() {
        return focusId;
    }

    static Target target(int pEntityId) {
        return TARGETS.get(pEntityId);
    }

    public static void scanCurrentChunkWithCooldown(Minecraft pClient) {
        if (pClient == null || pClient.player == null || pClient.level == null
                || !hasHomelanderVision(pClient.player)
                || UraniumFieldClientState.suppressesPowerRendering()) return;
        long now = pClient.level.getGameTime();
        // Remaining cooldown is shown in whole seconds rounded up: 21 ticks gives (21 + 19) / 20 =
        // 2, and the minimum shown is 1.
        long remaining = CHUNK_SCAN_COOLDOWN_TICKS - (now - lastChunkScanTick);
        if (remaining > 0L) {
            pClient.player.sendSystemMessage(Component.translatable(
                            "compoundvmod.homelander.xray.scan_cooldown",
                            Math.max(1L, (remaining + 19L) / 20L))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The cooldown is stamped before scanning, so each accepted call starts a new 2400-tick
        // wait.
        lastChunkScanTick = now;
        int ores = 0, containers = 0, danger = 0, signals = 0;
        BlockPos center = pClient.player.blockPosition();
        // Shifting right then left by 4 floors to the chunk's origin, including negatives: x = -5
        // gives -16.
        int minX = (center.getX() >> 4) << 4;
        int minZ = (center.getZ() >> 4) << 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every block of the player's 16x16 chunk is checked over the level's full height, with
        // getMaxY included.
        for (int y = pClient.level.getMinY(); y <= pClient.level.getMaxY(); y++)
            for (int x = minX; x < minX + 16; x++)
                for (int z = minZ; z < minZ + 16; z++) {
                    switch (blockKind(pClient.level.getBlockState(pos.set(x, y, z)))) {
                        case 1 -> ores++;
                        case 2 -> containers++;
                        case 3 -> danger++;
                        case 4 -> signals++;
                    }
                }
        ChatFormatting color = ores + containers + danger + signals > 0
                ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY;
        pClient.player.sendSystemMessage(Component.translatable(
                        "compoundvmod.homelander.xray.scan_result",
                        ores, containers, danger, signals)
                .withStyle(color));
        pClient.player.sendSystemMessage(Component.translatable(
                        "compoundvmod.homelander.xray.next_scan",
                        CHUNK_SCAN_COOLDOWN_TICKS / 20)
                .withStyle(ChatFormatting.GRAY));
    }

    // 1 = ore, 2 = container, 3 = danger, 4 = signal, 0 = nothing of interest
    private static int blockKind(BlockState state) {
        if (state == null || state.isAir()) return 0;
        // Matching is by substring of the registry path and the tests run in order, so a block
        // whose path contains "ore" counts as an ore even if it also contains "redstone", and any
        // "lava" block counts as danger.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("ore") || path.contains("ancient_debris")) return 1;
        if (path.contains("spawner") || path.contains("vault")
                || path.contains("trial") || path.contains("lava")) return 3;
        if (path.contains("chest") || path.contains("barrel")
                || path.contains("shulker")) return 2;
        if (path.contains("redstone") || path.contains("torch")
                || path.contains("lantern")) return 4;
        return 0;
    }

    // Steps along the line of sight and reports whether any zinc block lies in between
    private static boolean blockedByZinc(Minecraft pClient, Vec3 pFrom, Vec3 pTo) {
        Vec3 delta = pTo.subtract(pFrom);
        double length = delta.length();
        // Points closer than a quarter block are never treated as blocked.
        if (length < 0.25D) return false;
        // The line is sampled every 0.35 blocks; the 160-step cap covers 56 blocks, more than
        // RANGE.
        Vec3 step = delta.scale(0.35D / length);
        int steps = Math.min(160, Mth.ceil(length / 0.35D));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        long last = Long.MIN_VALUE;
        for (int i = 1; i <= steps; i++) {
            pos.set(pFrom.x + step.x * i, pFrom.y + step.y * i, pFrom.z + step.z * i);
            long key = pos.asLong();
            // Consecutive samples in the same block are skipped so each block is looked up once
            // per run.
            if (key == last) continue;
            last = key;
            BlockState state = pClient.level.getBlockState(pos);
            if (!state.isAir() && state.is(ModBlockTags.POWER_SUPPRESSING_ZINC)) return true;
        }
        return false;
    }

    /**
     * Listed types get no skeleton, which keeps them out of forcesVisible and tag and also denies
     * them a heart.
     */
    static boolean hasSkeleton(LivingEntity pEntity) {
        EntityType<?> type = pEntity.getType();
        return type != EntityTypes.IRON_GOLEM && type != EntityTypes.SNOW_GOLEM
                && type != EntityTypes.SHULKER && type != EntityTypes.ARMOR_STAND
                && type != EntityTypes.BLAZE && type != EntityTypes.VEX
                && type != EntityTypes.ALLAY && type != EntityTypes.SLIME
                && type != EntityTypes.MAGMA_CUBE && type != EntityTypes.BREEZE;
    }

    /**
     * A few types get a fixed non-zero rate passed to the resting calculation; all others pass 0.
     */
    private static float specialRate(LivingEntity pEntity) {
        EntityType<?> type = pEntity.getType();
        if (type == EntityTypes.WARDEN) return 38.0F;
        if (type == EntityTypes.ENDER_DRAGON) return 26.0F;
        if (type == EntityTypes.VILLAGER || type == EntityTypes.WANDERING_TRADER) return 76.0F;
        return 0.0F;
    }

    /**
     * Per-entity tracking record shared by the tick, scan and render code.
     */
    static final class Target {

        final int id;
        final Heartbeat heart;
        final boolean skeleton;
        final boolean hasHeart;
        final XRayBody body = new XRayBody();
        /**
         * Set by scan for entities chosen this round; cleared before each scan and while fading
         * out.
         */
        boolean wanted;
        float weight;
        float weightO;
        float stress;
        Vec3 last;
        float speed;
        int lastHurtTime;

        Target(LivingEntity pEntity) {
            this.id = pEntity.getId();
            this.skeleton = XRayVision.hasSkeleton(pEntity);
            // A heart requires a skeleton and a type outside the undead tag; only such targets
            // produce the beat sound or a heart in capture.
            this.hasHeart = skeleton && !BuiltInRegistries.ENTITY_TYPE
                    .wrapAsHolder(pEntity.getType()).is(EntityTypeTags.UNDEAD);
            this.heart = new Heartbeat(pEntity.getId(),
                    Heartbeat.HeartRate.resting(pEntity.getBbHeight(), pEntity.getBbWidth(),
                            specialRate(pEntity)));
            this.body.entityId = this.id;
        }

    }

}
