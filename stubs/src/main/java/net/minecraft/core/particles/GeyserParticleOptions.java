// Stand-in for Minecraft's GeyserParticleOptions: a geyser particle of some strength; inert.
package net.minecraft.core.particles;

public class GeyserParticleOptions implements ParticleOptions {
    private final ParticleType<GeyserParticleOptions> type;
    public GeyserParticleOptions(ParticleType<GeyserParticleOptions> type, int strength) {
        this.type = type;
    }

    @Override
    public ParticleType<GeyserParticleOptions> getType() {
        return type;
    }
}
