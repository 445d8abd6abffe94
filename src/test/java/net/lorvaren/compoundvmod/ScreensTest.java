package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvaren.compoundvmod.config.ContentProfile;
import net.lorvaren.compoundvmod.config.ModConfig;
import org.junit.jupiter.api.Test;

/**
 * The Control Center, reached as a player reaches it: Escape, Options..., then the button the mod adds there.
 */
class ScreensTest {
    @Test
    void theControlCenterCyclesTheContentProfileOfTheServer() throws IOException {
        Game game = new Game();
        // The file is copied byte for byte and written back afterwards, so the cycled profile
        // cannot leak into other tests.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("compoundvmod").resolve("config.json");
        // Saving first ensures the file exists and holds the current config before the copy is
        // read.
        ModConfig.get().save();
        String saved = Files.readString(file, StandardCharsets.UTF_8);
        try {
            String out = game.type("key ESCAPE", "click Options...", "click Compound V Settings", "screen");
            assertTrue(out.contains("[screen] ControlCenterScreen: "), out);
            // The button label is shown cut short with an ellipsis, and the click below matches it
            // by that cut label.
            assertTrue(out.contains("[screen] button [Content Profile: Full Compou...]"), out);
            // One click moves the profile on to the next one, which is read back from the global
            // config.
            game.type("click Content Profile: Full Compou...", "tick 2");
            assertEquals(ContentProfile.THE_BOYS_UNIVERSE_ONLY, ModConfig.get().contentProfile());
        } finally {
            // The config is global: put the file back and reload it.
            Files.writeString(file, saved, StandardCharsets.UTF_8);
            game.type("/compoundv config reload");
        }
    }

    @Test
    void theSkillTreeKeyOpensTheTreeOfThePowerHeld() {
        Game game = new Game();
        // Without a held power, the key opens no screen at all.
        assertTrue(game.type("key key.compoundvmod.progression_tree", "screen").contains("[screen] none"), "no power, no tree");
        // A permanent Telekinesis, as its Compound V grant gives it; its tree shows a buyable node at 76 114.
        game.type("/effect give @s compoundvmod:telekinesis infinite", "tick 10");
        String out = game.type("key key.compoundvmod.progression_tree", "screen");
        assertTrue(out.contains("[screen] PowerProgressionScreen: Skill Tree"), out);
        // The first node bought earns the Vought Certified advancement, which the game announces in chat.
        out = game.type("/compoundv power shards add 5", "tick", "click 76 114", "click Unlock");
        assertTrue(out.contains(game.name + " has made the advancement [Vought Certified]"), out);
        // The client outlives the Game, so the tree screen is closed before the test ends.
        game.type("key ESCAPE");
    }
}
