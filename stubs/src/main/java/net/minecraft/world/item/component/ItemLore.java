// Stand-in for Minecraft's ItemLore: a shell filled with only the members the mod calls.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

/**
 * Keeps only plain lines; Minecraft's also holds styled lines.
 */
public record ItemLore(java.util.List<Component> lines) {
}
