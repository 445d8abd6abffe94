package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class LauncherStartTest {
    @Test
    void startRunsBothInitializersAndJoinsOnePlayer() {
        Game game = new Game();
        // The first start in the run calls the entrypoints; every start joins its player to a fresh server.
        assertEquals(1, game.launcher.server.getPlayerList().getPlayers().size());
        assertTrue(game.started.contains(game.name + " joined"), game.started);
        assertTrue(CompoundvMod.LOGGER != null);
        // The client initializer registered the mod's key mappings; the first client tick puts them in Options.
        game.type("tick 1");
        assertTrue(java.util.Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .anyMatch(key -> key.getName().equals("key.compoundvmod.power")));
    }
}
