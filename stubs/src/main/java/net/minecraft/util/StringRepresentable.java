// Stand-in for Minecraft's StringRepresentable: marks types that have a serialized name (the mod calls none of it).
package net.minecraft.util;

public interface StringRepresentable {
}
