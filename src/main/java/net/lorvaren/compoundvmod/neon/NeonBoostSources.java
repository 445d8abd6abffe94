package net.lorvaren.compoundvmod.neon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Blocks that count as boost sources, defined by a block tag.
 */
public final class NeonBoostSources {

    private static final TagKey <Block> TAG = TagKey.create (
            Registries.BLOCK, Identifier.fromNamespaceAndPath ("compoundvmod", "neon_boost_sources")
    );

    /**
     * Whether any tagged block lies in the 3x3x3 cube around {@code position}; unloaded chunks are skipped.
     */
    public static boolean nearby (Level level, Vec3 position) {
        BlockPos center = BlockPos.containing (position);
        for (BlockPos at : BlockPos.betweenClosed (center.offset (-1, -1, -1), center.offset (1, 1, 1))) {
            // Checking for the chunk first keeps the block lookup from loading or generating
            // chunks; a position shifted right by 4 gives its chunk coordinate.
            if (!level.hasChunk (at.getX () >> 4, at.getZ () >> 4)) {
                continue;
            }
            // Membership comes from the block tag, so datapacks decide which blocks count.
            if (level.getBlockState (at).is (TAG)) {
                return true;
            }
        }
        return false;
    }
}
