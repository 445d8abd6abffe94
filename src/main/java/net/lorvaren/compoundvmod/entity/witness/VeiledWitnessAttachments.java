/*
 * Registers the two Fabric data attachments behind the Veiled Witness systems. A player's bond is
 * saved and copied to the player's respawned entity; the chorus state is saved and starts as
 * EMPTY.
 */
package net.lorvaren.compoundvmod.entity.witness;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.resources.Identifier;

public final class VeiledWitnessAttachments {
	public static final AttachmentType<VeiledWitnessBond> BOND = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("compoundvmod", "veiled_witness_bond"),
			builder -> builder
					.persistent(VeiledWitnessBond.CODEC)
					.copyOnDeath()
					.initializer(() -> VeiledWitnessBond.EMPTY)
	);

	/**
	 * No copyOnDeath here; VeiledChorus stores this on the overworld level.
	 */
	public static final AttachmentType<VeiledChorusState> CHORUS = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("compoundvmod", "veiled_chorus_state"),
			builder -> builder
					.persistent(VeiledChorusState.CODEC)
					.initializer(() -> VeiledChorusState.EMPTY)
	);

	private VeiledWitnessAttachments() {
	}

	/**
	 * Only logs. Calling it forces the class to initialize, and class initialization is what
	 * creates both attachment types.
	 */
	public static void register() {
		CompoundvMod.LOGGER.info("Registering the Veiled Witness shared memory");
	}
}
