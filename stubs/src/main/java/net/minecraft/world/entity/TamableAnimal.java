// Stand-in for Minecraft's TamableAnimal: an animal that may be tamed by a player and remembers its owner.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Being tame here just means having an owner, whereas the game keeps a separate tame flag.
     */
    public boolean isTame() {
        return this.owner != null;
    }

    public void tame(Player player) {
        this.owner = EntityReference.of(player);
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return this.owner;
    }

    public LivingEntity getOwner() {
        return this.owner == null ? null : this.owner.getEntity(this.level());
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return this.owner != null && this.owner.getUUID().equals(entity.getUUID());
    }
}
