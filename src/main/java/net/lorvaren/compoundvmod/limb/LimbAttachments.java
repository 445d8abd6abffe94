package net.lorvaren.compoundvmod.limb;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

/// Serialized limb state using Fabric's built-in attachment system.
public final class LimbAttachments {
	/**
	 * Persistent through LimbState.CODEC, so invalid saved data is rejected by the codec's range
	 * checks.
	 */
	public static final AttachmentType<LimbState> STATE = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("compoundvmod", "limbs"),
			builder -> builder.persistent(LimbState.CODEC)
	);

	private LimbAttachments() {
	}

	/// Forces class initialization before entity load callbacks can read the attachment.
	public static void register() {
	}
}
