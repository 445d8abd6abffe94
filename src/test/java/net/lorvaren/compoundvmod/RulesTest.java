/*
 * Each test drives one Game through chat commands, as a player would, then checks the echoed
 * output and reads karma, level and shards back through the handler getters. The karma, level and
 * shard tests give Conduit in one of two ways: /effect give with a duration, which the level cap
 * treats as temporary, or givePermanentConduit. Arguments outside their declared integer ranges
 * are refused before any handler runs.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.progression.PowerSkillTrees;
import org.junit.jupiter.api.Test;

/** Karma ranks, the progression's level and shard bounds, and its node kinds. */
class RulesTest {
    /**
     * JUnit makes a new test instance for each test method by default, so every test starts from
     * its own Game with no karma, level or shards carried over.
     */
    private final Game game = new Game();

    /**
     * Amplifier 0 applied through applyPermanentAmplifier is what lets level set climb past the
     * temporary cap of three to gameplay.max_level.
     */
    private void givePermanentConduit() {
        ModPowers.applyPermanentAmplifier(game.player(), ModEffects.CONDUIT, 0);
    }

    private int shards() {
        return PowerProgression.getShards(game.player(), ModEffects.CONDUIT);
    }

    @Test
    void karmaRankThresholdsAreInclusiveOnBothSides() {
        // Rows probe both edges of every band, so -1500 must still be ordinal 0 while -1499 is
        // already ordinal 1.
        int[][] table = {
            // karma, expected rank ordinal (INFAMOUS .. TRUE_HERO)
            {-2100, 0}, {-1500, 0}, {-1499, 1}, {-1000, 1}, {-999, 2}, {-600, 2}, {-599, 3}, {-300, 3},
            {-299, 4}, {-100, 4}, {-99, 5}, {0, 5}, {99, 5}, {100, 6}, {299, 6}, {300, 7}, {599, 7},
            {600, 8}, {999, 8}, {1000, 9}, {1499, 9}, {1500, 10}, {2100, 10},
        };
        for (int[] row : table) {
            // Indexing values() ties the table to the declaration order of the KarmaRank
            // constants, so reordering them breaks this test even if no threshold changes.
            assertEquals(KarmaRank.values()[row[1]], KarmaRank.of(row[0]), "karma " + row[0]);
        }
    }

    @Test
    void karmaBandProgressMeasuresOutwardAndCapsAtTheExtreme() {
        // 450 lies 150 into the 300-wide Guardian band, so 150 / 300 gives 0.5.
        assertEquals(0.5f, KarmaRank.bandProgress(450), 1e-6);    // Guardian 300..600
        assertEquals(0.5f, KarmaRank.bandProgress(-450), 1e-6);   // Criminal, the same distance outward
        // Progress is counted outward from the band's inner edge: -450 is 150 past -300.
        assertEquals(150, KarmaRank.progressInCurrentBand(-450));
        // 5000 is first capped to 2100, which is 600 past the 1500 edge of the top band.
        assertEquals(600, KarmaRank.progressInCurrentBand(5000)); // magnitude capped at 2100
        assertEquals(1.0f, KarmaRank.bandProgress(-5000), 1e-6);
    }

    @Test
    void karmaAddClampsTheTotalAtPlusMinus2100() {
        game.type("/effect give @me compoundvmod:conduit 1000");
        // Set 2000 plus add 2000 would reach 4000; the add clamps the stored total to 2100
        // instead.
        String out = game.type("/compoundv conduit karma set 2000", "/compoundv conduit karma add 2000");
        assertTrue(out.contains("Karma set to 2100 (True Hero)"), out);
        assertEquals(2100, ConduitPowerHandler.karma(game.player()));

        out = game.type("/compoundv conduit karma add -2100", "/compoundv conduit karma add -2100");
        assertTrue(out.contains("Karma set to -2100 (Infamous)"), out);
        assertEquals(-2100, ConduitPowerHandler.karma(game.player()));

        // Beyond ±2100 the argument itself refuses.
        out = game.type("/compoundv conduit karma set 2101");
        // This is the integer argument's own bound message, so the refused set never reaches the
        // handler and karma stays at -2100.
        assertTrue(out.contains("Integer must not be more than 2100"), out);
        assertEquals(-2100, ConduitPowerHandler.karma(game.player()));
    }

