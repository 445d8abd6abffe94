package net.lorvaren.compoundvmod.blood;

import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.lorvaren.compoundvmod.traversal.FlightMotion;
import net.lorvaren.compoundvmod.traversal.FlightProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Flight for the dissolved Sanguine swarm.
 *
 * <p>The swarm's velocity comes from a {@link FlightMotion} steered by the look direction.
 * Each stage has its own blood drain:</p>
 * <ul>
 *   <li>CRUISE: level flight</li>
 *   <li>TURN / SLALOM: banked turns (SLALOM after a bank reversal)</li>
 *   <li>ROLL: sideways spin</li>
 *   <li>BRAKE: holding back</li>
 *   <li>DIVE: a fast downward flight</li>
 *   <li>IMPACT: hitting solid terrain at speed stops the swarm and ends the flight</li>
 * </ul>
 */
public final class SwarmFlight {
    /**
     * Dissolve and reform each last this many ticks; transition() turns the countdown into a 0..1
     * fraction.
     */
    public static final int TRANSITION_TICKS = 6;
    private static final int IMPACT_TICKS = 5;
    private static final double SPOOL_RATE = 0.10D;
    private static final double BRAKE_RATE = 0.34D;
    private static final double BURST_AGILITY = 0.42D;

    private static final double CRUISE_AGILITY = 0.085D;
    private static final double BANK_GAIN = 2.6D;
    /** Below this speed a blocked swarm is slowed down instead of striking. */
    private static final double IMPACT_SPEED = 0.42D;
    /** How far behind the strike point the player is moved, to clear the struck face. */
    private static final double IMPACT_BACKOFF = 0.65D;
    private static final double CRUISE_DRAIN = 0.05D;
    private static final double ROLL_DRAIN = 0.075D;
    private static final double HARD_DRAIN = 0.125D;

    public enum Mode { DISSOLVE, CRUISE, TURN, ROLL, BRAKE, DIVE, SLALOM, IMPACT, REFORM }

    private final FlightMotion motion;

    private Mode mode = Mode.DISSOLVE;
    private int transition = TRANSITION_TICKS;
    private boolean reforming;
    private int impact;
    private Vec3 velocity;
    private Vec3 heading;
    private double throttle;
    private double bank;
    private double roll;
    private double drainBank;
    private Vec3 lastSafePosition;

    // Slalom: a bank reversal keeps the swarm in SLALOM mode for a short window.
    private double lastBankSign;
    private int slalom;

    /**
     * Throttle starts at the initial speed, capped at 1.
     */
    public SwarmFlight(Vec3 initialVelocity, Vec3 initialHeading) {
        this.velocity = initialVelocity;
        this.motion = new FlightMotion(initialVelocity);
        // A zero-length heading falls back to +Z, so heading is never a zero vector.
        this.heading = normalOr(initialHeading, new Vec3(0.0, 0.0, 1.0));
        this.throttle = Math.min(1.0D, initialVelocity.length());
    }

    public Mode mode() { return this.mode; }

    public Vec3 velocity() { return this.velocity; }

    public double bank() { return this.bank; }

    public double roll() { return this.roll; }

    /**
     * Gives how far the swarm is formed as a 0..1 fraction. DISSOLVE rises toward 1 as the
     * countdown falls (after 3 of 6 ticks, 1 - 3/6 = 0.5). REFORM falls toward 0. Every other mode
     * is fully dissolved at 1.
     */
    public double transition() {
        if (this.mode == Mode.DISSOLVE) { return 1.0D - this.transition / (double) TRANSITION_TICKS; }
        if (this.mode == Mode.REFORM) { return this.transition / (double) TRANSITION_TICKS; }
        return 1.0D;
    }

    /**
     * Flight ends once the impact countdown runs out, or once a reform countdown reaches zero.
     */
    public boolean finished() {
        return (this.mode == Mode.IMPACT && this.impact <= 0) || (this.reforming && this.transition <= 0);
    }

    /** True on the single tick the swarm struck. */
    public boolean struck() { return this.mode == Mode.IMPACT && this.impact == IMPACT_TICKS; }

    /**
     * Ignored while already reforming or after a strike, so neither countdown restarts.
     */
    public void beginReform() {
        if (this.reforming || this.mode == Mode.IMPACT) { return; }
        this.reforming = true;
        this.transition = TRANSITION_TICKS;
        this.mode = Mode.REFORM;
    }

