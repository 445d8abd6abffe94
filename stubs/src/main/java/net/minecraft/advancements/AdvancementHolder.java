// Stand-in for Minecraft's AdvancementHolder: an advancement known by its id (its criteria and rewards are not modelled).
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id) {
}
