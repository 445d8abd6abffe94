// Stand-in for Minecraft's HurtByTargetGoal: targets the last mob that hurt this one, while it stays alive and in follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final PathfinderMob mob;
    private int timestamp;

    /**
     * The classes to ignore are dropped, so any attacker counts here, unlike Minecraft, which
     * skips attackers of those classes.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = this.mob.getLastHurtByMob();
        return this.mob.getLastHurtByMobTimestamp() != this.timestamp && attacker != null && attacker.isAlive()
            && this.mob.canAttack(attacker);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = this.mob.getTarget();
        double range = this.mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        return target != null && target.isAlive() && this.mob.canAttack(target) && this.mob.distanceToSqr(target) <= range * range;
    }

    @Override
    public void start() {
        this.mob.setTarget(this.mob.getLastHurtByMob());
        this.timestamp = this.mob.getLastHurtByMobTimestamp();
    }

    @Override
    public void stop() {
        this.mob.setTarget(null);
    }
}