    /** Advance flight physics one tick. Returns the blood drain for this tick. */
    public int tick(ServerPlayer player, double maxSpeed) {
        // While struck, the swarm stays pinned with zero velocity and costs no blood until the
        // countdown expires.
        if (this.mode == Mode.IMPACT) {
            this.impact--;
            this.velocity = Vec3.ZERO;
            player.setDeltaMovement(Vec3.ZERO);
            return 0;
        }
        // The countdown drives both dissolve and reform. mode stays DISSOLVE/REFORM until it
        // reaches zero.
        if (this.transition > 0) {
            this.transition--;
            this.mode = this.reforming ? Mode.REFORM : Mode.DISSOLVE;
        }
        if (this.reforming) {
            // Reforming bleeds off speed geometrically: after 6 ticks about 0.62^6 ≈ 0.057 of the
            // speed is left. It is free.
            this.velocity = this.velocity.scale(0.62D);
            return 0;
        }

        Vec3 look = normalOr(player.getLookAngle(), this.heading);
        double speed = this.velocity.length();
        // Speed as a share of maxSpeed, clamped to 0..1; a non-positive max gives 0. For example,
        // 0.6 / 1.2 gives 0.5.
        double fraction = maxSpeed <= 0.0D ? 0.0D : Mth.clamp(speed / maxSpeed, 0.0D, 1.0D);
        // Backward input brakes. Strafe input rolls only when not braking, so the two never
        // combine.
        boolean braking = player.zza < -0.1F;
        boolean rolling = Math.abs(player.xxa) > 0.5F && !braking;

        this.velocity = this.motion.tick(look, FlightProfile.SANGUINE, maxSpeed, true, player.isSprinting(), braking);
        // Heading is kept from the last meaningful velocity, so a near-stop does not lose the
        // direction used for backoff.
        if (this.velocity.lengthSqr() > 1.0E-4D) { this.heading = this.velocity.normalize(); }
        this.bank = this.motion.bank();

        // Each rolling tick adds 0.35 to 0.55 rad, depending on speed, and wraps at a full turn.
        if (rolling) { this.roll = (this.roll + 0.35D + 0.2D * fraction) % (Math.PI * 2.0D); }

        trackSlalom();
        ConduitTraversal.publishSwarm(player, this.motion);

        // The flight mode is picked only after the dissolve countdown ends.
        if (this.transition <= 0 && !this.reforming) {
            this.mode = resolveMode(rolling, braking, look, fraction);
        }
        return drain();
    }

    /** Moves the swarm; strikes on hard collisions. */
    public void move(ServerPlayer player) {
        // Once struck, the swarm no longer moves the player.
        if (this.mode == Mode.IMPACT) { return; }
        Vec3 start = player.position();
        // Only a position where the player's box is collision-free is remembered for
        // restoreCollisionPosition.
        if (player.level().noCollision(player, player.getBoundingBox())) { this.lastSafePosition = start; }
        Vec3 target = start.add(this.velocity);
        boolean soft = pathIsSoft(player, this.velocity);
        // Physics is turned off only when the whole swept path is foliage, which lets the swarm
        // pass through leaves and similar blocks.
        player.noPhysics = soft;
        player.setDeltaMovement(this.velocity);
        player.hurtMarked = true;
        player.resetFallDistance();

        // Solid contact below IMPACT_SPEED only slows the swarm: velocity drops to 25%, in the
        // player's movement and in the motion model, and throttle to 35%. At IMPACT_SPEED or
        // faster it strikes.
        if (!soft && (player.horizontalCollision || player.verticalCollision)) {
            if (this.velocity.length() < IMPACT_SPEED) {
                this.velocity = this.velocity.scale(0.25D);
                this.motion.velocity(this.velocity);
                player.setDeltaMovement(this.velocity);
                this.throttle *= 0.35D;
                return;
            }
            strike(player);
            return;
        }
    }

