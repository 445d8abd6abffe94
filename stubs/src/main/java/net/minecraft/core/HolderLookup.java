// Stand-in for Minecraft's HolderLookup: Provider resolves a key to its registry entry (built-in registries are bound; data-driven ones, which the stand-in does not load, give unbound references).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    interface Provider {
        default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            return MappedRegistry.<T>byName(key.registry()).getOrThrow(key);
        }
    }
}
