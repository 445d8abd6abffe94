// Stand-in for Minecraft's DoorBlock: a door; its collision box is not a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
