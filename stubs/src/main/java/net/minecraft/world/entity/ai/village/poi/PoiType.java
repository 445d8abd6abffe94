// Stand-in for Minecraft's PoiType: a point-of-interest kind; carries nothing.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
