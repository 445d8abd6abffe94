package net.lorvaren.compoundvmod.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A sound ring: a quad that swells quickly from a point and thins out as it spreads, carried a
 * little way along its spawn velocity.
 */
public class SonicWaveParticle extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final float startSize;
    private final float endSize;

    protected SonicWaveParticle(
            final ClientLevel level,
            final double x,
            final double y,
            final double z,
            final double xSpeed,
            final double ySpeed,
            final double zSpeed,
            final SpriteSet sprites
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
        this.sprites = sprites;
        // Lifetime is 10 to 13 ticks: a wave is a short event, not a lingering cloud.
        this.lifetime = 10 + this.random.nextInt(4);
        this.startSize = 0.15f;
        // The ring grows to 1.4 to 1.8, about 9 to 12 times its start size.
        this.endSize = 1.4f + this.random.nextFloat() * 0.4f;
        this.quadSize = this.startSize;
        // Strong friction lets the wave travel a short way and then hang where it spread.
        this.friction = 0.7f;
        // With no gravity, a ring neither sinks nor rises beyond its spawn velocity.
        this.gravity = 0.0f;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        // This matches the tick formula at age 0, so the first frame does not jump.
        this.alpha = 0.8f;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.isAlive()) return;

        final float life = (float) this.age / this.lifetime;
        // Eases out: most of the growth happens in the first ticks, like a pressure front.
        final float spread = 1.0f - (1.0f - life) * (1.0f - life);
        this.quadSize = this.startSize + (this.endSize - this.startSize) * spread;
        // Fades as it spreads, so the wider ring reads as weaker.
        this.alpha = 0.8f * (1.0f - life);
        this.setSpriteFromAge(this.sprites);
    }

    public Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public SonicWaveParticle createParticle(
                final SimpleParticleType type,
                final ClientLevel level,
                final double x,
                final double y,
                final double z,
                final double xSpeed,
                final double ySpeed,
                final double zSpeed,
                final RandomSource random
        ) {
            return new SonicWaveParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
