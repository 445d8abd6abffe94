/*
 * Sends an idle creature toward the loudest sound it can hear. When it has no target and carries
 * no prey, canUse listens every IDLE_SCAN_INTERVAL ticks. It weighs movement noise from nearby
 * entities and reported impacts from TheThingNoise, both fading linearly to zero at HEAR_RADIUS.
 * tick spends a time budget, re-listens every RESCAN_INTERVAL ticks to retarget and top up that
 * budget, and keeps looking toward and repathing to the sound. On arrival it clears nearby
 * reported noise and winds down within 8 ticks. The goal ends when the budget runs out, a target
 * appears or prey is carried.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;
import java.util.List;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.lorvaren.compoundvmod.entity.TheThingNoise;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class InvestigateNoiseGoal extends Goal {
    private static final double HEAR_RADIUS = 40.0;
    private static final double INVESTIGATE_SPEED = 0.85;
    private static final double MIN_AUDIBLE = 0.16;
    private static final int MAX_INVESTIGATE_TICKS = 160;
    private static final int RESCAN_INTERVAL = 8;
    private static final double ARRIVED_DIST_SQR = 2.5 * 2.5;
    private static final int IDLE_SCAN_INTERVAL = 10;

    private final TheThingEntity thing;
    private Vec3 heardPos;
    private int investigateTicks;
    private int rescanCooldown;
    private int nextIdleScanTick;

    public InvestigateNoiseGoal(TheThingEntity thing) {
        this.thing = thing;
        // Claims MOVE and LOOK, so it cannot run alongside other goals that claim them.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.thing.getTarget() != null || this.thing.isCarryingPrey()) return false;
        if (this.thing.tickCount < this.nextIdleScanTick) return false;
        this.nextIdleScanTick = this.thing.tickCount + IDLE_SCAN_INTERVAL;
        Vec3 heard = this.listenAround();
        if (heard == null) return false;
        this.heardPos = heard;
        // A fresh investigation gets 160 ticks, counted down once per tick since
        // requiresUpdateEveryTick returns true.
        this.investigateTicks = MAX_INVESTIGATE_TICKS;
        this.rescanCooldown = RESCAN_INTERVAL;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return this.thing.getTarget() == null
                && !this.thing.isCarryingPrey()
                && this.heardPos != null
                && this.investigateTicks > 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.moveToHeard();
    }

    @Override
    public void stop() {
        this.heardPos = null;
        this.investigateTicks = 0;
        this.thing.getNavigation().stop();
    }

    @Override
    public void tick() {
        this.investigateTicks--;

        if (--this.rescanCooldown <= 0) {
            this.rescanCooldown = RESCAN_INTERVAL;
            Vec3 heard = this.listenAround();
            if (heard != null) {
                this.heardPos = heard;
                // A new sound never shortens the budget but restores it to at least 80: 30 left
                // becomes 80, while 120 stays 120.
                this.investigateTicks = Math.max(this.investigateTicks, MAX_INVESTIGATE_TICKS / 2);
            }
        }

        if (this.heardPos == null) return;

        this.thing.getLookControl().setLookAt(this.heardPos.x, this.heardPos.y + 1.0, this.heardPos.z, 45.0F, 45.0F);

        // Arrival means within 2.5 blocks (6.25 squared) of the heard position.
        if (this.thing.position().distanceToSqr(this.heardPos) <= ARRIVED_DIST_SQR) {
            if (this.thing.level() instanceof ServerLevel level) {
                // Reported noises within 4 blocks of the spot are passed to
                // TheThingNoise.consumeNear.
                TheThingNoise.consumeNear(level, this.heardPos, 4.0);
            }
            // Leaves at most 8 ticks, unless a later rescan hears something and raises the budget
            // again.
            this.investigateTicks = Math.min(this.investigateTicks, 8);
            this.thing.getNavigation().stop();
            return;
        }

        // The path is reissued whenever navigation finishes or fails before arrival.
        if (this.thing.getNavigation().isDone()) this.moveToHeard();
    }

    private void moveToHeard() {
        if (this.heardPos != null) {
            this.thing.getNavigation().moveTo(this.heardPos.x, this.heardPos.y, this.heardPos.z, INVESTIGATE_SPEED);
        }
    }

    private Vec3 listenAround() {
        AABB box = this.thing.getBoundingBox().inflate(HEAR_RADIUS);
        List<LivingEntity> nearby = this.thing.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != this.thing && !(e instanceof TheThingEntity));
        Vec3 loudest = null;
        // Anything at or below 0.16 is ignored. Because the comparison is strict, a crouching
        // player (0.04) or a still non-player (0.08) is never heard.
        double loudestVol = MIN_AUDIBLE;
        for (LivingEntity entity : nearby) {
            double volume = this.noiseOf(entity);
            if (volume > loudestVol) {
                loudestVol = volume;
                loudest = entity.position();
            }
        }
        if (this.thing.level() instanceof ServerLevel level) {
            TheThingNoise.Noise impact = TheThingNoise.loudestNear(level, this.thing.position(), HEAR_RADIUS);
            if (impact != null) {
                // Impact loudness fades with the same linear falloff and replaces the entity sound
                // only if it is louder.
                double volume = impact.loudness() * (1.0 - impact.pos().distanceTo(this.thing.position()) / HEAR_RADIUS);
                if (volume > loudestVol) {
                    loudest = impact.pos();
                }
            }
        }
        return loudest;
    }

    private double noiseOf(LivingEntity entity) {
        double dist = this.thing.distanceTo(entity);
        if (dist > HEAR_RADIUS) return 0.0;
        // Example: a sprinting player 20 blocks away gives 1.0 × 0.5 = 0.5. A moving mob is heard
        // only within about 21.7 blocks, where 0.35 × falloff exceeds 0.16.
        double falloff = 1.0 - dist / HEAR_RADIUS;
        return rawNoise(entity) * falloff;
    }

    private static double rawNoise(LivingEntity entity) {
        boolean moving = entity.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
        if (entity instanceof Player player) {
            if (player.isSpectator() || player.isCreative()) return 0.0;
            // Crouching is checked before sprinting, so it always yields the quiet value.
            if (player.isShiftKeyDown()) return 0.04;
            if (player.isSprinting()) return 1.0;
            if (player.isInWater() && moving) return 0.8;
            return moving ? 0.5 : 0.1;
        }
        return moving ? 0.35 : 0.08;
    }
}