    /**
     * Ends the flight. Impact mode, zero throttle and zero velocity all hold until finished().
     */
    private void strike(ServerPlayer player) {
        this.mode = Mode.IMPACT;
        this.impact = IMPACT_TICKS;
        this.throttle = 0.0D;
        // Move back from the struck face if that spot is free.
        Vec3 back = this.heading.scale(IMPACT_BACKOFF);
        // The player backs off along the heading only if the shifted box is free; otherwise they
        // stay at the strike point.
        if (player.level().noCollision(player, player.getBoundingBox().move(back.scale(-1.0D)))) {
            player.setPos(player.getX() - back.x, player.getY() - back.y, player.getZ() - back.z);
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        this.velocity = Vec3.ZERO;
    }

    /**
     * Priority order: brake, roll, dive, slalom, turn, cruise. A dive needs a steep downward look
     * (y < -0.55) and more than 60% of max speed.
     */
    private Mode resolveMode(boolean rolling, boolean braking, Vec3 look, double fraction) {
        if (braking) { return Mode.BRAKE; }
        if (rolling) { return Mode.ROLL; }
        if (look.y < -0.55D && fraction > 0.6D) { return Mode.DIVE; }
        if (this.slalom > 0) { return Mode.SLALOM; }
        if (Math.abs(this.bank) > 0.35D) { return Mode.TURN; }
        return Mode.CRUISE;
    }

    /**
     * Only banks steeper than 0.4 count. The last sign survives level flight, so left, then level,
     * then right still counts as a reversal. Each reversal restarts a 12-tick window.
     */
    private void trackSlalom() {
        if (this.slalom > 0) { this.slalom--; }
        double sign = Math.abs(this.bank) > 0.4D ? Math.signum(this.bank) : 0.0D;
        if (sign != 0.0D && this.lastBankSign != 0.0D && sign != this.lastBankSign) {
            this.slalom = 12; // a bank reversal starts the slalom window
        }
        if (sign != 0.0D) { this.lastBankSign = sign; }
    }

    /**
     * Fractional rates build up across ticks, and only whole points are returned. For example,
     * CRUISE at 0.05 costs 1 blood every 20 ticks, and DIVE at 0.125 costs 1 every 8.
     */
    private int drain() {
        double rate = switch (this.mode) {
            case DISSOLVE, IMPACT, REFORM -> 0.0D;
            case CRUISE -> CRUISE_DRAIN;
            case TURN, ROLL -> ROLL_DRAIN;
            case BRAKE -> 0.025D;
            case DIVE -> HARD_DRAIN;
            case SLALOM -> 0.075D;
        };
        this.drainBank += rate;
        int spend = (int) this.drainBank;
        this.drainBank -= spend;
        return spend;
    }

    /** True if the swept path touches only foliage/shrubbery, which is passed through. */
    private static boolean pathIsSoft(ServerPlayer player, Vec3 step) {
        Level level = player.level();
        // Shrinking the box keeps flush faces from counting the neighbouring block.
        AABB swept = player.getBoundingBox().expandTowards(step).deflate(1.0E-5D);
        boolean touchedAny = false;
        for (BlockPos cursor : BlockPos.betweenClosed(
                Mth.floor(swept.minX), Mth.floor(swept.minY), Mth.floor(swept.minZ),
                Mth.floor(swept.maxX), Mth.floor(swept.maxY), Mth.floor(swept.maxZ))) {
            BlockState state = level.getBlockState(cursor);
            // Blocks with no collision shape are skipped. Any other block that is not foliage
            // makes the path hard.
            if (state.isAir() || state.getCollisionShape(level, cursor).isEmpty()) { continue; }
            if (!isFoliage(state)) { return false; }
            touchedAny = true;
        }
        // A path that touches nothing is not soft, so normal physics stays on in open air.
        return touchedAny;
    }

    /**
     * Moves the player back to the last free position only while they are inside a collision and
     * one is known.
     */
    public void restoreCollisionPosition(ServerPlayer player) {
        if (this.lastSafePosition == null || player.level().noCollision(player, player.getBoundingBox())) { return; }
        player.setPos(this.lastSafePosition.x, this.lastSafePosition.y, this.lastSafePosition.z);
        player.hurtMarked = true;
    }

    private static boolean isFoliage(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE)
                || state.is(net.minecraft.world.level.block.Blocks.COBWEB)
                || state.is(net.minecraft.world.level.block.Blocks.VINE)
                || state.is(net.minecraft.world.level.block.Blocks.GLOW_LICHEN)
                || state.is(net.minecraft.world.level.block.Blocks.SNOW);
    }

    /**
     * Moves value toward target by at most rate and never overshoots.
     */
    private static double approach(double value, double target, double rate) {
        return value < target ? Math.min(target, value + rate) : Math.max(target, value - rate);
    }

    private static Vec3 normalOr(Vec3 value, Vec3 fallback) {
        // Near-zero vectors use the fallback instead of being normalized.
        return value.lengthSqr() < 1.0E-6D ? fallback : value.normalize();
    }
}
