/*
 * Stair block used for cut zinc that adds nothing to StairBlock, only a public constructor taking
 * the base state and properties.
 */
package net.lorvaren.compoundvmod.block;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ZincStairBlock extends StairBlock {
    public ZincStairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(baseState, properties);
    }
}
