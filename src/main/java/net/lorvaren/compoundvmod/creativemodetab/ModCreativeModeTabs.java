/*
 * Adds one tab to the creative inventory and fills it with a fixed list of the mod's items. The
 * static field registers the tab in the built-in creative-tab registry as soon as the class is
 * initialized, giving it a Compound_V icon and a translated title. The item list is supplied as a
 * callback that the game runs when it builds the tab's contents. `registerModCreativeModeTabs`
 * only logs a line, but calling it from the mod's startup forces class initialization, and that is
 * the moment the registration happens.
 */
package net.lorvaren.compoundvmod.creativemodetab;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.item.ModItems;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class ModCreativeModeTabs {
    /**
     * Registration runs in the static initializer under the id compoundvmod:compoundv_items, so it
     * happens exactly once per class load. The icon is a supplier that builds a new ItemStack on
     * each call, which means `ModItems.Compound_V` is only read when the icon is actually needed.
     */
    public static final CreativeModeTab COMPOUND_V_ITEM_TAB = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath("compoundvmod", "compoundv_items"),
            FabricCreativeModeTab.builder().icon(() -> new ItemStack(ModItems.Compound_V)).title(Component.translatable("creativemodetab.compoundvmod.compoundv_items"))
                    .displayItems((itemDisplayParameters, output) -> {
                        // The order of these `accept` calls is the order the items appear in the
                        // tab. An item that is registered but not added here will not show up in
                        // this tab.
                        output.accept(ModItems.Compound_V);
                        output.accept(ModItems.Pure_V);
                        output.accept(ModItems.Temp_V);
                        output.accept(ModItems.Unstable_V);
                        output.accept(ModItems.VEIN_OF_BLOOD);
                        output.accept(ModItems.ZINC_INGOT);
                        output.accept(ModItems.RAW_ZINC);
                        output.accept(ModItems.ZINC_ORE);
                        output.accept(ModItems.DEEPSLATE_ZINC_ORE);
                        output.accept(ModItems.CUT_ZINC);
                        output.accept(ModItems.CUT_ZINC_STAIRS);
                        output.accept(ModItems.CUT_ZINC_SLAB);
                        output.accept(ModItems.RAW_ZINC_BLOCK);
                        output.accept(ModItems.ZINC_SHUTTER);
                        output.accept(ModItems.ZINC_CONTAINMENT_HELMET);
                        output.accept(ModItems.ZINC_CONTAINMENT_CHESTPLATE);
                        output.accept(ModItems.ZINC_CONTAINMENT_LEGGINGS);
                        output.accept(ModItems.ZINC_CONTAINMENT_BOOTS);
                        output.accept(ModItems.INTERFERENCE_COMPASS);
                        output.accept(ModItems.CONTAINMENT_CUFFS);
                        output.accept(ModItems.FLESH_BLOCK);
                        output.accept(ModItems.ENRICHED_URANIUM_SOCKET);
                        output.accept(ModItems.VOUGHT_RESEARCH_NOTE);
                        output.accept(ModItems.V_SAMPLE);
                        output.accept(ModItems.VEILED_WITNESS_SPAWN_EGG);
                        output.accept(ModItems.VEILED_OFFERING_BOWL);
                        output.accept(ModItems.VEIL_SIGIL);
                    }).build());

    /**
     * The body only logs; the real work is the side effect of the call, which triggers class
     * initialization and so registers `COMPOUND_V_ITEM_TAB`.
     */
    public static void registerModCreativeModeTabs() {
        CompoundvMod.LOGGER.info("Registering Creative Mod Tabs for compoundvmod");
    }
}
