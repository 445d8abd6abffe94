// Stand-in for Minecraft's SoundEvent: a sound id; inert.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Holds only the id, unlike Minecraft's record, which also carries an optional fixed range.
 */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
