// Stand-in for Minecraft's ServerAdvancementManager: the advancements are the data files
// data/<namespace>/advancement/<path>.json on the class path; an id without one is unknown (null).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public AdvancementHolder get(Identifier id) {
        String file = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        if (ServerAdvancementManager.class.getClassLoader().getResource(file) == null) return null;
        return advancements.computeIfAbsent(id, AdvancementHolder::new);
    }
}
