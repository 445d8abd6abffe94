/*
 * Holds the ink form's string tag and the mod texture location for its skin.
 */
package net.lorvaren.compoundvmod.util;

import net.minecraft.resources.Identifier;

public final class InkConstants {
	public static final String INK_FORM_TAG = "compoundvmod.ink_form";

	private InkConstants() {
	}

	public static final Identifier INK_SKIN_TEXTURE = Identifier.fromNamespaceAndPath(
			"compoundvmod",
			"textures/entity/ink_skin.png"
	);
}
