// Stand-in for Minecraft's BuiltInRegistries: empty map-backed registries that the mod's and the stand-in's content registers into.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = MappedRegistry.builtIn(Registries.BLOCK);
    public static final Registry<Item> ITEM = MappedRegistry.builtIn(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = MappedRegistry.builtIn(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = MappedRegistry.builtIn(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = create("sound_event");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create("particle_type");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create("data_component_type");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = MappedRegistry.builtIn(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Feature<?>> FEATURE = create("worldgen/feature");
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = create("worldgen/structure_type");
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = create("worldgen/structure_piece");

    private static <T> Registry<T> create(String name) {
        return MappedRegistry.builtIn(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name)));
    }
}
