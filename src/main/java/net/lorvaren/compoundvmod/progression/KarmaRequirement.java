/*
 * Gates skill nodes on karma: ANY accepts every score, HERO levels need at least a positive
 * threshold, and INFAMOUS levels need at most the matching negative one, using the same thresholds
 * as KarmaRank. displayKey gives each value's translation key, and the two side checks split the
 * values by sign, with ANY on neither side.
 */
package net.lorvaren.compoundvmod.progression;

public enum KarmaRequirement {
    ANY,
    HERO,
    HERO_2,
    HERO_3,
    HERO_4,
    HERO_5,
    INFAMOUS,
    INFAMOUS_2,
    INFAMOUS_3,
    INFAMOUS_4,
    INFAMOUS_5;

    /**
     * Comparisons are inclusive, so 100 meets HERO and -100 meets INFAMOUS; each higher level
     * accepts a subset of the level below. Example: 700 passes HERO_3 but not HERO_4.
     */
    public boolean accepts(int karma) {
        return switch (this) {
            case ANY -> true;
            case HERO -> karma >= 100;
            case HERO_2 -> karma >= 300;
            case HERO_3 -> karma >= 600;
            case HERO_4 -> karma >= 1000;
            case HERO_5 -> karma >= 1500;
            case INFAMOUS -> karma <= -100;
            case INFAMOUS_2 -> karma <= -300;
            case INFAMOUS_3 -> karma <= -600;
            case INFAMOUS_4 -> karma <= -1000;
            case INFAMOUS_5 -> karma <= -1500;
        };
    }

    /**
     * The switch has no default, so adding a constant will not compile until it is given a key
     * here and a rule in accepts.
     */
    public String displayKey() {
        return switch (this) {
            case ANY -> "compoundvmod.skill_tree.karma.any";
            case HERO -> "compoundvmod.skill_tree.karma.hero";
            case HERO_2 -> "compoundvmod.skill_tree.karma.hero_2";
            case HERO_3 -> "compoundvmod.skill_tree.karma.hero_3";
            case HERO_4 -> "compoundvmod.skill_tree.karma.hero_4";
            case HERO_5 -> "compoundvmod.skill_tree.karma.hero_5";
            case INFAMOUS -> "compoundvmod.skill_tree.karma.infamous";
            case INFAMOUS_2 -> "compoundvmod.skill_tree.karma.infamous_2";
            case INFAMOUS_3 -> "compoundvmod.skill_tree.karma.infamous_3";
            case INFAMOUS_4 -> "compoundvmod.skill_tree.karma.infamous_4";
            case INFAMOUS_5 -> "compoundvmod.skill_tree.karma.infamous_5";
        };
    }

    public boolean isHeroSide() {
        return this == HERO || this == HERO_2 || this == HERO_3 || this == HERO_4 || this == HERO_5;
    }

    public boolean isInfamousSide() {
        return this == INFAMOUS || this == INFAMOUS_2 || this == INFAMOUS_3
            || this == INFAMOUS_4 || this == INFAMOUS_5;
    }
}
