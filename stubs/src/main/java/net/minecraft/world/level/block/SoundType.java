// Stand-in for Minecraft's SoundType: a block's step/break sound group; sounds are inert, so it carries nothing.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType SLIME_BLOCK = new SoundType();
    public static final SoundType DECORATED_POT = new SoundType();
}
