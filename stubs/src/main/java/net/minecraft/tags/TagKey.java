// Stand-in for Minecraft's TagKey: a named set of registry entries; vanilla tags get a tiny fixed membership, and
// the tag files under data/<namespace>/tags/ on the class path add theirs.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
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
    private static final Map<TagKey<?>, Set<Identifier>> LOADED = new ConcurrentHashMap<>();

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
        // Minecraft's TagKey has no membership test, and tags are read through registry holders
        // filled from data packs; here the key alone decides.
        Identifier id;
        if (entry instanceof Identifier i) id = i;
        else if (entry instanceof ResourceKey<?> k) id = k.identifier();
        else if (entry instanceof Holder.Reference<?> r) id = r.key().identifier();
        else if (entry instanceof Holder<?> h) return contains(h.value());
        else id = MappedRegistry.<Object>byName(registry.identifier()).getKey(entry);
        return id != null && members().contains(id);
    }

    /** The fixed members plus the values of this tag's files on the class path, with #tag references followed. */
    private Set<Identifier> members() {
        Set<Identifier> known = LOADED.get(this);
        if (known != null) return known;
        Set<Identifier> ids = new HashSet<>(MEMBERS.getOrDefault(this, Set.of()));
        LOADED.put(this, ids);
        String path = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/" + location.getPath() + ".json";
        try {
            for (URL url : Collections.list(TagKey.class.getClassLoader().getResources(path))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    // The replace flag and each entry's required flag are ignored, so entries
                    // always add to the fixed members; Minecraft honours both.
                    for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (text.startsWith("#")) ids.addAll(new TagKey<>(registry, Identifier.parse(text.substring(1))).members());
                        else ids.add(Identifier.parse(text));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
