// Stand-in for Minecraft's SoundInstance: what a sound is and where it plays; nothing is ever heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    SoundSource getSource();

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
