// Stand-in for Fabric's FabricCreativeModeTab: a tab builder; the built tab is inert (no GUI).
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public interface Output {
        void accept(Item item);
    }

    public interface DisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(DisplayParameters parameters, Output output);
    }

    /**
     * These setters ignore their arguments and build() gives a bare tab, while the real builder
     * keeps the icon, title and item generator.
     */
    public static final class Builder {
        public Builder icon(Supplier<ItemStack> icon) {
            return this;
        }

        public Builder title(Component title) {
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab();
        }
    }
}
