// Stand-in for Minecraft's PoiTypeTags: the point-of-interest tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.world.entity.ai.village.poi.PoiType;

public class PoiTypeTags {
    public static final TagKey<PoiType> VILLAGE = TagKey.vanilla(TagKey.registryKey("point_of_interest_type"), "village", "home", "meeting", "farmer", "librarian");
}
