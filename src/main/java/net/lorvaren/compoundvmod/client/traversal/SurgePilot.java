package net.lorvaren.compoundvmod.client.traversal;

import net.lorvaren.compoundvmod.client.CompoundvModClient;
import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.SkillTreeClientState;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.traversal.FlightMotion;
import net.lorvaren.compoundvmod.traversal.FlightProfile;
import net.lorvaren.compoundvmod.traversal.TraversalMoves;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// The video-mode surge: while granted and the key is held, the body flies along the look
// direction with the VIDEO flight profile.
public final class SurgePilot implements LocalPilot {
    public static final SurgePilot INSTANCE = new SurgePilot();

    // Share of an outside impulse that joins the flight motion.
    private static final double IMPULSE_SHARE = 0.6;

    private FlightMotion motion;
    /**
     * -1 means no ended surge is remembered. A real serial is stored only while the grant is still
     * on.
     */
    private int endedSerial = -1;

    private SurgePilot() {
    }

    @Override
    public boolean owns(LocalPlayer player) {
        boolean granted = ConduitVideoClientState.videoMode() && ConduitVideoClientState.surging();
        if (!granted) {
            // No surge granted: forget the ended one so the next surge can engage.
            endedSerial = -1;
            return false;
        }
        // This surge already ended locally; wait for a new one.
        if (ConduitVideoClientState.surgeSerial() == endedSerial) {
            return false;
        }
        return CompoundvModClient.videoSurgeHeld()
                && player.isAlive() && !player.isSpectator()
                && !player.isPassenger() && !player.isInWater()
                && !player.isFallFlying() && !player.getAbilities().flying && !player.isShiftKeyDown()
                && player.hasEffect(ModEffects.CONDUIT);
    }

    @Override
    public void engage(LocalPlayer player) {
        // The launch starts from the player's current velocity, look and footing.
        motion = new FlightMotion(TraversalMoves.surgeLaunch(
                player.getDeltaMovement(), player.getLookAngle(), player.onGround()));
    }

    @Override
    public void travel(LocalPlayer player, Vec3 impulse) {
        // Guards a travel call with no live motion, since release() clears it.
        if (motion == null) {
            engage(player);
        }
        // Outside impulses join the motion at a share; tiny ones are ignored.
        if (impulse.lengthSqr() > 0.05 * 0.05) {
            // For example, an outside push of 0.5 joins the motion as 0.3.
            motion.push(impulse.scale(IMPULSE_SHARE));
        }

        Vec3 look = player.getLookAngle();
        boolean wall = TraversalMoves.wallAhead(player.level(), player, TraversalMoves.flat(look));
        Vec3 aim = TraversalMoves.surgeAim(look, wall);
        // The Signal Boost node raises cruise speed from 1.34 to 1.52.
        double cruise = SkillTreeClientState.hasNode("conduit.signal_boost") ? 1.52 : 1.34;
        // A backward movement input brakes the surge.
        boolean brake = player.input.getMoveVector().y < -0.1F;
        // A vertical collision in the air is passed on to the motion.
        if (player.verticalCollision && !player.onGround()) {
            motion.collide(FlightProfile.VIDEO);
        }

        Vec3 velocity = motion.tick(aim, FlightProfile.VIDEO, cruise, true, player.isSprinting(), brake);
        // On the ground, keep a small upward speed so the body lifts off.
        if (player.onGround() && velocity.y < 0.06) {
            velocity = new Vec3(velocity.x, 0.06, velocity.z);
        }
        // The motion continues from the velocity left after collision, not from the requested one.
        motion.velocity(LocalTraversal.move(player, velocity));
    }

    @Override
    public void release(LocalPlayer player) {
        // The Air Wave node changes the exit when the surge ends in the air.
        boolean airWave = SkillTreeClientState.hasNode("conduit.air_wave") && !player.onGround();
        player.setDeltaMovement(TraversalMoves.surgeExit(player.getDeltaMovement(), airWave));
        // Remember the ended surge so it is not re-engaged while the grant lingers.
        endedSerial = ConduitVideoClientState.surging() ? ConduitVideoClientState.surgeSerial() : -1;
        motion = null;
    }

    @Override
    public float bank() {
        return motion == null ? 0 : (float) motion.bank();
    }

    @Override
    public float speedFraction() {
        return motion == null ? 0
                : (float) Math.min(1, motion.velocity().length() / FlightProfile.VIDEO.boostSpeed());
    }

    public boolean flying() {
        return LocalTraversal.flying(this);
    }
}
