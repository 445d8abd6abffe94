/*
 * Registers each item in the item registry under the compoundvmod namespace as this class's static
 * fields initialize, one field at a time in declaration order. registerModItems logs a message and
 * attaches creative-tab listeners. Calling it first initializes the class, so every item exists
 * before any listener can add it to a tab. Block items read ModBlocks fields, and under Java
 * class-initialization rules that initializes ModBlocks first if it has not been initialized yet.
 */
package net.lorvaren.compoundvmod.item;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.equipment.ArmorType;

/**
 * The fields are read both by the tab listeners below and by the item classes' users.
 */
public class ModItems {
    /**
     * Five vials share one setup: one per stack, plus the default drink consumable component, so
     * using one drinks it. Each one differs only by its item class.
     */
    public static final Item Compound_V = registerItem("compound-v", (properties -> new CompoundVItem(properties.stacksTo(1).component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build()))));
    public static final Item Pure_V = registerItem("pure-v", (properties -> new PureVItem(properties.stacksTo(1).component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build()))));
    public static final Item Temp_V = registerItem("temp-v", (properties -> new TempVItem(properties.stacksTo(1).component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build()))));
    public static final Item Unstable_V = registerItem("unstable-v", (properties -> new UnstableVItem(properties.stacksTo(1).component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build()))));
    public static final Item VEIN_OF_BLOOD = registerItem("vein_of_blood", (properties -> new VeinOfBloodItem(properties.stacksTo(1).component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build()))));
    /**
     * Plain items with no behavior beyond the base Item.
     */
    public static final Item ZINC_INGOT = registerItem("zinc_ingot", Item::new);
    public static final Item RAW_ZINC = registerItem("raw_zinc", Item::new);
    /**
     * A plain Item that takes its sword stats from the ZINC material helper, with 3.0F and -2.4F
     * passed as the damage and speed arguments.
     */
    public static final Item ZINC_SWORD = registerItem("zinc_sword", properties -> new Item(ZincEquipmentMaterials.ZINC.applySwordProperties(properties, 3.0F, -2.4F)));
    /**
     * Single-stack plain items. registerModItems adds neither one to a creative tab.
     */
    public static final Item VIDEO_RADIANT_LONGSWORD = registerItem("video_radiant_longsword", properties -> new Item(properties.stacksTo(1)));
    public static final Item VIDEO_DEMONIC_TALONS = registerItem("video_demonic_talons", properties -> new Item(properties.stacksTo(1)));
    /**
     * The pickaxe is a plain Item given tool properties for the MINEABLE_WITH_PICKAXE tag. The
     * axe, shovel and hoe below use their dedicated item classes instead.
     */
    public static final Item ZINC_PICKAXE = registerItem("zinc_pickaxe", properties -> new Item(ZincEquipmentMaterials.ZINC.applyToolProperties(properties, BlockTags.MINEABLE_WITH_PICKAXE, 1.0F, -2.8F, 0.0F)));
    /**
     * Each dedicated tool class takes the material, then the damage and speed values, then the
     * properties.
     */
    public static final Item ZINC_AXE = registerItem("zinc_axe", properties -> new AxeItem(ZincEquipmentMaterials.ZINC, 6.0F, -3.1F, properties));
    public static final Item ZINC_SHOVEL = registerItem("zinc_shovel", properties -> new ShovelItem(ZincEquipmentMaterials.ZINC, 1.5F, -3.0F, properties));
    public static final Item ZINC_HOE = registerItem("zinc_hoe", properties -> new HoeItem(ZincEquipmentMaterials.ZINC, -2.0F, -1.0F, properties));
    /**
     * All four containment pieces share the ZINC_CONTAINMENT material and differ only in their
     * ArmorType slot.
     */
    public static final Item ZINC_CONTAINMENT_HELMET = registerItem("zinc_containment_helmet", properties -> new ZincContainmentArmorItem(properties.humanoidArmor(ZincEquipmentMaterials.ZINC_CONTAINMENT, ArmorType.HELMET)));
    public static final Item ZINC_CONTAINMENT_CHESTPLATE = registerItem("zinc_containment_chestplate", properties -> new ZincContainmentArmorItem(properties.humanoidArmor(ZincEquipmentMaterials.ZINC_CONTAINMENT, ArmorType.CHESTPLATE)));
    public static final Item ZINC_CONTAINMENT_LEGGINGS = registerItem("zinc_containment_leggings", properties -> new ZincContainmentArmorItem(properties.humanoidArmor(ZincEquipmentMaterials.ZINC_CONTAINMENT, ArmorType.LEGGINGS)));
    public static final Item ZINC_CONTAINMENT_BOOTS = registerItem("zinc_containment_boots", properties -> new ZincContainmentArmorItem(properties.humanoidArmor(ZincEquipmentMaterials.ZINC_CONTAINMENT, ArmorType.BOOTS)));
    /**
     * Kept to one per stack.
     */
    public static final Item INTERFERENCE_COMPASS = registerItem("interference_compass", properties -> new InterferenceCompassItem(properties.stacksTo(1)));
    /**
     * The cuffs wear out after 96 uses of durability and can be repaired with anything matched by
     * REPAIRS_ZINC_EQUIPMENT.
     */
    public static final Item CONTAINMENT_CUFFS = registerItem("containment_cuffs", properties -> new ContainmentCuffsItem(properties.durability(96).repairable(ZincEquipmentMaterials.REPAIRS_ZINC_EQUIPMENT)));
    /**
     * Each block item wraps the matching ModBlocks field. The block therefore has to be built
     * already, and reading the field guarantees that through class initialization.
     */
    public static final Item ZINC_ORE = registerItem("zinc_ore", properties -> new BlockItem(ModBlocks.ZINC_ORE, properties));
    public static final Item DEEPSLATE_ZINC_ORE = registerItem("deepslate_zinc_ore", properties -> new BlockItem(ModBlocks.DEEPSLATE_ZINC_ORE, properties));
    public static final Item ZINC_BLOCK = registerItem("zinc_block", properties -> new BlockItem(ModBlocks.ZINC_BLOCK, properties));
    public static final Item DULL_ZINC_BLOCK = registerItem("dull_zinc_block", properties -> new BlockItem(ModBlocks.DULL_ZINC_BLOCK, properties));
    public static final Item PATINATED_ZINC_BLOCK = registerItem("patinated_zinc_block", properties -> new BlockItem(ModBlocks.PATINATED_ZINC_BLOCK, properties));
    public static final Item WAXED_ZINC_BLOCK = registerItem("waxed_zinc_block", properties -> new BlockItem(ModBlocks.WAXED_ZINC_BLOCK, properties));
    public static final Item WAXED_DULL_ZINC_BLOCK = registerItem("waxed_dull_zinc_block", properties -> new BlockItem(ModBlocks.WAXED_DULL_ZINC_BLOCK, properties));
    public static final Item WAXED_PATINATED_ZINC_BLOCK = registerItem("waxed_patinated_zinc_block", properties -> new BlockItem(ModBlocks.WAXED_PATINATED_ZINC_BLOCK, properties));
    public static final Item CUT_ZINC = registerItem("cut_zinc", properties -> new BlockItem(ModBlocks.CUT_ZINC, properties));
    public static final Item CUT_ZINC_STAIRS = registerItem("cut_zinc_stairs", properties -> new BlockItem(ModBlocks.CUT_ZINC_STAIRS, properties));
    public static final Item CUT_ZINC_SLAB = registerItem("cut_zinc_slab", properties -> new BlockItem(ModBlocks.CUT_ZINC_SLAB, properties));
    public static final Item ZINC_MESH = registerItem("zinc_mesh", properties -> new BlockItem(ModBlocks.ZINC_MESH, properties));
    public static final Item RAW_ZINC_BLOCK = registerItem("raw_zinc_block", properties -> new BlockItem(ModBlocks.RAW_ZINC_BLOCK, properties));
    public static final Item ZINC_SHUTTER = registerItem("zinc_shutter", properties -> new BlockItem(ModBlocks.ZINC_SHUTTER, properties));
    public static final Item FLESH_BLOCK = registerItem("flesh_block", properties -> new BlockItem(ModBlocks.FLESH_BLOCK, properties));
    public static final Item ENRICHED_URANIUM_SOCKET = registerItem("enriched_uranium_socket", properties -> new BlockItem(ModBlocks.ENRICHED_URANIUM_SOCKET, properties));
    /**
     * The constructor reference fits Function<Item.Properties, Item> directly, with no extra
     * properties.
     */
    public static final Item VOUGHT_RESEARCH_NOTE = registerItem("vought_research_note", ResearchNoteItem::new);
    public static final Item V_SAMPLE = registerItem("v_sample", Item::new);
    /**
     * The properties bind the egg to the VEILED_WITNESS entity type, so using it spawns that
     * entity.
     */
    public static final Item VEILED_WITNESS_SPAWN_EGG = registerItem("veiled_witness_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(ModEntities.VEILED_WITNESS)));
    public static final Item VEILED_OFFERING_BOWL = registerItem("veiled_offering_bowl",
            properties -> new BlockItem(ModBlocks.VEILED_OFFERING_BOWL, properties));
    public static final Item VEIL_SIGIL = registerItem("veil_sigil", properties -> new VeilSigilItem(properties.stacksTo(1)));

    /**
     * Builds the Properties with an id whose key matches the registration id. The key must be on
     * the properties before the factory runs, because the item constructor reads it. A mismatch
     * between the two identifiers would register the item under a name other than its own id.
     */
    private static Item registerItem(String name, Function<Item.Properties, Item> function) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("compoundvmod", name), function.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("compoundvmod", name)))));
    }


    /**
     * Only adds listeners. The tabs call them when they build their contents, appending items in
     * the order written. ZINC_AXE is listed in both the combat and tools tabs. The zinc storage
     * blocks and their dull, patinated and waxed forms, ZINC_MESH and the two VIDEO_ items are
     * added to no tab here.
     */
    public static void registerModItems() {
        CompoundvMod.LOGGER.info("Registering Mod Items for compoundvmod");

        // Collects the vials, the zinc materials and blocks, the note, the sample, the bowl and
        // the sigil.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> {
            output.accept(Compound_V);
            output.accept(Pure_V);
            output.accept(Temp_V);
            output.accept(Unstable_V);
            output.accept(VEIN_OF_BLOOD);
            output.accept(ZINC_INGOT);
            output.accept(RAW_ZINC);
            output.accept(ZINC_ORE);
            output.accept(DEEPSLATE_ZINC_ORE);
            output.accept(CUT_ZINC);
            output.accept(CUT_ZINC_STAIRS);
            output.accept(CUT_ZINC_SLAB);
            output.accept(RAW_ZINC_BLOCK);
            output.accept(ZINC_SHUTTER);
            output.accept(FLESH_BLOCK);
            output.accept(ENRICHED_URANIUM_SOCKET);
            output.accept(VOUGHT_RESEARCH_NOTE);
            output.accept(V_SAMPLE);
            output.accept(VEILED_OFFERING_BOWL);
            output.accept(VEIL_SIGIL);
        });
        // The witness egg goes into the spawn egg tab only.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS).register(output ->
                output.accept(VEILED_WITNESS_SPAWN_EGG));

        // Weapons, armor and cuffs.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(output -> {
            output.accept(ZINC_SWORD);
            output.accept(ZINC_AXE);
            output.accept(ZINC_CONTAINMENT_HELMET);
            output.accept(ZINC_CONTAINMENT_CHESTPLATE);
            output.accept(ZINC_CONTAINMENT_LEGGINGS);
            output.accept(ZINC_CONTAINMENT_BOOTS);
            output.accept(CONTAINMENT_CUFFS);
        });
        // Tools and the compass.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> {
            output.accept(ZINC_PICKAXE);
            output.accept(ZINC_AXE);
            output.accept(ZINC_SHOVEL);
            output.accept(ZINC_HOE);
            output.accept(INTERFERENCE_COMPASS);
        });
    }
}
