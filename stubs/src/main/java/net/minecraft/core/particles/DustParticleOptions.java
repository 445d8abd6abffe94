// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle; inert.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /**
     * Colour and scale are ignored, unlike Minecraft.
     */
    public DustParticleOptions(int color, float scale) {
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
