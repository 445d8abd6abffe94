package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.lorvaren.compoundvmod.entity.TheThingState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Runs the target down and strikes once a short coil has played out in reach. Prey left weak
 * enough is picked up and carried to the nest, where it is stashed and the entity feeds. Bright
 * light turns the chase over to AvoidLightGoal unless the entity is provoked or pushes through.
 */
public class ThingHuntGoal extends Goal {
    private static final double STALK_SPEED = 0.8;
    private static final double SPRINT_SPEED = 1.35;
    private static final double CARRY_SPEED = 1.0;
    private static final int REPATH_INTERVAL = 10;
    private static final int ATTACK_INTERVAL = 20;
    /** Prey at or below this share of its max health can be carried off. */
    private static final float CARRY_HEALTH_FRACTION = 0.35F;
    private static final float MAX_CARRY_WIDTH = 1.0F;
    private static final double FEED_RANGE = 2.5;
    /** A carry that has not reached the nest by then ends where it is. */
    private static final int MAX_CARRY_TICKS = 400;

    private final TheThingEntity thing;
    private int repathTicks;
    private int attackCooldown;
    private int carryTicks;
    private boolean coiled;

    public ThingHuntGoal(TheThingEntity thing) {
        this.thing = thing;
        // Holding MOVE and LOOK keeps other goals that need movement or looking from running
        // during the hunt.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // A carry keeps the goal alive even with no target, since grab clears the target.
        if (this.thing.isCarryingPrey()) return true;
        LivingEntity target = this.thing.getTarget();
        if (target == null || !target.isAlive()) return false;
        // In bright light it only keeps hunting when provoked or pressing through the light.
        return !this.thing.isInBrightLight() || this.thing.isProvoked() || this.thing.isPressingThroughLight();
    }

    @Override
    public boolean canContinueToUse() {
        // Reusing canUse ends the hunt on the first tick the target dies or the light stops it.
        return this.canUse();
    }

    @Override
    public void start() {
        // attackCooldown is not reset here, so a cooldown from an earlier hunt still holds back
        // the next strike.
        this.repathTicks = 0;
        this.coiled = false;
        this.carryTicks = 0;
        this.thing.setAggressive(true);
    }

    @Override
    public void stop() {
        this.thing.setAggressive(false);
        this.thing.getNavigation().stop();
        // Interrupted mid-carry, the prey is dropped where it is.
        if (this.thing.isCarryingPrey()) this.drop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The cooldown also runs down during a carry.
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.thing.isCarryingPrey()) {
            this.tickCarry();
            return;
        }
        LivingEntity target = this.thing.getTarget();
        if (target == null) return;
        this.thing.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // repathTicks starts at 0, so the first tick paths at once and later ticks repath every 10
        // ticks.
        if (--this.repathTicks <= 0) {
            this.repathTicks = REPATH_INTERVAL;
            double speed = this.thing.getState() == TheThingState.SPRINT ? SPRINT_SPEED : STALK_SPEED;
            this.thing.getNavigation().moveTo(target, speed);
        }

        // Same reach as the ATTACK state in TheThingEntity.
        double reach = this.thing.getBbWidth() * 2.35D + target.getBbWidth();
        if (this.attackCooldown > 0 || this.thing.distanceToSqr(target) > reach * reach) return;
        // The first tick in reach starts the coil; the strike lands once the coil has run out.
        if (!this.coiled) {
            this.thing.triggerCoil();
            this.coiled = true;
        } else if (!this.thing.isCoiling()) {
            this.coiled = false;
            // This allows at most one strike every 20 ticks.
            this.attackCooldown = ATTACK_INTERVAL;
            this.strike(target);
        }
    }

    private void strike(LivingEntity target) {
        // Damage is only dealt on the server side.
        if (!(this.thing.level() instanceof ServerLevel level)) return;
        this.thing.swing(InteractionHand.MAIN_HAND);
        target.hurtServer(level, this.thing.damageSources().mobAttack(this.thing),
                (float) this.thing.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // The test uses the health left after the hit: prey with a max health of 20 is carried at
        // 7 or less, and only if it is at most 1.0 wide.
        if (target.isAlive() && target.getBbWidth() <= MAX_CARRY_WIDTH
                && target.getHealth() <= target.getMaxHealth() * CARRY_HEALTH_FRACTION) {
            this.grab(target);
        }
    }

    private void grab(LivingEntity prey) {
        // The carrying flag must be set first, since the entity only accepts a passenger while it
        // carries.
        this.thing.setCarryingPrey(true);
        // startRiding can refuse, and then the flag is cleared again so no carry state is left
        // behind.
        if (!prey.startRiding(this.thing)) {
            this.thing.setCarryingPrey(false);
            return;
        }
        prey.addTag("compoundv_the_thing_stashed");
        this.thing.setTarget(null);
        this.carryTicks = 0;
        // Zero makes the next carry tick path straight to the nest.
        this.repathTicks = 0;
    }

    private void tickCarry() {
        // If the prey has left or died, the carry ends; the goal then stops unless a new target
        // exists.
        if (this.thing.getPassengers().isEmpty()) {
            this.thing.setCarryingPrey(false);
            return;
        }
        BlockPos nest = this.thing.getNestPos();
        // A missing nest, a carry past 400 ticks, or arriving within 2.5 blocks all end the carry,
        // and each of these counts as a feed.
        if (nest == null || ++this.carryTicks > MAX_CARRY_TICKS
                || this.thing.blockPosition().distSqr(nest) <= FEED_RANGE * FEED_RANGE) {
            this.drop();
            this.thing.onFed();
            return;
        }
        if (--this.repathTicks <= 0) {
            this.repathTicks = REPATH_INTERVAL;
            // The entity aims at the centre of the nest block.
            this.thing.getNavigation().moveTo(nest.getX() + 0.5, nest.getY(), nest.getZ() + 0.5, CARRY_SPEED);
        }
    }

    /** Sets the prey down; it keeps the stash tag, so other hunts leave it alone. */
    private void drop() {
        this.thing.ejectPassengers();
        this.thing.setCarryingPrey(false);
    }
}
