// Stand-in for Minecraft's PathType: node kinds that carry a pathfinding malus.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    WATER
}
