// Stand-in for Minecraft's Pose: the body pose of an entity.
package net.minecraft.world.entity;

public enum Pose {
    /**
     * Minecraft's enum has more poses, such as SLEEPING and FALL_FLYING.
     */
    STANDING, SWIMMING, CROUCHING
}
