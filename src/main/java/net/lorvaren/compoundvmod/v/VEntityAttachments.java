/*
 * Declares two persistent Fabric entity attachments: the per-entity Compound V data, saved with
 * its codec, and a flag for whether the power was lost on death, which defaults to false when
 * absent.
 */
package net.lorvaren.compoundvmod.v;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.resources.Identifier;

public final class VEntityAttachments {
    public static final AttachmentType<CompoundVData> COMPOUND_V = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "compound_v_data"),
            builder -> builder.persistent(CompoundVData.CODEC)
    );

    public static final AttachmentType<Boolean> POWER_LOST_ON_DEATH = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "compound_v_lost_on_death"),
            builder -> builder.persistent(Codec.BOOL).initializer(() -> false)
    );

    private VEntityAttachments() {
    }

    /**
     * Calling this loads the class, which runs the two AttachmentRegistry.create initializers
     * before the codec check.
     */
    public static void register() {
        CompoundVData.validateCodec();
        CompoundvMod.LOGGER.info("Registering Universal Compound V entity attachment");
    }
}
