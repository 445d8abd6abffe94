// Stand-in for Minecraft's EquipmentSlot: the hand and armour slots of a living entity.
package net.minecraft.world.entity;

import net.minecraft.util.StringRepresentable;

/**
 * Lacks the body slot and its type that the game's enum has.
 */
public enum EquipmentSlot implements StringRepresentable {
    MAINHAND(Type.HAND, "mainhand"),
    OFFHAND(Type.HAND, "offhand"),
    FEET(Type.HUMANOID_ARMOR, "feet"),
    LEGS(Type.HUMANOID_ARMOR, "legs"),
    CHEST(Type.HUMANOID_ARMOR, "chest"),
    HEAD(Type.HUMANOID_ARMOR, "head");

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return this.type;
    }

    public String getSerializedName() {
        return this.name;
    }

    public enum Type {
        HAND, HUMANOID_ARMOR
    }
}
