// Stand-in for Minecraft's ChangeOverTimeBlock: a block that ages into its next stage on random ticks.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface ChangeOverTimeBlock<T extends Enum<T>> {
    Optional<BlockState> getNext(BlockState state);

    float getChanceModifier();

    T getAge();

    /** Called from a random tick: with the block's chance it turns into its next stage, if it has one. */
    default void changeOverTime(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Unlike Minecraft, neighbouring ages never affect this chance.
        if (random.nextFloat() < getChanceModifier()) {
            getNext(state).ifPresent(next -> level.setBlockAndUpdate(pos, next));
        }
    }
}
