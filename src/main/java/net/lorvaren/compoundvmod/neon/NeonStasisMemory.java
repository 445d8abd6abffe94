/*
 * Stores a pair of entity flags, gravity and no-AI, as a persistent Fabric data attachment.
 */
package net.lorvaren.compoundvmod.neon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public record NeonStasisMemory(boolean gravity, boolean noAi) {
    /**
     * Serializes to fields named gravity and no_ai, so renaming these keys would stop previously
     * saved data from reading back.
     */
    private static final Codec<NeonStasisMemory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("gravity").forGetter(NeonStasisMemory::gravity),
            Codec.BOOL.fieldOf("no_ai").forGetter(NeonStasisMemory::noAi)
    ).apply(instance, NeonStasisMemory::new));
    /**
     * persistent makes the attachment get written with its holder's saved data through CODEC.
     */
    public static final AttachmentType<NeonStasisMemory> TYPE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "neon_stasis_restore"),
            builder -> builder.persistent(CODEC)
    );
}
