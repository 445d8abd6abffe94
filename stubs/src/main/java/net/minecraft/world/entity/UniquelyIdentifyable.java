// Stand-in for Minecraft's UniquelyIdentifyable: something with a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public interface UniquelyIdentifyable {
    UUID getUUID();
}
