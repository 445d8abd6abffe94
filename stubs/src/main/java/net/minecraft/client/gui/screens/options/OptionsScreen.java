// Stand-in for Minecraft's OptionsScreen: an options menu with none of the game's own options, only what mods add.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    /**
     * lastScreen is dropped, so closing leaves no screen, while the game goes back to it.
     */
    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
    }
}
