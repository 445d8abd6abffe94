// Stand-in for Minecraft's BlockItem: an item made for a block (its name key is block.<id>); placing is not simulated.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Properties properties) {
        // The block is not kept, unlike Minecraft.
        super(properties);
    }
}
