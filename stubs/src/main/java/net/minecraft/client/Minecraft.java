// Stand-in for Minecraft's Minecraft: the client singleton holding the local player, client level, options, GUI and open screen; the launcher drives tick().
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    /** The server of this single-player game; set by the launcher. */
    public IntegratedServer singleplayerServer;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final LanguageManager languageManager = new LanguageManager();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * One client tick: START_CLIENT_TICK; the local player copies its server twin and reads its keys; the level
     * reports entities that left; the screen ticks; hotbar key presses select a slot; END_CLIENT_TICK.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (player != null) player.clientTick();
        if (level != null) level.clientTick();
        if (gui.screen() != null) gui.screen().tick();
        for (int i = 0; i < options.keyHotbarSlots.length; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) {
                if (player != null) player.getInventory().setSelectedSlot(i);
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Always true here; vanilla reports the window's focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    /** As in vanilla: a single-player game pauses while a pause screen is open. */
    public boolean isPaused() {
        return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    /**
     * Fixed at a partial tick of 1; vanilla's follows real frame time.
     */
    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Runs the task now: client and server share one thread here. */
    public void execute(Runnable task) {
        task.run();
    }
}
