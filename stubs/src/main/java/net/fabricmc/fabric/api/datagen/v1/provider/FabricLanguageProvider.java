// Stand-in for Fabric's FabricLanguageProvider: collects translations and writes assets/<modid>/lang/<code>.json.
package net.fabricmc.fabric.api.datagen.v1.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public abstract class FabricLanguageProvider implements DataProvider {
    private final FabricPackOutput output;
    private final String languageCode;
    private final CompletableFuture<HolderLookup.Provider> registryLookup;

    protected FabricLanguageProvider(FabricPackOutput output, String languageCode, CompletableFuture<HolderLookup.Provider> registryLookup) {
        this.output = output;
        this.languageCode = languageCode;
        this.registryLookup = registryLookup;
    }

    public abstract void generateTranslations(HolderLookup.Provider registryLookup, TranslationBuilder translationBuilder);

    @Override
    public CompletableFuture<?> run(CachedOutput writer) {
        return registryLookup.thenCompose(lookup -> {
            Map<String, String> entries = new TreeMap<>();
            generateTranslations(lookup, (key, value) -> {
                if (entries.putIfAbsent(key, value) != null) throw new RuntimeException("Existing translation key found - " + key + " - Duplicate will be ignored.");
            });
            JsonObject json = new JsonObject();
            entries.forEach(json::addProperty);
            Path path = output.getOutputFolder(PackOutput.Target.RESOURCE_PACK)
                    .resolve(output.getModId()).resolve("lang").resolve(languageCode + ".json");
            return DataProvider.saveStable(writer, json, path);
        });
    }

    @Override
    public String getName() {
        return "Language (" + languageCode + ")";
    }

    /**
     * Only the string-key and file forms exist here; Fabric's builder also has overloads for
     * items, blocks, entity types and other game objects.
     */
    @FunctionalInterface
    public interface TranslationBuilder {
        void add(String translationKey, String value);

        /** Adds every entry of an existing language JSON file. */
        default void add(Path existingLanguageFile) throws IOException {
            JsonObject json = JsonParser.parseString(Files.readString(existingLanguageFile)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) add(e.getKey(), e.getValue().getAsString());
        }
    }
}
