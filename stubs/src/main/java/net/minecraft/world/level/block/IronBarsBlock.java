// Stand-in for Minecraft's IronBarsBlock: bars and panes; its collision box is not a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends Block {
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
