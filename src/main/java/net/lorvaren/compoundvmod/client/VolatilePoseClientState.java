/*
 * Keeps per-entity dough-form data keyed by entity id: which entities are in the form, their
 * growth and squash timers, and a rolling state built up from their horizontal movement. update
 * adds or drops an entity, and clientTick counts every squash timer down. Each sampleRoll call
 * compares the entity's new position with the last one stored, advancing its roll angle and
 * heading. clearRoll and clearAll discard state, so the next sample starts again from zero.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VolatilePoseClientState {
    private static final Set<Integer> DOUGH_FORMS = new HashSet<>();
    private static final Map<Integer, RollState> ROLL_STATES = new HashMap<>();
    private static final Map<Integer, VisualState> VISUAL_STATES = new HashMap<>();

    private VolatilePoseClientState() {
    }

    /**
     * Deactivation removes the form and visual data but leaves the roll state, which only
     * clearRoll or clearAll removes.
     */
    public static void update(int entityId, boolean active, float growth, int squashTicks) {
        if (active) {
            DOUGH_FORMS.add(entityId);
            VisualState visual = VISUAL_STATES.computeIfAbsent(entityId, ignored -> new VisualState());
            visual.growth = Math.max(0.0f, Math.min(0.8f, growth));
            visual.squashTicks = Math.max(visual.squashTicks, Math.max(0, squashTicks));
        } else {
            DOUGH_FORMS.remove(entityId);
            VISUAL_STATES.remove(entityId);
        }
    }

    public static void clientTick() {
        for (VisualState visual : VISUAL_STATES.values()) {
            if (visual.squashTicks > 0) visual.squashTicks--;
        }
    }

    public static boolean active(int entityId) {
        return DOUGH_FORMS.contains(entityId);
    }

    public static float growth(int entityId) {
        VisualState state = VISUAL_STATES.get(entityId);
        return state == null ? 0.0f : state.growth;
    }

    public static int squashTicks(int entityId) {
        VisualState state = VISUAL_STATES.get(entityId);
        return state == null ? 0 : state.squashTicks;
    }

    /**
     * The first call only records the position and returns zero angle and yaw.
     */
    public static RollFrame sampleRoll(int entityId, double x, double z) {
        RollState state = ROLL_STATES.get(entityId);
        if (state == null) {
            state = new RollState(x, z, 0.0f, 0.0f);
            ROLL_STATES.put(entityId, state);
            return new RollFrame(0.0f, 0.0f);
        }
        double dx = x - state.lastX;
        double dz = z - state.lastZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Moves under 0.0005 or of 4 blocks or more leave angle and yaw unchanged, though the
        // position is still updated. The factor 114.59 is 360 / π, turning distance into degrees
        // of roll for a radius of 0.5: moving 0.1 blocks adds about 11.5°.
        if (distance > 0.0005 && distance < 4.0) {
            state.angle = (state.angle + (float) (distance * 114.59156)) % 360.0f;
            // A step of +z gives yaw 0, and a step of +x gives -90.
            state.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        state.lastX = x;
        state.lastZ = z;
        return new RollFrame(state.angle, state.yaw);
    }

    public static void clearRoll(int entityId) {
        ROLL_STATES.remove(entityId);
    }

    public static void clearAll() {
        DOUGH_FORMS.clear();
        ROLL_STATES.clear();
        VISUAL_STATES.clear();
    }

    public record RollFrame(float angle, float yaw) {
    }

    private static final class RollState {
        private double lastX;
        private double lastZ;
        private float angle;
        private float yaw;

        private RollState(double lastX, double lastZ, float angle, float yaw) {
            this.lastX = lastX;
            this.lastZ = lastZ;
            this.angle = angle;
            this.yaw = yaw;
        }
    }

    private static final class VisualState {
        private float growth;
        private int squashTicks;
    }
}
