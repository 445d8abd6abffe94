/*
 * Brings an idle creature back toward its nest once it strays more than 34 blocks away. It keeps
 * going until within 6 blocks, so it does not restart at the border. Movement is reissued every 30
 * tick calls, and stop halts navigation.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

public class ReturnToNestGoal extends Goal {
    private static final double HOME_RANGE = 34.0;
    private static final double SPEED = 0.8;

    private final TheThingEntity thing;
    private int repathTicks;

    public ReturnToNestGoal(TheThingEntity thing) {
        this.thing = thing;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.thing.getTarget() != null || this.thing.isCarryingPrey()) return false;
        BlockPos nest = this.thing.getNestPos();
        return nest != null && this.thing.blockPosition().distSqr(nest) > HOME_RANGE * HOME_RANGE;
    }

    @Override
    public void start() {
        // Starting at 0 makes the first tick issue the path right away.
        this.repathTicks = 0;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.thing.getTarget() != null || this.thing.isCarryingPrey()) return false;
        BlockPos nest = this.thing.getNestPos();
        // The 6-block stop distance against the 34-block start distance leaves a gap, so the goal
        // does not flicker on and off at one edge.
        return nest != null && this.thing.blockPosition().distSqr(nest) > 6.0 * 6.0;
    }

    @Override
    public void tick() {
        BlockPos nest = this.thing.getNestPos();
        if (nest == null) return;
        if (--this.repathTicks <= 0) {
            // Reissuing every 30 calls picks up a nest that moved and replaces failed paths.
            this.repathTicks = 30;
            this.thing.getNavigation().moveTo(nest.getX() + 0.5, nest.getY(), nest.getZ() + 0.5, SPEED);
        }
    }

    @Override
    public void stop() {
        this.thing.getNavigation().stop();
    }
}
