// Stand-in for Minecraft's WorldClock: a named clock that a dimension's time follows; plain value.
package net.minecraft.world.clock;

public class WorldClock {
}
