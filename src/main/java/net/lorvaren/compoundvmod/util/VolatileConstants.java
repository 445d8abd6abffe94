/*
 * Maps an age in ticks to one of four looping body texture frames.
 */
package net.lorvaren.compoundvmod.util;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Texture lookup for the Volatile body (swapped every 3 ticks). */
public final class VolatileConstants {

	private static final Identifier[] BODY_FRAMES = {
			Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/volatile_body_0.png"),
			Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/volatile_body_1.png"),
			Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/volatile_body_2.png"),
			Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/volatile_body_3.png")
	};

	private VolatileConstants() {
	}

	/**
	 * Floor division groups ticks in threes, and floorMod wraps the frame into 0-3, also for
	 * negative ages. For example, age 13.5 gives frame 4, which wraps to texture 0, and age -1
	 * gives frame -1, which wraps to texture 3.
	 */
	public static Identifier bodyTexture(float ageInTicks) {
		int frame = Mth.floor(ageInTicks / 3.0F);
		return BODY_FRAMES[Math.floorMod(frame, BODY_FRAMES.length)];
	}
}
