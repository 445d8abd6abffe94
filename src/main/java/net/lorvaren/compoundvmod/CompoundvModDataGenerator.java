/*
 * Builds one generated resource pack and attaches six providers to it, which Fabric's data
 * generator then runs to write the mod's models, item definitions, translations and skill icons.
 */
package net.lorvaren.compoundvmod;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.lorvaren.compoundvmod.datagen.ModEnglishLanguageProvider;
import net.lorvaren.compoundvmod.datagen.ModItemDefinitionProvider;
import net.lorvaren.compoundvmod.datagen.ModModelProvider;
import net.lorvaren.compoundvmod.datagen.ModTurkishLanguageProvider;
import net.lorvaren.compoundvmod.datagen.SplinterSkillIconProvider;
import net.lorvaren.compoundvmod.datagen.StormfrontSkillIconProvider;

/**
 * Data generation entrypoint. Registers the model, item-definition,
 * language and skill icon providers that live under
 * {@link net.lorvaren.compoundvmod.datagen}.
 */
public class CompoundvModDataGenerator implements DataGeneratorEntrypoint {
	@Override
	public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
		// All six providers go into this single pack, so their output lands together.
		FabricDataGenerator.Pack pack = fabricDataGenerator.createPack();
		// Constructor references act as factories, letting the pack create each provider itself
		// with the output object it supplies.
		pack.addProvider(ModModelProvider::new);
		pack.addProvider(ModItemDefinitionProvider::new);
		pack.addProvider(ModEnglishLanguageProvider::new);
		pack.addProvider(ModTurkishLanguageProvider::new);
		// Skill tree icons for Stormfront and Splinter.
		pack.addProvider(StormfrontSkillIconProvider::new);
		pack.addProvider(SplinterSkillIconProvider::new);
	}
}
