// Stand-in for Minecraft's KeyEvent: a shell filled with only the members the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
