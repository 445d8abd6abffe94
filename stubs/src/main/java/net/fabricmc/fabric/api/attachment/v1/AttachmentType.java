// Stand-in for Fabric's AttachmentType: the key of one kind of data attached to an entity or level.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public interface AttachmentType<A> {
    Identifier identifier();

    /** Supplies the value getAttachedOrCreate puts in place; null if none. */
    Supplier<A> initializer();

    /** The codec for saving the value; null if the type is not persistent. */
    Codec<A> persistenceCodec();

    boolean copyOnDeath();
}
