/*
 * Declares one block tag key in the compoundvmod namespace, built against the block registry; the
 * private constructor keeps the holder from being instantiated.
 */
package net.lorvaren.compoundvmod.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModBlockTags {
    public static final TagKey<Block> POWER_SUPPRESSING_ZINC = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("compoundvmod", "power_suppressing_zinc")
    );

    private ModBlockTags() {}
}
