/*
 * Registers a single integer item data component named research_fragment in the compoundvmod
 * namespace; it is saved with an int codec and sent to clients as a var-int. Registration runs
 * when the class is initialised, so register() only logs, but calling it forces that
 * initialisation during mod start-up.
 */
package net.lorvaren.compoundvmod.component;

import com.mojang.serialization.Codec;

import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

public final class ModComponents {
    public static final DataComponentType<Integer> RESEARCH_FRAGMENT = registerType(
            "research_fragment",
            DataComponentType.<Integer>builder()
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build()
    );

    private ModComponents() {
    }

    private static <T> DataComponentType<T> registerType(String name, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("compoundvmod", name), type);
    }

    public static void register() {
        CompoundvMod.LOGGER.info("Registering Mod Components for compoundvmod");
    }
}
