/*
 * Keeps one traversal session per player UUID on the server, filled from two sides: client input
 * packets stored by the network receiver, and flight motion that power handlers publish each tick
 * through fly, publishMotion or publishSwarm. At the end of every server tick, tick checks each
 * session against the player's eligibility, level, player object and power mask. It then clears
 * stale input and motion and, on every third game tick, sends mode, branch, bank and acceleration
 * to the player and to viewers within 96 blocks. clear removes a session and tells those viewers
 * the player is back to NONE; death, level change, disconnect and server stop all call it.
 */
package net.lorvaren.compoundvmod.traversal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.neon.NeonPowerHandler;
import net.lorvaren.compoundvmod.network.TraversalInputPayload;
import net.lorvaren.compoundvmod.network.TraversalStatePayload;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server-side traversal sessions: client input, published flight motion and state sync to nearby viewers. */
public final class ConduitTraversal {
    public static final int NONE = 0;
    public static final int VIDEO = 2, SWARM = 3, LIGHT_SPEED = 4;
    public static final int SMOKE_BRANCH = 0, VIDEO_BRANCH = 1, SANGUINE_BRANCH = 2, NEON_BRANCH = 3;
    public static final int HEAVY_RELEASE = 14;
    /**
     * Sessions are keyed by UUID, but each one also remembers the exact player object and level,
     * so a respawned or moved player gets a fresh session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private ConduitTraversal() {}

    public static void register() {
        NeonPowerHandler.register();
        ServerPlayNetworking.registerGlobalReceiver(TraversalInputPayload.TYPE, (payload, context) -> {
            // Input from players who cannot traverse is dropped before any session is made, so
            // packets alone never open a session for them.
            if (!eligible(context.player())) return;
            Session s = session(context.player());
            s.input = payload;
            // The game-time stamp marks freshness: input and tick treat input older than 10 ticks
            // as zero.
            s.inputTick = context.player().level().getGameTime();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) tick(p);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer p) clear(p);
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((p, origin, destination) -> clear(p));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.getPlayer()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) clear(p);
            SESSIONS.clear();
        });
    }

    /**
     * Failing any of these checks during tick clears the session.
     */
    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isPassenger()
            && !PowerSuppressionHandler.isSuppressed(p)
            && (p.hasEffect(ModEffects.CONDUIT) || BloodPathHandler.hasBloodPath(p));
    }

    private static Session session(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        // A session bound to an older player object, as after respawn, or to another level is
        // cleared first, which sends the NONE state to viewers, and is then replaced.
        if (s != null && (s.player != p || s.level != p.level())) {
            clear(s.player);
            s = null;
        }
        if (s == null) SESSIONS.put(p.getUUID(), s = new Session(p));
        return s;
    }

    public static boolean neon(ServerPlayer p) { return NeonPowerHandler.isActive(p); }
    public static boolean airborne(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        return (s != null && s.mode != NONE) || neon(p);
    }
    public static void leaveNeon(ServerPlayer p) { NeonPowerHandler.deactivate(p); }

    public static TraversalInputPayload input(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        // Input counts only while it arrived within the last 10 game ticks; otherwise an all-zero
        // payload is returned, so a client that stops sending stops steering.
        return s != null && p.level().getGameTime() - s.inputTick <= 10 ? s.input
            : new TraversalInputPayload(0, 0, 0);
    }
    public static void publishMotion(ServerPlayer p, int mode, float bank, float acceleration) {
        Session s = session(p);
        s.mode = mode;
        // Clearing motion makes sync report the bank and acceleration given here rather than
        // values from a FlightMotion.
        s.motion = null;
        s.bank = bank;
        s.acceleration = acceleration;
        s.motionTick = p.level().getGameTime();
    }

    public static Vec3 fly(ServerPlayer p, Vec3 aim, FlightProfile profile, double speed, boolean brake, int mode) {
        Session s = session(p);
        // A new FlightMotion seeded with the player's current movement starts whenever the mode
        // changes or none exists, so a mode switch keeps momentum but resets bank and
        // acceleration.
        if (s.mode != mode || s.motion == null) s.motion = new FlightMotion(p.getDeltaMovement());
        s.mode = mode;
        s.motionTick = p.level().getGameTime();
        // Collision damping applies to a wall hit unless the aim is steeply upward (aim.y of 0.7
        // or more), or to a vertical hit while not on the ground, such as a ceiling.
        if (p.horizontalCollision && aim.y < 0.7 || p.verticalCollision && !p.onGround()) {
            s.motion.collide(profile);
        }
        // The NEON profile gets thrust only on the ground or when aiming above 0.7 upward;
        // otherwise FlightMotion.tick lets it coast under drag.
        boolean powered = profile != FlightProfile.NEON || p.onGround() || aim.y > 0.7;
        return s.motion.tick(aim, profile, speed, powered, p.isSprinting(), brake);
    }
    public static void publishSwarm(ServerPlayer p, FlightMotion motion) {
        Session s = session(p);
        s.mode = SWARM;
        s.motion = motion;
        s.motionTick = p.level().getGameTime();
    }

    private static void tick(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null) return;
        // The power mask is compared with the snapshot taken when the session was made, so gaining
        // blood path while holding the conduit effect (mask 1 becoming 3) ends the session.
        if (!eligible(p) || s.level != p.level() || s.player != p || s.powerMask != powerMask(p)) {
            clear(p);
            return;
        }
        long now = p.level().getGameTime();
        if (now - s.inputTick > 10) s.input = new TraversalInputPayload(0, 0, 0);
        // Motion survives one missed tick: published at tick 100, it is still held at 101 and
        // reset at 102, when motionTick < 101.
        if (s.motionTick < now - 1) {
            s.mode = NONE;
            s.motion = null;
            s.bank = 0;
            s.acceleration = 0;
        }
        // State goes out only on game ticks divisible by 3.
        if (now % 3 == 0) sync(p, s);
        // Drop the session once it is idle and input has been stale for a while.
        if (!neon(p) && s.mode == NONE && now - s.inputTick > 20)
            SESSIONS.remove(p.getUUID());
    }

    public static boolean handleAction(ServerPlayer p, int action) {
        return NeonPowerHandler.handleAction(p, action);
    }

    private static void sync(ServerPlayer p, Session s) {
        // Branch priority is neon, then video mode, then blood path, else smoke.
        int branch = neon(p) ? NEON_BRANCH : ConduitVideoPowerHandler.isVideoMode(p) ? VIDEO_BRANCH
            : BloodPathHandler.hasBloodPath(p) ? SANGUINE_BRANCH : SMOKE_BRANCH;
        TraversalStatePayload packet = new TraversalStatePayload(p.getId(), s.mode, branch,
            s.motion == null ? s.bank : (float) s.motion.bank(),
            s.motion == null ? s.acceleration : (float) s.motion.acceleration(),
            NeonPowerHandler.energy(p), NeonPowerHandler.charge(p));
        send(p, packet);
    }

    private static void send(ServerPlayer p, TraversalStatePayload packet) {
        for (ServerPlayer viewer : p.level().players()) {
            // 96 * 96 = 9216 squared blocks, so viewers within 96 blocks and the player itself get
            // the packet, if their client registered the payload type.
            if ((viewer == p || viewer.distanceToSqr(p) < 96 * 96)
                && ServerPlayNetworking.canSend(viewer, TraversalStatePayload.TYPE))
                ServerPlayNetworking.send(viewer, packet);
        }
    }

    public static void clear(ServerPlayer p) {
        Session s = SESSIONS.remove(p.getUUID());
        // The reset packet goes out only when a session existed, so several events clearing the
        // same player send it once.
        if (s != null) send(p, new TraversalStatePayload(p.getId(), NONE, SMOKE_BRANCH, 0, 0, 0, 0));
    }

    private static int powerMask(ServerPlayer p) {
        // Bit 1 is the conduit effect and bit 2 is blood path; both give 3.
        return (p.hasEffect(ModEffects.CONDUIT) ? 1 : 0) | (BloodPathHandler.hasBloodPath(p) ? 2 : 0);
    }

    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final int powerMask;
        TraversalInputPayload input = new TraversalInputPayload(0, 0, 0);
        /**
         * -100 puts both stamps well in the past, so a new session starts with stale input and no
         * live motion.
         */
        long inputTick = -100, motionTick = -100;
        int mode;
        float bank, acceleration;
        FlightMotion motion;
        Session(ServerPlayer p) {
            this.player = p;
            this.level = p.level();
            this.powerMask = powerMask(p);
        }
    }
}
