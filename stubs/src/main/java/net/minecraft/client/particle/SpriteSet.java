// Stand-in for Minecraft's SpriteSet: the sprites of an animated particle (the stand-in has no atlas).
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite first();
}
