/*
 * Goal in which TheThingEntity breaks a barrier toward its target. canUse looks for one and stores
 * it in barrier. start begins the entity's break, halts movement and plays a bash sound. tick
 * holds still facing the block and calls shatter once getBreakTicks drops to 2 or less. The
 * shattered flag makes sure the block is destroyed only once per break; stop clears both fields.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Smashes doors, trapdoors, bars and glass between {@link TheThingEntity} and its
 * target. It scans just ahead (or overhead) for such a barrier, starts the break
 * via {@link TheThingEntity#triggerBreak()} and destroys the block near the end of
 * the break.
 */
public class BreakBarrierGoal extends Goal {
    /**
     * Along the line to the target, positions are sampled every 0.45 blocks from 0.6 out to at
     * most this distance.
     */
    private static final double REACH = 2.4;

    private final TheThingEntity thing;
    private BlockPos barrier;
    private boolean shattered;

    public BreakBarrierGoal(TheThingEntity thing) {
        this.thing = thing;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // No barrier search runs while the entity carries prey, leaps, or reports that it cannot
        // start a break.
        if (this.thing.isCarryingPrey() || this.thing.isLeaping() || !this.thing.canStartBreak()) {
            return false;
        }
        LivingEntity target = this.thing.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        BlockPos found = this.findBarrierToward(target);
        if (found == null) {
            return false;
        }
        this.barrier = found;
        return true;
    }

    @Override
    public void start() {
        this.shattered = false;
        // Starting the break first makes isBreaking true, which canContinueToUse needs from the
        // next check on.
        this.thing.triggerBreak();
        this.thing.getNavigation().stop();
        this.faceBarrier();
        Level level = this.thing.level();
        level.playSound(null, this.barrier, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE,
                0.9F, 0.55F + this.thing.getRandom().nextFloat() * 0.2F);
    }

    @Override
    public boolean canContinueToUse() {
        // After shatter the block is gone and isBarrier fails, so shattered keeps the goal running
        // until the break ends. If something else removes the barrier earlier, the goal ends at
        // once.
        return this.thing.isBreaking()
                && this.barrier != null
                && (this.shattered || isBarrier(this.thing.level().getBlockState(this.barrier)));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every tick means the getBreakTicks check sees each value of the countdown.
        return true;
    }

    @Override
    public void tick() {
        // Stay put facing the barrier and shatter it once the break is nearly over.
        this.thing.getNavigation().stop();
        this.faceBarrier();
        // Requires the break counter to reach 2 or less, so the block breaks just before the break
        // ends, not at its start.
        if (!this.shattered && this.thing.getBreakTicks() <= 2) {
            this.shatter();
        }
    }

    @Override
    public void stop() {
        this.barrier = null;
        this.shattered = false;
    }

    private void faceBarrier() {
        if (this.barrier != null) {
            this.thing.getLookControl().setLookAt(
                    this.barrier.getX() + 0.5, this.barrier.getY() + 0.5, this.barrier.getZ() + 0.5, 60.0F, 60.0F);
        }
    }

    private void shatter() {
        // The flag is set before the null check, so shatter never runs twice even when there is no
        // block to destroy.
        this.shattered = true;
        Level level = this.thing.level();
        if (this.barrier == null) {
            return;
        }
        this.thing.swing(InteractionHand.MAIN_HAND);
        BlockState state = level.getBlockState(this.barrier);
        // Read before destroyBlock, because the state is gone afterward; iron bars also count as
        // glass here and play the glass sound.
        boolean glass = !(state.getBlock() instanceof DoorBlock)
                && !(state.getBlock() instanceof TrapDoorBlock);
        // Breaks without drops, credits the Thing as the breaker, and uses 512 as the limit for
        // chained block updates.
        level.destroyBlock(this.barrier, false, this.thing, 512);
        if (state.getBlock() instanceof DoorBlock) {
            // A door takes up two blocks, so the block above and below is checked and broken too,
            // whichever half was hit.
            destroyIfDoor(level, this.barrier.above());
            destroyIfDoor(level, this.barrier.below());
        }
        if (glass) {
            level.playSound(null, this.barrier, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE,
                    1.1F, 0.8F + this.thing.getRandom().nextFloat() * 0.3F);
        }
    }

    private void destroyIfDoor(Level level, BlockPos pos) {
        if (level.getBlockState(pos).getBlock() instanceof DoorBlock) {
            level.destroyBlock(pos, false, this.thing, 512);
        }
    }

    /**
     * A barrier overhead when the target is clearly higher, otherwise the nearest
     * barrier on the horizontal line toward the target, within reach.
     */
    private BlockPos findBarrierToward(LivingEntity target) {
        Vec3 from = this.thing.position();
        // When the target is more than 1.5 blocks higher, the blocks 2 and 3 above the feet are
        // tried first, which covers a trapdoor or glass ceiling.
        if (target.getY() - from.y > 1.5) {
            for (int dy = 2; dy <= 3; dy++) {
                BlockPos overhead = BlockPos.containing(from.x, from.y + dy + 0.2, from.z);
                if (isBarrier(this.thing.level().getBlockState(overhead))) {
                    return overhead;
                }
            }
        }
        double dx = target.getX() - from.x;
        double dz = target.getZ() - from.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above or below gives no horizontal direction, so the line
        // search is skipped.
        if (len < 0.01) {
            return null;
        }
        double nx = dx / len;
        double nz = dz / len;
        for (double step = 0.6; step <= REACH; step += 0.45) {
            double px = from.x + nx * step;
            double pz = from.z + nz * step;
            for (int dy = 0; dy <= 1; dy++) {
                // Checks at foot height and one block up; the +0.2 places the sample inside the
                // block at that height rather than on its lower edge.
                BlockPos pos = BlockPos.containing(px, from.y + 0.2 + dy, pz);
                if (isBarrier(this.thing.level().getBlockState(pos))) {
                    return pos;
                }
            }
        }
        return null;
    }

    private static boolean isBarrier(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        Block block = state.getBlock();
        // These block classes count regardless of their name.
        if (block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof IronBarsBlock
                || block instanceof TransparentBlock) {
            return true;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // Any other block counts when its registry path contains "glass", for example a path such
        // as glass_pane.
        return id != null && id.getPath().contains("glass");
    }
}
