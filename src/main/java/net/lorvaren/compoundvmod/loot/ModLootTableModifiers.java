/*
 * Registers one loot-table modify callback that appends extra pools to built-in tables, one pool
 * per category whose set or map contains the table key. A key can sit in several categories
 * (ANCIENT_CITY is in four), so one table can gain several independent pools, each rolling once
 * behind its own random-chance condition. Compound V and Temp V chances go through ModConfig
 * before use. The other categories use their map values directly. Research notes get a weighted
 * pool of eight fragment variants rather than a single entry.
 */
package net.lorvaren.compoundvmod.loot;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.component.ModComponents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.item.ModItems;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public class ModLootTableModifiers {
	/**
	 * These base chances are only passed as arguments to the ModConfig lookups in
	 * registerModLootTables, never straight to a pool.
	 */
	private static final float COMPOUND_V_CHANCE = 1.0f;
	private static final float COMPOUND_V_RARE_CHANCE = 0.45f;
	private static final float TEMP_V_COMMON_CHANCE = 0.45f;
	private static final float TEMP_V_RARE_CHANCE = 0.80f;

	private static final Set<ResourceKey<LootTable>> COMPOUND_V_TABLES = Set.of(
			BuiltInLootTables.STRONGHOLD_LIBRARY,
			BuiltInLootTables.STRONGHOLD_CROSSING,
			BuiltInLootTables.STRONGHOLD_CORRIDOR,
			BuiltInLootTables.ANCIENT_CITY,
			BuiltInLootTables.ANCIENT_CITY_ICE_BOX,
			BuiltInLootTables.TRIAL_CHAMBERS_REWARD_RARE,
			BuiltInLootTables.TRIAL_CHAMBERS_CORRIDOR
	);

	private static final Set<ResourceKey<LootTable>> COMPOUND_V_RARE_TABLES = Set.of(
			BuiltInLootTables.WOODLAND_MANSION,
			BuiltInLootTables.JUNGLE_TEMPLE,
			BuiltInLootTables.BASTION_TREASURE
	);

	/**
	 * Per-table chances here, and in the two maps below, are used as given with no config step.
	 */
	private static final Map<ResourceKey<LootTable>, Float> UNSTABLE_V_TABLES = Map.ofEntries(
			Map.entry(BuiltInLootTables.END_CITY_TREASURE, 0.35f),
			Map.entry(BuiltInLootTables.BASTION_TREASURE, 0.25f),
			Map.entry(BuiltInLootTables.ANCIENT_CITY, 0.22f),
			Map.entry(BuiltInLootTables.TRIAL_CHAMBERS_REWARD_RARE, 0.18f),
			Map.entry(BuiltInLootTables.WOODLAND_MANSION, 0.14f),
			Map.entry(BuiltInLootTables.NETHER_BRIDGE, 0.12f)
	);

	private static final Set<ResourceKey<LootTable>> TEMP_V_COMMON_TABLES = Set.of(
			BuiltInLootTables.SIMPLE_DUNGEON,
			BuiltInLootTables.ABANDONED_MINESHAFT,
			BuiltInLootTables.SHIPWRECK_SUPPLY,
			BuiltInLootTables.RUINED_PORTAL,
			BuiltInLootTables.PILLAGER_OUTPOST,
			BuiltInLootTables.DESERT_PYRAMID,
			BuiltInLootTables.JUNGLE_TEMPLE
	);

	private static final Map<ResourceKey<LootTable>, Float> RESEARCH_NOTE_TABLES = Map.ofEntries(
			Map.entry(BuiltInLootTables.STRONGHOLD_LIBRARY, 0.80f),
			Map.entry(BuiltInLootTables.ANCIENT_CITY, 0.65f),
			Map.entry(BuiltInLootTables.SIMPLE_DUNGEON, 0.55f),
			Map.entry(BuiltInLootTables.ABANDONED_MINESHAFT, 0.50f),
			Map.entry(BuiltInLootTables.IGLOO_CHEST, 0.50f),
			Map.entry(BuiltInLootTables.WOODLAND_MANSION, 0.60f)
	);

	private static final Map<ResourceKey<LootTable>, Float> V_SAMPLE_TABLES = Map.ofEntries(
			Map.entry(BuiltInLootTables.ANCIENT_CITY, 0.40f),
			Map.entry(BuiltInLootTables.ANCIENT_CITY_ICE_BOX, 0.45f),
			Map.entry(BuiltInLootTables.TRIAL_CHAMBERS_REWARD_RARE, 0.32f),
			Map.entry(BuiltInLootTables.STRONGHOLD_CORRIDOR, 0.25f),
			Map.entry(BuiltInLootTables.SIMPLE_DUNGEON, 0.20f)
	);

	private static final Set<ResourceKey<LootTable>> TEMP_V_VILLAGE_TABLES = Set.of(
			BuiltInLootTables.VILLAGE_PLAINS_HOUSE,
			BuiltInLootTables.VILLAGE_DESERT_HOUSE,
			BuiltInLootTables.VILLAGE_SAVANNA_HOUSE,
			BuiltInLootTables.VILLAGE_SNOWY_HOUSE,
			BuiltInLootTables.VILLAGE_TAIGA_HOUSE
	);

	public static void registerModLootTables() {
		CompoundvMod.LOGGER.info("Registering Mod Loot Tables for compoundvmod");
		// Each call adds another listener, so calling this twice would append every pool twice.
		LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
			// Tables whose source is not built-in pass through unchanged.
			if(!source.isBuiltin()) return;

			if (COMPOUND_V_TABLES.contains(key))
				addItemPool(tableBuilder, ModItems.Compound_V, ModConfig.get().compoundVLootChance(COMPOUND_V_CHANCE));

			// JUNGLE_TEMPLE is also in TEMP_V_COMMON_TABLES and BASTION_TREASURE is also in
			// UNSTABLE_V_TABLES, so those tables receive more than one added pool.
			if (COMPOUND_V_RARE_TABLES.contains(key))
				addItemPool(tableBuilder, ModItems.Compound_V, ModConfig.get().compoundVLootChance(COMPOUND_V_RARE_CHANCE));

			// A null lookup means the key is absent from the map, so no pool is added.
			Float unstableVChance = UNSTABLE_V_TABLES.get(key);
			if (unstableVChance != null)
				addItemPool(tableBuilder, ModItems.Unstable_V, unstableVChance);

			Float researchNoteChance = RESEARCH_NOTE_TABLES.get(key);
			if (researchNoteChance != null)
				addResearchNotePool(tableBuilder, researchNoteChance);

			Float vSampleChance = V_SAMPLE_TABLES.get(key);
			if (vSampleChance != null)
				addItemPool(tableBuilder, ModItems.V_SAMPLE, vSampleChance);

			if (TEMP_V_COMMON_TABLES.contains(key))
				addItemPool(tableBuilder, ModItems.Temp_V, ModConfig.get().tempVLootChance(TEMP_V_COMMON_CHANCE));

			if (TEMP_V_VILLAGE_TABLES.contains(key))
				addItemPool(tableBuilder, ModItems.Temp_V, ModConfig.get().tempVLootChance(TEMP_V_RARE_CHANCE));
		});
	}

	/**
	 * Each call builds a separate pool with exactly one roll. When the chance check fails, the
	 * pool yields nothing, so it adds at most one item per loot generation.
	 */
	private static void addItemPool(LootTable.Builder tableBuilder, Item item, float chance) {
		tableBuilder.withPool(LootPool.lootPool()
				.setRolls(ConstantValue.exactly(1.0f))
				.when(LootItemRandomChanceCondition.randomChance(chance))
				.add(LootItem.lootTableItem(item)));
	}

	private static void addResearchNotePool(LootTable.Builder tableBuilder, float chance) {
		LootPool.Builder pool = LootPool.lootPool()
				.setRolls(ConstantValue.exactly(1.0f))
				.when(LootItemRandomChanceCondition.randomChance(chance));

		// Fragments 1-8; the last two are half as likely.
		for (int fragment = 1; fragment <= 8; ++fragment) {
			// Every entry uses the same item and differs only in the RESEARCH_FRAGMENT value
			// stamped on it.
			pool.add(LootItem.lootTableItem(ModItems.VOUGHT_RESEARCH_NOTE)
					.setWeight(fragment >= 7 ? 1 : 2)
					.apply(SetComponentsFunction.setComponent(ModComponents.RESEARCH_FRAGMENT, fragment)));
		}
		tableBuilder.withPool(pool);
	}
}
