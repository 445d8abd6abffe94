// Stand-in for Minecraft's Consumables: builders for the stock consumables.
package net.minecraft.world.item.component;

public class Consumables {
    public static Consumable.Builder defaultDrink() {
        // Sets only the time; Minecraft's drink also sets its animation and sound.
        return Consumable.builder().consumeSeconds(1.6F);
    }
}
