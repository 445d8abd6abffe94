/*
 * Turns conduit powers into "karma fork" actions on wounded living targets. Right-clicking an
 * entity with the main hand (not sneaking) takes the merciful path; brutal does the same for the
 * entity picked by the aim ray. Both read the player's element, check the target with
 * KarmaForkRules, then share one per-player cooldown through ready before calling a power handler.
 * The cooldown map is plain static state, touched only from these server-side calls.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConduitKarmaForks {
    private static final long COOLDOWN_TICKS = 10L;
    /**
     * Maps each player's UUID to the game tick when their next fork is allowed.
     */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    private ConduitKarmaForks() {
    }

    public static void register() {
        // Any server-side check that fails returns PASS, so normal entity interaction goes ahead.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(world instanceof ServerLevel)
                    || hand != InteractionHand.MAIN_HAND
                    || serverPlayer.isShiftKeyDown()
                    || !(entity instanceof LivingEntity target)) {
                return InteractionResult.PASS;
            }
            return merciful(serverPlayer, target) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
    }

    /**
     * NONE whenever any blocker applies; otherwise video mode picks VIDEO and everything else
     * picks SMOKE.
     */
    private static Element element(ServerPlayer player) {
        if (!ConduitPowerHandler.hasConduit(player)
                || player.isSpectator()
                || ConduitTraversal.neon(player)
                || InkPowerHandler.blocksPowers(player)
                || PowerSuppressionHandler.isSuppressed(player)) {
            return Element.NONE;
        }
        return ConduitVideoPowerHandler.isVideoMode(player) ? Element.VIDEO : Element.SMOKE;
    }

    /**
     * Checks the cooldown and claims it in one call. A fork at tick 100 stores 110, so tick 105 is
     * refused and tick 110 passes. A player with no entry gets Long.MIN_VALUE and is always ready.
     */
    private static boolean ready(ServerPlayer player) {
        long now = player.level().getGameTime();
        if (READY_AT.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now) {
            return false;
        }
        // Keep the cooldown map from growing without bound.
        if (READY_AT.size() > 256) {
            READY_AT.clear();
        }
        READY_AT.put(player.getUUID(), now + COOLDOWN_TICKS);
        return true;
    }

    private static boolean merciful(ServerPlayer player, LivingEntity target) {
        Element element = element(player);
        if (element == Element.NONE) {
            return false;
        }
        boolean hostile = KarmaForkRules.woundedHostile(target);
        // Innocent targets count only in VIDEO mode. If a target is both hostile and innocent, the
        // hostile branch wins.
        boolean innocent = element == Element.VIDEO && KarmaForkRules.woundedInnocent(target);
        if (!hostile && !innocent) {
            return false;
        }
        // Still returns true during the cooldown, so the click reports SUCCESS and the vanilla
        // interaction does not run.
        if (!ready(player)) {
            return true;
        }
        if (hostile) {
            if (element == Element.SMOKE) {
                ConduitPowerHandler.forkBind(player, target);
            } else {
                ConduitVideoPowerHandler.forkFreeze(player, target);
            }
        } else {
            ConduitVideoPowerHandler.forkRestore(player, target);
        }
        return true;
    }

    /**
     * Uses the same element and target rules as merciful, but calls the harsher handlers. A
     * cooldown or an invalid target ends it silently.
     */
    public static void brutal(ServerPlayer player) {
        Element element = element(player);
        if (element == Element.NONE) {
            return;
        }
        LivingEntity target = aimed(player);
        if (target == null) {
            return;
        }
        boolean hostile = KarmaForkRules.woundedHostile(target);
        boolean innocent = element == Element.VIDEO && KarmaForkRules.woundedInnocent(target);
        if ((!hostile && !innocent) || !ready(player)) {
            return;
        }
        if (hostile) {
            if (element == Element.SMOKE) {
                ConduitPowerHandler.forkBurnOut(player, target);
            } else {
                ConduitVideoPowerHandler.forkSiphon(player, target);
            }
        } else {
            ConduitVideoPowerHandler.forkDrainCivilian(player, target);
        }
    }

    // Nearest visible living entity along the aim ray, within 5.5 blocks.
    private static LivingEntity aimed(ServerPlayer player) {
        AimFrame.Ray ray = PowerAim.ray(player, player.getLookAngle());
        Vec3 start = ray.origin();
        Vec3 end = ray.at(5.5);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The broad search box covers the ray segment plus one block on every side.
        for (LivingEntity candidate : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                new AABB(start, end).inflate(1.0),
                entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            // The 0.25 padding makes small or thin targets easier to hit.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.25).clip(start, end);
            // 30.25 is 5.5 squared, so the body-distance check matches the ray length.
            if (hit.isEmpty() || player.distanceToSqr(candidate) > 30.25) {
                continue;
            }
            // Squared distance to the clip point keeps the order of hits without a square root.
            double distance = start.distanceToSqr(hit.get());
            if (distance < bestDistance && player.hasLineOfSight(candidate)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private enum Element {
        NONE,
        SMOKE,
        VIDEO
    }
}
