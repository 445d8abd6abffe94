// Stand-in for Minecraft's AbstractContainerScreen: a screen over a container menu, plain state.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }
}
