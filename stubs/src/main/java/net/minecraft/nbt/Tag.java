// Stand-in for Minecraft's Tag: one NBT value (compound, list, string or number).
package net.minecraft.nbt;

public interface Tag {
}
