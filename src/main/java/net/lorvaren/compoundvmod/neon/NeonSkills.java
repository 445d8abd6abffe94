/*
 * Declares the neon skill tree as a fixed, ordered table of skill definitions, and answers lookups
 * and stat totals over it. Each entry is built by def, which wraps a SkillNode with its branch, an
 * icon name and at most one stat modifier. nodes exposes the bare nodes in table order, and find
 * looks one up by its full id. value starts from a stat's base amount and adds the modifier of
 * every node that the caller reports as unlocked and whose karma requirement accepts the given
 * karma. The table is static and built once when the class loads, and nothing here holds
 * per-player state.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.lorvaren.compoundvmod.progression.KarmaRequirement;
import net.lorvaren.compoundvmod.progression.SkillNode;

public final class NeonSkills {
    /**
     * Each branch's lowercase name becomes the icon string of its nodes, so renaming a constant
     * changes the icon; for example, HEAVY gives "heavy".
     */
    public enum Branch { ENERGY, TRAVERSAL, BEAM, HEAVY, FOCUS, STASIS, MELEE, ULTIMATE, KARMA, MISSILES }
    /**
     * NONE marks a node with no modifier, and def gives such a node an empty map, so value(NONE)
     * always comes out as 0.
     */
    public enum Stat {
        NONE, ENERGY, QUICK_DRAIN, AIR_DASHES, BOOST, ENDLESS, BOLT_SAVING, CADENCE,
        CLIP, ULTRAVIOLENT, HEAVY_CAP, HEAVY_RATE, PENETRATION, HEAVY_RADIUS, HEAVY_MERCY,
        FOCUS_UNLOCK, PRECISION, FOCUS_CAP, WEAK_RECHARGE, SPEED_LOADER, CHARGED_STASIS,
        STASIS_TIME, STASIS_RANGE, STASIS_RATE, MERCY, DETONATION, FINISHER, FINISHER_CAP,
        DASH_STRIKE, DASH_RECHARGE, MEGA, RADIANT, SINGULARITY, SUPERNOVA, RESTRAINT,
        MERCY_RECOVERY, PRESSURE, KILL_CHAIN, MISSILES, MISSILE_CAP, SALVO,
        MISSILE_BLAST, AIR_STRIKE, STASIS_RADIUS, HYPER_STASIS
    }
    /**
     * modifiers is either empty or holds a single stat, as def builds it, and value adds that
     * amount when queried for that stat.
     */
    public record Definition(SkillNode node, Branch branch, String icon, Map<Stat, Double> modifiers) {}

    /**
     * Order matters: nodes returns the nodes in this order and find returns the first match. After
     * the branch, the arguments are the x and y passed to SkillNode, then level, cost, karma
     * requirement, stat and amount. Nodes that share a stat stack their amounts in value; for
     * example, the five capacity nodes each add 40 ENERGY.
     */
    public static final List<Definition> DEFINITIONS = List.of(
        def("neon_core", "smoke_core", Branch.ENERGY, -340, -1835, 1, 0, KarmaRequirement.ANY, Stat.NONE, 0),
        def("drain_neon", "neon_core", Branch.ENERGY, -170, -1835, 1, 0, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_capacity_i", "drain_neon", Branch.ENERGY, 340, -3310, 2, 1, KarmaRequirement.ANY, Stat.ENERGY, 40),
        def("neon_capacity_ii", "neon_capacity_i", Branch.ENERGY, 510, -3310, 3, 1, KarmaRequirement.ANY, Stat.ENERGY, 40),
        def("neon_capacity_iii", "neon_capacity_ii", Branch.ENERGY, 680, -3310, 4, 2, KarmaRequirement.ANY, Stat.ENERGY, 40),
        def("neon_capacity_iv", "neon_capacity_iii", Branch.ENERGY, 850, -3310, 4, 2, KarmaRequirement.ANY, Stat.ENERGY, 40),
        def("neon_capacity_max", "neon_capacity_iv", Branch.ENERGY, 1020, -3310, 4, 2, KarmaRequirement.ANY, Stat.ENERGY, 40),
        def("neon_quick_drain", "drain_neon", Branch.ENERGY, 340, -3225, 2, 1, KarmaRequirement.ANY, Stat.QUICK_DRAIN, 1),
        def("light_speed", "drain_neon", Branch.TRAVERSAL, 340, -3065, 1, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_ascent", "light_speed", Branch.TRAVERSAL, 510, -3065, 2, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_air_dash", "neon_ascent", Branch.TRAVERSAL, 680, -3065, 2, 1, KarmaRequirement.ANY, Stat.AIR_DASHES, 1),
        def("neon_double_dash", "neon_air_dash", Branch.TRAVERSAL, 850, -3065, 3, 2, KarmaRequirement.ANY, Stat.AIR_DASHES, 1),
        def("neon_extended_boost", "light_speed", Branch.TRAVERSAL, 510, -2980, 2, 1, KarmaRequirement.ANY, Stat.BOOST, 60),
        def("neon_endless_speed", "neon_extended_boost", Branch.TRAVERSAL, 680, -2980, 4, 3, KarmaRequirement.ANY, Stat.ENDLESS, 1),
        def("neon_beam", "drain_neon", Branch.BEAM, 340, -1835, 1, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_bolt_efficiency_i", "neon_beam", Branch.BEAM, 680, -1750, 2, 1, KarmaRequirement.ANY, Stat.BOLT_SAVING, 1),
        def("neon_bolt_efficiency_ii", "neon_bolt_efficiency_i", Branch.BEAM, 850, -1750, 2, 1, KarmaRequirement.ANY, Stat.BOLT_SAVING, 1),
        def("neon_rapid_fire", "neon_beam", Branch.BEAM, 680, -1835, 2, 1, KarmaRequirement.ANY, Stat.CADENCE, 1),
        def("neon_extended_clip", "neon_rapid_fire", Branch.BEAM, 850, -1835, 2, 1, KarmaRequirement.ANY, Stat.CLIP, 6),
        def("neon_ultraviolent", "neon_extended_clip", Branch.BEAM, 1020, -1835, 3, 2, KarmaRequirement.INFAMOUS_2, Stat.ULTRAVIOLENT, 1),
        def("stagger_blast", "neon_beam", Branch.HEAVY, 680, -2265, 2, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_heavy_capacity", "stagger_blast", Branch.HEAVY, 850, -2180, 2, 1, KarmaRequirement.ANY, Stat.HEAVY_CAP, 2),
        def("neon_heavy_charge", "stagger_blast", Branch.HEAVY, 850, -2265, 2, 1, KarmaRequirement.ANY, Stat.HEAVY_RATE, 1),
        def("neon_heavy_penetration", "neon_heavy_charge", Branch.HEAVY, 1020, -2265, 3, 2, KarmaRequirement.ANY, Stat.PENETRATION, 2),
        def("neon_heavy_radius", "neon_heavy_penetration", Branch.HEAVY, 1190, -2265, 3, 2, KarmaRequirement.ANY, Stat.HEAVY_RADIUS, 2),
        def("neon_heavy_mercy", "stagger_blast", Branch.HEAVY, 850, -2095, 3, 2, KarmaRequirement.HERO_2, Stat.HEAVY_MERCY, 1),
        def("neon_focus", "neon_beam", Branch.FOCUS, 680, -1620, 2, 1, KarmaRequirement.ANY, Stat.FOCUS_UNLOCK, 1),
        def("neon_enhanced_focus", "neon_focus", Branch.FOCUS, 850, -1620, 2, 1, KarmaRequirement.ANY, Stat.PRECISION, 0.35D),
        def("neon_extended_focus", "neon_focus", Branch.FOCUS, 850, -1535, 2, 1, KarmaRequirement.ANY, Stat.FOCUS_CAP, 100),
        def("neon_weak_recharge", "neon_enhanced_focus", Branch.FOCUS, 1020, -1620, 2, 1, KarmaRequirement.ANY, Stat.WEAK_RECHARGE, 18),
        def("neon_speed_loader", "neon_extended_focus", Branch.FOCUS, 1020, -1535, 2, 1, KarmaRequirement.ANY, Stat.SPEED_LOADER, 3),
        def("stasis_bubble", "neon_beam", Branch.STASIS, 680, -2820, 2, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_charged_stasis", "stasis_bubble", Branch.STASIS, 850, -2820, 2, 1, KarmaRequirement.ANY, Stat.CHARGED_STASIS, 1),
        def("neon_extended_stasis", "stasis_bubble", Branch.STASIS, 850, -2565, 2, 1, KarmaRequirement.ANY, Stat.STASIS_TIME, 40),
        def("neon_stasis_range", "neon_charged_stasis", Branch.STASIS, 1020, -2820, 2, 1, KarmaRequirement.ANY, Stat.STASIS_RANGE, 8),
        def("neon_fast_stasis", "neon_charged_stasis", Branch.STASIS, 1020, -2735, 2, 1, KarmaRequirement.ANY, Stat.STASIS_RATE, 1),
        def("neon_merciful_stasis", "neon_extended_stasis", Branch.STASIS, 1020, -2565, 3, 2, KarmaRequirement.HERO_2, Stat.MERCY, 1),
        def("neon_stasis_detonation", "neon_extended_stasis", Branch.STASIS, 1020, -2480, 3, 2, KarmaRequirement.INFAMOUS_2, Stat.DETONATION, 1),
        def("neon_melee", "drain_neon", Branch.MELEE, 340, -770, 1, 1, KarmaRequirement.ANY, Stat.NONE, 0),
        def("neon_finisher", "neon_melee", Branch.MELEE, 510, -770, 2, 1, KarmaRequirement.ANY, Stat.FINISHER, 1),
        def("neon_finisher_capacity", "neon_finisher", Branch.MELEE, 680, -770, 2, 1, KarmaRequirement.ANY, Stat.FINISHER_CAP, 1),
        def("neon_dash_strike", "neon_melee", Branch.MELEE, 510, -685, 2, 1, KarmaRequirement.ANY, Stat.DASH_STRIKE, 1),
        def("neon_finisher_max", "neon_finisher_capacity", Branch.MELEE, 850, -770, 4, 3, KarmaRequirement.ANY, Stat.FINISHER_CAP, 2),
        def("neon_dash_recharge", "neon_dash_strike", Branch.MELEE, 680, -685, 2, 1, KarmaRequirement.ANY, Stat.DASH_RECHARGE, 1),
        def("neon_mega_finisher", "neon_finisher_max", Branch.MELEE, 1020, -770, 4, 3, KarmaRequirement.ANY, Stat.MEGA, 1),
        def("neon_radiant_sweep", "neon_focus", Branch.ULTIMATE, 850, -1275, 4, 3, KarmaRequirement.HERO_3, Stat.RADIANT, 1),
        def("neon_singularity", "stagger_blast", Branch.ULTIMATE, 850, -1965, 4, 3, KarmaRequirement.INFAMOUS_3, Stat.SINGULARITY, 1),
        def("neon_supernova", "neon_singularity", Branch.ULTIMATE, 1020, -1965, 4, 3, KarmaRequirement.INFAMOUS_4, Stat.SUPERNOVA, 1),
        def("neon_hero_restraint", "neon_focus", Branch.KARMA, 850, -1405, 2, 1, KarmaRequirement.HERO, Stat.RESTRAINT, 1),
        def("neon_hero_recovery", "neon_hero_restraint", Branch.KARMA, 1020, -1405, 3, 2, KarmaRequirement.HERO_2, Stat.MERCY_RECOVERY, 6),
        def("neon_evil_pressure", "neon_beam", Branch.KARMA, 680, -1145, 2, 1, KarmaRequirement.INFAMOUS, Stat.PRESSURE, 1),
        def("neon_evil_chain", "neon_evil_pressure", Branch.KARMA, 850, -1145, 3, 2, KarmaRequirement.INFAMOUS_2, Stat.KILL_CHAIN, 1),
        def("neon_missiles", "neon_beam", Branch.MISSILES, 680, -1015, 2, 2, KarmaRequirement.ANY, Stat.MISSILES, 1),
        def("neon_larger_salvo", "neon_missiles", Branch.MISSILES, 850, -1015, 2, 1, KarmaRequirement.ANY, Stat.SALVO, 2),
        def("neon_missile_capacity", "neon_missiles", Branch.MISSILES, 850, -930, 2, 1, KarmaRequirement.ANY, Stat.MISSILE_CAP, 4),
        def("neon_massive_salvo", "neon_larger_salvo", Branch.MISSILES, 1020, -1015, 3, 2, KarmaRequirement.ANY, Stat.SALVO, 2),
        def("neon_missile_max", "neon_missile_capacity", Branch.MISSILES, 1020, -930, 4, 3, KarmaRequirement.ANY, Stat.MISSILE_CAP, 8),
        def("neon_extreme_salvo", "neon_massive_salvo", Branch.MISSILES, 1190, -1015, 4, 3, KarmaRequirement.ANY, Stat.SALVO, 4),
        def("neon_heavy_detonation", "neon_extreme_salvo", Branch.MISSILES, 1360, -1015, 4, 3, KarmaRequirement.ANY, Stat.MISSILE_BLAST, 2.5D),
        def("neon_air_strike", "neon_dash_strike", Branch.MELEE, 680, -600, 3, 2, KarmaRequirement.ANY, Stat.AIR_STRIKE, 1),
        def("neon_extended_bubble", "stasis_bubble", Branch.STASIS, 850, -2395, 3, 2, KarmaRequirement.ANY, Stat.STASIS_RADIUS, 1.5D),
        def("neon_hyper_stasis", "neon_charged_stasis", Branch.STASIS, 1020, -2650, 4, 3, KarmaRequirement.ANY, Stat.HYPER_STASIS, 1)
    );

    /**
     * Both key and parent get the "conduit." prefix, so each parent is written as a bare key and
     * all ids and parent ids in the table share that prefix.
     */
    private static Definition def(String key, String parent, Branch branch, int x, int y, int level, int cost,
                                  KarmaRequirement karma, Stat stat, double amount) {
        // Example: key neon_beam becomes id conduit.neon_beam, with title key
        // compoundvmod.skill.conduit.neon_beam.title and a matching .desc key.
        String id = "conduit." + key;
        return new Definition(new SkillNode(id, "compoundvmod.skill." + id + ".title", "compoundvmod.skill." + id + ".desc",
                x, y, level, cost, karma, List.of("conduit." + parent)), branch, branch.name().toLowerCase(Locale.ROOT),
                stat == Stat.NONE ? Map.of() : Map.of(stat, amount));
    }
    /**
     * Builds a new unmodifiable list on each call, in table order.
     */
    public static List<SkillNode> nodes() { return DEFINITIONS.stream().map(Definition::node).toList(); }
    /**
     * Matches the full prefixed id, such as conduit.neon_focus, not the bare key. It scans the
     * table linearly and returns null when no node has that id, so callers must check the result.
     */
    public static Definition find(String id) {
        return DEFINITIONS.stream().filter(definition -> definition.node.id().equals(id)).findFirst().orElse(null);
    }
    /**
     * The result starts at a per-stat base and adds each matching modifier, and unlocked is tested
     * with full ids. Karma is checked at query time, so an unlocked node whose requirement rejects
     * the current karma adds nothing until the karma qualifies again.
     */
    public static double value(Predicate<String> unlocked, int karma, Stat stat) {
        // Stats not listed here have a base of 0. Worked examples: ENERGY with neon_capacity_i and
        // neon_capacity_ii unlocked is 100 + 40 + 40 = 180, and 300 with all five. SALVO with all
        // three salvo nodes is 2 + 2 + 2 + 4 = 10. AIR_DASHES with both dash nodes is 0 + 1 + 1 =
        // 2.
        double value = switch (stat) {
            case ENERGY -> 100D; case CLIP -> 8D; case HEAVY_CAP -> 2D; case HEAVY_RATE -> 1D;
            case PRECISION -> 1.5D; case FOCUS_CAP -> 100D; case STASIS_TIME -> 40D; case STASIS_RANGE -> 16D;
            case STASIS_RATE -> 1D; case FINISHER_CAP -> 1D; case MISSILE_CAP -> 4D; case SALVO -> 2D; default -> 0D;
        };
        // containsKey is tested first, so the karma check and the unlocked predicate run only for
        // nodes that carry this stat.
        for (Definition definition : DEFINITIONS) {
            if (definition.modifiers.containsKey(stat) && definition.node.karmaRequirement().accepts(karma)
                    && unlocked.test(definition.node.id())) value += definition.modifiers.get(stat);
        }
        // Totals can be fractional; for example, PRECISION gives 1.5 + 0.35 = 1.85 once
        // neon_enhanced_focus is unlocked.
        return value;
    }
}
