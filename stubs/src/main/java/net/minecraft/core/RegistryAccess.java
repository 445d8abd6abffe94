// Stand-in for Minecraft's RegistryAccess: the server's view of all registries; see HolderLookup.Provider.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess DEFAULT = new RegistryAccess() {
    };
}
