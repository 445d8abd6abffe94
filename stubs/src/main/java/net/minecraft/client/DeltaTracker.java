// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame; the stand-in draws frames on tick boundaries.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
