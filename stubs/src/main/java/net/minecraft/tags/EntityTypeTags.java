// Stand-in for Minecraft's EntityTypeTags: the entity type tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;

public class EntityTypeTags {
    public static final TagKey<EntityType<?>> UNDEAD = TagKey.vanilla(Registries.ENTITY_TYPE, "undead", "zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray", "wither_skeleton", "phantom", "wither", "zombified_piglin");
}
