/*
 * Classifies block states as neon sources using two block tags in the compoundvmod namespace.
 */
package net.lorvaren.compoundvmod.neon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class NeonSources {
    private NeonSources() {}

    public static final TagKey<Block> TAG = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_sources"));
    /**
     * CRYSTALS is a separate tag, and live never checks it.
     */
    public static final TagKey<Block> CRYSTALS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_crystal_sources"));

    /**
     * A tagged state counts as live unless it has a LIT property set to false: a tagged state
     * without LIT always qualifies, a lit one qualifies, and an unlit one does not.
     */
    public static boolean live(BlockState state) {
        if (!state.is(TAG)) return false;
        return !state.hasProperty(BlockStateProperties.LIT) || state.getValue(BlockStateProperties.LIT);
    }

    /** Whether the state belongs to the neon crystal source tag. */
    public static boolean crystal(BlockState state) { return state.is(CRYSTALS); }
}
