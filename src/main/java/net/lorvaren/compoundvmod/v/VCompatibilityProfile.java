/*
 * Holds the injection tuning for one kind of entity: numeric traits clamped into range when built,
 * plus weighted lists of power and mutation ids. rollPower and rollMutation draw one id from a
 * list in proportion to its weights.
 */
package net.lorvaren.compoundvmod.v;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public record VCompatibilityProfile(
   String id,
   float compatibility,
   float stability,
   float survivalChance,
   float mutationBias,
   List<VCompatibilityProfile.WeightedOption> powers,
   List<VCompatibilityProfile.WeightedOption> mutations
) {
   /**
    * Throws on a null or blank id, copies both lists so they cannot be changed afterwards, and
    * rejects any id that VExpressions does not recognise as well as "none".
    */
   public VCompatibilityProfile(
      String id,
      float compatibility,
      float stability,
      float survivalChance,
      float mutationBias,
      List<VCompatibilityProfile.WeightedOption> powers,
      List<VCompatibilityProfile.WeightedOption> mutations
   ) {
      if (id == null || id.isBlank()) {
         throw new IllegalArgumentException("V compatibility profile id cannot be blank");
      } else {
         compatibility = Mth.clamp(compatibility, 0.0F, 1.0F);
         stability = Mth.clamp(stability, 0.0F, 1.0F);
         survivalChance = Mth.clamp(survivalChance, 0.0F, 1.0F);
         // The bias may be negative because inject adds it directly to the mutation chance, where
         // it can lower that chance.
         mutationBias = Mth.clamp(mutationBias, -1.0F, 1.0F);
         powers = List.copyOf(powers);
         mutations = List.copyOf(mutations);

         for (VCompatibilityProfile.WeightedOption option : powers) {
            if (!VExpressions.isPower(option.id()) || "none".equals(option.id())) {
               throw new IllegalArgumentException("Unknown Universal V power id in profile " + id + ": " + option.id());
            }
         }

         for (VCompatibilityProfile.WeightedOption option : mutations) {
            if (!VExpressions.isMutation(option.id()) || "none".equals(option.id())) {
               throw new IllegalArgumentException("Unknown Universal V mutation id in profile " + id + ": " + option.id());
            }
         }

         this.id = id;
         this.compatibility = compatibility;
         this.stability = stability;
         this.survivalChance = survivalChance;
         this.mutationBias = mutationBias;
         this.powers = powers;
         this.mutations = mutations;
      }
   }

   public String rollPower(RandomSource random) {
      return roll(this.powers, random);
   }

   public String rollMutation(RandomSource random) {
      return roll(this.mutations, random);
   }

   // Weighted random pick over the options.
   private static String roll(List<VCompatibilityProfile.WeightedOption> options, RandomSource random) {
      if (options.isEmpty()) {
         return "none";
      } else {
         // Weights are summed with addExact, so an overflowing total throws. A cursor drawn below
         // the total then falls in one option's span. For example, weights 3 and 1 give a total of
         // 4, cursor values 0 to 2 pick the first and 3 picks the second. An empty list yields
         // "none".
         int total = 0;

         for (VCompatibilityProfile.WeightedOption option : options) {
            total = Math.addExact(total, option.weight());
         }

         int cursor = random.nextInt(total);

         for (VCompatibilityProfile.WeightedOption option : options) {
            if (cursor < option.weight()) {
               return option.id();
            }

            cursor -= option.weight();
         }

         return options.getLast().id();
      }
   }

   /**
    * Rejects a null or blank id and any weight of zero or less, so every weight counted in roll is
    * positive.
    */
   public record WeightedOption(String id, int weight) {
      public WeightedOption(String id, int weight) {
         if (id != null && !id.isBlank()) {
            if (weight <= 0) {
               throw new IllegalArgumentException("Weighted V option must have a positive weight");
            } else {
               this.id = id;
               this.weight = weight;
            }
         } else {
            throw new IllegalArgumentException("Weighted V option id cannot be blank");
         }
      }

      public static VCompatibilityProfile.WeightedOption of(String id, int weight) {
         return new VCompatibilityProfile.WeightedOption(id, weight);
      }
   }
}
