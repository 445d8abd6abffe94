// Stand-in for Minecraft's DamageSource: a damage type key with the direct and causing entities.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    /** Members of the vanilla damage type tags the mod tests, by tag path; other tags come from their data files. */
    private static final Map<String, Set<String>> VANILLA_TAGS = Map.of(
        "bypasses_invulnerability", Set.of("generic_kill", "out_of_world"),
        "is_drowning", Set.of("drown"),
        "is_explosion", Set.of("explosion", "player_explosion", "fireworks", "wither_skull", "fireball"),
        "is_fall", Set.of("fall", "stalagmite"),
        "is_fire", Set.of("in_fire", "campfire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball"),
        "is_freezing", Set.of("freeze"),
        "is_lightning", Set.of("lightning_bolt"),
        "is_projectile", Set.of("arrow", "trident", "mob_projectile", "spit", "wind_charge", "fireball",
            "unattributed_fireball", "wither_skull", "thrown"),
        "witch_resistant_to", Set.of("magic", "indirect_magic", "sonic_boom", "thorns"));

    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public Entity getEntity() {
        return this.causingEntity;
    }

    public Entity getDirectEntity() {
        return this.directEntity;
    }

    public Vec3 getSourcePosition() {
        if (this.damageSourcePosition != null) {
            return this.damageSourcePosition;
        }
        return this.directEntity != null ? this.directEntity.position() : null;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return this.type.equals(key);
    }

    /**
     * Membership comes from the table above or from the tag's fixed members and class-path files,
     * not from the damage type holder's tags as in Minecraft.
     */
    public boolean is(TagKey<DamageType> tag) {
        Set<String> members = "minecraft".equals(tag.location().getNamespace()) ? VANILLA_TAGS.get(tag.location().getPath()) : null;
        return members != null && "minecraft".equals(this.type.identifier().getNamespace())
            && members.contains(this.type.identifier().getPath())
            || tag.contains(this.type);
    }

    @Override
    public String toString() {
        // Prints the id path, where Minecraft prints the message id, which differs for in_wall.
        return "DamageSource (" + this.type.identifier().getPath() + ")";
    }
}
