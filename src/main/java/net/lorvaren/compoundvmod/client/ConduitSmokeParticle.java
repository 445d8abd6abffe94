/*
 * A translucent smoke particle that grows, swirls and rises while fading in and then out. The
 * constructor randomises lifetime, size, a dark bluish-grey shade, opacity, swirl and buoyancy
 * once. Each tick adds swirl and lift to velocity before the base movement, then recomputes size,
 * alpha and sprite from age. Provider creates one particle per spawn, all sharing its sprite set.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public class ConduitSmokeParticle extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final double swirlPhase;
    private final double swirlRate;
    private final double swirlRadius;
    private final float baseAlpha;
    private final float startSize;
    private final float endSize;
    private final float buoyancy;

    protected ConduitSmokeParticle(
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
        // Lifetime ranges from 24 to 41 ticks.
        this.lifetime = 24 + this.random.nextInt(18);
        this.startSize = 0.22f + this.random.nextFloat() * 0.16f;
        // The final size is 1.65 to 2.3 times the starting size.
        this.endSize = this.startSize * (1.65f + this.random.nextFloat() * 0.65f);
        this.quadSize = this.startSize;
        this.friction = 0.93f;
        this.gravity = 0.0f;
        final float shade = 0.05f + this.random.nextFloat() * 0.10f;
        this.rCol = shade;
        this.gCol = shade;
        // Blue sits slightly above red and green; the shade is at most 0.15, so the cap is never
        // reached.
        this.bCol = Math.min(1.0f, shade * 1.1f);
        this.baseAlpha = 0.56f + this.random.nextFloat() * 0.16f;
        // Alpha starts at zero so the particle fades in, rising toward baseAlpha in tick.
        this.alpha = 0.0f;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.swirlPhase = this.random.nextDouble() * Math.PI * 2.0D;
        // The sign picks the swirl direction, with a magnitude of 0.12 to 0.23 radians per tick.
        this.swirlRate = (this.random.nextBoolean() ? 1.0D : -1.0D) * (0.12D + this.random.nextDouble() * 0.11D);
        this.swirlRadius = 0.006D + this.random.nextDouble() * 0.010D;
        this.buoyancy = 0.0008f + this.random.nextFloat() * 0.0014f;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0f;
        this.oRoll = this.roll;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // Because the phase grows with age, the added push rotates in the horizontal plane, and
        // friction of 0.93 keeps the resulting spiral bounded.
        final double phase = this.swirlPhase + this.age * this.swirlRate;
        this.xd += Math.cos(phase) * this.swirlRadius;
        this.zd += Math.sin(phase) * this.swirlRadius;
        this.yd += this.buoyancy;
        this.oRoll = this.roll;
        this.roll += (float) (this.swirlRate * 0.6D);
        // The base tick moves and ages the particle and may remove it, so the fade work is skipped
        // once it is dead.
        super.tick();
        if (!this.isAlive()) return;

        final float life = (float) this.age / this.lifetime;
        // Square-root easing grows the particle fast early and slower later; at half its life it
        // has covered about 71% of the growth.
        this.quadSize = this.startSize + (this.endSize - this.startSize) * (float) Math.sqrt(life);
        // Fades in over the first 16% of life, then falls linearly to zero. With lifetime 25, age
        // 2 gives life 0.08 and fade 0.5, while age 20 gives life 0.8 and fade about 0.24.
        final float fade = life < 0.16f ? life / 0.16f : 1.0f - ((life - 0.16f) / 0.84f);
        this.alpha = this.baseAlpha * Math.max(0.0f, fade);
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
        public ConduitSmokeParticle createParticle(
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
            return new ConduitSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
