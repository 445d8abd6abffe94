package net.lorvaren.compoundvmod.client.homelander;

import net.lorvaren.compoundvmod.client.HomelanderClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.homelander.HomelanderFlightModel;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.lorvaren.compoundvmod.traversal.FreeFlight;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of Homelander flight: keeps the persistent flight velocity and
 * applies it to the local player through {@link #travel}, plus the takeoff,
 * wind and ground-dust cues. The flight kinematics themselves live in
 * {@link HomelanderFlightModel}.
 *
 * <p>It only handles flight it owns ({@link #owns}); any other flight is left
 * to vanilla.
 */
public final class HomelanderFlightController {

    // =========================================================================
    // Tuning
    // =========================================================================

    /**
     * Share of an outside push (knockback, teleport, collision) that {@link #travel}
     * adopts into {@link #velocity} when the player's motion no longer matches what
     * was applied last tick.
     */
    private static final double IMPULSE_SHARE = 0.35;

    // =========================================================================
    // Persistent state (cleared on reset, never serialized)
    // =========================================================================

    /**
     * The flight velocity advanced each tick by {@link HomelanderFlightModel} and
     * written onto the player's {@code deltaMovement}.
     */
    private static Vec3 velocity = Vec3.ZERO;

    /** The velocity we last stamped, to detect re-entry and outside pushes. */
    private static Vec3 applied = Vec3.ZERO;

    /** Whether we flew last tick — re-entry starts fresh and may get a takeoff burst. */
    private static boolean wasFlying;

    /** The grounded state seen at the last client tick — decides whether entering
     *  flight is a launch from the ground (takeoff burst) or a mid-air start. */
    private static boolean groundedBefore = true;

    /**
     * Airbrake latched by pressing back while still moving along the look
     * direction; it stays on until we land, enter water or lava, get crushed, or
     * steer again.
     */
    private static boolean brakingDescent;

    /** Smoothed speed (blocks/tick) this tick and last, for wind/FOV (partial-lerped). */
    private static float speed;
    private static float speedO;

    /** The looping wind sound, restarted only once the previous one has stopped. */
    private static WindLoop wind;

    private HomelanderFlightController() {}

    // =========================================================================
    // State machine
    // =========================================================================

    /**
     * Whether this controller owns the player's flight right now: flying through
     * abilities with the Homelander effect, not riding anything, not a spectator and
     * not elytra-gliding.
     */
    public static boolean owns(LocalPlayer player) {
        return player.getAbilities().flying
                && player.hasEffect(ModEffects.HOMELANDER)
                && !player.isPassenger()
                && !player.isSpectator()
                && !player.isFallFlying();
    }

    // =========================================================================
    // Travel — drives movement on set velocities (runs every flying tick)
    // =========================================================================

    /**
     * Drive one tick of our own flight: advance the persistent {@link #velocity}
     * and apply it directly through the collision resolver instead of vanilla's
     * flying movement.
     */
    public static void travel(LocalPlayer player) {
        // Entry is detected by wasFlying being false; it is set true just below, so this block
        // runs only on the first owned tick after tick() or reset() cleared it.
        if (!wasFlying) {
            // Entering flight: from the ground the model turns what we carry into a
            // launch, mid-air we keep half of it.
            velocity = groundedBefore
                    ? HomelanderFlightModel.takeoff(player.getDeltaMovement())
                    : player.getDeltaMovement().scale(0.5);
            // Seeding applied with the entry velocity keeps the impulse check below from reading
            // the takeoff change itself as an outside push.
            applied  = velocity;
            // Launch sound and dust ring only when leaving the ground.
            if (groundedBefore) takeoff(player);
        }
        wasFlying = true;

        Input keys = player.input.keyPresses;
        // +1 for jump, -1 for sneak, 0 when both or neither are held.
        int vertical = (keys.jump() ? 1 : 0) - (keys.shift() ? 1 : 0);

        // Anything else changing our velocity (a knockback, /tp, a wall graze) shows
        // up as a mismatch between what we applied last tick and what the player now
        // carries; adopt a share of it.
        Vec3 expected = applied.add(0, vertical * player.getAbilities().getFlyingSpeed() * 3.0, 0);
        Vec3 delta    = player.getDeltaMovement().subtract(expected);
        // Deviations under 0.05 blocks/tick (squared 0.0025) are ignored. Larger ones add 35%,
        // e.g. a 1.0 knockback adds 0.35 to velocity.
        if (delta.lengthSqr() > 0.05 * 0.05) velocity = velocity.add(delta.scale(IMPULSE_SHARE));

        Minecraft client = Minecraft.getInstance();
        boolean boost      = client.options.keySprint.isDown();
        Vec2    sticksVec2 = player.input.getMoveVector();

        // Pressing back while still moving along the look direction latches the airbrake.
        boolean armBrake = client.options.keyDown.isDown()
                && velocity.dot(HomelanderFlightModel.look(player.getYRot(), player.getXRot())) > 0.05;
        if (armBrake) brakingDescent = true;

        // During a head crush all flight controls are ignored.
        boolean crushing = HomelanderClientState.headCrushing();
        // Any steering input cancels a latched brake and hands control back.
        boolean wantsControl = sticksVec2.y > 0.1f || Math.abs(sticksVec2.x) > 0.1f || vertical > 0;
        // This runs after the latch, so on the ground, in water or lava, or during a crush, the
        // brake cannot stay on even while back is held.
        if (player.onGround() || player.isInWater() || player.isInLava() || crushing || wantsControl)
            brakingDescent = false;

        if (brakingDescent) {
            // Airbrake: decelerate the descent.
            velocity = FreeFlight.brakeDescent(HomelanderFlightModel.PROFILE, velocity);
        } else {
            // While crushing the input is zeroed.
            HomelanderFlightModel.Input in = crushing
                    ? new HomelanderFlightModel.Input(0, 0, 0, false)
                    : new HomelanderFlightModel.Input(
                        sticksVec2.y, -sticksVec2.x, vertical, boost);
            velocity = HomelanderFlightModel.step(velocity, in, player.getYRot(), player.getXRot());
        }

        // Move through the collision resolver and adopt what actually survived, so a
        // blocked axis is dropped from the velocity.
        player.setDeltaMovement(velocity);
        // move() resolves collisions and leaves the surviving motion in deltaMovement, which is
        // read back below. Swapping these two calls would apply an unclipped velocity.
        player.move(MoverType.SELF, velocity);

        velocity = player.getDeltaMovement();
        applied  = velocity;
        // move() can land the player, so the brake is checked again after moving, not only before.
        if (player.onGround()) brakingDescent = false;
        player.resetFallDistance();   // no fall damage while in control
    }

    // =========================================================================
    // Client tick — flight exit, speed envelope, wind and dust
    // =========================================================================

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        // speedO is saved before the null check, so the lerp in speed(partial) still has a
        // previous sample on the tick that resets.
        speedO = speed;
        if (player == null) { reset(); return; }

        boolean flying = owns(player);
        if (!flying) {
            // We left flight: leave no stale momentum and disarm the airbrake.
            if (wasFlying) { velocity = Vec3.ZERO; applied = Vec3.ZERO; }
            brakingDescent = false;
            wasFlying = false;
        }
        // Track grounded before the next travel can lift us off, so entering flight
        // knows whether this is a launch (takeoff burst) or a mid-air start.
        groundedBefore = player.onGround();

        // Wind/FOV envelope from the smoothed speed (zeroed when not flying).
        float target = flying ? (float) velocity.length() : 0f;
        // This is an exponential ease that closes 30% of the gap each tick. From 0 toward 1.0 it
        // gives 0.3, then 0.51, then 0.657.
        speed += (target - speed) * 0.3f;

        // Start the wind loop once we move fast enough; it fades and stops itself.
        if (flying && speed > 0.25f) {
            // Only one loop plays at a time. A new one starts only when there is none yet or the
            // previous one has stopped itself after fading out.
            if (wind == null || wind.isStopped()) {
                wind = new WindLoop();
                mc.getSoundManager().play(wind);
            }
        }

        // Hovering: draw a little ground dust from what's under us.
        if (flying && speed < 0.05f && velocity.lengthSqr() < 1.0e-4) downdraft(player);
    }

    // =========================================================================
    // Dash — redirect the carried velocity through the model
    // =========================================================================

    /**
     * Dash along the held movement direction, or along the look direction when no
     * movement key is held, via {@link HomelanderFlightModel#dash}. Sets both
     * {@link #velocity} and {@link #applied} and the player's motion.
     *
     * @return the dash direction, or {@code null} if we don't own flight
     */
    public static Vec3 dash(LocalPlayer player) {
        // A null return tells the caller no dash happened. Velocity and the player's motion are
        // left untouched.
        if (!owns(player)) return null;
        Vec2 sticksVec2 = player.input.getMoveVector();
        HomelanderFlightModel.Input  in  =
                new HomelanderFlightModel.Input(sticksVec2.y, -sticksVec2.x, 0, false);
        // Idle input falls back to the look direction, since a zero wish vector cannot be
        // normalized into a direction.
        Vec3 dir = in.idle()
                ? HomelanderFlightModel.look(player.getYRot(), player.getXRot())
                : HomelanderFlightModel.wish(in, player.getYRot(), player.getXRot()).normalize();
        velocity = HomelanderFlightModel.dash(velocity, dir);
        // Setting applied together with velocity keeps the next travel from treating the dash as
        // an outside push.
        applied  = velocity;
        player.setDeltaMovement(velocity);
        return dir;
    }

    // =========================================================================
    // Queries
    // =========================================================================

    /** Partial-lerped flight speed (blocks/tick), for wind/FOV. */
    public static float speed(float partial) {
        return speedO + (speed - speedO) * partial;
    }

    /**
     * The speed-scaled FOV multiplier: grows with the square of the speed fraction
     * (capped at 3.2 blocks/tick) and is scaled by the motion setting. 1.0 when the
     * smoothed speed is zero.
     */
    public static float fovMultiplier(float partial) {
        // At 1.6 blocks/tick t is 0.5, so the multiplier is 1 + 0.13 × 0.25 × motionScale, about
        // 1.0325 at scale 1.
        float t = Math.clamp(speed(partial) / 3.2f, 0f, 1f);
        ClientPresentationConfig cfg = ClientPresentationConfig.get();
        return 1f + 0.13f * t * t * cfg.motionScale();
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /** Drop all persistent flight state. */
    public static void reset() {
        velocity = Vec3.ZERO;
        applied  = Vec3.ZERO;
        wasFlying = false;
        brakingDescent = false;
        speedO   = 0f;
        // groundedBefore is not reset; the next tick() overwrites it before any travel can read
        // it.
        speed    = 0f;
        // `wind` stops itself once the player is gone or no longer flying.
    }

    // =========================================================================
    // Cues — launch burst, wind loop, ground dust
    // =========================================================================

    /** The launch sound + ground puff ring, at the takeoff instant. */
    private static void takeoff(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(new SimpleSoundInstance(
                ModSounds.HOMELANDER_TAKEOFF, SoundSource.PLAYERS,
                0.90f, 0.80f, SoundInstance.createUnseededRandom(),
                player.getX(), player.getY(), player.getZ()));

        // A ring of dust at the feet, pushed outward.
        for (int i = 0; i < 16; i++) {
            // Sixteen steps of π/8 cover one full circle evenly, with a radius of 0.6 and an
            // outward speed of 0.18.
            double a = i * Math.PI / 8.0;
            mc.level.addParticle(ParticleTypes.POOF,
                    player.getX() + Math.cos(a) * 0.6, player.getY() + 0.05, player.getZ() + Math.sin(a) * 0.6,
                    Math.cos(a) * 0.18, 0.01, Math.sin(a) * 0.18);
        }
    }

    /** Every fifth tick, puff dust on the ground below, spreading wider with altitude. */
    private static void downdraft(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        // The puff is throttled to every fifth tick of the player's own tickCount.
        if (player.tickCount % 5 != 0) return;
        BlockHitResult hit = mc.level.clip(new ClipContext(
                player.position(), player.position().add(0, -3.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // If nothing solid is found within 3.5 blocks below, there is no dust. Fluids are ignored,
        // so no puffs appear on water.
        if (hit.getType() != HitResult.Type.BLOCK) return;
        Vec3 at = hit.getLocation();
        double h = player.position().y - at.y;
        double a = player.getRandom().nextDouble() * Math.PI * 2;
        // The ring radius grows with height: 0.4 at ground level and 1.45 at 3.5 blocks up.
        double r = 0.4 + 0.3 * h;
        mc.level.addParticle(ParticleTypes.POOF,
                at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r,
                Math.cos(a) * 0.03, 0.0, Math.sin(a) * 0.03);
    }

    // =========================================================================
    // Looping wind sound
    // =========================================================================

    /**
     * A looping wind sound whose volume and pitch follow the flight speed. It eases
     * toward its target volume, and once we no longer own flight it fades out and
     * stops.
     */
    private static final class WindLoop extends AbstractTickableSoundInstance {
        WindLoop() {
            super(ModSounds.HOMELANDER_FLIGHT, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.looping = true;
            // A relative sound plays at the listener, so the wind does not pan or fall off with
            // position.
            this.relative = true;
            this.volume = 0.01f;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // With no player left, the sound stops at once rather than fading.
            if (mc.player == null) { stop(); return; }
            float t      = Math.clamp(speed / 3.2f, 0f, 1f);
            // While flight is owned the volume stays at least 0.05, so the loop does not stop
            // while hovering. At speed 3.2 or more it reaches 0.8, with a pitch of 1.25.
            float target = owns(mc.player) ? 0.05f + 0.75f * t : 0f;
            volume += (target - volume) * 0.2f; // eased, not snapped
            pitch   = 0.70f + 0.55f * t;
            // This stops only after losing flight and fading below 0.01. At a 20% ease per tick,
            // from 0.8 that takes about 20 ticks.
            if (target <= 0f && volume < 0.01f) stop();
        }
    }
}
