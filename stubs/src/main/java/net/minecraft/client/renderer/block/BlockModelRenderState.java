// Stand-in for Minecraft's BlockModelRenderState: remembers which block state it was resolved for; clear() empties it.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    BlockState blockState;

    public void clear() {
        blockState = null;
    }
}
