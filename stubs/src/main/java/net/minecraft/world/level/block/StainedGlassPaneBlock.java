// Stand-in for Minecraft's StainedGlassPaneBlock: a coloured glass pane.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassPaneBlock extends IronBarsBlock {
    public StainedGlassPaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
