// Stand-in for Minecraft's PauseScreen: the game menu that Escape opens in game, with the way on to the options.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // Only two buttons here, where the game's menu has many more.
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.gui.setScreen(null))
                .bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)))
                .bounds(width / 2 - 102, height / 4 + 96, 98, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
