/*
 * Registers the neon_imprint attachment that holds a NeonMemory, saved with NeonMemory.CODEC and
 * reading as NeonMemory.EMPTY until set.
 */
package net.lorvaren.compoundvmod.neon;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public final class NeonAttachments {

    /**
     * Persistent, and copied to the respawned player on death.
     */
    public static final AttachmentType <NeonMemory> TYPE = AttachmentRegistry.create (
            Identifier.fromNamespaceAndPath ("compoundvmod", "neon_imprint"),
            b -> b.persistent (NeonMemory.CODEC).copyOnDeath ().initializer (() -> NeonMemory.EMPTY)
    );

    /**
     * Has no body; calling it loads this class, which runs the static TYPE registration above.
     */
    public static void register () {
    }
}
