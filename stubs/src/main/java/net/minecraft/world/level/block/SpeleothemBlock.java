// Stand-in for Minecraft's SpeleothemBlock: a pointed spike with a tip direction, which may be waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class SpeleothemBlock extends Block {
    public static final EnumProperty<Direction> TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SpeleothemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addStateProperty(TIP_DIRECTION, Direction.UP);
        addStateProperty(WATERLOGGED, false);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
