// Stand-in for Minecraft's BlockTags: the block tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/**
 * Each tag holds only the listed blocks plus matching class-path tag files, not the contents of
 * Minecraft's data packs.
 */
public class BlockTags {
    public static final TagKey<Block> DAMPENS_VIBRATIONS = TagKey.vanilla(Registries.BLOCK, "dampens_vibrations", "white_wool", "white_carpet");
    public static final TagKey<Block> SNOW = TagKey.vanilla(Registries.BLOCK, "snow", "snow", "snow_block", "powder_snow");
    public static final TagKey<Block> REPLACEABLE = TagKey.vanilla(Registries.BLOCK, "replaceable", "air", "water", "lava", "short_grass", "tall_grass", "snow");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = TagKey.vanilla(Registries.BLOCK, "mineable/pickaxe", "stone", "cobblestone", "deepslate", "iron_ore", "obsidian");
    public static final TagKey<Block> LEAVES = TagKey.vanilla(Registries.BLOCK, "leaves", "oak_leaves", "birch_leaves", "spruce_leaves");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = TagKey.vanilla(Registries.BLOCK, "incorrect_for_iron_tool", "obsidian", "crying_obsidian", "ancient_debris", "netherite_block");
    public static final TagKey<Block> ICE = TagKey.vanilla(Registries.BLOCK, "ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    public static final TagKey<Block> CANDLES = TagKey.vanilla(Registries.BLOCK, "candles", "candle", "white_candle");
}
