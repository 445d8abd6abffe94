package net.lorvaren.compoundvmod.block;

import net.minecraft.world.level.block.Block;

/**
 * Containment shutter. Its blast resistance and piston immunity come from the properties that
 * ModBlocks gives it.
 */
public class ZincShutterBlock extends Block {
    /**
     * Adds no behaviour of its own, so the shutter is changed through the properties it is built
     * with.
     */
    public ZincShutterBlock(Properties properties) {
        super(properties);
    }
}
