// Stand-in for Minecraft's ParticleType: a kind of particle; inert.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * overrideLimiter is dropped; Minecraft keeps it.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
