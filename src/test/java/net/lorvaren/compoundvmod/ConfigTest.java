/*
 * Exercises ModConfig's parsing, clamping and refusal rules in two ways: through /compoundv config
 * lines typed on a Game, and through direct setSettingFromString calls and file reloads for rules
 * that no command reaches. Because the config is one global object backed by a file, each test
 * first saves the in-memory config and snapshots the file text. Afterwards it writes that text
 * back and reloads through the command, so no test leaves its changes for the next one. Many
 * assertions depend on enum declaration order, since a loop over values() leaves the last constant
 * in place.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvaren.compoundvmod.config.BalancePreset;
import net.lorvaren.compoundvmod.config.ContentProfile;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.NetworkBudget;
import net.lorvaren.compoundvmod.config.PowerAcquisitionMode;
import net.lorvaren.compoundvmod.config.PowerGriefingMode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Config parsing and its refusals, through /compoundv config as an operator types it, and through
 * ModConfig where a rule has no command (settings missing from the catalog, loading a hand-edited file).
 * Each test puts the config file back and reloads it, since the config is global.
 */
class ConfigTest {
    /**
     * The config file sits under the Fabric config directory at compoundvmod/config.json, and both
     * the snapshot and the reload tests use this path.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("compoundvmod").resolve("config.json");

    private final Game game = new Game();
    private String saved;

    @BeforeEach
    void keepConfig() throws IOException {
        // Saving first makes the file match the in-memory config, so the snapshot holds the
        // current settings even if the file was never written or was edited.
        ModConfig.get().save();
        // The snapshot is kept as text, so the restore writes back exactly the bytes that were
        // there.
        saved = Files.readString(FILE, StandardCharsets.UTF_8);
    }

    @AfterEach
    void restoreConfig() throws IOException {
        // Writing the file alone would leave the in-memory config changed; the reload that follows
        // makes the two match again.
        Files.writeString(FILE, saved, StandardCharsets.UTF_8);
        game.type("/compoundv config reload");
    }

    private static ModConfig config() {
        // The config is read through get() each time rather than kept in a field, so no check
        // holds an object from before a reload.
        return ModConfig.get();
    }

    @Test
    void everyContentPresetIsAcceptedAndSetsItsModules() {
        for (ContentProfile profile : ContentProfile.values()) {
            // CUSTOM is skipped because the command refuses it, as the next test checks.
            if (profile == ContentProfile.CUSTOM) continue;
            String out = game.type("/compoundv config content preset " + profile.serializedName());
            assertTrue(out.contains("Content preset: " + profile.serializedName()), out);
            // Each preset must become the active profile at once, before the next one is applied.
            assertEquals(profile, config().contentProfile());
        }
        // The last preset applied (external crossover only) keeps Conduit and drops The Boys' powers.
        assertTrue(config().isPowerEnabled("conduit"));
        assertFalse(config().isPowerEnabled("heat_vision"));
    }

    @Test
    void customAndUnknownContentPresetsAreRefusedAndChangeNothing() {
        // A known preset is set first, so the check can tell that the refused presets changed
        // nothing.
        game.type("/compoundv config content preset the_boys_universe_only");
        for (String refused : new String[] {"custom", "everything"}) {
            String out = game.type("/compoundv config content preset " + refused);
            assertTrue(out.contains("Unknown content preset: " + refused), out);
            assertEquals(ContentProfile.THE_BOYS_UNIVERSE_ONLY, config().contentProfile());
        }
    }

    @Test
    void networkBudgetTakesEachValueInAnyCaseAndRefusesOthers() {
        for (NetworkBudget budget : NetworkBudget.values()) {
            // name() gives the upper-case constant name, which checks that the setter ignores
            // case.
            String out = game.type("/compoundv config set advanced.network_budget " + budget.name());
            // The echo reads the stored value back, so upper-case input comes back normalised.
            assertTrue(out.contains("advanced.network_budget = " + budget.serializedName()), out);
            assertEquals(budget, config().networkBudget());
        }
        String out = game.type("/compoundv config set advanced.network_budget extreme");
        assertTrue(out.contains("Unknown setting or invalid value: advanced.network_budget = extreme"), out);
        // HIGH is what the loop left behind, so it is the last NetworkBudget constant, and the
        // refused "extreme" kept it.
        assertEquals(NetworkBudget.HIGH, config().networkBudget());
    }

    @Test
    void griefingAndAcquisitionModesParseThroughTheSetterButHaveNoCommand() {
        // Neither setting is in ServerSettingCatalog, so the command refuses them before parsing.
        String out = game.type("/compoundv config set pvp.griefing off");
        assertTrue(out.contains("Unknown or unavailable setting: pvp.griefing"), out);
        assertEquals(PowerGriefingMode.FULL, config().griefingMode());

        for (PowerGriefingMode mode : PowerGriefingMode.values()) {
            // setSettingFromString returns whether the value was accepted; each serialized mode
            // name must be accepted and take effect.
            assertTrue(config().setSettingFromString("pvp.griefing", mode.serializedName()));
            assertEquals(mode, config().griefingMode());
        }
        assertFalse(config().setSettingFromString("pvp.griefing", "some"));
        // FULL remains from the last loop pass, so FULL is both the default seen at the start and
        // the last PowerGriefingMode constant.
        assertEquals(PowerGriefingMode.FULL, config().griefingMode());

        for (PowerAcquisitionMode mode : PowerAcquisitionMode.values()) {
            // The value is padded with spaces and uses the upper-case constant name, so trimming
            // and case-insensitive matching are both checked.
            assertTrue(config().setSettingFromString("gameplay.acquisition_mode", " " + mode.name() + " "));
            assertEquals(mode, config().acquisitionMode());
        }
        assertFalse(config().setSettingFromString("gameplay.acquisition_mode", "vials_only"));
        // DEFAULT_PROGRESSION is the last constant set by the loop, and the refused "vials_only"
        // leaves it as it was.
        assertEquals(PowerAcquisitionMode.DEFAULT_PROGRESSION, config().acquisitionMode());
    }

    @Test
    void unknownSettingIdIsRefusedBeforeTheValueIsRead() {
        // The id max_levels differs from max_level by one letter; the command rejects the unknown
        // id without ever parsing 10.
        String out = game.type("/compoundv config set gameplay.max_levels 10");
        assertTrue(out.contains("Unknown or unavailable setting: gameplay.max_levels"), out);
    }

    @Test
    void integerSettingsClampToTheirRangeAndRefuseNonNumbers() {
        String out = game.type("/compoundv config set gameplay.max_level 1000",
                "/compoundv config set blood.red_thread_duration 1");
        // Integer values out of range are clamped rather than refused, so 1000 is stored as the
        // maximum, 100.
        assertTrue(out.contains("gameplay.max_level = 100"), out);
        // The duration echo is in seconds with an "s" suffix; 1 is raised to the 5-second floor.
        assertTrue(out.contains("blood.red_thread_duration = 5s"), out);
        assertEquals(100, config().maxLevel());

        out = game.type("/compoundv config set gameplay.max_level 1");
        // The lower bound of max_level is 4, so 1 is stored as 4.
        assertTrue(out.contains("gameplay.max_level = 4"), out);

        out = game.type("/compoundv config set gameplay.max_level ten");
        assertTrue(out.contains("invalid value: gameplay.max_level = ten"), out);
        // A non-number is refused outright and the earlier 4 is kept.
        assertEquals(4, config().maxLevel());
    }

    @Test
    void booleanSettingsTakeTheirSynonymsAndRefuseOthers() {
        // The echo shows a boolean as enabled/disabled.
        String[][] accepted = {{"off", "disabled"}, {"ENABLED", "enabled"}, {"false", "disabled"}, {"On", "enabled"}};
        // The tokens are mixed in case (ENABLED, On) to check that boolean synonyms are matched
        // regardless of case.
        for (String[] pair : accepted) {
            String out = game.type("/compoundv config set pvp.friendly_fire " + pair[0]);
            assertTrue(out.contains("pvp.friendly_fire = " + pair[1]), out);
            assertEquals(pair[1].equals("enabled"), config().friendlyFire());
        }
        String out = game.type("/compoundv config set pvp.friendly_fire nope");
        assertTrue(out.contains("invalid value: pvp.friendly_fire = nope"), out);
        // The last accepted pair was "On", so friendly fire is still enabled after "nope" is
        // refused.
        assertTrue(config().friendlyFire());
    }

    @Test
    void multipliersRefuseValuesOutsideZeroToEightAndMarkTheBalanceCustom() {
        String out = game.type("/compoundv config set balance.damage 1.5");
        // A multiplier of 1.5 is echoed as a percentage: 1.5 × 100 = 150%.
        assertTrue(out.contains("balance.damage = 150%"), out);
        assertEquals(1.5f, config().damageMultiplier(), 1e-6);
        // Setting any single multiplier moves the balance preset to CUSTOM, since the values no
        // longer match a named preset.
        assertEquals(BalancePreset.CUSTOM, config().balancePreset());

        // Unlike integers, multipliers are refused rather than clamped: 9 is above 8, -0.5 is
        // below 0, and NaN is refused too, so 1.5 stays each time.
        for (String refused : new String[] {"9", "-0.5", "NaN"}) {
            out = game.type("/compoundv config set balance.damage " + refused);
            assertTrue(out.contains("invalid value: balance.damage = " + refused), out);
            assertEquals(1.5f, config().damageMultiplier(), 1e-6);
        }
    }

    @Test
    void multipliersTakeATypedPercentage() {
        // A trailing percent sign is read as a percentage, so 150% stores the same 1.5 as a typed
        // 1.5.
        String out = game.type("/compoundv config set balance.damage 150%");
        assertTrue(out.contains("balance.damage = 150%"), out);
        assertEquals(1.5f, config().damageMultiplier(), 1e-6);
    }

    @Test
    void reloadingAFileWithBadValuesClampsThemAndKeepsDefaultsForUnknownNames() throws IOException {
        // Every value here is bad in a different way: an unknown profile name, a too-low level, a
        // text where a number goes, an out-of-range multiplier, unknown mode names, an upper-case
        // budget and a host cap below the base cap.
        Files.writeString(FILE, """
                {
                  "schemaVersion": 7,
                  "content": {"profile": "everything"},
                  "progression": {"maxLevel": 1, "xpToLevel2": "lots"},
                  "balance": {"damageMultiplier": 50.0},
                  "pvp": {"griefingMode": "total", "friendlyFire": false},
                  "acquisition": {"mode": "vials_only"},
                  "performance": {"networkBudget": "LOW"},
                  "bloodPath": {"redThreadDurationSeconds": 9999, "redThreadBaseHostCap": 6, "spreadingHostCap": 2}
                }
                """, StandardCharsets.UTF_8);
        // The reload reports success even though many values were corrected, so loading repairs
        // values rather than failing.
        String out = game.type("/compoundv config reload");
        assertTrue(out.contains("Compound V configuration reloaded."), out);

        ModConfig loaded = config();
        assertEquals(ContentProfile.FULL_COMPOUND_V, loaded.contentProfile()); // unknown name keeps the default
        assertEquals(4, loaded.maxLevel());                                     // floored at 4
        assertEquals(100, loaded.xpForNextLevel(1));                            // unreadable number keeps the default
        assertEquals(8f, loaded.damageMultiplier());                            // clamped, where the command refuses
        assertEquals(PowerGriefingMode.FULL, loaded.griefingMode());
        assertFalse(loaded.friendlyFire());
        assertEquals(PowerAcquisitionMode.DEFAULT_PROGRESSION, loaded.acquisitionMode());
        // The file value "LOW" is upper-case yet accepted, so loading ignores case just as the
        // command does.
        assertEquals(NetworkBudget.LOW, loaded.networkBudget());
        // 9999 seconds is clamped to 300 seconds, and at 20 ticks per second that is 300 × 20 =
        // 6000 ticks.
        assertEquals(300 * 20, loaded.redThreadDurationTicks());
        assertEquals(6, loaded.spreadingHostCap());                             // raised to the base host cap
    }

    @Test
    void reloadingAnUnreadableFileFallsBackToDefaults() throws IOException {
        // Setting 9 first makes the fallback visible, since the default 4 differs from it.
        game.type("/compoundv config set gameplay.max_level 9");
        // Malformed JSON cannot be parsed at all, so the reload must fall back to defaults rather
        // than keep the 9.
        Files.writeString(FILE, "{ not json", StandardCharsets.UTF_8);
        game.type("/compoundv config reload");
        assertEquals(4, config().maxLevel());
        assertEquals(ContentProfile.FULL_COMPOUND_V, config().contentProfile());
    }
}
