/*
 * Tracks one body's motion and attack timing per game tick and turns it into an interpolated
 * NeonAnimFrame for each render. tick runs once per game tick and copies each smoothed value into
 * its previous field before easing it toward a target derived from the position delta. frame then
 * lerps between those two snapshots. shot and melee record event ticks that frame turns into
 * envelopes by age. A predicted event opens a window in which the confirming call updates details
 * without restarting the animation.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.client.aim.AimPose;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.neon.NeonMeleeChain;
import net.lorvaren.compoundvmod.neon.NeonMotionLayers;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NeonAnimState {

    /**
     * Ticks a normal shot holds full upper weight; heavy shots add one.
     */
    private static final float SHOT_HOLD = 3f;

    private static final float RAPID_HOLD = 5f;

    /**
     * Ticks over which the envelope falls from 1 to 0 after the hold.
     */
    private static final float SHOT_RELEASE = 5f;

    /**
     * A non-predicted event within this many ticks of a predicted one counts as its confirmation.
     */
    private static final int PREDICTION_WINDOW = 6;

    private Vec3 last;
    private float speed;
    private float vertical;
    private float fall;
    private float heading;
    private float turn;
    private boolean grounded = true;
    private int airTicks;
    private float lean;
    private float leanO;
    private float roll;
    private float rollO;
    private float air;
    private float airO;
    private float tuck;
    private float tuckO;
    private float landing;
    private float landingO;
    private float aim;
    private float aimO;
    private float rush;
    private float rushO;
    private int tick;
    /**
     * -1000 puts unset events far outside every age window, so nothing plays before the first
     * event.
     */
    private int shotTick = -1000;
    private int meleeTick = -1000;
    private int predictedShot = -1000;
    private int predictedMelee = -1000;
    private int hand;
    private boolean heavy;
    private boolean rapid;
    private boolean mirror;
    private boolean back;
    private NeonMeleeChain.Step melee;

    public void tick(Entity body, boolean aiming, NeonMotionLayers.Locomotion locomotion, float bodyYaw) {
        tick++;
        leanO = lean;
        rollO = roll;
        airO = air;
        tuckO = tuck;
        landingO = landing;
        aimO = aim;
        rushO = rush;
        Vec3 position = body.position();
        // last is null on the first call, so the first delta is zero.
        Vec3 moved = last == null ? Vec3.ZERO : position.subtract(last);
        last = position;
        // A move longer than 5 blocks in one tick (squared length 25) is discarded so it cannot
        // spike speed, lean or roll.
        if (moved.lengthSqr() > 25) moved = Vec3.ZERO;

        float horizontal = (float) moved.horizontalDistance();
        // Uses unsmoothed speed: going from rest to 0.2 gives acceleration 0.2 while speed only
        // reaches 0.1.
        float acceleration = horizontal - speed;
        speed += (horizontal - speed) * 0.5f;
        vertical += ((float) moved.y - vertical) * 0.6f;
        // Heading updates only above 0.04 blocks per tick, where atan2 of a tiny delta would swing
        // wildly; otherwise turn decays.
        if (horizontal > 0.04f) {
            float next = (float) Math.atan2(-moved.x, moved.z);
            // The change is wrapped to ±180 degrees, so crossing the ±π seam counts as a small
            // turn.
            turn += (Mth.wrapDegrees((next - heading) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD - turn) * 0.45f;
            heading = next;
        } else turn *= 0.6f;

        boolean ground = body.onGround();
        if (!ground) {
            airTicks++;
            fall = Math.min(fall, (float) moved.y);
        }
        // Needs at least 4 airborne ticks and a steepest per-tick drop below -0.3; a fall of -0.5
        // gives 0.575.
        if (ground && !grounded && airTicks >= 4 && fall < -0.3f)
            landing = Math.max(landing, Math.clamp(-fall * 1.15f, 0.25f, 1f));
        if (ground) {
            airTicks = 0;
            fall = 0f;
        }
        grounded = ground;
        // Decays 26% per tick and snaps to 0 below 0.01.
        landing *= 0.74f;
        if (landing < 0.01f) landing = 0f;

        double yaw = Math.toRadians(bodyYaw);
        // Projects the move onto the body's forward and sideways axes, with bodyYaw in degrees.
        float along = (float) (moved.x * -Math.sin(yaw) + moved.z * Math.cos(yaw));
        float side = (float) (moved.x * -Math.cos(yaw) + moved.z * -Math.sin(yaw));

        boolean surface = locomotion == NeonMotionLayers.Locomotion.RUSH || locomotion == NeonMotionLayers.Locomotion.WALL;
        float leanTarget = surface
            ? Math.clamp(acceleration * 1.2f, -0.12f, 0.18f)
            : Math.clamp(along * 0.3f + acceleration * 1.6f, -0.14f, 0.3f);
        // Zero on walls; elsewhere it fades with low speed, so speed 0.1 scales it by 0.3.
        float rollTarget = locomotion == NeonMotionLayers.Locomotion.WALL ? 0f
            : Math.clamp((turn * 1.8f + side * 0.25f) * Math.min(1f, speed * 3f), -0.3f, 0.3f);
        lean += (leanTarget - lean) * 0.3f;
        roll += (rollTarget - roll) * 0.25f;

        // Needs AIR locomotion and 3 airborne ticks; rises at 0.3 and drops at 0.5 per tick.
        float airTarget = locomotion == NeonMotionLayers.Locomotion.AIR && airTicks >= 3 ? 1f : 0f;
        air += (airTarget - air) * (airTarget > air ? 0.3f : 0.5f);
        // Positive tuck means rising and negative means falling; vertical 0.2 gives the target
        // 0.7.
        tuck += (Math.clamp(vertical * 3.5f, -1f, 1f) - tuck) * 0.35f;
        float aimTarget = aiming ? 1f : 0f;
        // Aim raises fast (0.55) and lowers slowly (0.22).
        aim += (aimTarget - aim) * (aimTarget > aim ? 0.55f : 0.22f);
        float rushTarget = surface ? 1f : 0f;
        rush += (rushTarget - rush) * (rushTarget > rush ? 0.5f : 0.25f);
    }

    /**
     * A predicted call starts the animation at once. The real call inside the window only updates
     * hand and rapid and clears the prediction, so the arm is not restarted and heavy keeps its
     * predicted value.
     */
    public void shot(int palm, boolean heavyShot, boolean rapidShot, boolean predicted) {
        if (!predicted && tick - predictedShot <= PREDICTION_WINDOW) {
            predictedShot = -1000;
            hand = palm;
            rapid = rapidShot;
            return;
        }
        shotTick = tick;
        hand = palm;
        heavy = heavyShot;
        rapid = rapidShot;
        if (predicted) predictedShot = tick;
    }

    /**
     * Same prediction handshake as shot. On confirmation the step is swapped only if it differs
     * and meleeTick is at most one tick old, and meleeTick is not reset.
     */
    public void melee(NeonMeleeChain.Step step, boolean mirrored, boolean predicted) {
        if (!predicted && tick - predictedMelee <= PREDICTION_WINDOW) {
            predictedMelee = -1000;
            if (step != melee && tick - meleeTick <= 1) {
                melee = step;
                mirror = mirrored;
            }
            return;
        }
        meleeTick = tick;
        melee = step;
        mirror = mirrored;
        if (predicted) predictedMelee = tick;
    }

    /**
     * Compares whole ticks and ignores partial.
     */
    public boolean recentlyFired(int ticks) {
        return tick - shotTick <= ticks;
    }

    public boolean grounded() {
        return grounded;
    }

    public float speed() {
        return speed;
    }

    private static float lerp(float partial, float from, float to) {
        return from + (to - from) * partial;
    }

    /**
     * For the first 1.5 ticks this is a back-out curve: 0 at age 0, a peak near 1.05 at t 0.8,
     * then 1. It holds 1 until hold and falls linearly. With hold 3, age 5.5 gives 0.5.
     */
    static float shotEnvelope(float age, float hold) {
        if (age < 0) return 0f;
        if (age < 1.5f) {
            float t = age / 1.5f;
            float c = 1.7f;
            return 1f + (c + 1f) * (float) Math.pow(t - 1f, 3) + c * (float) Math.pow(t - 1f, 2);
        }
        if (age < hold) return 1f;
        return Math.max(0f, 1f - (age - hold) / SHOT_RELEASE);
    }

    /**
     * Rises over 0.8 ticks, then decays as exp(-0.9·(age-0.8)), and is zero past 10. A heavy shot
     * at age 1.8 gives 1.8·e^-0.9 ≈ 0.73.
     */
    static float recoil(float age, boolean heavyShot) {
        if (age < 0 || age > 10) return 0f;
        float rise = Math.min(1f, age / 0.8f);
        return (heavyShot ? 1.8f : 1f) * rise * (float) Math.exp(-Math.max(0f, age - 0.8f) * 0.9f);
    }

    public NeonAnimFrame frame(float partial, Entity body, float bodyRot, Vec3 normal, NeonRunPose.Cycle run) {
        NeonAnimFrame f = new NeonAnimFrame();
        f.normal = normal;
        f.rush = lerp(partial, rushO, rush);
        f.run = run;
        // Run-cycle lean and bob are scaled by rush, so they vanish off RUSH and WALL.
        f.lean = lerp(partial, leanO, lean) + (run == null ? 0f : f.rush * run.lean());
        f.roll = lerp(partial, rollO, roll);
        f.air = lerp(partial, airO, air);
        f.tuck = lerp(partial, tuckO, tuck);
        f.landing = lerp(partial, landingO, landing);
        f.bob = run == null ? 0f : run.bob() * f.rush;

        // Fractional ticks since the last shot.
        float age = tick - shotTick + partial;
        float snap = shotEnvelope(age, rapid ? RAPID_HOLD : heavy ? SHOT_HOLD + 1f : SHOT_HOLD);
        // Takes the larger of held aim and the shot snap, so an unaimed shot still raises the arm
        // briefly.
        f.upper = Math.max(lerp(partial, aimO, aim), snap);
        f.recoil = recoil(age, heavy);
        f.hand = hand;
        f.flow = Math.min(1f, speed / 1.1f);
        // 0 on flat ground and 1 on a vertical surface.
        float wall = (float) Math.clamp(1.0 - normal.y, 0.0, 1.0);
        f.stretch = 1f - 0.1f * f.landing + 0.06f * f.flow * f.air * f.upper;

        // Aim space is computed only when needed; otherwise twist, arm and head fields stay zero,
        // and apply skips the head.
        if (f.upper > 0.01f || wall > 0.01f || Math.abs(f.lean) > 0.02f || Math.abs(f.roll) > 0.02f) {
            Vec3 view = AimPose.direction(body,
                f.hand == 0 ? AimSource.LEFT_PALM.at(body, partial) : AimSource.RIGHT_PALM.at(body, partial), partial);
            Vec3 aimDir = NeonAimSpace.toModel(view, bodyRot, normal, f.lean, f.roll);
            // The previous back value is passed in and the result is stored, so it carries between
            // frames.
            back = NeonAimSpace.back(aimDir, back);
            float yaw = NeonAimSpace.yaw(aimDir);
            // Adds +0.22 for the left hand and -0.22 for the right; the sum is clamped and then
            // scaled by upper.
            float lead = f.hand == 0 ? 0.22f : -0.22f;
            f.twist = Math.clamp(yaw * 0.5f + lead, -0.85f, 0.85f) * f.upper;
            f.armX = NeonAimSpace.armX(aimDir, back) - f.recoil * 0.35f;
            f.armY = NeonAimSpace.armY(aimDir, back);
            f.counter = grounded ? 0.55f : 0.85f;
            f.headX = Math.clamp(NeonAimSpace.headX(aimDir), -1.1f, 1.1f);
            f.headY = Math.clamp(yaw, -1.3f, 1.3f);
            // Lean 0.1 gives head weight 0.3; a wall gives full weight.
            f.headWeight = Math.clamp(Math.max(wall, Math.max(Math.abs(f.lean), Math.abs(f.roll)) * 3f), 0f, 1f);
        }

        if (melee != null) {
            float strikeAge = tick - meleeTick + partial;
            // Progress through the step's duration in ticks; at 1 the strike drops out of the
            // frame.
            float t = strikeAge / melee.duration;
            if (t < 1f) {
                f.melee = melee;
                f.meleeT = t;
                f.mirror = mirror;
                // Fades in over 2/3 tick and out over the last 30%; at t 0.85 the tail factor is
                // 0.5.
                float weight = Math.min(1f, strikeAge * 1.5f) * (t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f);
                // A shot fired after the strike began fades the strike out over 2 ticks.
                if (shotTick > meleeTick) weight *= Math.max(0f, 1f - (tick - shotTick + partial) / 2f);
                f.meleeWeight = weight;
                if (melee == NeonMeleeChain.Step.STRIKE_3)
                    f.lean += 0.25f * weight * (float) Math.sin(Math.PI * Math.min(1.0, t * 1.6));
            }
        }
        return f;
    }
}
