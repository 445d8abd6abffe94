// Stand-in for Minecraft's SoundEngine: inert (the mod only targets it with an @Inject mixin, which is not applied).
package net.minecraft.client.sounds;

public class SoundEngine {
}
