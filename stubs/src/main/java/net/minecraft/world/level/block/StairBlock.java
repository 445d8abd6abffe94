// Stand-in for Minecraft's StairBlock: a stair built on a base block's state; its collision box is not a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class StairBlock extends Block {
    protected StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        // Drops baseState; Minecraft keeps it.
        super(properties);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
