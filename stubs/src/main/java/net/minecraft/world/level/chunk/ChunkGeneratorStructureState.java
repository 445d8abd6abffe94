// Stand-in for Minecraft's ChunkGeneratorStructureState: no world is generated, so no structure has placements.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        // Always empty, unlike Minecraft.
        return List.of();
    }
}
