/*
 * Declares the Conduit skill tree as string id constants and a fixed list of nodes. The private
 * node helper builds each node from an id, x and y values, a level, a cost, a karma requirement
 * and zero or more parent ids. The base list is joined with the Neon nodes from NeonSkills into
 * one unmodifiable list, which nodes, byId and isKnown all read. Static predicates then sort ids:
 * three are unlocked by default, two are story locked, and hasKarmaBombNode chooses which karma
 * bomb node counts from the size and sign of a karma value.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvaren.compoundvmod.neon.NeonSkills;

public final class ConduitSkillTree {
    /**
     * Key of the power this tree belongs to, kept apart from the skill ids below, which all begin
     * with "conduit.".
     */
    public static final String POWER_KEY = "effect.compoundvmod.conduit";

    public static final String SMOKE_CORE = "conduit.smoke_core";
    /**
     * Alias that holds the same string as SMOKE_CORE, so byId, isDefaultUnlocked and any set
     * lookup treat both names as one node.
     */
    public static final String POWER_ABSORPTION = SMOKE_CORE;
    public static final String SMOKE_DASH = "conduit.smoke_dash";
    public static final String DRAIN_SMOKE = "conduit.drain_smoke";
    public static final String CINDER_SHOT = "conduit.cinder_shot";
    public static final String BOMB_SHOT = "conduit.bomb_shot";
    public static final String BOMB_SHOT_CLUSTER = "conduit.bomb_shot_cluster";
    public static final String SULFUR_BOMB = "conduit.sulfur_bomb";
    public static final String ASH_CLOAK = "conduit.ash_cloak";
    public static final String LONG_DASH = "conduit.long_dash";
    public static final String SWIFT_DASH = "conduit.swift_dash";
    public static final String DOUBLE_DASH = "conduit.double_dash";
    public static final String SULFUR_STICKY_BOMB = "conduit.sulfur_sticky_bomb";
    public static final String SULFUR_CLUSTER_BOMB = "conduit.sulfur_cluster_bomb";
    public static final String AIR_DASH = "conduit.air_dash";
    public static final String CINDER_MISSILE = "conduit.cinder_missile";
    public static final String ORBITAL_DROP = "conduit.orbital_drop";
    public static final String HERO_GUARDIAN_SMOKE = "conduit.hero_guardian_smoke";
    public static final String HERO_CLEANSE_SMOKE = "conduit.hero_cleanse_smoke";
    public static final String HERO_MERCY_DASH = "conduit.hero_mercy_dash";
    public static final String HERO_PARAGON_AEGIS = "conduit.hero_paragon_aegis";
    public static final String HERO_KARMA_BOMB = "conduit.hero_karma_bomb";
    public static final String INFAMOUS_BURNING_CINDER = "conduit.infamous_burning_cinder";
    public static final String INFAMOUS_SCORCHED_DASH = "conduit.infamous_scorched_dash";
    public static final String INFAMOUS_DEVOURING_CINDER = "conduit.infamous_devouring_cinder";
    public static final String INFAMOUS_BIO_TERROR_CLOUD = "conduit.infamous_bio_terror_cloud";
    public static final String INFAMOUS_KARMA_BOMB = "conduit.infamous_karma_bomb";

    /**
     * Ids for the video branch; VIDEO_CORE hangs off SMOKE_CORE in the list below and is also
     * story locked.
     */
    public static final String VIDEO_CORE = "conduit.video_core";
    public static final String DRAIN_VIDEO = "conduit.drain_video";
    public static final String VIDEO_CAPACITY_I = "conduit.video_capacity_i";
    public static final String VIDEO_CAPACITY_II = "conduit.video_capacity_ii";
    public static final String VIDEO_CAPACITY_III = "conduit.video_capacity_iii";
    public static final String QUICK_VIDEO_DRAIN = "conduit.quick_video_drain";
    public static final String VIDEO_TORRENT = "conduit.video_torrent";
    public static final String TORRENT_EFFICIENCY_I = "conduit.torrent_efficiency_i";
    public static final String TORRENT_EFFICIENCY_II = "conduit.torrent_efficiency_ii";
    public static final String VIDEO_SURGE = "conduit.video_surge";
    public static final String DOUBLE_VIDEO_SURGE = "conduit.double_video_surge";
    public static final String SIGNAL_BOOST = "conduit.signal_boost";
    public static final String BLOODTHIRSTY_BLADES = "conduit.bloodthirsty_blades";
    public static final String SHROUD_OF_INVISIBILITY = "conduit.shroud_of_invisibility";
    public static final String AIR_WAVE = "conduit.air_wave";
    public static final String SUMMON_WINGMAN = "conduit.summon_wingman";
    public static final String EXTENDED_INVISIBILITY = "conduit.extended_invisibility";
    public static final String SILENT_SUBDUE = "conduit.silent_subdue";
    public static final String CHAIN_SUBDUE = "conduit.chain_subdue";
    public static final String GUARDIAN_WINGMAN = "conduit.guardian_wingman";
    public static final String MERCIFUL_PROJECTION = "conduit.merciful_projection";
    public static final String RADIANT_LONGSWORD = "conduit.radiant_longsword";
    public static final String RESCUE_SURGE = "conduit.rescue_surge";
    public static final String ANGELIC_SWARM = "conduit.angelic_swarm";
    public static final String NARROW_BAND = "conduit.narrow_band";
    public static final String EXTENDED_TORRENT = "conduit.extended_torrent";
    public static final String CORRUPTED_PIXELS = "conduit.corrupted_pixels";
    public static final String DEMON_TWINS = "conduit.demon_twins";
    public static final String UNHOLY_TRINITY = "conduit.unholy_trinity";
    public static final String BLADE_FLURRY = "conduit.blade_flurry";
    public static final String BLADE_STORM = "conduit.blade_storm";
    public static final String DEMONIC_TALONS = "conduit.demonic_talons";
    public static final String EXECUTION_DRAIN = "conduit.execution_drain";
    public static final String HELLFIRE_SWARM = "conduit.hellfire_swarm";

    /**
     * Ids for the neon branch; only NEON_CORE is used in this class, by isStoryLocked, and none of
     * these ids appear in BASE_NODES, so any neon nodes in NODES come from NeonSkills.
     */
    public static final String NEON_CORE = "conduit.neon_core";
    public static final String DRAIN_NEON = "conduit.drain_neon";
    public static final String NEON_CAPACITY_I = "conduit.neon_capacity_i";
    public static final String NEON_CAPACITY_II = "conduit.neon_capacity_ii";
    public static final String LIGHT_SPEED = "conduit.light_speed";
    public static final String NEON_ASCENT = "conduit.neon_ascent";
    public static final String NEON_BEAM = "conduit.neon_beam";
    public static final String STAGGER_BLAST = "conduit.stagger_blast";
    public static final String STASIS_BUBBLE = "conduit.stasis_bubble";

    /**
     * SMOKE_CORE is the only entry without parents, and every parent named here is itself an
     * entry, so the whole base list hangs off that one root. In the smoke hero and infamous chains
     * each step raises the karma requirement by one, from HERO or INFAMOUS up to the _5 karma
     * bomb. ANGELIC_SWARM and HELLFIRE_SWARM are the only entries that list several parents, three
     * and four. The cost-0 entries are SMOKE_CORE, SMOKE_DASH, CINDER_SHOT, VIDEO_CORE and
     * DRAIN_VIDEO.
     */
    private static final List<SkillNode> BASE_NODES = List.of(
            node(SMOKE_CORE, 0, 0, 1, 0, KarmaRequirement.ANY),
            node(SMOKE_DASH, 140, 0, 1, 0, KarmaRequirement.ANY, SMOKE_CORE),
            node(ASH_CLOAK, 300, 0, 2, 1, KarmaRequirement.ANY, SMOKE_DASH),
            node(LONG_DASH, 220, -220, 2, 1, KarmaRequirement.ANY, SMOKE_DASH),
            node(SWIFT_DASH, 340, -320, 2, 1, KarmaRequirement.ANY, LONG_DASH),
            node(DOUBLE_DASH, 460, -420, 3, 2, KarmaRequirement.ANY, SWIFT_DASH),
            node(DRAIN_SMOKE, 360, -140, 1, 1, KarmaRequirement.ANY, SMOKE_DASH),
            node(AIR_DASH, 480, -240, 3, 1, KarmaRequirement.ANY, DRAIN_SMOKE),
            node(ORBITAL_DROP, 640, -260, 4, 2, KarmaRequirement.ANY, AIR_DASH),
            node(CINDER_SHOT, 300, 150, 1, 0, KarmaRequirement.ANY, SMOKE_DASH),
            node(BOMB_SHOT, 460, 340, 2, 1, KarmaRequirement.ANY, CINDER_SHOT),
            node(BOMB_SHOT_CLUSTER, 580, 440, 4, 2, KarmaRequirement.ANY, BOMB_SHOT),
            node(SULFUR_BOMB, 480, 120, 2, 1, KarmaRequirement.ANY, CINDER_SHOT),
            node(SULFUR_STICKY_BOMB, 600, 20, 3, 1, KarmaRequirement.ANY, SULFUR_BOMB),
            node(SULFUR_CLUSTER_BOMB, 740, 80, 4, 2, KarmaRequirement.ANY, SULFUR_STICKY_BOMB),
            node(CINDER_MISSILE, 620, 180, 4, 2, KarmaRequirement.ANY, SULFUR_BOMB),
            node(HERO_GUARDIAN_SMOKE, 820, -200, 4, 2, KarmaRequirement.HERO, DRAIN_SMOKE),
            node(HERO_MERCY_DASH, 980, -300, 4, 2, KarmaRequirement.HERO_2, HERO_GUARDIAN_SMOKE),
            node(HERO_CLEANSE_SMOKE, 1140, -300, 4, 3, KarmaRequirement.HERO_3, HERO_MERCY_DASH),
            node(HERO_PARAGON_AEGIS, 1300, -300, 4, 3, KarmaRequirement.HERO_4, HERO_CLEANSE_SMOKE),
            node(HERO_KARMA_BOMB, 1460, -280, 4, 4, KarmaRequirement.HERO_5, HERO_PARAGON_AEGIS),
            node(INFAMOUS_BURNING_CINDER, 820, 340, 4, 2, KarmaRequirement.INFAMOUS, CINDER_SHOT),
            node(INFAMOUS_SCORCHED_DASH, 980, 300, 4, 2, KarmaRequirement.INFAMOUS_2, INFAMOUS_BURNING_CINDER),
            node(INFAMOUS_DEVOURING_CINDER, 1140, 300, 4, 3, KarmaRequirement.INFAMOUS_3, INFAMOUS_SCORCHED_DASH),
            node(INFAMOUS_BIO_TERROR_CLOUD, 1300, 300, 4, 3, KarmaRequirement.INFAMOUS_4, INFAMOUS_DEVOURING_CINDER),
            node(INFAMOUS_KARMA_BOMB, 1460, 300, 4, 4, KarmaRequirement.INFAMOUS_5, INFAMOUS_BIO_TERROR_CLOUD),

            node(VIDEO_CORE, 160, 1200, 1, 0, KarmaRequirement.ANY, SMOKE_CORE),
            node(DRAIN_VIDEO, 340, 1340, 1, 0, KarmaRequirement.ANY, VIDEO_CORE),
            node(VIDEO_CAPACITY_I, 540, 1200, 1, 1, KarmaRequirement.ANY, DRAIN_VIDEO),
            node(VIDEO_CAPACITY_II, 680, 1140, 2, 1, KarmaRequirement.ANY, VIDEO_CAPACITY_I),
            node(VIDEO_CAPACITY_III, 840, 1180, 3, 2, KarmaRequirement.ANY, VIDEO_CAPACITY_II),
            node(QUICK_VIDEO_DRAIN, 500, 1360, 2, 1, KarmaRequirement.ANY, DRAIN_VIDEO),
            node(VIDEO_SURGE, 520, 1520, 1, 1, KarmaRequirement.ANY, DRAIN_VIDEO),
            node(AIR_WAVE, 740, 1540, 2, 1, KarmaRequirement.ANY, VIDEO_SURGE),
            node(DOUBLE_VIDEO_SURGE, 880, 1480, 3, 2, KarmaRequirement.ANY, AIR_WAVE),
            node(SIGNAL_BOOST, 1100, 1340, 3, 2, KarmaRequirement.ANY, DOUBLE_VIDEO_SURGE),
            node(VIDEO_TORRENT, 520, 1700, 1, 1, KarmaRequirement.ANY, DRAIN_VIDEO),
            node(TORRENT_EFFICIENCY_I, 740, 1720, 2, 1, KarmaRequirement.ANY, VIDEO_TORRENT),
            node(TORRENT_EFFICIENCY_II, 880, 1800, 3, 2, KarmaRequirement.ANY, TORRENT_EFFICIENCY_I),
            node(BLOODTHIRSTY_BLADES, 1200, 1900, 3, 2, KarmaRequirement.ANY, TORRENT_EFFICIENCY_II),

            node(SHROUD_OF_INVISIBILITY, 600, 980, 1, 1, KarmaRequirement.ANY, DRAIN_VIDEO),
            node(SUMMON_WINGMAN, 860, 1000, 3, 2, KarmaRequirement.ANY, SHROUD_OF_INVISIBILITY),
            node(EXTENDED_INVISIBILITY, 1240, 680, 2, 1, KarmaRequirement.HERO, SHROUD_OF_INVISIBILITY),
            node(SILENT_SUBDUE, 1400, 640, 2, 1, KarmaRequirement.HERO_2, EXTENDED_INVISIBILITY),
            node(CHAIN_SUBDUE, 1560, 640, 3, 2, KarmaRequirement.HERO_3, SILENT_SUBDUE),
            node(GUARDIAN_WINGMAN, 1420, 820, 3, 2, KarmaRequirement.HERO, SUMMON_WINGMAN),
            node(MERCIFUL_PROJECTION, 1580, 820, 3, 2, KarmaRequirement.HERO_3, GUARDIAN_WINGMAN),
            node(RADIANT_LONGSWORD, 1740, 820, 4, 3, KarmaRequirement.HERO_4, MERCIFUL_PROJECTION),
            node(RESCUE_SURGE, 1420, 1040, 3, 2, KarmaRequirement.HERO_2, SIGNAL_BOOST),
            node(ANGELIC_SWARM, 2140, 820, 4, 4, KarmaRequirement.HERO_5, CHAIN_SUBDUE,
                    RADIANT_LONGSWORD, RESCUE_SURGE),

            node(NARROW_BAND, 980, 1920, 2, 1, KarmaRequirement.INFAMOUS, TORRENT_EFFICIENCY_II),
            node(EXTENDED_TORRENT, 1060, 2060, 2, 1, KarmaRequirement.INFAMOUS_2, NARROW_BAND),
            node(CORRUPTED_PIXELS, 1200, 2160, 3, 2, KarmaRequirement.INFAMOUS_3, EXTENDED_TORRENT),
            node(DEMON_TWINS, 1040, 1480, 2, 1, KarmaRequirement.INFAMOUS, SUMMON_WINGMAN),
            node(UNHOLY_TRINITY, 1180, 1540, 3, 2, KarmaRequirement.INFAMOUS_3, DEMON_TWINS),
            node(BLADE_FLURRY, 1420, 1880, 3, 2, KarmaRequirement.INFAMOUS_2, BLOODTHIRSTY_BLADES),
            node(BLADE_STORM, 1580, 1880, 4, 3, KarmaRequirement.INFAMOUS_4, BLADE_FLURRY),
            node(DEMONIC_TALONS, 1440, 2060, 3, 2, KarmaRequirement.INFAMOUS_3, BLOODTHIRSTY_BLADES),
            node(EXECUTION_DRAIN, 1600, 2080, 4, 3, KarmaRequirement.INFAMOUS_4, DEMONIC_TALONS),
            node(HELLFIRE_SWARM, 1960, 2080, 4, 4, KarmaRequirement.INFAMOUS_5,
                    CORRUPTED_PIXELS, UNHOLY_TRINITY, BLADE_STORM, EXECUTION_DRAIN)
    );

    /**
     * Ids that are absent from BASE_NODES, each mapped to an integer, in a Map.of that cannot be
     * changed.
     */
    public static final Map<String, Integer> RETIRED = Map.of(
            "conduit.glide", 1,
            "conduit.glide_control", 2,
            "conduit.video_glide", 2,
            "conduit.hovering_fire", 2,
            "conduit.angelic_hover", 3);

    /**
     * Built once when the class initialises, with base nodes first and Neon nodes after, so byId
     * returns a base node before any Neon node with the same id; toList yields a list that rejects
     * changes.
     */
    private static final List<SkillNode> NODES = Stream.concat(
            BASE_NODES.stream(), NeonSkills.nodes().stream()).toList();

    private ConduitSkillTree() {
    }

    /**
     * Returns the shared list itself; callers can read and iterate it, but any attempt to change
     * it throws.
     */
    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Scans every node in list order and returns the first whose id equals the argument, or null
     * when none does; a null id also gives null, because equals on a null argument returns false.
     */
    public static SkillNode byId(String id) {
        for (SkillNode node : NODES) {
            if (node.id().equals(id)) return node;
        }
        return null;
    }

    /**
     * These are three of the cost-0 nodes; POWER_ABSORPTION matches as well, since it is the same
     * string as SMOKE_CORE.
     */
    public static boolean isDefaultUnlocked(String id) {
        return SMOKE_CORE.equals(id) || SMOKE_DASH.equals(id) || CINDER_SHOT.equals(id);
    }

    /**
     * True for any id in NODES, so Neon ids count as known, while a RETIRED id counts only if some
     * node in the list carries it.
     */
    public static boolean isKnown(String id) {
        return byId(id) != null;
    }

    /**
     * Only VIDEO_CORE and NEON_CORE; this test does not look at cost, parents or karma.
     */
    public static boolean isStoryLocked(String id) {
        return VIDEO_CORE.equals(id) || NEON_CORE.equals(id);
    }

    /**
     * Karma of 500 or more checks only the hero bomb, karma of -500 or less checks only the
     * infamous bomb, and any value between returns false whatever the set holds. For example,
     * karma 499 with HERO_KARMA_BOMB unlocked gives false, and karma -600 with only the hero bomb
     * unlocked also gives false.
     */
    public static boolean hasKarmaBombNode(Set<String> unlocked, int karma) {
        if (karma >= 500) return unlocked.contains(HERO_KARMA_BOMB);
        if (karma <= -500) return unlocked.contains(INFAMOUS_KARMA_BOMB);
        return false;
    }

    /**
     * Derives both text keys from the id; for example "conduit.smoke_dash" gives
     * "compoundvmod.skill.conduit.smoke_dash.title" and the matching ".desc" key. List.of turns
     * the parents into a list that cannot be changed: no parents give an empty list, and a null
     * parent throws NullPointerException.
     */
    private static SkillNode node(
            String id, int x, int y, int level, int cost,
            KarmaRequirement karma, String... parents
    ) {
        return new SkillNode(id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x, y, level, cost, karma, List.of(parents));
    }
}
