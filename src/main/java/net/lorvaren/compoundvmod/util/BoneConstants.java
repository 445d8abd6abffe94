/*
 * Holds the mod's texture location for the bone form skin.
 */
package net.lorvaren.compoundvmod.util;

import net.minecraft.resources.Identifier;

public final class BoneConstants {
	private BoneConstants() {
	}

	public static final Identifier BONE_FORM_TEXTURE = Identifier.fromNamespaceAndPath(
			"compoundvmod",
			"textures/entity/bone_form_skin.png"
	);
}
