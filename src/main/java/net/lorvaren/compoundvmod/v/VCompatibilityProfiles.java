/*
 * Maps a living entity to one fixed compatibility profile, each holding four float tuning values,
 * a weighted list of likely powers and a weighted list of mutations, all made from the string ids
 * in VExpressions. resolve runs an instanceof chain from specific types to broad ones, so the
 * order of its checks decides which profile wins. Profiles built through profile() get only the
 * shared mutation list, while zombie, cow and wolf put their own preferred mutations in front of
 * it.
 */
package net.lorvaren.compoundvmod.v;

import java.util.ArrayList;
import java.util.List;

import net.lorvaren.compoundvmod.v.VCompatibilityProfile.WeightedOption;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

public final class VCompatibilityProfiles {
    /**
     * Only this profile and VILLAGER list duplication; its weight of 4 is the lowest in this list,
     * whose weights total 55.
     */
    public static final VCompatibilityProfile PLAYER = profile("player", 0.88F, 0.82F, 0.98F, -0.12F,
            List.of(WeightedOption.of(VExpressions.HEAT_VISION, 8), WeightedOption.of(VExpressions.ELECTRICITY, 8),
                    WeightedOption.of(VExpressions.TELEKINESIS, 8), WeightedOption.of(VExpressions.REGENERATION, 8),
                    WeightedOption.of(VExpressions.BURST_SPEED, 8), WeightedOption.of(VExpressions.TELEPORTATION, 6),
                    WeightedOption.of(VExpressions.DUPLICATION, 4), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 5)));

    public static final VCompatibilityProfile VILLAGER = profile("villager", 0.82F, 0.74F, 0.97F, -0.08F,
            List.of(WeightedOption.of(VExpressions.HEAT_VISION, 8), WeightedOption.of(VExpressions.ELECTRICITY, 8),
                    WeightedOption.of(VExpressions.TELEKINESIS, 9), WeightedOption.of(VExpressions.REGENERATION, 9),
                    WeightedOption.of(VExpressions.BURST_SPEED, 8), WeightedOption.of(VExpressions.TELEPORTATION, 6),
                    WeightedOption.of(VExpressions.DUPLICATION, 4), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 4)));

    public static final VCompatibilityProfile PILLAGER = profile("pillager", 0.72F, 0.63F, 0.92F, 0.02F,
            List.of(WeightedOption.of(VExpressions.HEAT_VISION, 8), WeightedOption.of(VExpressions.ELECTRICITY, 7),
                    WeightedOption.of(VExpressions.TELEKINESIS, 6), WeightedOption.of(VExpressions.BURST_SPEED, 8),
                    WeightedOption.of(VExpressions.TELEPORTATION, 4), WeightedOption.of(VExpressions.DURABILITY, 7),
                    WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 8)));

    /**
     * Built with the constructor directly rather than profile() so that necrotic growth (12) and
     * feral tissue (8) lead the mutation list; commonMutations still appends feral tissue at 5, so
     * the final list holds feral tissue twice, as separate entries of 8 and 5.
     */
    public static final VCompatibilityProfile ZOMBIE = new VCompatibilityProfile("zombie", 0.43F, 0.20F, 0.88F, 0.24F,
            List.of(WeightedOption.of(VExpressions.NECROTIC_REGENERATION, 12), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 10),
                    WeightedOption.of(VExpressions.FRENZY, 10), WeightedOption.of(VExpressions.BURST_SPEED, 5),
                    WeightedOption.of(VExpressions.DURABILITY, 7)),
            commonMutations(WeightedOption.of(VExpressions.MUTATION_NECROTIC_GROWTH, 12), WeightedOption.of(VExpressions.MUTATION_FERAL_TISSUE, 8)));

    /**
     * The same pattern gives the mutation list hypertrophy 10, unstable growth 8, hypertrophy 6,
     * feral tissue 5.
     */
    public static final VCompatibilityProfile COW = new VCompatibilityProfile("cow", 0.52F, 0.58F, 0.95F, 0.03F,
            List.of(WeightedOption.of(VExpressions.MASS_INCREASE, 12), WeightedOption.of(VExpressions.DURABILITY, 11),
                    WeightedOption.of(VExpressions.CHARGE, 9), WeightedOption.of(VExpressions.REGENERATION, 8),
                    WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 7)),
            commonMutations(WeightedOption.of(VExpressions.MUTATION_HYPERTROPHY, 10)));

    /**
     * The mutation list becomes sensory overgrowth 9, feral tissue 7, unstable growth 8,
     * hypertrophy 6, feral tissue 5.
     */
    public static final VCompatibilityProfile WOLF = new VCompatibilityProfile("wolf", 0.64F, 0.69F, 0.95F, -0.02F,
            List.of(WeightedOption.of(VExpressions.ENHANCED_SENSES, 12), WeightedOption.of(VExpressions.BURST_SPEED, 11),
                    WeightedOption.of(VExpressions.REGENERATION, 8), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 9),
                    WeightedOption.of(VExpressions.DURABILITY, 5)),
            commonMutations(WeightedOption.of(VExpressions.MUTATION_SENSORY_OVERGROWTH, 9), WeightedOption.of(VExpressions.MUTATION_FERAL_TISSUE, 7)));

    public static final VCompatibilityProfile ANIMAL = profile("animal", 0.48F, 0.54F, 0.93F, 0.05F,
            List.of(WeightedOption.of(VExpressions.DURABILITY, 10), WeightedOption.of(VExpressions.REGENERATION, 8),
                    WeightedOption.of(VExpressions.BURST_SPEED, 8), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 8),
                    WeightedOption.of(VExpressions.ENHANCED_SENSES, 6)));

    public static final VCompatibilityProfile GENERIC = profile("generic", 0.50F, 0.48F, 0.90F, 0.08F,
            List.of(WeightedOption.of(VExpressions.DURABILITY, 8), WeightedOption.of(VExpressions.REGENERATION, 7),
                    WeightedOption.of(VExpressions.BURST_SPEED, 7), WeightedOption.of(VExpressions.ENHANCED_STRENGTH, 8),
                    WeightedOption.of(VExpressions.ELECTRICITY, 3), WeightedOption.of(VExpressions.TELEKINESIS, 3)));

    private VCompatibilityProfiles() {
    }

    /**
     * Returns the first match in check order; a null entity fails every instanceof test and falls
     * through to GENERIC.
     */
    public static VCompatibilityProfile resolve(LivingEntity entity) {
        if (entity instanceof Player) {
            return PLAYER;
        }
        if (entity instanceof AbstractVillager) {
            return VILLAGER;
        }
        if (entity instanceof Pillager) {
            return PILLAGER;
        }
        if (entity instanceof Zombie) {
            return ZOMBIE;
        }
        if (entity instanceof Cow) {
            return COW;
        }
        if (entity instanceof Wolf) {
            return WOLF;
        }
        // Cow and Wolf are Animal subtypes, so their checks must stay above this one or ANIMAL
        // would shadow COW and WOLF.
        if (entity instanceof Animal) {
            return ANIMAL;
        }
        return GENERIC;
    }

    /**
     * For profiles with no preferred mutations, the mutation list is just the three shared
     * entries: unstable growth 8, hypertrophy 6, feral tissue 5.
     */
    private static VCompatibilityProfile profile(String id, float resistance, float stability, float survivability, float bias, List<WeightedOption> likelyPowers) {
        return new VCompatibilityProfile(id, resistance, stability, survivability, bias, likelyPowers, commonMutations());
    }

    /**
     * Preferred options come first in the order given, then the three shared ones; an id already
     * in preferred is not merged, so it appears twice with both weights.
     */
    private static List<WeightedOption> commonMutations(WeightedOption... preferred) {
        ArrayList<WeightedOption> options = new ArrayList<>();
        options.addAll(List.of(preferred));
        options.add(WeightedOption.of(VExpressions.MUTATION_UNSTABLE_GROWTH, 8));
        options.add(WeightedOption.of(VExpressions.MUTATION_HYPERTROPHY, 6));
        options.add(WeightedOption.of(VExpressions.MUTATION_FERAL_TISSUE, 5));
        // Returns an unmodifiable copy, so callers cannot alter a profile's mutation list.
        return List.copyOf(options);
    }
}
