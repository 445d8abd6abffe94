// Stand-in for Minecraft's EquipmentAsset: a shell filled with only the members the mod calls.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
