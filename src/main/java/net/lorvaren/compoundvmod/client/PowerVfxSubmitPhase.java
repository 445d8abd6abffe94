package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** Client-only marker for whether the custom power submit being queued is past translucent terrain. */
public final class PowerVfxSubmitPhase {
	private static boolean pastTranslucentTerrain;

	private PowerVfxSubmitPhase() {
	}

	/**
	 * Sets the flag read by pastTranslucentTerrain() while a submit is queued; always paired with
	 * end() so the flag never outlives the call.
	 */
	static void begin(boolean pastTranslucentTerrain) {
		PowerVfxSubmitPhase.pastTranslucentTerrain = pastTranslucentTerrain;
	}

	static void end() {
		pastTranslucentTerrain = false;
	}

	/** Submits and clears the phase in one place so call sites cannot leak it. */
	public static void geometry(SubmitNodeCollector nodeCollector, PoseStack poseStack, PowerVfxRenderMode mode,
			Identifier texture, SubmitNodeCollector.CustomGeometryRenderer geometryRenderer) {
		begin(mode.pastTranslucentTerrain());
		try {
			// The render type is chosen from the mode and texture, so the same texture gets a
			// different type per mode.
			nodeCollector.submitCustomGeometry(poseStack, PowerVfxRenderTypes.forMode(mode, texture), geometryRenderer);
		} finally {
			// Runs even if the submit throws, so a failed submit cannot leave later submits marked
			// past translucent terrain.
			end();
		}
	}

	/** True only while queueing VFX whose render mode is past translucent terrain. */
	public static boolean pastTranslucentTerrain() {
		return pastTranslucentTerrain;
	}
}
