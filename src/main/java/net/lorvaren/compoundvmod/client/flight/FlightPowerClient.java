/*
 * Client-side state for the Flight power. It takes in server flight packets, predicts the local
 * player's flight, and drives camera roll, field of view, the stamina meter fade, a wind sound
 * loop and takeoff and landing effects. A packet for the local player sets stamina and the
 * exhausted flag, and a packet for anyone else records flags per entity id. The end-of-tick
 * handler advances a local clock, smooths each camera and HUD value into a current/previous pair
 * that the render getters blend by partial tick, and refreshes remote speed estimates. Pilot
 * steers predicted flight through LocalTraversal, Fatigue takes over the fall after a mid-air
 * exhaustion, and clear resets it all.
 */
package net.lorvaren.compoundvmod.client.flight;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.traversal.LocalPilot;
import net.lorvaren.compoundvmod.client.traversal.LocalTraversal;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.FlightStatePayload;
import net.lorvaren.compoundvmod.power.flight.FlightStamina;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.lorvaren.compoundvmod.traversal.FreeFlight;
import net.lorvaren.compoundvmod.traversal.FreeFlightProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class FlightPowerClient {
    public static final FreeFlightProfile PROFILE = FreeFlightProfile.FLIGHT;

    /** Fraction of the outside traversal impulse added to the predicted flight velocity. */
    private static final double IMPULSE_SHARE = 0.6;
    /** Ticks after touching the ground within which engaging flight counts as a launch. */
    private static final int LAUNCH_GRACE = 8;
    /** Upward lift given to a launch from the ground. */
    private static final double LAUNCH_LIFT = 0.62;

    public static final Pilot PILOT = new Pilot();
    public static final Fatigue FATIGUE = new Fatigue();
    /**
     * Fatigue caps its fall at DESCENT_SPEED blocks per tick and aims for DESCENT_GLIDE
     * horizontally while forward is held.
     */
    private static final double DESCENT_SPEED = 0.28;
    private static final double DESCENT_GLIDE = 0.34;

    /**
     * Per-entity state for other players, keyed by entity id; entries go when a packet has flags
     * 0, after 60 ticks without a packet, or when the entity is no longer in the level.
     */
    private static final Map<Integer, Remote> REMOTE = new HashMap<>();
    private static ClientLevel level;

    /**
     * Mirrors the server's values; 300 is what clear restores until the first packet arrives.
     */
    private static float stamina = 300f;
    private static float maxStamina = 300f;
    private static boolean exhausted;
    /** Exhausted mid-air, so heading down until something ends the spell and the body lands. */
    private static boolean descending;
    /**
     * Counts unpaused client ticks. It drives the launch grace window, remote staleness and the
     * buffet phase, and clear does not reset it.
     */
    private static long clock;
    /**
     * Starts far in the past so that engaging flight before the player has ever touched ground is
     * not a launch: with clock at 0, 0 - (-100) = 100 exceeds the 8-tick grace.
     */
    private static long groundedAt = -100L;
    private static boolean wasFlying;
    /**
     * Each value below has a previous-tick copy (the O suffix) so render code can blend between
     * ticks.
     */
    private static float speed;
    private static float speedO;
    private static float roll;
    private static float rollO;
    private static float fov;
    private static float fovO;
    private static float hud;
    private static float hudO;
    private static float buffet;
    private static float buffetO;
    /**
     * The most negative recent vertical speed while flying, decaying toward zero; it sets the
     * strength of the landing effect.
     */
    private static double peakFall;
    private static WindLoop wind;

    private FlightPowerClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                FlightStatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(payload))
        );
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(FlightPowerClient::tick);
        FlightHud.register();
        FlightVfx.register();
    }

    private static void accept(FlightStatePayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Runs first so that a packet arriving in a new level wipes the old level's state before
        // it is used.
        checkLevel(client);
        if (client.player != null && payload.entityId() == client.player.getId()) {
            stamina = payload.stamina();
            // Keeps the divisor used by the HUD fraction at 1 or more.
            maxStamina = Math.max(1f, payload.maxStamina());
            // descending starts only on the change into exhaustion while airborne; a repeated
            // exhausted packet, or one arriving on the ground, does not start it.
            if (payload.exhausted() && !exhausted && !client.player.onGround()) {
                descending = true;
            }
            exhausted = payload.exhausted();
            return;
        }
        // Flags 0 means that player has stopped, so the entry is dropped and flying returns false
        // for them.
        if (payload.flags() == 0) {
            REMOTE.remove(payload.entityId());
            return;
        }

        Remote previous = REMOTE.get(payload.entityId());
        // The last position and the smoothed speed carry over so the speed estimate is not reset;
        // received is stamped with the current clock for the 60-tick staleness check.
        REMOTE.put(payload.entityId(), new Remote(
                payload.flags(),
                clock,
                previous == null ? null : previous.last(),
                previous == null ? 0f : previous.speed()
        ));
    }

    /**
     * Predicted flight applies only with vanilla flying on and the Flight effect, none of the
     * three other listed effects, and no creative, spectator, riding or elytra state, on a living
     * player.
     */
    public static boolean owns(LocalPlayer player) {
        return player.getAbilities().flying
                && player.hasEffect(ModEffects.FLIGHT)
                && !player.hasEffect(ModEffects.HOMELANDER)
                && !player.hasEffect(ModEffects.STORMFRONT)
                && !player.hasEffect(ModEffects.STARLIGHT)
                && !player.isCreative()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isFallFlying()
                && player.isAlive();
    }

    /** True while any player — local predicted, or remote as reported by the server — is airborne. */
    public static boolean flying(Player player) {
        Minecraft client = Minecraft.getInstance();
        if (player == client.player) {
            return PILOT.active();
        }
        Remote remote = REMOTE.get(player.getId());
        // Bit 1 of the server flags marks a remote player as flying.
        return remote != null && (remote.flags() & 1) != 0;
    }

    /** Whether the player is flying faster than the boost threshold. */
    public static boolean boosting(Player player) {
        return flying(player) && speedOf(player) > FlightStamina.BOOST_SPEED;
    }

    /** The player's flight speed in blocks per tick; zero when not flying or unknown. */
    public static float speedOf(Player player) {
        Minecraft client = Minecraft.getInstance();
        if (player == client.player) {
            // Velocity length, in blocks per tick.
            return PILOT.active() ? (float) PILOT.velocity.length() : 0f;
        }
        Remote remote = REMOTE.get(player.getId());
        return remote == null ? 0f : remote.speed();
    }

    /** Whether this player is, or has just been, under flight control. */
    public static boolean poseSubject(Player player) {
        Minecraft client = Minecraft.getInstance();
        // wasFlying keeps the local player a pose subject until the next tick sees that flight has
        // ended.
        return player == client.player
                ? PILOT.active() || wasFlying
                : REMOTE.containsKey(player.getId());
    }

    public static float stamina() {
        return stamina;
    }

    public static float maxStamina() {
        return maxStamina;
    }

    public static boolean exhausted() {
        return exhausted;
    }

    private static void checkLevel(Minecraft client) {
        // Reference comparison, so any new ClientLevel, such as after a dimension change or
        // rejoin, clears all state.
        if (level != client.level) {
            clear();
            level = client.level;
        }
    }

    private static void tick(Minecraft client) {
        checkLevel(client);
        LocalPlayer player = client.player;
        if (player == null || client.level == null) {
            return;
        }
        // While paused the clock stops, so the grace and staleness windows do not run out.
        if (client.isPaused()) {
            return;
        }
        clock++;

        // Ground, liquid or a mount ends the exhausted descent, which in turn ends Fatigue's
        // ownership.
        if (player.onGround() || player.isInWater() || player.isInLava() || player.isPassenger()) {
            descending = false;
        }
        if (player.onGround()) {
            groundedAt = clock;
        }

        boolean flying = PILOT.active();

        // Smoothed local flight speed for the camera and sound effects.
        speedO = speed;
        // Moves 30% of the way toward the current speed each tick; from 0 toward 1.0 it reads 0.3,
        // 0.51, 0.657.
        speed += ((flying ? (float) PILOT.velocity.length() : 0f) - speed) * 0.3f;

        // Landing: dust and sound scaled by the steepest recent fall.
        if (!flying && wasFlying) {
            // The landing effect plays only when flight ends on the ground after a fall steeper
            // than 0.35 blocks per tick.
            if (player.onGround() && peakFall < -0.35) {
                land(player, -peakFall);
            }
            peakFall = 0.0;
        }
        if (flying) {
            // Keeps the lowest vertical speed but shrinks it by 20% each tick, so -1.0 becomes
            // -0.8, then -0.64, unless a steeper fall replaces it; old dives fade out.
            peakFall = Math.min(peakFall * 0.8, player.getDeltaMovement().y);
        }
        wasFlying = flying;

        ClientPresentationConfig config = ClientPresentationConfig.get();
        rollO = roll;
        fovO = fov;
        // The fraction of burst speed; squared below, so half burst speed gives a quarter of the
        // full effect.
        float progress = flying
                ? Math.clamp(speed / (float) PROFILE.burstSpeed(), 0f, 1f)
                : 0f;
        // Aims at -0.06 times the pilot's bank, scaled by the motion setting, and moves 20% of the
        // way there each tick.
        roll += ((flying ? -PILOT.bank() * 0.06f : 0f) * config.motionScale() - roll) * 0.2f;
        // At full burst speed and motion scale 1 the target is 0.11, a field of view multiplier of
        // 1.11, approached at 18% per tick.
        fov += (0.11f * progress * progress * config.motionScale() - fov) * 0.18f;

        // Buffet shaking the roll: irregular, strongest at full burst speed.
        buffetO = buffet;
        // Two sines at 1.9 and 0.73 radians per tick blend into an irregular shake, with amplitude
        // up to 0.008 × progress² × motion scale.
        buffet = flying
                ? progress * progress * 0.008f * config.motionScale()
                * (float) (Math.sin(clock * 1.9) * 0.6 + Math.sin(clock * 0.73 + 1.3) * 0.4)
                : 0f;

        // The meter shows only with the Flight effect and something to report.
        hudO = hud;
        boolean showHud = player.hasEffect(ModEffects.FLIGHT)
                && !player.hasEffect(ModEffects.HOMELANDER)
                && (flying || exhausted || stamina < maxStamina - 0.5f);
        // Fades in at 35% per tick and out at 12%, so the meter appears quickly and lingers.
        hud += ((showHud ? 1f : 0f) - hud) * (showHud ? 0.35f : 0.12f);

        // A new wind loop starts only when none is playing; WindLoop stops itself once it has
        // faded out.
        if (flying && speed > 0.2f && (wind == null || wind.isStopped())) {
            wind = new WindLoop();
            client.getSoundManager().play(wind);
        }

        // Estimate remote speed from the position change between ticks.
        REMOTE.replaceAll((id, remote) -> {
            Entity entity = client.level.getEntity(id);
            if (entity instanceof Player other) {
                Vec3 position = other.position();
                // On the first tick after a new entry there is no last position, so the reading is
                // 0; the 4-block cap keeps a teleport from spiking the estimate.
                float measured = remote.last() == null
                        ? 0f
                        : (float) Math.min(4.0, position.distanceTo(remote.last()));
                // The estimate moves 40% of the way toward the measured distance each tick.
                return new Remote(remote.flags(), remote.received(), position,
                        remote.speed() + (measured - remote.speed()) * 0.4f);
            }
            return remote;
        });
        // 60 ticks is about three seconds at 20 ticks per second.
        REMOTE.entrySet().removeIf(entry ->
                clock - entry.getValue().received() > 60
                        || client.level.getEntity(entry.getKey()) == null);
    }

    /** Lean added to the roll channel: turn banking plus the buffet underneath it. */
    public static float roll(float partialTick) {
        // Roll and buffet are blended between ticks separately and then added.
        return rollO + (roll - rollO) * partialTick + buffetO
                + (buffet - buffetO) * partialTick;
    }

    /** A multiplier on the field of view. */
    public static float fovMultiplier(float partialTick) {
        // fov holds an offset from 1, so a zero offset leaves the field of view unchanged.
        return 1f + fovO + (fov - fovO) * partialTick;
    }

    static float hud(float partialTick) {
        return hudO + (hud - hudO) * partialTick;
    }

    /** Smoothed local flight speed. */
    static float speed(float partialTick) {
        return speedO + (speed - speedO) * partialTick;
    }

    /**
     * Used on disconnect and on level change; the pilot's bank and the wind loop are left as they
     * are.
     */
    public static void clear() {
        REMOTE.clear();
        maxStamina = 300f;
        stamina = 300f;
        exhausted = false;
        descending = false;
        wasFlying = false;
        buffetO = 0f;
        buffet = 0f;
        hudO = 0f;
        hud = 0f;
        fovO = 0f;
        fov = 0f;
        rollO = 0f;
        roll = 0f;
        speedO = 0f;
        speed = 0f;
        peakFall = 0.0;
        PILOT.velocity = Vec3.ZERO;
        PILOT.brakingDescent = false;
        PILOT.boostHeld = false;
        FlightVfx.clear();
    }

    /**
     * Plays the takeoff sound at the player, sends 14 poof particles outward from a 0.5-block ring
     * at 0.14 per tick, then fires a 0.7 burst effect.
     */
    private static void takeoff(LocalPlayer player) {
        Minecraft client = Minecraft.getInstance();
        client.getSoundManager().play(new SimpleSoundInstance(
                ModSounds.HOMELANDER_TAKEOFF,
                SoundSource.PLAYERS,
                0.55f,
                1.18f,
                SoundInstance.createUnseededRandom(),
                player.getX(),
                player.getY(),
                player.getZ()
        ));
        for (int i = 0; i < 14; i++) {
            double angle = i * Math.PI * 2.0 / 14.0;
            client.level.addParticle(
                    ParticleTypes.POOF,
                    player.getX() + Math.cos(angle) * 0.5,
                    player.getY() + 0.05,
                    player.getZ() + Math.sin(angle) * 0.5,
                    Math.cos(angle) * 0.14,
                    0.02,
                    Math.sin(angle) * 0.14
            );
        }
        FlightVfx.burst(player, 0.7f);
    }

    /** Impact dust ring on ground contact; strength follows how fast the fall was. */
    private static void land(LocalPlayer player, double impact) {
        Minecraft client = Minecraft.getInstance();
        // An impact of 0.9 per tick or more is full strength. At the 0.35 threshold, strength is
        // about 0.39, giving 12 particles, volume about 0.42 and pitch about 1.12.
        float strength = (float) Math.min(1.0, impact / 0.9);
        client.getSoundManager().play(new SimpleSoundInstance(
                ModSounds.HOMELANDER_LANDING,
                SoundSource.PLAYERS,
                0.25f + 0.45f * strength,
                1.2f - 0.2f * strength,
                SoundInstance.createUnseededRandom(),
                player.getX(),
                player.getY(),
                player.getZ()
        ));
        int count = 8 + Math.round(10 * strength);
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2.0 / count;
            client.level.addParticle(
                    ParticleTypes.POOF,
                    player.getX() + Math.cos(angle) * 0.4,
                    player.getY() + 0.05,
                    player.getZ() + Math.sin(angle) * 0.4,
                    Math.cos(angle) * 0.10 * (0.6 + strength),
                    0.0,
                    Math.sin(angle) * 0.10 * (0.6 + strength)
            );
        }
    }

    /**
     * Local flight controller. It keeps its own predicted velocity between ticks instead of
     * reading the entity's motion, and feeds each step through LocalTraversal.move.
     */
    public static final class Pilot implements LocalPilot {
        private Vec3 velocity = Vec3.ZERO;
        private float bank;
        private boolean boostHeld;
        private boolean brakingDescent;

        private Pilot() {
        }

        @Override
        public boolean owns(LocalPlayer player) {
            return FlightPowerClient.owns(player);
        }

        @Override
        public void engage(LocalPlayer player) {
            // Counts as a launch when the ground was touched within the last 8 ticks of the clock.
            boolean launch = clock - groundedAt <= LAUNCH_GRACE;
            // A launch adds upward lift through FreeFlight.takeoff, while engaging in mid-air
            // keeps half of the current motion.
            velocity = launch
                    ? FreeFlight.takeoff(player.getDeltaMovement(), LAUNCH_LIFT)
                    : player.getDeltaMovement().scale(0.5);
            player.setDeltaMovement(velocity);
            bank = 0f;
            brakingDescent = false;
            if (launch) {
                FlightPowerClient.takeoff(player);
            }
        }

        @Override
        public void travel(LocalPlayer player, Vec3 serverImpulse) {
            Input keys = player.input.keyPresses;
            // +1 for jump, -1 for sneak, and 0 for both or neither.
            int vertical = (keys.jump() ? 1 : 0) - (keys.shift() ? 1 : 0);

            // Takes the vertical-key share (flying speed × 3 per key direction) out of the
            // impulse, and only the rest counts as an outside push.
            Vec3 outside = serverImpulse.subtract(
                    0.0,
                    vertical * player.getAbilities().getFlyingSpeed() * 3.0,
                    0.0
            );
            // 0.0025 is 0.05 squared, so pushes under 0.05 blocks per tick are ignored.
            if (outside.lengthSqr() > 0.0025000000000000005) {
                velocity = velocity.add(outside.scale(IMPULSE_SHARE));
            }

            Vec2 move = player.input.getMoveVector();
            Minecraft client = Minecraft.getInstance();
            boolean sprint = client.options.keySprint.isDown();
            // The brake-dive latches when the back key is held while moving along the look
            // direction (dot product over 0.05).
            boolean brakeDive = client.options.keyDown.isDown()
                    && velocity.dot(FreeFlight.look(player.getYRot(), player.getXRot())) > 0.05;
            if (brakeDive) {
                brakingDescent = true;
            }
            // Forward or sideways input, or jump, cancels the latch, as does ground or liquid.
            boolean steeringOut = move.y > 0.1f || Math.abs(move.x) > 0.1f || vertical > 0;
            if (player.onGround() || player.isInWater() || player.isInLava() || steeringOut) {
                brakingDescent = false;
            }
            if (brakingDescent) {
                boostHeld = false;
                // The braked velocity is stepped through LocalTraversal.move and the result is
                // kept, so collisions carry into the next tick; the normal step is skipped.
                velocity = LocalTraversal.move(
                        player,
                        FreeFlight.brakeDescent(PROFILE, velocity)
                );
                if (player.onGround()) {
                    brakingDescent = false;
                }
                return;
            }
            // Boost needs this pilot to be the active traversal, the sprint key and forward input.
            boolean boost = LocalTraversal.active() == this && sprint && move.y > 0.1f;

            // Burst effects fire only on the tick boost is first pressed, and only above 80% of
            // cruise flight speed.
            if (boost && !boostHeld && velocity.length() > PROFILE.flightSpeed() * 0.8) {
                FlightVfx.burst(player, 1.0f);
                Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                        ModSounds.HOMELANDER_BURST,
                        SoundSource.PLAYERS,
                        0.35f,
                        1.35f,
                        SoundInstance.createUnseededRandom(),
                        player.getX(),
                        player.getY(),
                        player.getZ()
                ));
            }
            boostHeld = boost;
            // The sideways input is negated before it is passed to FreeFlight.
            FreeFlight.Input input = new FreeFlight.Input(move.y, -move.x, vertical, boost);
            Vec3 previous = velocity;
            velocity = LocalTraversal.move(player, FreeFlight.step(
                    PROFILE,
                    velocity,
                    input,
                    player.getYRot(),
                    player.getXRot()
            ));

            // The bank target comes from the change between the old and new velocity, and bank
            // moves 25% of the way toward it each tick.
            float target = (float) FreeFlight.bank(previous, velocity, PROFILE.flightSpeed());
            bank += (target - bank) * 0.25f;
        }

        @Override
        public void release(LocalPlayer player) {
            velocity = Vec3.ZERO;
            bank = 0f;
            boostHeld = false;
            brakingDescent = false;
        }

        @Override
        public float bank() {
            return bank;
        }

        @Override
        public float speedFraction() {
            // Capped at 1 once speed reaches burst speed.
            return (float) Math.min(1.0, velocity.length() / PROFILE.burstSpeed());
        }

        boolean active() {
            return LocalTraversal.flying(this);
        }
    }

    /**
     * Steers an exhausted player's fall after flight ends in mid-air, and owns the player only
     * while descending is set and vanilla flying is off.
     */
    public static final class Fatigue implements LocalPilot {
        private Fatigue() {
        }

        @Override
        public boolean owns(LocalPlayer player) {
            return descending
                    && !player.onGround()
                    && !player.getAbilities().flying
                    && player.hasEffect(ModEffects.FLIGHT)
                    && !player.isInWater()
                    && !player.isInLava()
                    && !player.isPassenger()
                    && !player.isFallFlying()
                    && !player.isSpectator()
                    && player.isAlive();
        }

        @Override
        public void travel(LocalPlayer player, Vec3 serverImpulse) {
            Vec3 velocity = player.getDeltaMovement();
            Vec2 move = player.input.getMoveVector();

            Vec3 wish = move.y > 0.1f
                    ? FreeFlight.look(player.getYRot(), 0f).scale(DESCENT_GLIDE)
                    : Vec3.ZERO;
            // Horizontal speed moves 8% per tick toward the wish; without forward input the wish
            // is zero, so drift dies away.
            double x = velocity.x + (wish.x - velocity.x) * 0.08;
            double z = velocity.z + (wish.z - velocity.z) * 0.08;
            // While rising, 0.08 is taken off and the result is scaled by 0.98. While falling,
            // speed grows by 0.04 per tick up to -0.28, so from 0 it hits the cap after 7 ticks.
            double y = velocity.y > 0.0
                    ? (velocity.y - 0.08) * 0.98
                    : Math.max(velocity.y - 0.04, -DESCENT_SPEED);

            LocalTraversal.move(player, new Vec3(x, y, z));
        }
    }

    /**
     * A looping wind sound; being relative with no position set, it stays at the listener.
     */
    private static final class WindLoop extends AbstractTickableSoundInstance {
        WindLoop() {
            super(
                    ModSounds.HOMELANDER_FLIGHT,
                    SoundSource.PLAYERS,
                    SoundInstance.createUnseededRandom()
            );
            this.looping = true;
            this.relative = true;
            // Starts almost silent and fades in through tick.
            this.volume = 0.01f;
        }

        @Override
        public void tick() {
            Minecraft client = Minecraft.getInstance();
            if (client.player == null) {
                stop();
                return;
            }

            float progress = Math.clamp(speed / (float) PROFILE.burstSpeed(), 0f, 1f);
            // While flying, the target runs from 0.04 to 0.64 with progress and the pitch from
            // 0.85 to 1.35; without flight both fall toward their resting values.
            float target = PILOT.active() ? 0.04f + 0.6f * progress : 0f;
            volume += (target - volume) * 0.2f;
            pitch = 0.85f + 0.5f * progress;

            // The loop stops once flight is off and the volume has faded below 0.01, letting tick
            // start a fresh loop next time.
            if (target <= 0f && volume < 0.01f) {
                stop();
            }
        }
    }

    /**
     * flags come from the server, received is the clock at the last packet, last is the position
     * last measured, and speed is the smoothed estimate.
     */
    private record Remote(int flags, long received, Vec3 last, float speed) {
    }
}
