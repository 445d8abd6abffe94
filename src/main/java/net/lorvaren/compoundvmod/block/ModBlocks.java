/*
 * Creates and registers each block of the mod as a static field, so registration happens once,
 * when the class is first initialized, in the order the fields are written. The zinc metal blocks
 * other than the shutter share one property set from metalProperties, while the remaining blocks
 * spell theirs out. After the fields, a static block feeds the three ageing zinc blocks and their
 * waxed twins into ZincWeatheringBlock's lookup maps, which ZincWeatheringHandler later reads.
 * registerModBlocks gives startup code a way to touch the class and trigger all of this.
 */
package net.lorvaren.compoundvmod.block;

import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public class ModBlocks {

    /**
     * Registers the block under compoundvmod:name and returns the same instance; callers pass the
     * same string given to the block's setId so its key and registry entry agree.
     */
    private static Block registerBlock(String name, Block block) {
        Identifier id = Identifier.fromNamespaceAndPath("compoundvmod", name);
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    /**
     * Shared metal settings: hardness 4, blast resistance 7, a correct tool needed for drops and
     * metal sounds, plus the registry key for name attached through setId.
     */
    private static BlockBehaviour.Properties metalProperties(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("compoundvmod", name);
        return BlockBehaviour.Properties.of()
                .strength(4.0F, 7.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .setId(ResourceKey.create(Registries.BLOCK, id));
    }

    public static final Block ZINC_ORE = registerBlock("zinc_ore",
            new Block(BlockBehaviour.Properties.of()
                    .strength(3.0f, 3.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "zinc_ore")))));

    public static final Block DEEPSLATE_ZINC_ORE = registerBlock("deepslate_zinc_ore",
            new Block(BlockBehaviour.Properties.of()
                    .strength(4.5f, 3.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "deepslate_zinc_ore")))));

    /**
     * ZincWeatheringBlock turns on random ticking for these properties; the Age value only labels
     * the stage, while the actual next stage comes from the links made in the static block below.
     */
    public static final Block ZINC_BLOCK = registerBlock("zinc_block",
            new ZincWeatheringBlock(ZincWeatheringBlock.Age.CLEAN, metalProperties("zinc_block")));

    public static final Block DULL_ZINC_BLOCK = registerBlock("dull_zinc_block",
            new ZincWeatheringBlock(ZincWeatheringBlock.Age.DULL, metalProperties("dull_zinc_block")));

    public static final Block PATINATED_ZINC_BLOCK = registerBlock("patinated_zinc_block",
            new ZincWeatheringBlock(ZincWeatheringBlock.Age.PATINATED, metalProperties("patinated_zinc_block")));

    /**
     * Waxed variants are plain blocks without random ticks, so they never age; the handler
     * converts between them and the ageing blocks through the waxed links.
     */
    public static final Block WAXED_ZINC_BLOCK = registerBlock("waxed_zinc_block",
            new Block(metalProperties("waxed_zinc_block")));

    public static final Block WAXED_DULL_ZINC_BLOCK = registerBlock("waxed_dull_zinc_block",
            new Block(metalProperties("waxed_dull_zinc_block")));

    public static final Block WAXED_PATINATED_ZINC_BLOCK = registerBlock("waxed_patinated_zinc_block",
            new Block(metalProperties("waxed_patinated_zinc_block")));

    public static final Block CUT_ZINC = registerBlock("cut_zinc",
            new Block(metalProperties("cut_zinc")));

    /**
     * CUT_ZINC must stay declared above this field: static fields initialize top to bottom, and
     * reading it earlier would give null and fail on defaultBlockState().
     */
    public static final Block CUT_ZINC_STAIRS = registerBlock("cut_zinc_stairs",
            new ZincStairBlock(CUT_ZINC.defaultBlockState(), metalProperties("cut_zinc_stairs")));

    public static final Block CUT_ZINC_SLAB = registerBlock("cut_zinc_slab",
            new SlabBlock(metalProperties("cut_zinc_slab")));

    /**
     * noOcclusion keeps the mesh from hiding the faces of neighbouring blocks.
     */
    public static final Block ZINC_MESH = registerBlock("zinc_mesh",
            new FenceBlock(metalProperties("zinc_mesh").noOcclusion()));

    public static final Block RAW_ZINC_BLOCK = registerBlock("raw_zinc_block",
            new Block(BlockBehaviour.Properties.of()
                    .strength(5.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "raw_zinc_block")))));

    /**
     * Very high blast resistance (1200), and PushReaction.BLOCK so pistons cannot move the
     * shutter.
     */
    public static final Block ZINC_SHUTTER = registerBlock("zinc_shutter",
            new ZincShutterBlock(BlockBehaviour.Properties.of()
                    .strength(6.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.METAL)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "zinc_shutter")))));

    /**
     * Unlike the metal blocks, this one does not require a correct tool for drops.
     */
    public static final Block FLESH_BLOCK = registerBlock("flesh_block",
            new Block(BlockBehaviour.Properties.of()
                    .strength(0.65f, 0.2f)
                    .sound(SoundType.SLIME_BLOCK)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "flesh_block")))));

    /**
     * Hardness 30 makes this very slow to mine, and the light level is 9 for every state.
     */
    public static final Block ENRICHED_URANIUM_SOCKET = registerBlock("enriched_uranium_socket",
            new Block(BlockBehaviour.Properties.of()
                    .strength(30.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 9)
                    .sound(SoundType.METAL)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "enriched_uranium_socket")))));

    public static final Block VEILED_OFFERING_BOWL = registerBlock("veiled_offering_bowl",
            new VeiledOfferingBowlBlock(BlockBehaviour.Properties.of()
                    .strength(1.2f, 2.5f)
                    .noOcclusion()
                    .sound(SoundType.DECORATED_POT)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("compoundvmod", "veiled_offering_bowl")))));

    static {
        // Runs after all the field initializers above, so each block passed here already exists;
        // moved above them, it would link null entries.
        ZincWeatheringBlock.linkWeathering(ZINC_BLOCK, DULL_ZINC_BLOCK, PATINATED_ZINC_BLOCK);
        ZincWeatheringBlock.linkWaxed(
                ZINC_BLOCK, WAXED_ZINC_BLOCK,
                DULL_ZINC_BLOCK, WAXED_DULL_ZINC_BLOCK,
                PATINATED_ZINC_BLOCK, WAXED_PATINATED_ZINC_BLOCK);
    }

    /**
     * Only logs, but calling it forces ModBlocks to initialize, which runs every registration
     * above.
     */
    public static void registerModBlocks() {
        CompoundvMod.LOGGER.info("Registering Mod Blocks for compoundvmod");
    }
}
