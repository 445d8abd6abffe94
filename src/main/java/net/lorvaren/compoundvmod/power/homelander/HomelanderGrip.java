package net.lorvaren.compoundvmod.power.homelander;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Grip state per logical side plus shared posture math. */
public final class HomelanderGrip {
    // Grips keyed by holder entity id, kept apart for the client and the server.
    public static final Map<Integer, Grip> SERVER = new HashMap<>(), CLIENT = new HashMap<>();

    public static final int ENTER_TICKS = 4;
    public static final double SHOULDER_HEIGHT = 1.38, SHOULDER_SIDE = 0.34, ARM_LENGTH = 0.68;
    public static final float WINDUP_RAISE = 28F, BASE_RAISE = 26F, RAISE_FOLLOW = .55F, MIN_RAISE = 4F, MAX_RAISE = 62F;

    public static final class Grip {
        public final int holderId, targetId;
        public long start;
        public Vec3 startLocal;
        public double lift, pull = 1;

        public Grip(int holderId, int targetId, long start, Vec3 startLocal) {
            this.holderId = holderId;
            this.targetId = targetId;
            this.start = start;
            this.startLocal = startLocal;
        }
    }

    public static Map<Integer, Grip> side(Level level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    private HomelanderGrip() {
    }

    public static Grip of(Entity holder, Entity target) {
        // Only one grip per holder; returns null when that holder grips some other entity.
        var grip = side(holder.level()).get(holder.getId());
        return grip != null && grip.targetId == target.getId() ? grip : null;
    }

    public static boolean held(Entity target) {
        // Linear scan over every grip on this side.
        for (var grip : side(target.level()).values()) if (grip.targetId == target.getId()) return true;
        return false;
    }

    public static float raise(float pitch) {
        return raise(pitch, 0);
    }

    /** Arm elevation follows the look pitch and rises further with windup. */
    public static float raise(float pitch, float windup) {
        // The sum is clamped to MIN_RAISE..MAX_RAISE (4..62 degrees). Example:
        // pitch 0, no windup gives 26; pitch -40 gives 26 + 22 = 48.
        return Math.clamp(BASE_RAISE - pitch * RAISE_FOLLOW + WINDUP_RAISE * windup, MIN_RAISE, MAX_RAISE);
    }

    public static double gripHeight(double targetHeight) {
        // Short targets are held at mid-height, taller ones near the top.
        return targetHeight < 1 ? targetHeight * .5 : targetHeight * .84;
    }

    // Pushes the target's center forward from the hand by about half its width.
    public static double inset(double targetWidth) {
        // Example: width 0.6 gives 0.18. Widths at or below 0.24 give no inset.
        return Math.max(0, targetWidth * .5 - .12);
    }

    public static Vec3 direction(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public static Vec3 right(float yaw) {
        double y = Math.toRadians(yaw);
        return new Vec3(-Math.cos(y), 0, -Math.sin(y));
    }

    /** Form with no arm windup. */
    public static Vec3 hold(Vec3 feet, float yaw, float pitch, float scale, double holder, double target, double height, double lift, double pull) {
        return hold(feet, yaw, pitch, 0, scale, holder, target, height, lift, pull);
    }

    /** Hand position at the end of the arm reaching from the right shoulder. */
    public static Vec3 hand(Vec3 feet, float yaw, float pitch, float windup, float scale, double pull) {
        Vec3 shoulder = feet.add(0, SHOULDER_HEIGHT * scale, 0).add(right(yaw).scale(SHOULDER_SIDE * scale));
        return shoulder.add(direction(yaw, raise(pitch, windup)).scale(ARM_LENGTH * scale * pull));
    }

    /** Target feet for the current look pitch, hanging from the hand at the grip height. */
    public static Vec3 hold(Vec3 feet, float yaw, float pitch, float windup, float scale, double holder, double target, double height, double lift, double pull) {
        Vec3 point = hand(feet, yaw, pitch, windup, scale, pull);
        Vec3 result = point.add(direction(yaw, 0).scale(inset(target)))
                .subtract(0, gripHeight(height) - lift, 0);
        // Push the target out horizontally just far enough that it does not
        // overlap the holder.
        double required = (holder + target) * .5 + .06;
        Vec3 planar = new Vec3(result.x - feet.x, 0, result.z - feet.z);
        double distance = planar.length();
        if (distance < required) {
            // When the target sits directly above the holder's feet there is no horizontal
            // direction, so it is pushed straight ahead along the yaw.
            Vec3 away = distance < .0001 ? direction(yaw, 0) : planar.scale(1 / distance);
            result = result.add(away.scale(required - distance));
        }
        return result;
    }

    public static Vec3 toLocal(Vec3 feet, float yaw, Vec3 point) {
        Vec3 delta = point.subtract(feet);
        Vec3 right = right(yaw), forward = direction(yaw, 0);
        // Inverse of fromLocal: x is along the holder's right, y is vertical, z is straight ahead
        // at yaw.
        return new Vec3(delta.dot(right), delta.y, delta.dot(forward));
    }

    public static Vec3 fromLocal(Vec3 feet, float yaw, Vec3 local) {
        return feet.add(right(yaw).scale(local.x)).add(0, local.y, 0).add(direction(yaw, 0).scale(local.z));
    }

    public static double enter(long tick, long start, float partial) {
        // Cubic ease-out over ENTER_TICKS: t is clamped to 0..1, so after four ticks the result is
        // 1, and a start in the future gives 0.
        double t = Math.clamp((tick - start + partial) / ENTER_TICKS, 0, 1);
        double inverse = 1 - t;
        return 1 - inverse * inverse * inverse;
    }

    public static Vec3 place(Grip grip, Vec3 feet, float yaw, float pitch, float windup, float scale, double holder, double target, double height, long tick, float partial) {
        Vec3 ideal = hold(feet, yaw, pitch, windup, scale, holder, target, height, grip.lift, grip.pull);
        double amount = enter(tick, grip.start, partial);
        // Without a recorded start point the target snaps to the ideal spot; otherwise it slides
        // from where it was gripped, in holder-relative space, so it follows the holder's turning.
        return amount >= 1 || grip.startLocal == null ? ideal : fromLocal(feet, yaw, grip.startLocal).lerp(ideal, amount);
    }

    /** Tries lift and arm pull pairs in order until the target's box is clear of blocks. */
    public static void fit(Level level, Entity target, Grip grip, Vec3 feet, float yaw, float pitch, float windup, float scale, double holder) {
        double width = target.getBbWidth(), height = target.getBbHeight();
        // Ordered from the preferred pose (no lift, full arm) to ever shorter reaches; the first
        // box clear of blocks wins. If none fits, lift and pull keep their previous values.
        double[][] candidates = {{0, 1}, {.25, 1}, {.5, 1}, {0, .8}, {.25, .8}, {0, .62}, {.35, .62}, {0, .45}};
        for (double[] candidate : candidates) {
            Vec3 p = hold(feet, yaw, pitch, windup, scale, holder, width, height, candidate[0], candidate[1]);
            AABB box = new AABB(p.x - width * .5, p.y, p.z - width * .5, p.x + width * .5, p.y + height, p.z + width * .5);
            if (level.noBlockCollision(target, box)) {
                grip.lift = candidate[0];
                grip.pull = candidate[1];
                return;
            }
        }
    }

    public static float facing(float holderYaw) {
        // Turns the target to face the holder.
        return holderYaw + 180F;
    }

    public static float bodyYaw(Entity holder) {
        return holder instanceof LivingEntity living ? living.yBodyRot : holder.getYRot();
    }
}
