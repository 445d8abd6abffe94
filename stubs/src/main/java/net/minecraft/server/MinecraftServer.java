// Stand-in for Minecraft's MinecraftServer: its levels, players, command dispatcher, advancements, clocks and a tick counter.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerClockManager clockManager = new ServerClockManager();
    private int tickCount;

    /** The launcher adds the overworld (first) and any other level here. */
    public void addLevel(ResourceKey<Level> key, ServerLevel level) {
        levels.put(key, level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.DEFAULT;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server console: no entity, at the overworld origin, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        // Minecraft puts the console at the world spawn; here it sits at the origin.
        return new CommandSourceStack(null, Vec3.ZERO, overworld(), this, 4);
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Client and server share one thread here, so the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick: the counter and the clocks advance; the launcher fires the tick events and ticks the levels. */
    public void tickServer() {
        tickCount++;
        clockManager.tick();
    }
}
