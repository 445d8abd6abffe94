/*
 * Runs world rules through a Game: zinc ages by random ticks unless waxed, honeycomb waxes zinc
 * only with build rights, and an axe strips wax and then one age. It also checks that the mod's
 * loot listeners add pools to named vanilla tables with configured chances, and that a
 * data-generation run matches the committed generated files byte for byte. Two further tests cover
 * a conduit HUD rank message and a light put out by the_thing. Config changes are undone in
 * finally blocks, because the config outlives each Game.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.component.ModComponents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Zinc weathering and waxing, loot injection, data generation and a power HUD drawn through HudPen. */
class WorldTest {
    /**
     * The block the player faces in the waxing and axe tests; "look 0.5 64.5 2" aims at its
     * centre.
     */
    private static final BlockPos FRONT = new BlockPos(0, 64, 2);

    /**
     * Starts from an empty builder and runs every MODIFY listener on it, so the pools returned are
     * exactly those the listeners added for this key and source.
     */
    private static List<LootPool> modified(ResourceKey<LootTable> key, LootTableSource source) {
        LootTable.Builder builder = LootTable.lootTable();
        LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, source, null);
        return builder.build().pools();
    }

    /**
     * Assumes the first entry of an injected pool names its item; the rest of the note pool is
     * read separately.
     */
    private static Item item(LootPool pool) {
        return pool.entries().getFirst().item();
    }

    /**
     * Assumes the pool's first condition is a random chance; any other condition type throws a
     * ClassCastException and fails the test.
     */
    private static float chance(LootPool pool) {
        return ((LootItemRandomChanceCondition) pool.conditions().getFirst()).probability();
    }

    @Test
    void cleanZincWeathersOverTimeButWaxedZincDoesNot() {
        Game game = new Game();
        // Random ticks are rare (3 in 4096 a block a tick, then a 45% chance), so a field of blocks is aged.
        for (int x = 0; x < 20; x++) {
            for (int z = 0; z < 20; z++) {
                // Clean zinc at y 40 and waxed zinc directly below at y 39, so both rows see the
                // same random ticks.
                game.level().setBlock(new BlockPos(x, 40, z), ModBlocks.ZINC_BLOCK.defaultBlockState(), 3);
                game.level().setBlock(new BlockPos(x, 39, z), ModBlocks.WAXED_ZINC_BLOCK.defaultBlockState(), 3);
            }
        }
        // Expected ages are about 400 × 100 × 3/4096 × 0.45 ≈ 13, so requiring at least one is
        // very unlikely to fail by chance.
        game.type("tick 100");
        int dull = 0;
        for (int x = 0; x < 20; x++) {
            for (int z = 0; z < 20; z++) {
                Block top = game.level().getBlockState(new BlockPos(x, 40, z)).getBlock();
                // Any block other than clean, dull or patinated zinc would mean an age was skipped
                // or left the chain.
                assertTrue(top == ModBlocks.ZINC_BLOCK || top == ModBlocks.DULL_ZINC_BLOCK
                        || top == ModBlocks.PATINATED_ZINC_BLOCK, "zinc only ages along its chain");
                if (top != ModBlocks.ZINC_BLOCK) dull++;
                // Each waxed block must be unchanged after the same 100 ticks.
                assertEquals(ModBlocks.WAXED_ZINC_BLOCK, game.level().getBlockState(new BlockPos(x, 39, z)).getBlock());
            }
        }
        assertTrue(dull > 0, "some of 400 clean zinc blocks aged in 100 ticks");
    }

    @Test
    void honeycombWaxesZinc() {
        Game game = new Game();
        game.level().setBlock(FRONT, ModBlocks.DULL_ZINC_BLOCK.defaultBlockState(), 3);
        // Two honeycombs, so after waxing one is left and the count can be checked.
        game.type("/give @me minecraft:honeycomb 2", "slot 1", "look 0.5 64.5 2", "key key.use");
        assertEquals(ModBlocks.WAXED_DULL_ZINC_BLOCK, game.level().getBlockState(FRONT).getBlock());
        assertEquals(1, game.player().getInventory().getItem(0).getCount(), "one honeycomb is spent");
        game.level().setBlock(FRONT, ModBlocks.DULL_ZINC_BLOCK.defaultBlockState(), 3);
        // Adventure mode removes build rights; the second honeycomb is used on fresh dull zinc,
        // which must stay unwaxed.
        game.type("/gamemode adventure", "key key.use");
        assertEquals(ModBlocks.DULL_ZINC_BLOCK, game.level().getBlockState(FRONT).getBlock(), "no waxing without build rights");
    }

    @Test
    void anAxeUnwaxesZincFirstAndThenScrapesItBackAnAge() {
        Game game = new Game();
        game.level().setBlock(FRONT, ModBlocks.WAXED_DULL_ZINC_BLOCK.defaultBlockState(), 3);
        game.type("/give @me compoundvmod:zinc_axe", "slot 1", "look 0.5 64.5 2", "key key.use");
        assertEquals(ModBlocks.DULL_ZINC_BLOCK, game.level().getBlockState(FRONT).getBlock(), "the wax comes off first");
        game.type("key key.use");
        assertEquals(ModBlocks.ZINC_BLOCK, game.level().getBlockState(FRONT).getBlock(), "then one age is scraped");
        // Each of the two uses (strip the wax, then scrape one age) costs one point of durability.
        assertEquals(2, game.player().getInventory().getItem(0).getDamageValue());
    }

    @Test
    void lootInjectionAddsTheModPoolsToTheNamedVanillaTables() {
        // The Game is built only for its side effects; no reference to it is kept.
        new Game();
        List<LootPool> pools = modified(BuiltInLootTables.ANCIENT_CITY, LootTableSource.VANILLA);
        // Pool order is part of the check: index 1 is Unstable V, index 2 the notes and index 3
        // the V sample.
        assertEquals(List.of(ModItems.Compound_V, ModItems.Unstable_V, ModItems.VOUGHT_RESEARCH_NOTE, ModItems.V_SAMPLE),
                pools.stream().map(WorldTest::item).toList());
        assertEquals(0.22F, chance(pools.get(1)), 1e-6);
        assertEquals(0.40F, chance(pools.get(3)), 1e-6);

        // The note pool holds each of the 8 fragments once, the last two at half weight.
        List<LootItem> notes = pools.get(2).entries();
        assertEquals(0.65F, chance(pools.get(2)), 1e-6);
        // Each note entry's first function sets the fragment number, and the numbers must run 1 to
        // 8 in order.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), notes.stream()
                .map(entry -> (Integer) ((SetComponentsFunction) entry.functions().getFirst()).value()).toList());
        assertEquals(ModComponents.RESEARCH_FRAGMENT, ((SetComponentsFunction) notes.getFirst().functions().getFirst()).type());
        // Weights 2 for fragments 1 to 6 and 1 for 7 and 8, which is the "half weight" of the
        // comment above.
        assertEquals(List.of(2, 2, 2, 2, 2, 2, 1, 1), notes.stream().map(LootItem::weight).toList());
    }

    @Test
    void lootInjectionSkipsDataPackTablesAndScalesVialsByTheConfiguredRarity() {
        Game game = new Game();
        // The same table loaded from a data pack gets no pools at all.
        assertEquals(List.of(), modified(BuiltInLootTables.ANCIENT_CITY, LootTableSource.DATA_PACK));

        // The serialized names are saved so the finally block can set the config back to its
        // earlier values.
        String compound = ModConfig.get().compoundVRarity().serializedName();
        String temp = ModConfig.get().tempVRarity().serializedName();
        try {
            game.type("/compoundv config set gameplay.compound_v_rarity common", "/compoundv config set gameplay.temp_v_rarity rare");
            List<LootPool> library = modified(BuiltInLootTables.STRONGHOLD_LIBRARY, LootTableSource.VANILLA);
            assertEquals(ModItems.Compound_V, item(library.getFirst()));
            // Common rarity gives the stronghold library's Compound V pool a chance of 1.0.
            assertEquals(1.0F, chance(library.getFirst()), 1e-6);
            List<LootPool> village = modified(BuiltInLootTables.VILLAGE_PLAINS_HOUSE, LootTableSource.VANILLA);
            assertEquals(List.of(ModItems.Temp_V), village.stream().map(WorldTest::item).toList());
            // The village chance is a product: 0.80 × 0.35 = 0.28.
            assertEquals(0.80F * 0.35F, chance(village.getFirst()), 1e-6);

            game.type("/compoundv config set gameplay.compound_v_rarity ultra_rare");
            // Ultra rare lowers the same pool to 0.08.
            assertEquals(0.08F, chance(modified(BuiltInLootTables.STRONGHOLD_LIBRARY, LootTableSource.VANILLA).getFirst()), 1e-6);
        } finally {
            game.type("/compoundv config set gameplay.compound_v_rarity " + compound,
                    "/compoundv config set gameplay.temp_v_rarity " + temp);
        }
    }

    @Test
    void dataGenerationWritesWhatTheGeneratedResourcesHold(@TempDir Path out) throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Runs data generation into a temporary directory and captures what the launcher prints,
        // so its summary line can be checked.
        new Launcher(new PrintStream(printed, true, StandardCharsets.UTF_8)).datagen(out);
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("[launcher] datagen wrote"), printed.toString(StandardCharsets.UTF_8));

        Path assets = out.resolve("assets/compoundvmod");
        // Spot checks on lang files, item models and definitions, and skill textures, before the
        // full comparison below.
        for (String file : List.of("lang/en_us.json", "lang/tr_tr.json", "models/item/compound-v.json",
                "items/compound-v.json", "textures/gui/skill/splinter/core.png", "textures/gui/skill/stormfront_white/core.png")) {
            assertTrue(Files.isRegularFile(assets.resolve(file)), file);
        }
        assertTrue(Files.readString(assets.resolve("lang/en_us.json")).contains("\"item.compoundvmod.compound-v\": \"Compound V\""));

        // The committed src/main/generated is this output: same files, same bytes.
        Path committed = Path.of("src/main/generated");
        // The sorted lists of relative paths must match first, so extra or missing files fail
        // before any byte comparison.
        assertEquals(files(committed), files(out));
        for (String file : files(out)) {
            // Compares each generated file byte for byte with its committed copy; the file name is
            // the failure message.
            assertArrayEquals(Files.readAllBytes(committed.resolve(file)), Files.readAllBytes(out.resolve(file)), file);
        }
    }

    private static List<String> files(Path root) throws IOException {
        // Try-with-resources closes the directory stream that Files.walk opens. Sorting makes the
        // list independent of walk order, so the two trees can be compared as lists.
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(path -> root.relativize(path).toString()).sorted().toList();
        }
    }

    @Test
    void conduitHudDrawsARankChangeThroughHudPen() {
        Game game = new Game();
        ModPowers.giveConduitMutation(game.player());
        // Five ticks after the grant, before karma is set, so the change below is drawn as a rank
        // change.
        game.type("tick 5");
        // Karma 1000 and 30 ticks are enough for the HUD to draw PARAGON.
        String out = game.type("/compoundv conduit karma set 1000", "tick 30", "hud");
        assertTrue(out.contains("[hud] RANK UP · PARAGON"), out);
    }

    @Test
    void aLightThatTheThingSnuffedAndThePlayerBrokeIsNotPutBack() {
        Game game = new Game();
        // The campfire is three blocks in front of the player, and the_thing is summoned three
        // blocks beyond it; 10 ticks is enough for it to put the fire out.
        game.type("/setblock 0 64 3 minecraft:campfire", "/summon compoundvmod:the_thing 0.5 64 6", "tick 10");
        BlockPos campfire = new BlockPos(0, 64, 3);
        assertTrue(game.level().getBlockState(campfire).is(Blocks.CAMPFIRE)
                && !game.level().getBlockState(campfire).getValue(BlockStateProperties.LIT), "put out in place");
        // The player breaks the snuffed campfire, and 260 ticks then pass; the block must still be
        // air afterwards, so the light is not restored.
        String out = game.type("look 0.5 64.5 3.5", "key key.attack", "tick 260");
        assertTrue(game.level().getBlockState(campfire).isAir(), out);
    }
}
