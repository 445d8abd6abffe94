// Stand-in for Minecraft's TagKey: a named set of registry entries; vanilla tags get a tiny fixed membership, others are empty (no data packs are loaded).
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String name, String... members) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(name));
        Set<Identifier> ids = new java.util.HashSet<>();
        for (String m : members) ids.add(Identifier.withDefaultNamespace(m));
        MEMBERS.put(tag, Set.copyOf(ids));
        return tag;
    }

    static <T> ResourceKey<Registry<T>> registryKey(String name) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
    }

    /** Whether the entry (an Identifier, ResourceKey, Holder.Reference or a registered value) is in this tag. */
    @SuppressWarnings("unchecked")
    public boolean contains(Object entry) {
        Identifier id;
        if (entry instanceof Identifier i) id = i;
        else if (entry instanceof ResourceKey<?> k) id = k.identifier();
        else if (entry instanceof Holder.Reference<?> r) id = r.key().identifier();
        else if (entry instanceof Holder<?> h) return contains(h.value());
        else id = MappedRegistry.<Object>byName(registry.identifier()).getKey(entry);
        return id != null && MEMBERS.getOrDefault(this, Set.of()).contains(id);
    }
}
