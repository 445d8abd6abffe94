/*
 * Sets up the client side of the Control Center once per process. It loads the presentation
 * config, registers the config networking, and after each title or options screen is initialised
 * adds a button that opens ControlCenterScreen with the current screen as its argument. Both
 * buttons share the same label and size and differ only in position.
 */
package net.lorvaren.compoundvmod.client.config;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.lorvaren.compoundvmod.client.screen.ControlCenterScreen;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public final class ControlCenterClient {
    private static boolean registered;

    private ControlCenterClient() {
    }

    public static void register() {
        // The flag stops repeated calls from adding a second AFTER_INIT listener, which would
        // place duplicate buttons.
        if (registered) return;
        registered = true;
        // Load the presentation config up front.
        ClientPresentationConfig.get();
        ConfigClientNetworking.register();
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen) {
                // The button is 118 wide and anchored 6 px from the right edge; width 854 gives x
                // = 730. Math.max keeps it at x ≥ 4 on narrow screens, so width 100 gives 4 rather
                // than -24.
                Screens.getWidgets(screen).add(Button
                        .builder(Component.translatable("compoundvmod.control_center.button"),
                                b -> client.gui.setScreen(new ControlCenterScreen(screen)))
                        .bounds(Math.max(4, width - 124), 6, 118, 20)
                        .build());
            } else if (screen instanceof OptionsScreen) {
                // On the options screen the button sits in the top-left corner at (6, 6).
                Screens.getWidgets(screen).add(Button
                        .builder(Component.translatable("compoundvmod.control_center.button"),
                                b -> client.gui.setScreen(new ControlCenterScreen(screen)))
                        .bounds(6, 6, 118, 20)
                        .build());
            }
        });
    }
}
