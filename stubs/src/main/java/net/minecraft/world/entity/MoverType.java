// Stand-in for Minecraft's MoverType: what caused a move.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * Only SELF; Minecraft's enum also has PLAYER and PISTON.
     */
    SELF
}
