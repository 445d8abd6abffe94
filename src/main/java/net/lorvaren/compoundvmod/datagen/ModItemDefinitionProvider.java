/*
 * Writes one item-definition JSON for each listed block item into the resource pack, and each file
 * points its item at a block model under compoundvmod:block/. run starts all the writes together
 * and joins them with CompletableFuture.allOf. The provider therefore completes only once every
 * file is saved, and it fails if any single write fails.
 */
package net.lorvaren.compoundvmod.datagen;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

public class ModItemDefinitionProvider implements DataProvider {
	private final PackOutput.PathProvider itemDefinitions;

	public ModItemDefinitionProvider(FabricPackOutput output) {
		// Resolves identifiers under the resource pack's items folder, so compoundvmod:zinc_ore
		// becomes assets/compoundvmod/items/zinc_ore.json.
		this.itemDefinitions = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "items");
	}

	@Override
	public CompletableFuture<?> run(CachedOutput output) {
		return CompletableFuture.allOf(
			blockItem(output, "zinc_ore"),
			blockItem(output, "deepslate_zinc_ore"),
			blockItem(output, "zinc_block"),
			blockItem(output, "dull_zinc_block"),
			blockItem(output, "patinated_zinc_block"),
			blockItem(output, "waxed_zinc_block"),
			blockItem(output, "waxed_dull_zinc_block"),
			blockItem(output, "waxed_patinated_zinc_block"),
			blockItem(output, "cut_zinc"),
			blockItem(output, "cut_zinc_stairs"),
			blockItem(output, "cut_zinc_slab"),
			blockItem(output, "zinc_mesh", "zinc_mesh_inventory"),
			blockItem(output, "raw_zinc_block"),
			blockItem(output, "flesh_block"),
			blockItem(output, "enriched_uranium_socket"),
			blockItem(output, "zinc_shutter"),
			blockItem(output, "veiled_offering_bowl")
		);
	}

	/**
	 * Used when the item's model has the same name as the item, which holds for every entry except
	 * the mesh.
	 */
	private CompletableFuture<?> blockItem(CachedOutput output, String name) {
		return blockItem(output, name, name);
	}

	/**
	 * Builds {"model":{"type":"minecraft:model","model":"compoundvmod:block/<modelName>"}} and
	 * saves it under name. For example, zinc_mesh is written to items/zinc_mesh.json but renders
	 * compoundvmod:block/zinc_mesh_inventory.
	 */
	private CompletableFuture<?> blockItem(CachedOutput output, String name, String modelName) {
		var root = new JsonObject();
		var model = new JsonObject();
		model.addProperty("type", "minecraft:model");
		model.addProperty("model", "compoundvmod:block/" + modelName);
		root.add("model", model);

		var id = Identifier.fromNamespaceAndPath("compoundvmod", name);
		Path path = itemDefinitions.json(id);
		return DataProvider.saveStable(output, root, path);
	}

	@Override
	public String getName() {
		return "CompoundV item definitions";
	}
}
