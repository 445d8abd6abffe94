// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under minecraft: ids with plain settings.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = register("air", p -> new Block(p.air().replaceable().noCollision()));
    public static final Block CAVE_AIR = register("cave_air", p -> new Block(p.air().replaceable().noCollision()));
    public static final Block VOID_AIR = register("void_air", p -> new Block(p.air().replaceable().noCollision()));
    public static final Block STONE = solid("stone", 1.5F, 6.0F);
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p.strength(100.0F)));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p.strength(100.0F).lightLevel(s -> 15)));

    public static final Block BARRIER = solid("barrier", -1.0F, 3600000.0F);
    public static final Block BEDROCK = solid("bedrock", -1.0F, 3600000.0F);
    public static final Block COMMAND_BLOCK = solid("command_block", -1.0F, 3600000.0F);
    public static final Block CHAIN_COMMAND_BLOCK = solid("chain_command_block", -1.0F, 3600000.0F);
    public static final Block REPEATING_COMMAND_BLOCK = solid("repeating_command_block", -1.0F, 3600000.0F);
    public static final Block STRUCTURE_BLOCK = solid("structure_block", -1.0F, 3600000.0F);
    public static final Block STRUCTURE_VOID = register("structure_void", p -> new Block(p.noCollision().replaceable()));
    public static final Block END_PORTAL = register("end_portal", p -> new Block(p.strength(-1.0F, 3600000.0F).noCollision().lightLevel(s -> 15)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", p -> new PartBlock(p.strength(-1.0F, 3600000.0F).lightLevel(s -> 1)));
    public static final Block NETHER_PORTAL = register("nether_portal", p -> new Block(p.strength(-1.0F).noCollision().lightLevel(s -> 11)));
    public static final Block LIGHT = register("light", p -> new Block(p.strength(-1.0F, 3600000.8F).noCollision().replaceable()
            .lightLevel(s -> s.getValue(BlockStateProperties.LEVEL))));

    public static final Block BASALT = solid("basalt", 1.25F, 4.2F);
    public static final Block SMOOTH_BASALT = solid("smooth_basalt", 1.25F, 4.2F);
    public static final Block BLACKSTONE = solid("blackstone", 1.5F, 6.0F);
    public static final Block POLISHED_BLACKSTONE_BRICKS = solid("polished_blackstone_bricks", 1.5F, 6.0F);
    public static final Block TUFF = solid("tuff", 1.5F, 6.0F);
    public static final Block CHISELED_TUFF = solid("chiseled_tuff", 1.5F, 6.0F);
    public static final Block POLISHED_TUFF = solid("polished_tuff", 1.5F, 6.0F);
    public static final Block TUFF_BRICKS = solid("tuff_bricks", 1.5F, 6.0F);
    public static final Block TUFF_BRICK_WALL = register("tuff_brick_wall", p -> new PartBlock(p.strength(1.5F, 6.0F)));
    public static final Block MUD_BRICKS = solid("mud_bricks", 1.5F, 3.0F);
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone", 2.0F, 6.0F);
    public static final Block OBSIDIAN = solid("obsidian", 50.0F, 1200.0F);
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", p -> new Block(p.strength(50.0F, 1200.0F).lightLevel(s -> 10)));
    public static final Block NETHERRACK = solid("netherrack", 0.4F, 0.4F);
    public static final Block CRIMSON_NYLIUM = solid("crimson_nylium", 0.4F, 0.4F);
    public static final Block NETHER_WART_BLOCK = solid("nether_wart_block", 1.0F, 1.0F);
    public static final Block WARPED_WART_BLOCK = solid("warped_wart_block", 1.0F, 1.0F);
    public static final Block SAND = solid("sand", 0.5F, 0.5F);
    public static final Block RED_SAND = solid("red_sand", 0.5F, 0.5F);
    public static final Block COAL_BLOCK = solid("coal_block", 5.0F, 6.0F);
    public static final Block REDSTONE_BLOCK = solid("redstone_block", 5.0F, 6.0F);
    /**
     * Honey block is an ordinary full cube here, unlike Minecraft, where its collision box is
     * slightly smaller than the cube and it slows walking and jumping.
     */
    public static final Block HONEY_BLOCK = solid("honey_block", 0.0F, 0.0F);
    public static final Block JUKEBOX = solid("jukebox", 2.0F, 6.0F);
    public static final Block OBSERVER = solid("observer", 3.0F, 3.0F);
    /**
     * These ices are plain solid cubes in this stub, unlike Minecraft, where ice is slippery and
     * see-through and frosted ice also carries an age property.
     */
    public static final Block ICE = solid("ice", 0.5F, 0.5F);
    public static final Block PACKED_ICE = solid("packed_ice", 0.5F, 0.5F);
    public static final Block BLUE_ICE = solid("blue_ice", 2.8F, 2.8F);
    public static final Block FROSTED_ICE = solid("frosted_ice", 0.5F, 0.5F);
    /**
     * Snow here never collides and has no layers property, unlike Minecraft, where snow stacks in
     * layers and its collision grows as layers are added.
     */
    public static final Block SNOW = register("snow", p -> new Block(p.strength(0.1F).noCollision().replaceable()));
    public static final Block COBWEB = register("cobweb", p -> new Block(p.strength(4.0F).noCollision()));
    public static final Block VINE = register("vine", p -> new Block(p.strength(0.2F).noCollision().replaceable()));
    /**
     * Glow lichen always gives light 7 here, unlike Minecraft, where it glows only when one of its
     * face properties is set; this stub declares none of those properties.
     */
    public static final Block GLOW_LICHEN = register("glow_lichen", p -> new Block(p.strength(0.2F).noCollision().replaceable().lightLevel(s -> 7)));
    /**
     * Sweet berry bush declares no age property in this stub, unlike Minecraft, where its growth
     * stage is part of its state.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", p -> new Block(p.noCollision().randomTicks()));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", p -> new PartBlock(p.noOcclusion()));

    public static final Block GLASS = register("glass", p -> new TransparentBlock(p.strength(0.3F).noOcclusion()));
    public static final Block TINTED_GLASS = register("tinted_glass", p -> new TransparentBlock(p.strength(0.3F).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", p -> new IronBarsBlock(p.strength(0.3F).noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", p -> new IronBarsBlock(p.strength(5.0F, 6.0F).noOcclusion()));
    public static final Block IRON_CHAIN = register("iron_chain", p -> new PartBlock(p.strength(5.0F, 6.0F).noOcclusion()));
    public static final Block IRON_DOOR = register("iron_door", p -> new DoorBlock(p.strength(5.0F).noOcclusion()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", p -> new TrapDoorBlock(p.strength(5.0F).noOcclusion()));
    /**
     * Only red, black and orange variants exist for each dyed set here, unlike Minecraft, which
     * has all sixteen dye colours.
     */
    public static final DyedBlocks<StainedGlassBlock> STAINED_GLASS = new DyedBlocks<>(
            register("red_stained_glass", p -> new StainedGlassBlock(p.strength(0.3F).noOcclusion())),
            register("black_stained_glass", p -> new StainedGlassBlock(p.strength(0.3F).noOcclusion())),
            register("orange_stained_glass", p -> new StainedGlassBlock(p.strength(0.3F).noOcclusion())));
    public static final DyedBlocks<Block> CONCRETE = new DyedBlocks<>(
            solid("red_concrete", 1.8F, 1.8F), solid("black_concrete", 1.8F, 1.8F), solid("orange_concrete", 1.8F, 1.8F));
    public static final DyedBlocks<Block> DYED_TERRACOTTA = new DyedBlocks<>(
            solid("red_terracotta", 1.25F, 4.2F), solid("black_terracotta", 1.25F, 4.2F), solid("orange_terracotta", 1.25F, 4.2F));
    public static final DyedBlocks<CandleBlock> DYED_CANDLE = new DyedBlocks<>(
            register("red_candle", p -> new CandleBlock(p.strength(0.1F).noOcclusion())),
            register("black_candle", p -> new CandleBlock(p.strength(0.1F).noOcclusion())),
            register("orange_candle", p -> new CandleBlock(p.strength(0.1F).noOcclusion())));

    public static final Block FIRE = register("fire", p -> new BaseFireBlock(p) { });
    public static final Block SOUL_FIRE = register("soul_fire", p -> new BaseFireBlock(p.lightLevel(s -> 10)) { });
    public static final Block TORCH = register("torch", p -> new Block(p.noCollision().lightLevel(s -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", p -> new Block(p.noCollision().lightLevel(s -> 14)));
    public static final Block SOUL_TORCH = register("soul_torch", p -> new Block(p.noCollision().lightLevel(s -> 10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", p -> new Block(p.noCollision().lightLevel(s -> 10)));
    public static final Block LANTERN = register("lantern", p -> new PartBlock(p.strength(3.5F).lightLevel(s -> 15)));
    public static final Block SOUL_LANTERN = register("soul_lantern", p -> new PartBlock(p.strength(3.5F).lightLevel(s -> 10)));
    public static final Block END_ROD = register("end_rod", p -> new PartBlock(p.lightLevel(s -> 14)));
    public static final Block GLOWSTONE = register("glowstone", p -> new Block(p.strength(0.3F).lightLevel(s -> 15)));
    public static final Block SEA_LANTERN = register("sea_lantern", p -> new Block(p.strength(0.3F).lightLevel(s -> 15)));
    public static final Block SHROOMLIGHT = register("shroomlight", p -> new Block(p.strength(1.0F).lightLevel(s -> 15)));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", p -> new Block(p.strength(1.0F).lightLevel(s -> 15)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", p -> new Block(p.strength(0.3F).lightLevel(s -> 15)));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", p -> new Block(p.strength(0.3F).lightLevel(s -> 15)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", p -> new Block(p.strength(0.3F).lightLevel(s -> 15)));
    public static final Block BEACON = register("beacon", p -> new Block(p.strength(3.0F).lightLevel(s -> 15)));
    public static final Block MAGMA_BLOCK = register("magma_block", p -> new Block(p.strength(0.5F).lightLevel(s -> 3)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", p -> new PartBlock(p.strength(1.5F).lightLevel(s -> 1)));
    public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", p -> new PartBlock(p.strength(1.5F).lightLevel(s -> 1)));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", p -> new PartBlock(p.strength(0.2F)));
    /**
     * Only the LIT property is declared for these lit blocks, unlike Minecraft, where most of them
     * also carry facing, powered or similar properties.
     */
    public static final Block REDSTONE_LAMP = register("redstone_lamp", p -> lit(new Block(p.strength(0.3F).lightLevel(litLight(15))), false));
    public static final Block CAMPFIRE = register("campfire", p -> lit(new PartBlock(p.strength(2.0F).lightLevel(litLight(15))), true));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", p -> lit(new PartBlock(p.strength(2.0F).lightLevel(litLight(10))), true));
    public static final Block FURNACE = register("furnace", p -> lit(new Block(p.strength(3.5F).lightLevel(litLight(13))), false));
    public static final Block SMOKER = register("smoker", p -> lit(new Block(p.strength(3.5F).lightLevel(litLight(13))), false));
    public static final Block BLAST_FURNACE = register("blast_furnace", p -> lit(new Block(p.strength(3.5F).lightLevel(litLight(13))), false));
    public static final Block COPPER_BULB = register("copper_bulb", p -> lit(new Block(p.strength(3.0F, 6.0F).lightLevel(litLight(15))), false));
    public static final Block EXPOSED_COPPER_BULB = register("exposed_copper_bulb", p -> lit(new Block(p.strength(3.0F, 6.0F).lightLevel(litLight(12))), false));
    public static final Block WEATHERED_COPPER_BULB = register("weathered_copper_bulb", p -> lit(new Block(p.strength(3.0F, 6.0F).lightLevel(litLight(8))), false));
    public static final Block OXIDIZED_COPPER_BULB = register("oxidized_copper_bulb", p -> lit(new Block(p.strength(3.0F, 6.0F).lightLevel(litLight(4))), false));

    public static final Block SULFUR = solid("sulfur", 1.5F, 6.0F);
    public static final Block POTENT_SULFUR = solid("potent_sulfur", 1.5F, 6.0F);
    public static final Block SULFUR_SPIKE = register("sulfur_spike", p -> new SpeleothemBlock(p.strength(1.5F, 3.0F).noOcclusion()));

    static {
        LIGHT.addStateProperty(BlockStateProperties.LEVEL, 15);
        LIGHT.addStateProperty(BlockStateProperties.WATERLOGGED, false);
    }

    private static <B extends Block> B register(String name, Function<Properties, B> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        B block = factory.apply(Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    private static Block solid(String name, float destroyTime, float explosionResistance) {
        return register(name, p -> new Block(p.strength(destroyTime, explosionResistance)));
    }

    private static Block lit(Block block, boolean lit) {
        block.addStateProperty(BlockStateProperties.LIT, lit);
        return block;
    }

    private static java.util.function.ToIntFunction<BlockState> litLight(int level) {
        return state -> state.getValue(BlockStateProperties.LIT) ? level : 0;
    }

    /** A block whose collision box, when present, is smaller than the cube (lanterns, walls, chains, campfires). */
    private static final class PartBlock extends Block {
        PartBlock(Properties properties) {
            super(properties);
        }

        /**
         * Every shape is reduced to this one flag in the stub, unlike Minecraft, where each of
         * these blocks has its own outline and collision shapes.
         */
        @Override
        protected boolean isFullCube(BlockState state) {
            return false;
        }
    }
}
