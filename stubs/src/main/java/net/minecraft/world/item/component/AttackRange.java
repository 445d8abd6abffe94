// Stand-in for Minecraft's AttackRange: the reach window of a weapon; checks a point against the holder's eyes.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record AttackRange(float minRange, float maxRange, float minCreativeRange, float maxCreativeRange, float hitboxMargin, float mobFactor) {
    public boolean isInRange(LivingEntity holder, Vec3 point) {
        boolean creative = holder instanceof Player player && player.isCreative();
        double min = creative ? minCreativeRange : minRange;
        double max = (creative ? maxCreativeRange : maxRange) + hitboxMargin;
        double distance = holder.getEyePosition().distanceTo(point);
        return distance >= min && distance <= max;
    }
}
