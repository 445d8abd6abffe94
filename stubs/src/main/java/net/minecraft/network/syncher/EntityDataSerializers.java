// Stand-in for Minecraft's EntityDataSerializers: the value types entity data slots can hold.
package net.minecraft.network.syncher;

import net.minecraft.world.item.component.ResolvableProfile;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = new EntityDataSerializer<>();
}
