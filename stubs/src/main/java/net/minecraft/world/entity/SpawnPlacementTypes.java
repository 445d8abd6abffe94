// Stand-in for Minecraft's SpawnPlacementTypes: named placement rules (only recorded, never evaluated).
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    /**
     * Only ON_GROUND; Minecraft also has IN_WATER, IN_LAVA and NO_RESTRICTIONS.
     */
    SpawnPlacementType ON_GROUND = new SpawnPlacementType("on_ground");

    record SpawnPlacementType(String name) {
    }
}
