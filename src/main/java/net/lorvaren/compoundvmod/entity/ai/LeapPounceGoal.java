/*
 * Occasionally launches a leap at the current target when it is 3 to 8.5 blocks away and in line
 * of sight. triggerLeap performs the leap. While the entity reports it is leaping, the goal keeps
 * turning its look toward the target. No flags are claimed, so movement and targeting goals keep
 * running.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class LeapPounceGoal extends Goal {
    private static final double MIN_RANGE_SQR = 3.0 * 3.0;
    private static final double MAX_RANGE_SQR = 8.5 * 8.5;
    private static final int LEAP_CHANCE = 26;

    private final TheThingEntity thing;

    public LeapPounceGoal(TheThingEntity thing) {
        this.thing = thing;
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        if (this.thing.isCarryingPrey() || this.thing.isLeaping() || !this.thing.canLeap()) return false;
        LivingEntity target = this.thing.getTarget();
        if (target == null || !target.isAlive()) return false;

        double distSqr = this.thing.distanceToSqr(target);
        if (distSqr < MIN_RANGE_SQR || distSqr > MAX_RANGE_SQR) return false;
        if (!this.thing.getSensing().hasLineOfSight(target)) return false;

        // Odds are 1 in the computed value per canUse call, never below 1 in 8. Example:
        // adaptation 3 while provoked gives 26 - 6 - 6 = 14.
        int chance = Math.max(8, LEAP_CHANCE - this.thing.getAdaptation() * 2 - (this.thing.isProvoked() ? 6 : 0));
        return this.thing.getRandom().nextInt(chance) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        // The leap's duration is decided by the entity, not by this goal.
        return this.thing.isLeaping();
    }

    @Override
    public void start() {
        LivingEntity target = this.thing.getTarget();
        if (target != null) {
            this.thing.getLookControl().setLookAt(target, 60.0F, 60.0F);
            this.thing.triggerLeap(target);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.thing.getTarget();
        if (target != null) this.thing.getLookControl().setLookAt(target, 60.0F, 60.0F);
    }
}
