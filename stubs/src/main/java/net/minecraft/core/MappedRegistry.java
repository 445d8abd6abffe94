// Stand-in for Minecraft's MappedRegistry: a map-backed registry; built-in ones hold every entry, data-driven ones hand out unbound references.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MappedRegistry<T> implements Registry<T> {
    private static final Map<Identifier, MappedRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final boolean builtIn;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private MappedRegistry(ResourceKey<? extends Registry<T>> key, boolean builtIn) {
        this.key = key;
        this.builtIn = builtIn;
    }

    public static <T> MappedRegistry<T> builtIn(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, true);
        BY_NAME.put(key.identifier(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> byName(Identifier registryName) {
        return (MappedRegistry<T>) BY_NAME.computeIfAbsent(registryName,
                n -> new MappedRegistry<>(ResourceKey.createRegistryKey(n), false));
    }

    synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        Holder.Reference<T> ref = byId.get(id);
        if (ref != null && ref.isBound()) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        if (ref == null) {
            ref = new Holder.Reference<>(entryKey, value);
            byId.put(id, ref);
        } else {
            ref.bind(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        Holder.Reference<T> ref = byId.get(entryKey.identifier());
        if (ref != null) return ref;
        // A registry not made by builtIn gives a missing key a fresh unbound reference, which a
        // later register call binds, while Minecraft's getOrThrow throws for any missing key.
        if (builtIn) throw new IllegalStateException("Missing element " + entryKey);
        ref = new Holder.Reference<>(entryKey, null);
        byId.put(entryKey.identifier(), ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : new Holder.Direct<>(value);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value).toList().iterator();
    }
}
