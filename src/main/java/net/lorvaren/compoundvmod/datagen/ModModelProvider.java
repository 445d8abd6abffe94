package net.lorvaren.compoundvmod.datagen;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;

/**
 * Writes the plain models of the mod's blocks and items: one block state with a single variant and
 * one cube model per block, and a flat item model with its item definition per item that is not a
 * block item (block items use the block models through ModItemDefinitionProvider).
 */
public class ModModelProvider implements DataProvider {
	/**
	 * This namespace both picks which registry ids get models and prefixes every model and texture
	 * reference written below.
	 */
	private static final String MOD_ID = "compoundvmod";

	private final PackOutput.PathProvider blockStates;
	private final PackOutput.PathProvider models;
	private final PackOutput.PathProvider itemDefinitions;

	public ModModelProvider(FabricPackOutput output) {
		this.blockStates = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "blockstates");
		this.models = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "models");
		this.itemDefinitions = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "items");
	}

	@Override
	public CompletableFuture<?> run(CachedOutput output) {
		List<CompletableFuture<?>> writes = new ArrayList<>();
		// For a block with path p this writes blockstates/p.json pointing at block/p, and
		// models/block/p.json with cube_all textured by block/p.
		for (Identifier id : modIds(BuiltInRegistries.BLOCK)) {
			// The empty variant key matches every state of the block.
			var variant = new JsonObject();
			variant.addProperty("model", MOD_ID + ":block/" + id.getPath());
			var variants = new JsonObject();
			variants.add("", variant);
			var blockState = new JsonObject();
			blockState.add("variants", variants);
			writes.add(DataProvider.saveStable(output, blockState, blockStates.json(id)));
			writes.add(DataProvider.saveStable(output,
				model("minecraft:block/cube_all", "all", MOD_ID + ":block/" + id.getPath()),
				models.json(modId("block/" + id.getPath()))));
		}
		// ModItemDefinitionProvider points the zinc_mesh item at an inventory model of its own.
		writes.add(DataProvider.saveStable(output,
			model("minecraft:block/fence_inventory", "texture", MOD_ID + ":block/zinc_mesh"),
			models.json(modId("block/zinc_mesh_inventory"))));

		for (Identifier id : modIds(BuiltInRegistries.ITEM)) {
			// Block items are skipped here; their models come from the block models written above.
			if (BuiltInRegistries.ITEM.getValue(id) instanceof BlockItem) {
				continue;
			}
			String modelName = MOD_ID + ":item/" + id.getPath();
			writes.add(DataProvider.saveStable(output,
				model("minecraft:item/generated", "layer0", modelName),
				models.json(modId("item/" + id.getPath()))));
			var itemModel = new JsonObject();
			itemModel.addProperty("type", "minecraft:model");
			itemModel.addProperty("model", modelName);
			var definition = new JsonObject();
			definition.add("model", itemModel);
			writes.add(DataProvider.saveStable(output, definition, itemDefinitions.json(id)));
		}
		// The returned future completes only once every write has finished, and a single failed
		// write fails the whole run.
		return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
	}

	/** The registry's ids in the mod's namespace, sorted so that runs write in a stable order. */
	private static List<Identifier> modIds(Registry<?> registry) {
		// Comparing paths alone gives a full order, because the filter leaves a single namespace.
		return registry.keySet().stream()
			.filter(id -> MOD_ID.equals(id.getNamespace()))
			.sorted((a, b) -> a.getPath().compareTo(b.getPath()))
			.toList();
	}

	private static Identifier modId(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	/**
	 * Produces {"parent": parent, "textures": {textureKey: texture}}.
	 */
	private static JsonObject model(String parent, String textureKey, String texture) {
		var textures = new JsonObject();
		textures.addProperty(textureKey, texture);
		var model = new JsonObject();
		model.addProperty("parent", parent);
		model.add("textures", textures);
		return model;
	}

	@Override
	public String getName() {
		return "CompoundV block and item models";
	}
}
