// Stand-in for Minecraft's ServerAdvancementManager: the advancements are the data files
// data/<namespace>/advancement/<path>.json on the class path, read for their criteria and display title;
// an id without one is unknown (null).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public AdvancementHolder get(Identifier id) {
        AdvancementHolder known = advancements.get(id);
        if (known != null) return known;
        String file = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject display = json.getAsJsonObject("display");
            Component title = display == null || display.has("announce_to_chat") && !display.get("announce_to_chat").getAsBoolean()
                    ? null : text(display.get("title"));
            // A "requirements" field is ignored, so every criterion is needed; Minecraft honours
            // its groups, where one criterion per group suffices.
            AdvancementHolder holder = new AdvancementHolder(id, Set.copyOf(json.getAsJsonObject("criteria").keySet()), title);
            advancements.put(id, holder);
            return holder;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** A text component as the data files write it: a plain string, {"text": ...} or {"translate": ...}. */
    private static Component text(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.get("text").getAsString());
    }
}
