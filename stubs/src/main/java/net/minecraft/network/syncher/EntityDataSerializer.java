// Stand-in for Minecraft's EntityDataSerializer: names the value type of a synched entity data slot.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
}