    @Test
    void karmaCommandsRefuseAPlayerWithoutConduit() {
        String out = game.type("/compoundv conduit karma set 600");
        assertTrue(out.contains("You do not have the Conduit power."), out);
        assertEquals(0, ConduitPowerHandler.karma(game.player()));
    }

    @Test
    void powerCommandsRefuseAPlayerWithoutPower() {
        String out = game.type("/compoundv power level set 2", "/compoundv power shards add 5");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // refusals: one for each of the two commands.
        assertEquals(2, out.split("You have no power with a skill tree\\.", -1).length - 1, out);
    }

    @Test
    void levelSetClampsToTheTemporaryPowersCapOfThree() {
        game.type("/effect give @me compoundvmod:conduit 1000");
        String out = game.type("/compoundv power level set 64");
        assertTrue(out.contains("Power level set to 3"), out);
        assertEquals(3, PowerProgression.getLevel(game.player()));
    }

    @Test
    void levelSetClampsAPermanentPowerToTheConfiguredMaximum() {
        givePermanentConduit();
        String out = game.type("/compoundv power level set 64");
        assertTrue(out.contains("Power level set to 4"), out);   // default gameplay.max_level

        // ModConfig.get() is a static accessor, so the setting outlives this Game; the finally
        // block restores it even when an assertion fails.
        String saved = ModConfig.get().value("gameplay.max_level");
        try {
            game.type("/compoundv config set gameplay.max_level 10");
            out = game.type("/compoundv power level set 64");
            assertTrue(out.contains("Power level set to 10"), out);
            assertEquals(10, PowerProgression.getLevel(game.player()));
        } finally {
            game.type("/compoundv config set gameplay.max_level " + saved);
        }
    }

    @Test
    void levelOutsideOneTo64IsRefusedByTheArgument() {
        givePermanentConduit();
        game.type("/compoundv power level set 3");
        String out = game.type("/compoundv power level set 0", "/compoundv power level set 65");
        assertTrue(out.contains("Integer must not be less than 1"), out);
        assertTrue(out.contains("Integer must not be more than 64"), out);
        assertEquals(3, PowerProgression.getLevel(game.player()));
    }

    @Test
    void loweringTheLevelTakesEffectStopsAtOneAndKeepsTheShards() {
        givePermanentConduit();
        game.type("/compoundv power level set 3");
        // Going to level 3 grants two shards for each of levels 2 and 3, giving 4.
        assertEquals(4, shards());

        String out = game.type("/compoundv power level add -64");
        assertTrue(out.contains("Power level set to 1"), out);
        assertEquals(1, PowerProgression.getLevel(game.player()));
        assertEquals(4, shards());                 // lowering takes no shards back
        game.type("/compoundv power level set 2");
        // Dropping to 1 kept all 4 shards, and regaining level 2 adds its two again, so 4 + 2
        // gives 6.
        assertEquals(6, shards());                 // a level regained grants its two shards again
    }

    @Test
    void shardsCannotGoBelowZero() {
        givePermanentConduit();
        String out = game.type("/compoundv power shards add 5", "/compoundv power shards add -999");
        assertTrue(out.contains("Shards: 5"), out);
        assertTrue(out.contains("Shards: 0"), out);
        assertEquals(0, shards());
    }

    @Test
    void theCoreKindNamesANodeOfThePowersOwnTree() {
        for (String key : new String[] {"effect.compoundvmod.speedster", "effect.compoundvmod.overclocked_speedster",
                "effect.compoundvmod.conduit", "effect.compoundvmod.regenaration", "effect.compoundvmod.ink"}) {
            assertTrue(PowerSkillTrees.forPower(key).isKnown(PowerSkillTrees.nodeId(key, "core")), key);
        }
    }
}
