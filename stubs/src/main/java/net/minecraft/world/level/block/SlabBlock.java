// Stand-in for Minecraft's SlabBlock: a half-height slab; its collision box is not a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SlabBlock extends Block {
    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
