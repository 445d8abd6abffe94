// Stand-in for Minecraft's AdvancementHolder: an advancement's id, the names of its criteria (all are required, as
// by default) and the title it announces in chat when done (null without a display or with announce_to_chat off).
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Set<String> criteria, Component announcedTitle) {
}
