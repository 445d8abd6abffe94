// Stand-in for Minecraft's Weapon component: plain values.
package net.minecraft.world.item.component;

/**
 * Minecraft's also holds a blocking-disable time, which this lacks.
 */
public record Weapon(int itemDamagePerAttack) {
}
