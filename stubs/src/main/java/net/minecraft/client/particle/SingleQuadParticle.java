// Stand-in for Minecraft's SingleQuadParticle: a camera-facing quad's size, colour, roll and sprite as plain fields; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Nothing here turns these fields into a drawn quad, unlike Minecraft, where the particle engine
 * renders it.
 */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        this.sprite = sprites.get(age, lifetime);
    }

    protected abstract Layer getLayer();

    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }
}
