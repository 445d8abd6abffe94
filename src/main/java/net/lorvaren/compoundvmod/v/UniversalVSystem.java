/*
 * Tracks Compound V exposure on living entities and keeps it consistent as entities load, respawn
 * and unload. Exposure data lives in each entity's COMPOUND_V attachment. The ACTIVE map holds
 * weak references to entities that went through activate, keyed by UUID. The event hooks, clear
 * and the stale-exposure check remove entries from that map. Injection gives players a random
 * power through ModPowers and rolls a dosed, profile-driven outcome for other entities;
 * forcePhenotype and the two record methods write fixed records instead. register must run before
 * any of the load, respawn or unload handling takes effect.
 */
package net.lorvaren.compoundvmod.v;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class UniversalVSystem {
   private static final float DEFAULT_DOSE = 1.0F;
   /**
    * Weak references keep this map from holding unloaded entities in memory; activeEntityCount
    * prunes entries whose referent is gone or dead.
    */
   private static final Map<UUID, WeakReference<LivingEntity>> ACTIVE = new ConcurrentHashMap<>();
   /**
    * Plain static flag that makes a second call to register do nothing, so the hooks are not
    * registered twice.
    */
   private static boolean registered;

   private UniversalVSystem() {
   }

   public static void register() {
      if (!registered) {
         registered = true;
         // Load handler: a player flagged as having lost their power on death is stripped again;
         // otherwise any stored record is reactivated, or a player's existing permanent power is
         // turned back into a record.
         ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!(entity instanceof LivingEntity living)) {
               return;
            }
            // A player who lost their power on death has it stripped again when loaded.
            if (living instanceof ServerPlayer player
               && Boolean.TRUE.equals(player.getAttached(VEntityAttachments.POWER_LOST_ON_DEATH))) {
               player.removeAttached(VEntityAttachments.COMPOUND_V);
               ModPowers.stripAllVPowers(player);
               PowerProgression.onPowerLost(player);
               ACTIVE.remove(player.getUUID());
            } else {
               // Stale exposure is cleared before the attachment is read, so a record with no
               // matching V power effect is dropped rather than reactivated.
               if (living instanceof ServerPlayer player) {
                  clearStalePlayerExposure(player);
               }

               CompoundVData data = living.getAttached(VEntityAttachments.COMPOUND_V);
               if (data != null) {
                  // activate puts the entity back into ACTIVE and hands its data to VPowerMobAi.
                  activate(living);
                  if (living instanceof ServerPlayer player) {
                     ModPowers.restorePermanentPower(player, data);
                  }

                  if (living instanceof Mob mob) {
                     // Marks an exposed mob as persistent so the game does not despawn it and lose
                     // its record.
                     mob.setPersistenceRequired();
                  }
               } else if (living instanceof ServerPlayer player) {
                  // Rebuild the exposure record from a permanent power the player already holds.
                  ModPowers.currentPermanentPowerIdentity(player).ifPresent(identity -> {
                     if (identity.mutation()) {
                        // The identity carries no level, so a rebuilt mutation always starts at
                        // level 1.
                        recordPlayerMutation(player, identity.id(), 1);
                     } else {
                        recordPlayerGrant(player, identity.id());
                     }
                  });
               }
            }
         });
         ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // The power is kept when the respawn did not follow a death, or when the config keeps
            // powers after death.
            boolean keepPower = alive || ModConfig.get().keepPowersAfterDeath();
            if (!keepPower) {
               // Both player objects are cleared and flagged, so neither holds exposure; the flag
               // also makes the load handler strip powers again later.
               oldPlayer.removeAttached(VEntityAttachments.COMPOUND_V);
               newPlayer.removeAttached(VEntityAttachments.COMPOUND_V);
               oldPlayer.setAttached(VEntityAttachments.POWER_LOST_ON_DEATH, true);
               newPlayer.setAttached(VEntityAttachments.POWER_LOST_ON_DEATH, true);
               ModPowers.stripAllVPowers(oldPlayer);
               ModPowers.stripAllVPowers(newPlayer);
               PowerProgression.onPowerLost(newPlayer);
               ACTIVE.remove(oldPlayer.getUUID());
               VPowerMobAi.deactivate(oldPlayer);
               VPowerMobAi.deactivate(newPlayer);
            } else {
               // Resetting the flag stops the next load from stripping the power that was just
               // kept.
               newPlayer.setAttached(VEntityAttachments.POWER_LOST_ON_DEATH, false);
               CompoundVData data = newPlayer.getAttached(VEntityAttachments.COMPOUND_V);
               // If the new player object has no record, the old one's record is copied across
               // before reactivating.
               if (data == null) {
                  data = oldPlayer.getAttached(VEntityAttachments.COMPOUND_V);
                  if (data != null) {
                     newPlayer.setAttached(VEntityAttachments.COMPOUND_V, data);
                  }
               }

               if (data != null) {
                  activate(newPlayer);
                  ModPowers.restorePermanentPower(newPlayer, data);
               }
            }
         });
         ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            // Every unloading entity leaves ACTIVE, whether or not it is living.
            ACTIVE.remove(entity.getUUID());
            if (entity instanceof LivingEntity living) {
               if (living instanceof ServerPlayer player) {
                  CompoundVData data = player.getAttached(VEntityAttachments.COMPOUND_V);
                  // A living player whose record shows a power or mutation, but who holds no
                  // permanent power identity, loses the record here and progression is told of the
                  // loss.
                  if (player.isAlive()
                     && data != null
                     && (data.hasPower() || data.hasMutation())
                     && ModPowers.currentPermanentPowerIdentity(player).isEmpty()) {
                     player.removeAttached(VEntityAttachments.COMPOUND_V);
                     PowerProgression.onPowerLost(player);
                  }
               }

               VPowerMobAi.deactivate(living);
            }
         });
         // Emptying ACTIVE when the server stops keeps no entries from one server run into the
         // next.
         ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
      }
   }

   public static Optional<CompoundVData> data(LivingEntity entity) {
      return Optional.ofNullable(entity.getAttached(VEntityAttachments.COMPOUND_V));
   }

   public static boolean isVEnhanced(LivingEntity entity) {
      CompoundVData data = entity.getAttached(VEntityAttachments.COMPOUND_V);
      return data != null && data.vExposed();
   }

   public static VCompatibilityProfile profile(LivingEntity entity) {
      return VCompatibilityProfiles.resolve(entity);
   }

   public static UniversalVSystem.InjectionResult inject(LivingEntity target) {
      return inject(target, 1.0F);
   }

   /**
    * Returns BLOCKED for a target outside a server level or already dead, and ALREADY_EXPOSED with
    * the existing record. Players get a random power through ModPowers and the dose is ignored.
    * Other entities get a rolled outcome, and the result is then stored, activated and shown to
    * nearby players.
    */
   public static UniversalVSystem.InjectionResult inject(LivingEntity target, float requestedDose) {
      if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) {
         return new UniversalVSystem.InjectionResult(UniversalVSystem.InjectionStatus.BLOCKED, null);
      } else {
         if (target instanceof ServerPlayer player) {
            // Stale exposure is dropped first so an outdated record does not make the player count
            // as already exposed.
            clearStalePlayerExposure(player);
         }

         CompoundVData existing = target.getAttached(VEntityAttachments.COMPOUND_V);
         if (existing != null) {
            return new UniversalVSystem.InjectionResult(UniversalVSystem.InjectionStatus.ALREADY_EXPOSED, existing);
         } else {
            if (target instanceof ServerPlayer player) {
               // The status depends only on whether the grant succeeded; the data is whatever the
               // grant left in the attachment.
               boolean granted = ModPowers.giveRandomCompoundVPower(player);
               CompoundVData data = player.getAttached(VEntityAttachments.COMPOUND_V);
               return new UniversalVSystem.InjectionResult(
                  granted ? UniversalVSystem.InjectionStatus.APPLIED : UniversalVSystem.InjectionStatus.BLOCKED, data
               );
            } else {
               // Dose is held to 0.05 through 4.0; the non-player formulas below depend on this
               // range.
               float dose = Mth.clamp(requestedDose, 0.05F, 4.0F);
               RandomSource random = target.getRandom();
               VCompatibilityProfile profile = profile(target);
               float compatibility = jitter(profile.compatibility(), random, 0.14F);
               // Saturation is dose over four, for example 0.5 at dose 2.
               float saturation = Mth.clamp(dose / 4.0F, 0.0F, 1.0F);
               // Compatibility adds a little survival and every dose unit above 1 removes 0.12.
               // For example, survival 0.8, compatibility 0.5 and dose 2 give 0.8 + 0.04 - 0.12 =
               // 0.72.
               float survivalChance = profile.survivalChance()
                  + compatibility * 0.08F
                  - Math.max(0.0F, dose - 1.0F) * 0.12F;
               survivalChance = Mth.clamp(survivalChance, 0.05F, 0.995F);
               CompoundVData result;
               // A failed survival roll gives a REJECTION record with zero stability and control
               // and no power or mutation.
               if (random.nextFloat() > survivalChance) {
                  result = new CompoundVData(
                     1,
                     true,
                     dose,
                     saturation,
                     compatibility,
                     0.0F,
                     "none",
                     "none",
                     0,
                     0.0F,
                     VOutcome.REJECTION,
                     level.getGameTime()
                  );
               } else {
                  // For example, a jittered base of 0.6, compatibility 0.5 and saturation 0.5 give
                  // 0.6 + 0.06 - 0.07 = 0.59 stability.
                  float stability = jitter(profile.stability(), random, 0.2F)
                     + compatibility * 0.12F
                     - saturation * 0.14F;
                  stability = Mth.clamp(stability, 0.0F, 1.0F);
                  // Compatibility 0.5 gives a power chance of 0.22 + 0.38 = 0.60.
                  float powerChance = Mth.clamp(0.22F + compatibility * 0.76F, 0.05F, 0.98F);
                  // Lower stability raises the mutation chance: stability 0.59 gives 0.04 + 0.41 *
                  // 0.62 = 0.2942, plus the profile's bias, held to 0 through 0.94.
                  float mutationChance = 0.04F + (1.0F - stability) * 0.62F + profile.mutationBias();
                  mutationChance = Mth.clamp(mutationChance, 0.0F, 0.94F);
                  // Power and mutation are rolled separately, so an entity can get both, either or
                  // neither.
                  boolean hasPower = random.nextFloat() < powerChance;
                  boolean hasMutation = random.nextFloat() < mutationChance;
                  String power = hasPower ? profile.rollPower(random) : "none";
                  String mutation = hasMutation ? profile.rollMutation(random) : "none";
                  // Mutation level runs from 1 to 3, adding one for stability below 0.22 and one
                  // for a dose of 2.5 or more. For example, stability 0.1 at dose 3 gives level 3.
                  int mutationLevel = hasMutation ? 1 + (stability < 0.22F ? 1 : 0) + (dose >= 2.5F ? 1 : 0) : 0;
                  VOutcome outcome = outcome(hasPower, hasMutation, stability);
                  // Control scales stability by compatibility: 0.59 * (0.58 + 0.5 * 0.42) =
                  // 0.4661, held to 0.02 through 1.
                  float control = hasPower ? Mth.clamp(stability * (0.58F + compatibility * 0.42F), 0.02F, 1.0F) : 0.0F;
                  result = new CompoundVData(
                     1,
                     true,
                     dose,
                     saturation,
                     compatibility,
                     stability,
                     power,
                     mutation,
                     mutationLevel,
                     control,
                     outcome,
                     level.getGameTime()
                  );
               }

               // The attachment must be set before activate, because activate reads it back to
               // pass to VPowerMobAi.
               target.setAttached(VEntityAttachments.COMPOUND_V, result);
               activate(target);
               if (target instanceof Mob mob) {
                  mob.setPersistenceRequired();
               }

               playInjectionResponse(level, target, result);
               return new UniversalVSystem.InjectionResult(UniversalVSystem.InjectionStatus.APPLIED, result);
            }
         }
      }
   }

   /**
    * Builds a fixed record from the profile's base values, with no jitter or rolls. Returns empty
    * for players, dead targets, ids that VExpressions does not recognise, or when both ids are
    * "none".
    */
   public static Optional<CompoundVData> forcePhenotype(LivingEntity target, String power, String mutation) {
      if (!(target.level() instanceof ServerLevel level)) {
         return Optional.empty();
      } else if (target instanceof ServerPlayer
         || !target.isAlive()
         || !VExpressions.isPower(power)
         || !VExpressions.isMutation(mutation)
         || "none".equals(power) && "none".equals(mutation)) {
         return Optional.empty();
      } else {
         VCompatibilityProfile profile = profile(target);
         boolean hasPower = !"none".equals(power);
         boolean hasMutation = !"none".equals(mutation);
         float stability = profile.stability();
         // Dose is fixed at 1 with saturation 0.25, mutation level is 1 whenever a mutation is
         // set, and control is compatibility times stability, held to 0.05 through 1.
         CompoundVData result = new CompoundVData(
            1,
            true,
            1.0F,
            0.25F,
            profile.compatibility(),
            stability,
            power,
            mutation,
            hasMutation ? 1 : 0,
            hasPower ? Mth.clamp(profile.compatibility() * stability, 0.05F, 1.0F) : 0.0F,
            outcome(hasPower, hasMutation, stability),
            level.getGameTime()
         );
         target.setAttached(VEntityAttachments.COMPOUND_V, result);
         activate(target);
         if (target instanceof Mob mob) {
            mob.setPersistenceRequired();
         }

         playInjectionResponse(level, target, result);
         return Optional.of(result);
      }
   }

   /**
    * Records a granted power using the player profile, always as STABLE_POWER. Clearing the death
    * flag keeps the next load from stripping it.
    */
   public static void recordPlayerGrant(ServerPlayer player, String powerId) {
      VCompatibilityProfile profile = VCompatibilityProfiles.PLAYER;
      CompoundVData data = new CompoundVData(
         1,
         true,
         1.0F,
         0.25F,
         profile.compatibility(),
         profile.stability(),
         powerId,
         "none",
         0,
         Mth.clamp(profile.compatibility() * profile.stability(), 0.0F, 1.0F),
         VOutcome.STABLE_POWER,
         player.level().getGameTime()
      );
      player.setAttached(VEntityAttachments.POWER_LOST_ON_DEATH, false);
      player.setAttached(VEntityAttachments.COMPOUND_V, data);
      activate(player);
   }

   /**
    * Records a mutation with a fixed stability of 0.34, no power and zero control.
    */
   public static void recordPlayerMutation(ServerPlayer player, String mutationId, int mutationLevel) {
      VCompatibilityProfile profile = VCompatibilityProfiles.PLAYER;
      float stability = 0.34F;
      CompoundVData data = new CompoundVData(
         1,
         true,
         1.0F,
         0.4F,
         profile.compatibility(),
         stability,
         "none",
         mutationId,
         mutationLevel,
         0.0F,
         VOutcome.MUTATION,
         player.level().getGameTime()
      );
      player.setAttached(VEntityAttachments.POWER_LOST_ON_DEATH, false);
      player.setAttached(VEntityAttachments.COMPOUND_V, data);
      activate(player);
   }

   /**
    * Returns true only if a record was present; only players also have their V powers stripped.
    */
   public static boolean clear(LivingEntity entity) {
      ACTIVE.remove(entity.getUUID());
      VPowerMobAi.deactivate(entity);
      if (entity instanceof ServerPlayer player) {
         ModPowers.stripAllVPowers(player);
      }

      return entity.removeAttached(VEntityAttachments.COMPOUND_V) != null;
   }

   // Drops an exposure record that no longer has a matching V power effect.
   private static void clearStalePlayerExposure(ServerPlayer player) {
      CompoundVData data = player.getAttached(VEntityAttachments.COMPOUND_V);
      // Only records marked as V-exposed are checked against the player's current effects.
      if (data != null && data.vExposed() && !ModEffects.hasVPower(player)) {
         player.removeAttached(VEntityAttachments.COMPOUND_V);
         ACTIVE.remove(player.getUUID());
         VPowerMobAi.deactivate(player);
         ModPowers.stripAllVPowers(player);
         PowerProgression.onPowerLost(player);
      }
   }

   /**
    * Prunes dead and collected entries before counting, so the count covers only live entities
    * still held.
    */
   public static int activeEntityCount() {
      ACTIVE.entrySet().removeIf(entry -> {
         LivingEntity entity = entry.getValue().get();
         return entity == null || !entity.isAlive();
      });
      return ACTIVE.size();
   }

   public static Component coarseStatus(CompoundVData data) {
      // The translation key is built from the outcome's serialized name.
      return Component.translatable("compoundvmod.v.response." + data.outcome().serializedName());
   }

   private static void activate(LivingEntity entity) {
      ACTIVE.put(entity.getUUID(), new WeakReference<>(entity));
      CompoundVData data = entity.getAttached(VEntityAttachments.COMPOUND_V);
      VPowerMobAi.activate(entity, data);
   }

   /**
    * The difference of two uniform floats lies between -1 and 1 and clusters near 0. For example,
    * base 0.5 with spread 0.14 falls between 0.36 and 0.64, and the result is held to 0 through 1.
    */
   private static float jitter(float base, RandomSource random, float spread) {
      return Mth.clamp(base + (random.nextFloat() - random.nextFloat()) * spread, 0.0F, 1.0F);
   }

   /**
    * Power plus mutation wins first; a power alone is stable only at stability 0.55 or above, and
    * no power and no mutation means REJECTION.
    */
   private static VOutcome outcome(boolean power, boolean mutation, float stability) {
      if (power && mutation) {
         return VOutcome.POWER_AND_MUTATION;
      } else if (power) {
         return stability >= 0.55F ? VOutcome.STABLE_POWER : VOutcome.UNSTABLE_POWER;
      } else {
         return mutation ? VOutcome.MUTATION : VOutcome.REJECTION;
      }
   }

   /**
    * Rejection gives smoke, a low brewing sound, Weakness II for 240 ticks and Nausea for 160
    * ticks. Any other outcome gives glow particles, a beacon sound and Regeneration for 80 ticks.
    */
   private static void playInjectionResponse(ServerLevel level, LivingEntity target, CompoundVData data) {
      boolean rejection = data.outcome() == VOutcome.REJECTION;
      level.playSound(
         null,
         target.getX(),
         target.getY(),
         target.getZ(),
         rejection ? SoundEvents.BREWING_STAND_BREW : SoundEvents.BEACON_ACTIVATE,
         SoundSource.NEUTRAL,
         rejection ? 0.55F : 0.72F,
         rejection ? 0.62F : 1.45F
      );
      // Particles are centred at 55% of body height and spread in proportion to the entity's
      // bounding box.
      level.sendParticles(
         rejection ? ParticleTypes.SMOKE : ParticleTypes.GLOW,
         target.getX(),
         target.getY() + target.getBbHeight() * 0.55,
         target.getZ(),
         rejection ? 12 : 18,
         target.getBbWidth() * 0.45,
         target.getBbHeight() * 0.3,
         target.getBbWidth() * 0.45,
         rejection ? 0.02 : 0.04
      );
      if (rejection) {
         target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 1, false, true, true));
         target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 160, 0, false, false, true));
      } else {
         target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, false, false, true));
      }
   }

   /**
    * BLOCKED covers a target outside a server level, a dead target, and a player grant that
    * failed.
    */
   public static enum InjectionStatus {
      APPLIED,
      ALREADY_EXPOSED,
      BLOCKED;

      private InjectionStatus() {
      }
   }

   /**
    * applied also requires non-null data, because the player path can report APPLIED from the
    * grant while reading data separately.
    */
   public record InjectionResult(UniversalVSystem.InjectionStatus status, CompoundVData data) {
      public boolean applied() {
         return this.status == UniversalVSystem.InjectionStatus.APPLIED && this.data != null;
      }
   }
}
