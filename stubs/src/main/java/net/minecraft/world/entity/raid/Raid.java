// Stand-in for Minecraft's Raid: a village raid (never started by the stand-in).
package net.minecraft.world.entity.raid;

public class Raid {
}
