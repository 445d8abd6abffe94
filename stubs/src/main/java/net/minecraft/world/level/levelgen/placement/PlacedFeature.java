// Stand-in for Minecraft's PlacedFeature: a data-driven placed feature, only ever named by its key here.
package net.minecraft.world.level.levelgen.placement;

public record PlacedFeature() {
}
