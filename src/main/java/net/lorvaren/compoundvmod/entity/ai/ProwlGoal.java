/*
 * Makes an idle creature wander between dark spots near its nest. canUse samples random points in
 * a ring 6 to 28 blocks around the nest, or around the creature if it has none. It keeps the
 * reachable standing spot with the lowest block light. The creature then walks there and lurks for
 * a random time once navigation finishes. A walk that stops closing in ends early, and stop
 * schedules a rest before the next prowl.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.pathfinder.Path;

public class ProwlGoal extends Goal {
    private static final double PROWL_RADIUS = 28.0;
    private static final double SPEED = 0.75;
    private static final int MIN_LURK_TICKS = 40;
    private static final int MAX_LURK_TICKS = 140;
    private static final int MIN_REST_TICKS = 60;
    private static final int MAX_REST_TICKS = 200;
    private static final int CANDIDATE_SAMPLES = 10;
    private static final int MAX_STALL_TICKS = 60;

    private final TheThingEntity thing;
    private BlockPos destination;
    private int lurkTicks;
    /**
     * Set to 40 ticks ahead after a failed spot search, and 60 to 199 ticks ahead by stop.
     */
    private int nextProwlTick;
    private int stallTicks;
    /**
     * Closest squared distance to the destination seen so far; the stall counter measures progress
     * against it.
     */
    private double lastDistSqr;

    public ProwlGoal(TheThingEntity thing) {
        this.thing = thing;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.thing.getTarget() != null || this.thing.isCarryingPrey()) return false;
        if (this.thing.tickCount < this.nextProwlTick) return false;
        BlockPos spot = this.pickProwlSpot();
        if (spot == null) {
            this.nextProwlTick = this.thing.tickCount + MIN_LURK_TICKS;
            return false;
        }
        this.destination = spot;
        return true;
    }

    @Override
    public void start() {
        // Lurk time is 40 + nextInt(100), so 40 to 139 ticks.
        this.lurkTicks = MIN_LURK_TICKS + this.thing.getRandom().nextInt(MAX_LURK_TICKS - MIN_LURK_TICKS);
        this.stallTicks = 0;
        this.lastDistSqr = Double.MAX_VALUE;
        this.thing.getNavigation().moveTo(this.destination.getX() + 0.5, this.destination.getY(), this.destination.getZ() + 0.5, SPEED);
    }

    @Override
    public boolean canContinueToUse() {
        if (this.thing.getTarget() != null || this.thing.isCarryingPrey() || this.destination == null) {
            return false;
        }
        if (this.stallTicks > MAX_STALL_TICKS) return false;
        // The goal runs while walking, then keeps running until the lurk time is used up.
        return !this.thing.getNavigation().isDone() || this.lurkTicks > 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (this.thing.getNavigation().isDone()) {
            // Lurking counts down only after navigation is done, whether the creature arrived or
            // the path failed.
            this.lurkTicks--;
            return;
        }
        double distSqr = this.thing.blockPosition().distSqr(this.destination);
        // Block-position distances change by whole steps, so moving one block closer resets the
        // stall counter. More than 60 ticks without such progress ends the goal.
        if (distSqr < this.lastDistSqr - 0.25) {
            this.lastDistSqr = distSqr;
            this.stallTicks = 0;
        } else {
            this.stallTicks++;
        }
    }

    @Override
    public void stop() {
        this.destination = null;
        this.thing.getNavigation().stop();
        this.nextProwlTick = this.thing.tickCount + MIN_REST_TICKS + this.thing.getRandom().nextInt(MAX_REST_TICKS - MIN_REST_TICKS);
    }

    private BlockPos pickProwlSpot() {
        BlockPos anchor = this.thing.getNestPos() != null ? this.thing.getNestPos() : this.thing.blockPosition();
        BlockPos best = null;
        int bestLight = Integer.MAX_VALUE;
        for (int i = 0; i < CANDIDATE_SAMPLES; i++) {
            double angle = this.thing.getRandom().nextDouble() * Math.PI * 2.0;
            // Distance is 6 plus up to 22, giving a ring from 6 to 28 blocks.
            double dist = 6.0 + this.thing.getRandom().nextDouble() * (PROWL_RADIUS - 6.0);
            int x = anchor.getX() + Mth.floor(Math.cos(angle) * dist);
            int z = anchor.getZ() + Mth.floor(Math.sin(angle) * dist);

            // Ground is searched near the creature's own height, not the anchor's.
            BlockPos ground = this.findStandable(x, this.thing.blockPosition().getY(), z);
            if (ground == null) continue;
            // Spots within 5 blocks of the creature are skipped, so each prowl actually moves it.
            if (ground.distSqr(this.thing.blockPosition()) < 5.0 * 5.0) continue;

            Path path = this.thing.getNavigation().createPath(ground, 1);
            if (path == null || !path.canReach()) continue;

            // Only block light is compared, so sky light is ignored. The first sample wins a tie.
            int light = this.thing.level().getBrightness(LightLayer.BLOCK, ground);
            if (light < bestLight) {
                bestLight = light;
                best = ground;
            }
        }
        return best;
    }

    private BlockPos findStandable(int x, int yAround, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans top-down from 2 above to 4 below and takes the first cell with supporting ground
        // and two free blocks for feet and head.
        for (int dy = 2; dy >= -4; dy--) {
            cursor.set(x, yAround + dy, z);
            if (this.thing.level().getBlockState(cursor.below()).entityCanStandOn(this.thing.level(), cursor.below(), this.thing)
                    && this.thing.level().getBlockState(cursor).getCollisionShape(this.thing.level(), cursor).isEmpty()
                    && this.thing.level().getBlockState(cursor.above()).getCollisionShape(this.thing.level(), cursor.above()).isEmpty()) {
                return cursor.immutable();
            }
        }
        return null;
    }
}
