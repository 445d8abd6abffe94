// Stand-in for Minecraft's GenerationStep: the decoration step a feature is added to.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Decoration {
        UNDERGROUND_ORES,
        VEGETAL_DECORATION
    }
}
