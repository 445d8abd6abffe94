// Stand-in for Minecraft's MouseButtonEvent: a shell filled with only the members the mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
