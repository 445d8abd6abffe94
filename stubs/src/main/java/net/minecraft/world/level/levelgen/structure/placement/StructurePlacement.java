// Stand-in for Minecraft's StructurePlacement: where a structure may start; none exist here.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
