// Stand-in for Minecraft's AmphibiousNodeEvaluator: node settings for land-and-water mobs.
package net.minecraft.world.level.pathfinder;

public class AmphibiousNodeEvaluator extends NodeEvaluator {
    /**
     * Argument ignored here.
     */
    public AmphibiousNodeEvaluator(boolean prefersShallowSwimming) {
    }
}
