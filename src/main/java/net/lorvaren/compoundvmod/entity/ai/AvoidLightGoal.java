/*
 * Goal that takes TheThingEntity out of bright light toward darker ground while it is not
 * provoked. findRetreat samples random nearby points, scores them, and stores the winner in
 * targetX/Y/Z. canUse runs it and start paths to the stored point. tick repeats the search every
 * 12 ticks and re-paths when a new spot turns up, while keeping the head turned to the target.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class AvoidLightGoal extends Goal {
    private static final int SEARCH_TRIES = 12;
    private static final int HORIZONTAL_RANGE = 12;
    private static final int VERTICAL_RANGE = 5;
    /**
     * Adds 0.55 to a candidate's score per block of distance from the target, which favours dark
     * spots away from it.
     */
    private static final double TARGET_REPULSION_WEIGHT = 0.55;

    private final TheThingEntity thing;
    private final double speedModifier;
    private double targetX;
    private double targetY;
    private double targetZ;

    public AvoidLightGoal(TheThingEntity thing, double speedModifier) {
        this.thing = thing;
        this.speedModifier = speedModifier;
        // With MOVE and LOOK claimed, other goals that use these flags cannot run alongside this
        // one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // findRetreat runs last, so sampling happens only when its cheaper checks pass; it also
        // fills the target fields that start reads.
        return this.thing.isInBrightLight() && !this.thing.isProvoked() && this.findRetreat();
    }

    @Override
    public boolean canContinueToUse() {
        // Does not search again; once the path ends the goal stops, and a fresh canUse call can
        // pick a new spot.
        return !this.thing.getNavigation().isDone() && this.thing.isInBrightLight() && !this.thing.isProvoked();
    }

    @Override
    public void start() {
        this.thing.getNavigation().moveTo(this.targetX, this.targetY, this.targetZ, this.speedModifier);
        this.lookAtTarget();
    }

    @Override
    public void tick() {
        this.lookAtTarget();
        // If this search finds nothing, the current path is kept.
        if (this.thing.tickCount % 12 == 0 && this.findRetreat()) {
            this.thing.getNavigation().moveTo(this.targetX, this.targetY, this.targetZ, this.speedModifier);
        }
    }

    private boolean findRetreat() {
        // Compares block light only, so sky light plays no part in choosing a spot.
        int currentLight = this.localLight(this.thing.blockPosition());
        LivingEntity target = this.thing.getTarget();
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < SEARCH_TRIES; i++) {
            Vec3 candidate = DefaultRandomPos.getPos(this.thing, HORIZONTAL_RANGE, VERTICAL_RANGE);
            if (candidate == null) {
                continue;
            }

            BlockPos pos = BlockPos.containing(candidate);
            int light = this.localLight(pos);
            // Each level of darkness is worth 3 points. For example, current light 12 and
            // candidate light 4 with the target 10 blocks away scores 8*3 + 10*0.55 = 29.5.
            double score = (double) (currentLight - light) * 3.0;
            if (target != null) {
                score += candidate.distanceTo(target.position()) * TARGET_REPULSION_WEIGHT;
            }

            // Only strictly darker candidates can win, however far they are from the target.
            if (light < currentLight && score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        // Without a target there is nothing to run from, so finding no darker spot makes the
        // search fail.
        if (best == null && target != null) {
            best = this.fallbackAwayFrom(target);
        }
        if (best == null) {
            return false;
        }

        this.targetX = best.x;
        this.targetY = best.y;
        this.targetZ = best.z;
        return true;
    }

    private Vec3 fallbackAwayFrom(LivingEntity target) {
        // Target straight above or below: use the reversed facing so there is
        // still a horizontal direction to flee in.
        Vec3 away = this.thing.position().subtract(target.position());
        if (away.horizontalDistanceSqr() < 0.001) {
            away = this.thing.getLookAngle().reverse();
        }
        // Drops the vertical part and normalizes, so the wanted point lies 8 blocks away on the
        // horizontal.
        away = new Vec3(away.x, 0.0, away.z).normalize();
        Vec3 wanted = this.thing.position().add(away.scale(8.0));
        // Searches within a 90° angle toward the wanted point; if no position is found, the raw
        // point is used as is.
        Vec3 random = DefaultRandomPos.getPosTowards(this.thing, HORIZONTAL_RANGE, VERTICAL_RANGE, wanted, Math.PI / 2.0);
        return random == null ? wanted : random;
    }

    private int localLight(BlockPos pos) {
        return this.thing.level().getBrightness(LightLayer.BLOCK, pos);
    }

    private void lookAtTarget() {
        LivingEntity target = this.thing.getTarget();
        if (target != null && target.isAlive()) {
            this.thing.getLookControl().setLookAt(target, 45.0F, 45.0F);
        }
    }
}
