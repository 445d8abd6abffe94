// Stand-in for Minecraft's FoodProperties: plain values.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
