// Stand-in for Minecraft's Block: a block kind with its settings, its state properties and one shared state per value combination.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = stateFor(new LinkedHashMap<>());
    }

    /** Declares a state property and its default value; subclasses call it from their constructor. */
    protected <T extends Comparable<T>> void addStateProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        defaultState = stateFor(new LinkedHashMap<>(defaults));
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The shared state of this block for the given values, so states compare with ==. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    /**
     * This gives the bare id, or the class name when there is no id; Minecraft's Block prints
     * Block{id}.
     */
    @Override
    public String toString() {
        return properties.id() == null ? getClass().getSimpleName() : properties.id().toString();
    }
}
