/*
 * Feeds a hand-written tr_tr.json into Fabric's language datagen for the tr_tr locale.
 * generateTranslations finds the file by searching upward from the working directory and adds all
 * of its entries through the builder.
 */
package net.lorvaren.compoundvmod.datagen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.fabricmc.fabric.api.datagen.v1.provider.FabricLanguageProvider;
import net.minecraft.core.HolderLookup;

public final class ModTurkishLanguageProvider extends FabricLanguageProvider {
	public ModTurkishLanguageProvider(
		FabricPackOutput output,
		CompletableFuture<HolderLookup.Provider> registryLookup
	) {
		super(output, "tr_tr", registryLookup);
	}

	@Override
	public void generateTranslations(
		HolderLookup.Provider holderLookup,
		TranslationBuilder translationBuilder
	) {
		// A missing file and a read or parse failure both end up in one unchecked exception, so
		// the datagen run stops with a clear message.
		try {
			translationBuilder.add(languageFile());
		} catch (Exception exception) {
			throw new RuntimeException("Could not merge Compound V tr_tr translations", exception);
		}
	}

	private static Path languageFile() {
		// Checks the working directory, then each parent in turn, until getParent returns null at
		// the filesystem root. This lets datagen launched from a nested directory still find the
		// project file.
		for (Path cursor = Path.of("").toAbsolutePath(); cursor != null; cursor = cursor.getParent()) {
			var candidate = cursor.resolve("src/main/resources/assets/compoundvmod/lang/tr_tr.json");
			if (Files.isRegularFile(candidate)) {
				return candidate;
			}
		}
		throw new IllegalStateException(
			"Could not locate src/main/resources/assets/compoundvmod/lang/tr_tr.json"
		);
	}
}
