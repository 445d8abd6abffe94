// Stand-in for Minecraft's BlockModelResolver: fills a BlockModelRenderState with the block state (no model baking).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context) {
        target.blockState = state;
    }
}
