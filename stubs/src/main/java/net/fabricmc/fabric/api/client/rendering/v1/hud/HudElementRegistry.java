// Stand-in for Fabric's HudElementRegistry: an ordered list of HUD layers (the vanilla ones draw nothing); extractAll draws one frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public interface HudElementRegistry {
    static void addLast(Identifier id, HudElement element) {
        Layers.check(id);
        Layers.ALL.add(new Layers.Layer(id, element));
    }

    static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        Layers.check(id);
        Layers.ALL.add(Layers.indexOf(after) + 1, new Layers.Layer(id, element));
    }

    /**
     * For a vanilla id, the replacer gets a no-op element in this stub, not Fabric's real vanilla
     * drawing.
     */
    static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int index = Layers.indexOf(id);
        Layers.ALL.set(index, new Layers.Layer(id, replacer.apply(Layers.ALL.get(index).element())));
    }

    /** Draws every layer once, in order, into the given graphics (the launcher's `hud`). */
    static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layers.Layer layer : List.copyOf(Layers.ALL)) layer.element().extractRenderState(graphics, deltaTracker);
    }

    final class Layers {
        private static final HudElement VANILLA = (graphics, deltaTracker) -> {
        };
        /**
         * This stub lists only eleven vanilla layers, fewer than Fabric does, so naming any other
         * vanilla id in attachElementAfter or replaceElement throws IllegalArgumentException here.
         */
        private static final List<Layer> ALL = new ArrayList<>(List.of(
                new Layer(VanillaHudElements.CROSSHAIR, VANILLA),
                new Layer(VanillaHudElements.HOTBAR, VANILLA),
                new Layer(VanillaHudElements.ARMOR_BAR, VANILLA),
                new Layer(VanillaHudElements.HEALTH_BAR, VANILLA),
                new Layer(VanillaHudElements.FOOD_BAR, VANILLA),
                new Layer(VanillaHudElements.AIR_BAR, VANILLA),
                new Layer(VanillaHudElements.MOUNT_HEALTH, VANILLA),
                new Layer(VanillaHudElements.INFO_BAR, VANILLA),
                new Layer(VanillaHudElements.EXPERIENCE_LEVEL, VANILLA),
                new Layer(VanillaHudElements.HELD_ITEM_TOOLTIP, VANILLA),
                new Layer(VanillaHudElements.MOB_EFFECTS, VANILLA)));

        private Layers() {
        }

        record Layer(Identifier id, HudElement element) {
        }

        static int indexOf(Identifier id) {
            for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
            throw new IllegalArgumentException("No HUD element with id " + id);
        }

        static void check(Identifier id) {
            for (Layer layer : ALL) {
                if (layer.id().equals(id)) throw new IllegalArgumentException("HUD element " + id + " already exists");
            }
        }
    }
}
