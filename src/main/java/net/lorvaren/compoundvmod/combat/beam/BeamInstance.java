package net.lorvaren.compoundvmod.combat.beam;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side state of one player's beam of one kind. Setters mark it dirty only on changes a
 * viewer would notice; BeamSystem clears the flag when it publishes.
 */
public final class BeamInstance {
    final ServerPlayer owner;
    final BeamProfile profile;
    final int seed;

    BeamPhase phase = BeamPhase.NONE;
    float output;
    float charge;
    int variant;
    int phaseAge;

    /**
     * Game time of the last open(); a beam not reopened within one tick is closed by the
     * publisher.
     */
    long touched;
    /**
     * Starts at Long.MIN_VALUE so the first interval check never holds back the first packet.
     */
    long published = Long.MIN_VALUE;
    boolean dirty = true;

    // Most recent solved trace; skills read it instead of computing their own.
    BeamTrace trace;

    // Byte-quantized values that last marked the beam dirty. A change only marks it dirty again once
    // it moves by eight steps, so a steady beam stays quiet on the wire.
    private int lastOutput = -1;
    private int lastCharge = -1;

    /**
     * Built only by BeamSystem.open, which hands out a fresh seed per binding.
     */
    BeamInstance(ServerPlayer owner, BeamProfile profile, int seed) {
        this.owner = owner;
        this.profile = profile;
        this.seed = seed;
    }

    public ServerPlayer owner() {
        return owner;
    }

    public BeamProfile profile() {
        return profile;
    }

    public BeamPhase phase() {
        return phase;
    }

    public int phaseAge() {
        return phaseAge;
    }

    public float output() {
        return output;
    }

    public float charge() {
        return charge;
    }

    public BeamTrace trace() {
        return trace;
    }

    public int seed() {
        return seed;
    }

    /**
     * Entering a new phase restarts its age at zero; setting the same phase again leaves the age
     * running.
     */
    public BeamInstance phase(BeamPhase next) {
        if (next != phase) {
            phase = next;
            phaseAge = 0;
            dirty = true;
        }
        return this;
    }

    /**
     * Clamped to 0..1 before quantizing. From a lastOutput of -1, any first value is at least
     * eight steps away, so it always marks dirty; 0.50 then 0.52 is 128 to 133, only five steps,
     * and stays quiet.
     */
    public BeamInstance output(float value) {
        output = Math.clamp(value, 0F, 1F);
        int quantized = Math.round(output * 255F);
        if (Math.abs(quantized - lastOutput) >= 8) {
            lastOutput = quantized;
            dirty = true;
        }
        return this;
    }

    public BeamInstance charge(float value) {
        charge = Math.clamp(value, 0F, 1F);
        int quantized = Math.round(charge * 255F);
        if (Math.abs(quantized - lastCharge) >= 8) {
            lastCharge = quantized;
            dirty = true;
        }
        return this;
    }

    /**
     * Any change of variant is sent, however small.
     */
    public BeamInstance variant(int value) {
        if (value != variant) {
            variant = value;
            dirty = true;
        }
        return this;
    }

    public BeamInstance trace(BeamTrace value) {
        // Only a changed hit kind, a changed struck entity or an end point moving more than two
        // blocks is worth a packet; small nudges of the end point are not.
        BeamTrace previous = trace;
        trace = value;
        // A null trace is stored but never marks the beam dirty.
        if (value != null && (previous == null || previous.hit() != value.hit()
                || previous.entity() != value.entity()
                || previous.end().distanceToSqr(value.end()) > 4.0D)) {
            dirty = true;
        }
        return this;
    }
}
