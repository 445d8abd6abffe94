// Stand-in for Minecraft's ServerAdvancementManager: no data packs are loaded, so every id asked for is served as an advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public AdvancementHolder get(Identifier id) {
        return advancements.computeIfAbsent(id, AdvancementHolder::new);
    }
}
