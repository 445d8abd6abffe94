// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one instance per type, made on first request.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Never loads from disk, unlike Minecraft.
        return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get());
    }
}
