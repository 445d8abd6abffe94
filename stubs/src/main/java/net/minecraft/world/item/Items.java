// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;

public class Items {
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1);
    /**
     * Shears here only stack to one; Minecraft's shears are a ShearsItem that also has durability
     * and a tool component.
     */
    public static final Item SHEARS = item("shears", 1);
    public static final Item SALMON = food("salmon", 2, 0.4F);
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item ECHO_SHARD = item("echo_shard");
    public static final Item COD = food("cod", 2, 0.4F);
    public static final Item TNT = item("tnt");
    public static final Item SLIME_BLOCK = item("slime_block");
    public static final Item SAND = item("sand");
    public static final Item RED_SAND = item("red_sand");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item RABBIT = food("rabbit", 3, 1.8F);
    public static final Item POTENT_SULFUR = item("potent_sulfur");
    public static final Item POTATO = food("potato", 1, 0.6F);
    public static final Item PORKCHOP = food("porkchop", 3, 1.8F);
    public static final Item NETHERITE_BLOCK = item("netherite_block");
    public static final Item MUTTON = food("mutton", 2, 1.2F);
    public static final Item MAGMA_BLOCK = item("magma_block");
    public static final Item KELP = item("kelp");
    public static final Item IRON_ORE = item("iron_ore");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_BLOCK = item("iron_block");
    public static final Item HONEYCOMB = item("honeycomb");
    public static final Item GOLD_ORE = item("gold_ore");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item GOLD_BLOCK = item("gold_block");
    public static final Item GLASS = item("glass");
    public static final Item DRIED_KELP = food("dried_kelp", 1, 0.6F);
    public static final Item DEEPSLATE_IRON_ORE = item("deepslate_iron_ore");
    public static final Item DEEPSLATE_GOLD_ORE = item("deepslate_gold_ore");
    public static final Item DEEPSLATE_COPPER_ORE = item("deepslate_copper_ore");
    public static final Item COPPER_ORE = item("copper_ore");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final CopperItems COPPER_BLOCK = new CopperItems("copper_block");
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 9.6F);
    public static final Item COOKED_RABBIT = food("cooked_rabbit", 5, 6.0F);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 12.8F);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 9.6F);
    public static final Item COOKED_COD = food("cooked_cod", 5, 6.0F);
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 6, 7.2F);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F);
    public static final Item CHICKEN = food("chicken", 2, 1.2F);
    public static final Item BREAD = food("bread", 5, 6.0F);
    public static final Item BEEF = food("beef", 3, 1.8F);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 6.0F);
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final ColorSet STAINED_GLASS = new ColorSet("stained_glass");

    private static Item item(String name) {
        return register(name, new Item.Properties());
    }

    private static Item item(String name, int stackSize) {
        return register(name, new Item.Properties().stacksTo(stackSize));
    }

    /**
     * Every food gets the builder's default consumable with no effects here, unlike Minecraft,
     * where dried kelp is eaten faster and raw chicken may give hunger.
     */
    private static Item food(String name, int nutrition, float saturation) {
        return register(name, new Item.Properties()
                .component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false))
                .component(DataComponents.CONSUMABLE, Consumable.builder().build()));
    }

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /** The weathering stages of a copper item; only the unaffected one is named by the mod. */
    public static final class CopperItems {
        private final Weathering weathering;

        CopperItems(String name) {
            this.weathering = new Weathering(item(name));
        }

        public Weathering weathering() {
            return weathering;
        }
    }

    public record Weathering(Item unaffected) {
    }

    /** One item per dye colour; only the colours the mod names. */
    public static final class ColorSet {
        private final Item orange;

        ColorSet(String name) {
            this.orange = item("orange_" + name);
        }

        public Item orange() {
            return orange;
        }
    }
}
