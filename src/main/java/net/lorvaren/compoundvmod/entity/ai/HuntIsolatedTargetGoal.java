/*
 * Chooses a prey target for the creature and decides when to drop it. Every SCAN_INTERVAL ticks,
 * canUse gathers living entities near the creature and filters them through validPrey, canSense
 * and a length-capped path check. It then keeps the highest-scoring one as chosen. start hands
 * chosen to the entity as its target only if a path exists. canContinueToUse reuses a cached
 * reachability result, refreshed every REACH_CHECK_INTERVAL ticks, and also enforces a leash
 * distance. A crouching player who stays unseen long enough ends the hunt, teaching the creature
 * their locker cell and reporting a noise.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;
import java.util.List;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.lorvaren.compoundvmod.entity.TheThingNoise;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public class HuntIsolatedTargetGoal extends Goal {
    /**
     * SCENT is sensed unconditionally; VIBRATION both sizes the search box and limits sensing by
     * movement; SIGHT needs line of sight; LEASH is the farthest a running hunt may stretch.
     */
    private static final double SCENT_RADIUS = 8.0;
    private static final double VIBRATION_RADIUS = 24.0;
    private static final double SIGHT_RADIUS = 32.0;
    private static final double LEASH_RADIUS = 42.0;
    private static final int REACH_CHECK_INTERVAL = 20;
    /**
     * A path longer than 72 nodes counts as unreachable, so prey behind a long detour is ignored
     * even if navigation could reach it.
     */
    private static final int MAX_PATH_NODES_TO_PREY = 72;
    private static final int HIDE_BREAK_TICKS = 60;
    /**
     * Each scan runs one path search per sensed candidate, so scans are spaced out.
     */
    private static final int SCAN_INTERVAL = 10;

    private final TheThingEntity thing;
    /**
     * Set by canUse. canContinueToUse falls back to it when the entity has no target, e.g. when
     * start found no path.
     */
    private LivingEntity chosen;
    /**
     * Counts consecutive canContinueToUse calls in which the player stays hidden outside a known
     * locker; any other call resets it.
     */
    private int hiddenTicks;
    private int nextReachCheckTick;
    private boolean lastReachable;
    private int nextScanTick;

    public HuntIsolatedTargetGoal(TheThingEntity thing) {
        this.thing = thing;
        // Only TARGET is claimed, so movement and look goals can run at the same time.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (this.thing.tickCount < this.nextScanTick) return false;
        // The next scan time is set before searching, so a failed scan also waits: a miss at tick
        // 100 means no new scan before tick 110.
        this.nextScanTick = this.thing.tickCount + SCAN_INTERVAL;
        LivingEntity best = this.pickTarget();
        if (best == null) return false;
        this.chosen = best;
        return true;
    }

    @Override
    public void start() {
        this.hiddenTicks = 0;
        // If no path exists, the target is not set, and lastReachable stays false until the next
        // reach check, so the first canContinueToUse ends the goal.
        this.lastReachable = this.hasReachablePath(this.chosen);
        this.nextReachCheckTick = this.thing.tickCount + REACH_CHECK_INTERVAL;
        if (this.lastReachable) this.thing.setTarget(this.chosen);
    }

    @Override
    public boolean canContinueToUse() {
        // Checks whatever the entity currently targets, which may have been set elsewhere, and
        // only uses chosen when there is none.
        LivingEntity current = this.thing.getTarget() != null ? this.thing.getTarget() : this.chosen;
        if (!this.validPrey(current)) return false;

        if (current instanceof Player player && this.isHiddenFrom(player)) {
            BlockPos locker = this.lockerCellOf(player);
            // Hiding in a locker the creature already knows does not count as hidden. The hunt
            // continues, and on ticks divisible by 60 the player gets an action-bar message.
            if (locker != null && this.thing.knowsHideout(locker)) {
                this.hiddenTicks = 0;
                if (this.thing.tickCount % HIDE_BREAK_TICKS == 0) {
                    tell(player, Component.translatable("compoundvmod.the_thing.knows_locker")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                }
            } else if (++this.hiddenTicks >= HIDE_BREAK_TICKS) {
                // Learning the cell means the next hide there takes the known-locker branch above
                // and no longer breaks the hunt.
                if (locker != null) {
                    this.thing.learnHideout(locker);
                    tell(player, Component.translatable("compoundvmod.the_thing.learned_locker")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
                }
                // The player's position is reported as a noise with loudness 0.9 from a locker or
                // 0.6 otherwise, so noise listeners can still be drawn there.
                if (this.thing.level() instanceof ServerLevel level)
                    TheThingNoise.report(level, player.position(), locker != null ? 0.9 : 0.6);
                return false;
            }
        } else {
            this.hiddenTicks = 0;
        }

        // Path searches run at most once per REACH_CHECK_INTERVAL; between them the cached result
        // decides.
        if (this.thing.tickCount >= this.nextReachCheckTick) {
            this.nextReachCheckTick = this.thing.tickCount + REACH_CHECK_INTERVAL;
            this.lastReachable = this.hasReachablePath(current);
        }

        // Compared squared: 42 blocks is 1764.
        return this.lastReachable && this.thing.distanceToSqr(current) <= LEASH_RADIUS * LEASH_RADIUS;
    }

    private boolean isHiddenFrom(Player player) {
        // Hidden means crouching, out of line of sight and more than 4 blocks away (16 squared);
        // closer than that, crouching never hides.
        return player.isShiftKeyDown()
                && !this.thing.getSensing().hasLineOfSight(player)
                && this.thing.distanceToSqr(player) > 4.0 * 4.0;
    }

    // A cell counts as a locker when the player stands in a door/trapdoor, or next to one while boxed in.
    private BlockPos lockerCellOf(Player player) {
        Level level = player.level();
        BlockPos feet = player.blockPosition();
        // A door or trapdoor in the feet or head block makes the feet cell a locker at once.
        if (isHatch(level.getBlockState(feet)) || isHatch(level.getBlockState(feet.above()))) return feet;
        // Otherwise a horizontal neighbour must be a hatch, and at least two of the other
        // neighbours must have collision. Example: a door to the north with walls east and west
        // gives hatch true and solid 2, so it qualifies. A hatch is never also counted as solid.
        boolean hatch = false;
        int solid = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            BlockState state = level.getBlockState(side);
            if (isHatch(state)) hatch = true;
            else if (!state.getCollisionShape(level, side).isEmpty()) solid++;
        }
        return hatch && solid >= 2 ? feet : null;
    }

    private static boolean isHatch(BlockState state) {
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock;
    }

    private static void tell(Player player, Component message, boolean overlay) {
        // Only server-side players are sent the message; any other Player instance is skipped.
        if (player instanceof ServerPlayer serverPlayer) serverPlayer.sendSystemMessage(message, overlay);
    }

    @Override
    public void stop() {
        // The entity's target is cleared only if it is still the one this goal chose, so a target
        // set by other code survives.
        LivingEntity stopped = this.chosen;
        this.chosen = null;
        this.hiddenTicks = 0;
        this.lastReachable = false;
        this.nextReachCheckTick = 0;
        if (this.thing.getTarget() == stopped) this.thing.setTarget(null);
    }

    private LivingEntity pickTarget() {
        // Candidates come from a box reaching 24 blocks past the bounding box on each axis, so the
        // 32-block sight range only matters for entities inside it.
        AABB box = this.thing.getBoundingBox().inflate(VIBRATION_RADIUS);
        List<LivingEntity> nearby = this.thing.level().getEntitiesOfClass(LivingEntity.class, box, this::validPrey);
        LivingEntity best = null;
        // Starting at negative infinity lets any candidate win; the strict comparison keeps the
        // earlier entity on a tie.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (LivingEntity entity : nearby) {
            if (!this.canSense(entity) || !this.hasReachablePath(entity)) continue;
            double score = this.score(entity, nearby);
            if (score > bestScore) {
                bestScore = score;
                best = entity;
            }
        }
        return best;
    }

    private boolean validPrey(LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity == this.thing || entity instanceof TheThingEntity) {
            return false;
        }
        // Entities carrying either tag are never prey.
        if (entity.entityTags().contains("vought_caged")) return false;
        if (entity.entityTags().contains("compoundv_the_thing_stashed")) return false;
        if (entity instanceof Player player) {
            // A shy creature refuses every player; spectators and creative players are always
            // refused.
            return !this.thing.isShy() && !player.isSpectator() && !player.isCreative();
        }
        // Non-players must be mobs or enemies, so living entities such as armor stands are
        // excluded.
        return entity instanceof Animal || entity instanceof Enemy || entity instanceof Mob;
    }

    private boolean hasReachablePath(LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        Path path = this.thing.getNavigation().createPath(entity, 1);
        // Requires a path whose end reaches the entity (accuracy 1) and has no more than 72 nodes.
        return path != null && path.canReach() && path.getNodeCount() <= MAX_PATH_NODES_TO_PREY;
    }

    private boolean canSense(LivingEntity entity) {
        double d = this.thing.distanceTo(entity);
        // Sensing falls through three tiers: anything within 8 blocks, anything visible within 32,
        // and otherwise movement within 24.
        if (d <= SCENT_RADIUS) return true;
        boolean los = this.thing.getSensing().hasLineOfSight(entity);
        if (los && d <= SIGHT_RADIUS) return true;
        // Moving means horizontal speed above 0.05 blocks per tick (0.0025 squared).
        boolean moving = entity.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
        if (entity instanceof Player player) {
            // Players are heard only when sprinting or walking uncrouched, so crouch-walking at 20
            // blocks out of sight goes unsensed.
            boolean noisy = player.isSprinting() || (moving && !player.isShiftKeyDown());
            return noisy && d <= VIBRATION_RADIUS;
        }
        return moving && d <= VIBRATION_RADIUS;
    }

    /**
     * Worked example: an animal alone (isolation capped at 24), at light 0, full health, 10 blocks
     * away scores 8 + 19.2 + 6.75 + 0 + 4.4 = 38.35. A player at light 12, 10 blocks away, with
     * other prey 3 blocks off scores 4 + 2.4 + 1.35 + 4.4 - 10 - 4 = -1.85.
     */
    private double score(LivingEntity entity, List<LivingEntity> nearby) {
        double d = this.thing.distanceTo(entity);
        // Stays 64 when no other valid prey is nearby, then is capped to 24 below.
        double nearestOther = 64.0;
        for (LivingEntity other : nearby) {
            if (other == entity || !this.validPrey(other)) continue;
            nearestOther = Math.min(nearestOther, entity.distanceTo(other));
        }

        double isolation = Math.min(nearestOther, VIBRATION_RADIUS);
        int light = this.thing.level().getMaxLocalRawBrightness(entity.blockPosition());
        double darkness = 15 - light;
        // The max with 1 avoids dividing by zero. A 5/20 health entity gives 0.75, worth 7.5
        // points.
        double wounded = 1.0 - (entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()));
        double preyBias = entity instanceof Animal ? 8.0 : entity instanceof Player ? 4.0 : 1.5;
        double proximity = Math.max(0.0, SIGHT_RADIUS - d);
        double groupPenalty = nearestOther < 5.0 ? 10.0 : 0.0;
        double lightPenalty = entity instanceof Player && light >= 8 ? 4.0 : 0.0;

        return preyBias
                + isolation * 0.8
                + darkness * 0.45
                + wounded * 10.0
                + proximity * 0.2
                - groupPenalty
                - lightPenalty;
    }
}
