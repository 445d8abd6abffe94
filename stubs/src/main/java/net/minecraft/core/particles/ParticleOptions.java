// Stand-in for Minecraft's ParticleOptions: what a particle spawn names; inert.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
