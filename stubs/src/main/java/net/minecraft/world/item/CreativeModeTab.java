// Stand-in for Minecraft's CreativeModeTab: an inert tab (no GUI); Fabric's builder makes it.
package net.minecraft.world.item;

public class CreativeModeTab {
}
