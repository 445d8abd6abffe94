package net.lorvaren.compoundvmod.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A glowing spark that drifts up from the smoke, flickers and burns down to nothing. Its colour
 * comes from the sprite, so the regular, hero and infamous embers differ only in their textures.
 */
public class ConduitEmberParticle extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final float startSize;
    private final float flickerPhase;

    protected ConduitEmberParticle(
            final ClientLevel level,
            final double x,
            final double y,
            final double z,
            final double xSpeed,
            final double ySpeed,
            final double zSpeed,
            final SpriteSet sprites,
            final float scale,
            final int baseLifetime
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
        this.sprites = sprites;
        // Up to half as long again as the base, so a burst does not die out in one tick.
        this.lifetime = baseLifetime + this.random.nextInt(Math.max(1, baseLifetime / 2));
        // Size is 0.05 to 0.09 times the scale, so the hand ember at 0.55 spans about 0.028 to
        // 0.050.
        this.startSize = scale * (0.05f + this.random.nextFloat() * 0.04f);
        this.quadSize = this.startSize;
        // Friction keeps 90% of the velocity each tick, so the spawn push dies away and the upward
        // drift takes over.
        this.friction = 0.90f;
        // Negative gravity: embers are carried upward by the heat instead of falling.
        this.gravity = -0.02f;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        // A random phase keeps embers from one burst from flickering in step.
        this.flickerPhase = this.random.nextFloat() * (float) Math.PI * 2.0f;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0f;
        // oRoll matches roll so the first frame does not interpolate in from zero.
        this.oRoll = this.roll;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // A small random shove each tick makes the path wander like a rising spark.
        this.xd += (this.random.nextFloat() - 0.5f) * 0.004f;
        this.zd += (this.random.nextFloat() - 0.5f) * 0.004f;
        super.tick();
        // super.tick removes the particle once it reaches its lifetime, and a removed spark gets
        // no further update.
        if (!this.isAlive()) return;

        final float life = (float) this.age / this.lifetime;
        // The spark shrinks as it burns, keeping a fifth of its size at the very end.
        this.quadSize = this.startSize * (1.0f - 0.8f * life);
        // Full brightness for the first 60% of life, then a linear fade; the flicker dips the
        // alpha by up to 35% on top of that.
        final float fade = life < 0.6f ? 1.0f : 1.0f - (life - 0.6f) / 0.4f;
        final float flicker = 0.825f + 0.175f * (float) Math.sin(this.age * 1.7f + this.flickerPhase);
        // For example, at life 0.8 the fade is 0.5, so alpha moves between about 0.33 and 0.5.
        this.alpha = Math.max(0.0f, fade) * flicker;
        this.setSpriteFromAge(this.sprites);
    }

    public Layer getLayer() {
        // Translucent so that the fade and flicker in alpha show.
        return Layer.TRANSLUCENT;
    }

    /** The regular ember, also used for the hero and infamous variants. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public ConduitEmberParticle createParticle(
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
            return new ConduitEmberParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, 1.0f, 16);
        }
    }

    /** Hand embers: smaller and shorter lived, since they spawn right next to the camera. */
    public static class SmallProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SmallProvider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public ConduitEmberParticle createParticle(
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
            return new ConduitEmberParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, 0.55f, 10);
        }
    }
}
