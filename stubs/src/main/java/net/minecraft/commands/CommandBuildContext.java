// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration; carries nothing.
package net.minecraft.commands;

public interface CommandBuildContext {
}
