// Stand-in for Minecraft's ClientboundStopSoundPacket: asks a client to stop a sound (sounds are inert).
package net.minecraft.network.protocol.game;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public record ClientboundStopSoundPacket(Identifier name, SoundSource source) {
}
