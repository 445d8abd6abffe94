/*
 * Classifies bowl offerings by item and gives each kind its favor, mask and chorus weight. from
 * maps an item stack to an offering, and VeiledChorusState uses chorusValue and the foundation set
 * to advance the chorus.
 */
package net.lorvaren.compoundvmod.entity.witness;

import net.lorvaren.compoundvmod.item.ModItems;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public enum VeiledOffering {
	/**
	 * The arguments are favor, mask and chorusValue, in that order.
	 */
	RESONANCE(1, 1, 1),
	MEMORY(2, 2, 2),
	TESTIMONY(2, 4, 2),
	V_STAIN(3, 8, 4),
	SURRENDERED_POWER(5, 16, 8);

	private final int favor;
	private final int mask;
	private final int chorusValue;

	VeiledOffering(int favor, int mask, int chorusValue) {
		this.favor = favor;
		this.mask = mask;
		this.chorusValue = chorusValue;
	}

	public int favor() {
		return favor;
	}

	public int mask() {
		return mask;
	}

	public int chorusValue() {
		return chorusValue;
	}

	/**
	 * These three are the counters that stage 1 of VeiledChorusState requires.
	 */
	public boolean isFoundation() {
		return this == RESONANCE || this == MEMORY || this == TESTIMONY;
	}

	/**
	 * Checks only the item type, not the stack count. Any other item returns null.
	 */
	public static @Nullable VeiledOffering from(ItemStack stack) {
		if (stack.is(Items.AMETHYST_SHARD)) {
			return RESONANCE;
		}
		if (stack.is(Items.ECHO_SHARD)) {
			return MEMORY;
		}
		if (stack.is(ModItems.VOUGHT_RESEARCH_NOTE)) {
			return TESTIMONY;
		}
		if (stack.is(ModItems.V_SAMPLE)) {
			return V_STAIN;
		}
		if (stack.is(ModItems.Compound_V)) {
			return SURRENDERED_POWER;
		}
		return null;
	}
}
