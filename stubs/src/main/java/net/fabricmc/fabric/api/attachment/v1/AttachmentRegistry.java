// Stand-in for Fabric's AttachmentRegistry: creates attachment types (id, optional initializer, persistence codec, copy-on-death flag).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        AttachmentType<A> type = new Type<>(id, builder.initializer, builder.codec, builder.copyOnDeath);
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate attachment type " + id);
        return type;
    }

    /**
     * This builder offers only persistent, copyOnDeath and initializer; Fabric's builder also has
     * further options, such as syncing to clients.
     */
    public static final class Builder<A> {
        private Supplier<A> initializer;
        private Codec<A> codec;
        private boolean copyOnDeath;

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }
    }

    private record Type<A>(Identifier identifier, Supplier<A> initializer, Codec<A> persistenceCodec, boolean copyOnDeath) implements AttachmentType<A> {
    }
}
