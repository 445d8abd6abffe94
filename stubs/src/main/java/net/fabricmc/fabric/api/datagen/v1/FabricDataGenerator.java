// Stand-in for Fabric's FabricDataGenerator: collects providers in packs; run() runs them all into the output folder.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;

public final class FabricDataGenerator {
    private final FabricPackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries = CompletableFuture.completedFuture(RegistryAccess.DEFAULT);
    private final List<DataProvider> providers = new ArrayList<>();

    /** For the launcher: generates for the given mod into outputFolder. */
    public FabricDataGenerator(String modId, Path outputFolder) {
        this.output = new FabricPackOutput(modId, outputFolder);
    }

    public Pack createPack() {
        return new Pack();
    }

    /** For the launcher: runs every provider of every pack, in the order added, and returns their names. */
    public List<String> run() {
        List<String> names = new ArrayList<>();
        for (DataProvider provider : providers) {
            // Runs with CachedOutput.NO_CACHE, so nothing tracks which files changed, unlike
            // vanilla's data generator cache.
            provider.run(CachedOutput.NO_CACHE).join();
            names.add(provider.getName());
        }
        return names;
    }

    public final class Pack {
        private Pack() {
        }

        public <T extends DataProvider> T addProvider(Factory<T> factory) {
            T provider = factory.create(output);
            providers.add(provider);
            return provider;
        }

        public <T extends DataProvider> T addProvider(RegistryDependentFactory<T> factory) {
            T provider = factory.create(output, registries);
            providers.add(provider);
            return provider;
        }

        @FunctionalInterface
        public interface Factory<T extends DataProvider> {
            T create(FabricPackOutput output);
        }

        @FunctionalInterface
        public interface RegistryDependentFactory<T extends DataProvider> {
            T create(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registries);
        }
    }
}
