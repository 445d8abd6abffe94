// Stand-in for Minecraft's CandleBlock: one to four candles that can be lit; gives 3 light per lit candle.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CandleBlock extends Block {
    public static final IntegerProperty CANDLES = BlockStateProperties.CANDLES;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Inherited canSurvive is always true here; Minecraft's candle needs support beneath its
     * centre.
     */
    public CandleBlock(BlockBehaviour.Properties properties) {
        super(properties.lightLevel(state -> state.getValue(LIT) ? 3 * state.getValue(CANDLES) : 0));
        addStateProperty(CANDLES, 1);
        addStateProperty(LIT, false);
        addStateProperty(BlockStateProperties.WATERLOGGED, false);
    }

    @Override
    protected boolean isFullCube(BlockState state) {
        return false;
    }
}
