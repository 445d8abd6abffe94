// Stand-in for Minecraft's Attributes: the vanilla attributes the mod reads, with vanilla defaults and ranges.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0.0D, 0.0D, 30.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0.0D, 0.0D, 5.0D);
    public static final Holder<Attribute> CAMERA_DISTANCE = register("camera_distance", 4.0D, 0.0D, 32.0D);
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", 0.4D, 0.0D, 1024.0D);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D, 1.0D, 1024.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Holder<Attribute> SCALE = register("scale", 1.0D, 0.0625D, 16.0D);

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        // The name is ignored here: the holder is direct and unregistered, unlike Minecraft, which
        // registers each attribute under its name.
        return Holder.direct(new Attribute(defaultValue, min, max));
    }
}
