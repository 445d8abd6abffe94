/*
 * Hooks every projectile impact on the server and passes the hit location to TheThingNoise.report
 * with a strength of 0.9.
 */
package net.lorvaren.compoundvmod.mixin;

import net.lorvaren.compoundvmod.entity.TheThingNoise;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports projectile impacts as noise the Thing can hear. */
@Mixin(Projectile.class)
public abstract class ProjectileNoiseMixin {
	/**
	 * Injected at HEAD, so the report happens before onHit handles the hit, whether the projectile
	 * struck a block or an entity.
	 */
	@Inject(method = "onHit", at = @At("HEAD"))
	private void compoundvmod$reportImpactNoise(HitResult result, CallbackInfo ci) {
		Projectile self = (Projectile) (Object) this;
		// Only server-side projectiles report, so client copies of the same projectile do not
		// report it a second time.
		if (self.level() instanceof ServerLevel level) {
			TheThingNoise.report(level, result.getLocation(), 0.9);
		}
	}
}
