// Stand-in for Fabric's ParticleProviderRegistry: keeps each particle type's provider factory (particles are never made).
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public interface ParticleProviderRegistry {
    static ParticleProviderRegistry getInstance() {
        return Kept.INSTANCE;
    }

    <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider);

    @FunctionalInterface
    interface PendingParticleProvider<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    final class Kept implements ParticleProviderRegistry {
        static final Kept INSTANCE = new Kept();
        /**
         * Nothing reads this map, so create never runs here; Fabric calls it with the sprites when
         * particles load.
         */
        private final Map<ParticleType<?>, PendingParticleProvider<?>> providers = new LinkedHashMap<>();

        @Override
        public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider) {
            providers.put(type, provider);
        }
    }
}
