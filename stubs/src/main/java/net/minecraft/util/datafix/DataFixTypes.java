// Stand-in for Minecraft's DataFixTypes: the data-fixer kinds (no fixing is done).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
