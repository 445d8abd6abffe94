package net.lorvaren.compoundvmod;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import standin.Launcher;

/**
 * One started game, as the launcher joins the mod: the entrypoints (once per test run), a fresh server and a
 * player of its own name, so no test sees another's player state. Lines are typed as on the launcher's input.
 */
final class Game {
    /**
     * The counter is static across the whole run, so each game's player gets its own name:
     * Tester1, Tester2 and so on.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * The print stream flushes on every write into bytes, so type() reads everything printed so
     * far.
     */
    final Launcher launcher = new Launcher(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    final String name = "Tester" + PLAYERS.incrementAndGet();

    /** What the start printed. */
    final String started;

    Game() {
        launcher.start(name, false);
        started = bytes.toString(StandardCharsets.UTF_8);
    }

    /** Types the lines and returns what they printed. */
    String type(String... lines) {
        // The buffer is cleared so the returned text holds only this call's output.
        bytes.reset();
        for (String line : lines) {
            // "@me" is replaced by this game's player name before the line is handled.
            launcher.handle(line.replace("@me", name));
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    ServerPlayer player() {
        return launcher.player;
    }

    ServerLevel level() {
        return launcher.player.level();
    }
}
