/*
 * Holds Neon combat state in a form saved and loaded through CODEC. Every field is optional, with
 * defaults equal to EMPTY's values, so missing keys decode to the empty state.
 */
package net.lorvaren.compoundvmod.neon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Persistent Focus and Neon combat state. */
public record NeonMemory(boolean active, int energy, long shotReady, long stasisReady,
                         long jumpReady, long drainReady, int heavy, int focus,
                         int finisher, int ultimate, long ultimateReady,
                         int missiles) {
    /**
     * Focus starts full at 100 while every other counter and cooldown starts at zero.
     */
    public static final NeonMemory EMPTY = new NeonMemory(false, 0, 0L, 0L, 0L, 0L, 0, 100, 0, 0, 0L, 0);

    /**
     * intRange rejects out-of-range values at decode rather than clamping them, so heavy, ultimate
     * and missiles must stay within 0 to 100, and energy, focus and finisher within 0 to 10,000.
     */
    public static final Codec<NeonMemory> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("active", false).forGetter(NeonMemory::active),
            Codec.intRange(0, 10_000).optionalFieldOf("energy", 0).forGetter(NeonMemory::energy),
            Codec.LONG.optionalFieldOf("shot_ready", 0L).forGetter(NeonMemory::shotReady),
            Codec.LONG.optionalFieldOf("stasis_ready", 0L).forGetter(NeonMemory::stasisReady),
            Codec.LONG.optionalFieldOf("jump_ready", 0L).forGetter(NeonMemory::jumpReady),
            Codec.LONG.optionalFieldOf("drain_ready", 0L).forGetter(NeonMemory::drainReady),
            Codec.intRange(0, 100).optionalFieldOf("heavy", 0).forGetter(NeonMemory::heavy),
            Codec.intRange(0, 10_000).optionalFieldOf("focus", 100).forGetter(NeonMemory::focus),
            Codec.intRange(0, 10_000).optionalFieldOf("finisher", 0).forGetter(NeonMemory::finisher),
            Codec.intRange(0, 100).optionalFieldOf("ultimate", 0).forGetter(NeonMemory::ultimate),
            Codec.LONG.optionalFieldOf("ultimate_ready", 0L).forGetter(NeonMemory::ultimateReady),
            Codec.intRange(0, 100).optionalFieldOf("missiles", 0).forGetter(NeonMemory::missiles)
    ).apply(i, NeonMemory::new));

    public static void register() {
        // Registration is delegated entirely to NeonAttachments.
        NeonAttachments.register();
    }
}
