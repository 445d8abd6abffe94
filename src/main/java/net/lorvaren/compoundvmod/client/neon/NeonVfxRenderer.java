/*
 * Draws neon trails, echoes and beam effects on the client from per-player state kept in static
 * fields. The end-of-tick handler keeps one Actor for each nearby active player. It samples
 * position, velocity, surface normal and captured poses into a bounded path, an echo history,
 * footprint traces and motes, and it ages the queued beam events. The level-render handler only
 * reads that state and turns it into light geometry each frame, followed by the drain cords, the
 * events and the other neon renderers. capturePose only works for an actor the tick has already
 * created, and a captured body counts as fresh for three game ticks. All static state is wiped
 * whenever the client level changes.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.ConduitAimClientState;
import net.lorvaren.compoundvmod.client.ConduitLightGeometry;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerHudGuards;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonKarma;
import net.lorvaren.compoundvmod.network.NeonBeamPayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NeonVfxRenderer {
	private static final Identifier WHITE = Identifier.withDefaultNamespace(
			"textures/block/white_concrete.png");
	/**
	 * Keyed by entity id. An entry outlives its player leaving range until the player's glow,
	 * motes, traces and shed body have all faded.
	 */
	private static final Map<Integer, Actor> ACTORS = new HashMap<>();
	/**
	 * Beam events in arrival order, capped at 32 by accept and aged out once per unpaused tick in
	 * register.
	 */
	private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
	/**
	 * Delay i, in ticks behind the head, at which echo i is drawn. The four ECHO_ arrays are read
	 * with the same i for every i below DELAYS.length, so they need at least as many entries.
	 */
	private static final int[] DELAYS = {2, 5, 8, 11, 14, 17, 20};
	private static final float[] ECHO_ALPHA = {1.0F, 0.86F, 0.72F, 0.58F, 0.45F, 0.33F, 0.22F};
	private static final double[] ECHO_ERODE = {0.05, 0.16, 0.30, 0.45, 0.60, 0.74, 0.88};
	private static final int[] ECHO_STEP = {1, 2, 2, 3, 3, 4, 5};
	private static final double[] ECHO_TEMP = {0.64, 0.55, 0.46, 0.37, 0.28, 0.19, 0.10};
	/**
	 * Lifetimes in ticks, each compared against a difference in the actor's age.
	 */
	private static final int MOTE_LIFE = 15;
	private static final int TRACE_LIFE = 16;
	private static final int SHED_LIFE = 11;
	private static final int LANDING_LIFE = 9;
	private static final int FEED_LIFE = 6;
	/**
	 * Only compared by reference with the client level, to detect world changes.
	 */
	private static Object level;
	// padding around a captured body's bounds
	private static final double ECHO_REACH = 0.7;
	// frustum padding for layer segments
	private static final double LAYER_REACH = 0.3;
	// the stroke's swell can push past the segment bounds, so it tests loosest
	private static final double STROKE_REACH = 1.35;
	/**
	 * Culling frustum of the current render pass. It is null outside the pass, which makes
	 * visible() and segmentVisible() accept everything.
	 */
	private static Frustum frustum;

	/**
	 * A captured pose with every point stored relative to the entity position at capture time.
	 * Renderers add a frame position back, and bounds is already padded by ECHO_REACH.
	 */
	private record Body(
			NeonSurfaceCell[] surface,
			Vec3[] hands,
			Vec3[] feet,
			Vec3[] anchors,
			AABB bounds
	) {
	}

	/**
	 * The bounds start at zero on every axis, so the box always contains the entity origin even
	 * when every point lies to one side. For example, points spanning y 0.1 to 1.8 give y 0 to 1.8
	 * before the 0.7 padding.
	 */
	private static Body body(
			NeonSurfaceCell[] surface, Vec3[] hands, Vec3[] feet, Vec3[] anchors
	) {
		double minX = 0.0;
		double minY = 0.0;
		double minZ = 0.0;
		double maxX = 0.0;
		double maxY = 0.0;
		double maxZ = 0.0;
		for (var cell : surface) {
			for (var p : new Vec3[]{cell.a(), cell.b(), cell.c(), cell.d()}) {
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				minZ = Math.min(minZ, p.z);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
				maxZ = Math.max(maxZ, p.z);
			}
		}
		for (var points : new Vec3[][]{hands, feet, anchors}) {
			for (var p : points) {
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				minZ = Math.min(minZ, p.z);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
				maxZ = Math.max(maxZ, p.z);
			}
		}
		return new Body(surface, hands, feet, anchors,
				new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(ECHO_REACH));
	}

	/**
	 * Used with a body's bounds moved to the frame position.
	 */
	private static boolean visible(AABB box) {
		return frustum == null || frustum.isVisible(box);
	}

	// bounds the Catmull-Rom segment p..q by its Bezier control points, padded by reach
	private static boolean segmentVisible(Vec3 previous, Vec3 p, Vec3 q, Vec3 next, double reach) {
		if (frustum == null) {
			return true;
		}
		// A uniform Catmull-Rom segment is the cubic Bezier with these inner control points, and a
		// Bezier stays inside the hull of its four control points. So the padded box of p, c1, c2
		// and q bounds the whole curve that catmull() draws between p and q.
		double c1x = p.x + (q.x - previous.x) / 6.0;
		double c1y = p.y + (q.y - previous.y) / 6.0;
		double c1z = p.z + (q.z - previous.z) / 6.0;
		double c2x = q.x - (next.x - p.x) / 6.0;
		double c2y = q.y - (next.y - p.y) / 6.0;
		double c2z = q.z - (next.z - p.z) / 6.0;
		return frustum.isVisible(new AABB(
				Math.min(Math.min(p.x, q.x), Math.min(c1x, c2x)) - reach,
				Math.min(Math.min(p.y, q.y), Math.min(c1y, c2y)) - reach,
				Math.min(Math.min(p.z, q.z), Math.min(c1z, c2z)) - reach,
				Math.max(Math.max(p.x, q.x), Math.max(c1x, c2x)) + reach,
				Math.max(Math.max(p.y, q.y), Math.max(c1y, c2y)) + reach,
				Math.max(Math.max(p.z, q.z), Math.max(c1z, c2z)) + reach
		));
	}

	/**
	 * One sampled instant of an actor: world position, travel direction, the surface normal used
	 * as up, stride, and the body captured at that time, which may be null.
	 */
	private record Frame(
			Vec3 pos,
			Vec3 forward,
			Vec3 up,
			float stride,
			Body body
	) {
		/**
		 * Falls back to world +X when forward and up are nearly parallel, so point() never scales
		 * a zero vector.
		 */
		Vec3 right() {
			var right = forward.cross(up);
			return right.lengthSqr() < 0.001 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
		}

		/**
		 * Local coordinates: x along right, y along up, z along forward, all measured from pos.
		 */
		Vec3 point(double x, double y, double z) {
			return pos.add(right().scale(x)).add(up.scale(y)).add(forward.scale(z));
		}
	}

	/**
	 * born holds the actor's age at creation; pos is already lifted off the hit block face.
	 */
	private record Trace(Vec3 pos, Vec3 normal, Vec3 direction, int born) {
	}

	private record Mote(Vec3 pos, Vec3 velocity, int born) {
	}

	/**
	 * Per-player trail state. Every timer uses the actor's own age, which rises once per unpaused
	 * tick whether or not the player is still in range.
	 */
	private static final class Actor {
		/**
		 * Newest frame first, at most 22 frames. It grows only while traversing and loses one
		 * frame from the tail per tick otherwise.
		 */
		final ArrayDeque<Frame> path = new ArrayDeque<>();
		final NeonPoseHistory<Frame> history = new NeonPoseHistory<>();
		final ArrayDeque<Trace> traces = new ArrayDeque<>();
		final ArrayDeque<Mote> motes = new ArrayDeque<>();
		int age;
		int phase;
		int burst;
		int releaseAge;
		int airTicks;
		/**
		 * Starting at -100 keeps age minus landed and age minus feedAt far beyond LANDING_LIFE and
		 * FEED_LIFE until a real landing or feed. At age 1 the difference is 101.
		 */
		int landed = -100;
		int feedAt = -100;
		int feedHand;
		/**
		 * Most negative vertical velocity during the current airborne stretch; land() resets it on
		 * touching ground.
		 */
		float fall;
		float landing;
		Vec3 velocity = Vec3.ZERO;
		Vec3 last;
		Vec3 releasePos;
		Vec3 releaseAxis;
		Vec3 feedFrom;
		float glow;
		Body body;
		Body releaseBody;
		long poseTick;
		boolean traversing;
		boolean grounded = true;
		/**
		 * coatHoldO keeps the previous tick's coatHold so the renderer can interpolate by partial
		 * tick.
		 */
		float coatHold = 1.0F;
		float coatHoldO = 1.0F;
		float burstStrength = 0.45F;
	}

	private static final class Event {
		final NeonBeamPayload p;
		int age;

		Event(NeonBeamPayload p) {
			this.p = p;
		}
	}

	/**
	 * Also resets the stored level to null, so the next tick's level comparison runs again.
	 */
	public static void clear() {
		ACTORS.clear();
		EVENTS.clear();
		NeonIgnition.clear();
		level = null;
	}

	/**
	 * Drops the oldest event before adding once 32 are queued, so a burst of payloads displaces
	 * older effects instead of growing the queue.
	 */
	public static void accept(NeonBeamPayload p) {
		if (EVENTS.size() >= 32) {
			EVENTS.removeFirst();
		}
		EVENTS.add(new Event(p));
	}

	/**
	 * Pose captures for ids without an actor, or for entities the level no longer has, are
	 * dropped. Points arrive in world space and are made relative to the entity's partial-tick
	 * position, so they can be re-anchored at any later frame position.
	 */
	public static void capturePose(
			int id, NeonSurfaceCell[] points, Vec3[] hands, Vec3[] feet, Vec3[] anchors
	) {
		var c = Minecraft.getInstance();
		var actor = ACTORS.get(id);
		if (actor == null || c.level == null) {
			return;
		}
		var entity = c.level.getEntity(id);
		if (entity == null) {
			return;
		}
		// Uses the same partial-tick position the renderer uses, so re-adding it reproduces the
		// captured world points.
		var origin = entity.getPosition(c.getDeltaTracker().getGameTimeDeltaPartialTick(true));
		actor.body = body(
				java.util.Arrays.stream(points).map(p -> p.relativeTo(origin))
						.toArray(NeonSurfaceCell[]::new),
				java.util.Arrays.stream(hands).map(p -> p.subtract(origin))
						.toArray(Vec3[]::new),
				java.util.Arrays.stream(feet).map(p -> p.subtract(origin))
						.toArray(Vec3[]::new),
				java.util.Arrays.stream(anchors).map(p -> p.subtract(origin))
						.toArray(Vec3[]::new)
		);
		// The tick handler nulls the body once the game time moves more than 3 ticks past this.
		actor.poseTick = c.level.getGameTime();
		// a fast traversing body also records this pose into the echo history
		if (actor.traversing && NeonClientState.speed(id) > 0.12F && !actor.path.isEmpty()) {
			var source = actor.path.getFirst();
			// The frame takes its position from the pose origin but its orientation and stride
			// from the newest path frame.
			actor.history.capture(actor.poseTick,
					new Frame(origin, source.forward, source.up, source.stride, actor.body));
		}
	}

	/** Partial-tick fingertip position, or null when no fresh capture exists. */
	static Vec3 hand(int id, int hand, float partial) {
		var a = ACTORS.get(id);
		var level = Minecraft.getInstance().level;
		if (a == null || a.body == null || level == null) {
			return null;
		}
		var entity = level.getEntity(id);
		// Any hand value is clamped to 0 or 1, so one of the two captured hands is always read.
		return entity == null ? null
				: entity.getPosition(partial).add(a.body.hands[Math.clamp(hand, 0, 1)]);
	}

	/**
	 * Hand 0 reads anchor 1 and any other value reads anchor 0. Returns null under the same
	 * conditions as hand().
	 */
	static Vec3 shoulder(int id, int hand, float partial) {
		var a = ACTORS.get(id);
		var level = Minecraft.getInstance().level;
		if (a == null || a.body == null || level == null) {
			return null;
		}
		var entity = level.getEntity(id);
		return entity == null ? null : entity.getPosition(partial)
				.add(a.body.anchors[hand == 0 ? 1 : 0]);
	}

	/**
	 * Anchor 2 is the same point sweepAnchor, strokePoint and layerAnchor use as the trail root.
	 */
	static Vec3 chest(int id, float partial) {
		var a = ACTORS.get(id);
		var level = Minecraft.getInstance().level;
		if (a == null || a.body == null || level == null) {
			return null;
		}
		var entity = level.getEntity(id);
		return entity == null ? null : entity.getPosition(partial).add(a.body.anchors[2]);
	}

	static Vec3 foot(int id, int side, float partial) {
		var a = ACTORS.get(id);
		var level = Minecraft.getInstance().level;
		if (a == null || a.body == null || level == null) {
			return null;
		}
		var entity = level.getEntity(id);
		return entity == null ? null
				: entity.getPosition(partial).add(a.body.feet[Math.clamp(side, 0, 1)]);
	}

	/**
	 * Side 0 reads anchor 4 and any other side reads anchor 3.
	 */
	static Vec3 hip(int id, int side, float partial) {
		var a = ACTORS.get(id);
		var level = Minecraft.getInstance().level;
		if (a == null || a.body == null || level == null) {
			return null;
		}
		var entity = level.getEntity(id);
		return entity == null ? null
				: entity.getPosition(partial).add(a.body.anchors[side == 0 ? 4 : 3]);
	}

	/**
	 * Marks the start of a feed: strands later run from the sweep anchor of the seventh-newest
	 * path frame, or of the oldest frame when the path is shorter (with 4 frames, index 3), toward
	 * the given palm. Ignored when the actor has no path.
	 */
	static void feed(int id, int hand) {
		var a = ACTORS.get(id);
		if (a == null || a.path.isEmpty()) {
			return;
		}
		var tail = a.path.toArray(Frame[]::new)[Math.min(a.path.size() - 1, 6)];
		a.feedAt = a.age;
		a.feedHand = hand;
		a.feedFrom = sweepAnchor(tail);
	}

	/**
	 * Installs three hooks that share the static state: the tick handler does all mutation of
	 * actors and events, the render collector only reads them, and the HUD layer reads
	 * NeonClientState.
	 */
	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			if (level != c.level) {
				clear();
				level = c.level;
			}
			// Losing the level or player, or suppression, wipes everything on every such tick.
			// That also nulls the stored level, so the renderer's level check keeps it from
			// drawing.
			if (c.level == null || c.player == null
					|| UraniumFieldClientState.suppressesPowerRendering()) {
				clear();
				return;
			}
			// Returning before any aging freezes every effect while the game is paused.
			if (c.isPaused()) {
				return;
			}
			// An event lives 40 ticks for kind 4, 30 for kinds 7 and 9, 20 for kind 14 and 12
			// otherwise; event() uses the same lifetimes for its alpha ramp. Because of the
			// pre-increment, an event first rendered after one tick already has age 1.
			EVENTS.removeIf(e -> ++e.age > (e.p.kind() == 4 ? 40 : e.p.kind() == 7 || e.p.kind() == 9 ? 30 : e.p.kind() == 14 ? 20 : 12));
			var seen = new HashSet<Integer>();
			// Only the eight nearest living players within 64 blocks (4096 is 64 squared) are
			// updated. A ninth-nearest actor goes through the decay branch below, just like a
			// departed one.
			for (Player p : c.level.players().stream()
					.filter(p -> p.isAlive() && p.distanceToSqr(c.player) < 4096.0)
					.sorted(Comparator.comparingDouble(p -> p.distanceToSqr(c.player)))
					.limit(8)
					.toList()) {
				var s = NeonClientState.state(p.getId());
				// Inactive players are not added to seen, so their actors decay and are eventually
				// removed.
				if (s == null || !s.active()) {
					continue;
				}
				seen.add(p.getId());
				var a = ACTORS.computeIfAbsent(p.getId(), id -> new Actor());
				a.age++;
				// Velocity in blocks per tick since the previous tick; zero on an actor's first
				// tick.
				a.velocity = a.last == null ? Vec3.ZERO : p.position().subtract(a.last);
				a.last = p.position();
				// a jump of more than 5 blocks in one tick restarts the trail
				if (a.velocity.lengthSqr() > 25.0) {
					a.path.clear();
					a.history.clear();
					a.traces.clear();
					a.motes.clear();
					a.velocity = Vec3.ZERO;
				}
				boolean rushing = s.phase() != 0;
				// traversal just stopped: shed the last captured body
				if (a.traversing && !rushing && a.body != null) {
					shedFrom(a, p.position());
				}
				a.traversing = rushing;
				// A shed body stays drawable for SHED_LIFE ticks after shedFrom stamped
				// releaseAge.
				if (a.releaseBody != null && a.age - a.releaseAge > SHED_LIFE) {
					a.releaseBody = null;
				}
				var up = NeonClientState.normal(p.getId()).normalize();
				// Removes the velocity's component along the surface normal, so movement on a wall
				// yields a direction along that wall. When that component is tiny, the horizontal
				// look direction is used instead.
				var forward = a.velocity.subtract(up.scale(a.velocity.dot(up))).normalize();
				if (forward.lengthSqr() < 0.01) {
					forward = new Vec3(p.getLookAngle().x, 0.0, p.getLookAngle().z).normalize();
				}
				// A pose older than three game ticks is dropped, so frames and effects fall back
				// to fixed offsets instead of a stale body.
				if (c.level.getGameTime() - a.poseTick > 3L) {
					a.body = null;
				}
				var f = new Frame(p.position(), forward, up,
						NeonClientState.stride(p.getId(), 1.0F), a.body);
				// While traversing the trail grows at the head. Otherwise it retracts one frame
				// per tick from the tail, so a full 22-frame trail vanishes 22 ticks after
				// stopping.
				if (a.traversing) {
					a.path.addFirst(f);
					while (a.path.size() > 22) {
						a.path.removeLast();
					}
				} else {
					if (!a.path.isEmpty()) {
						a.path.removeLast();
					}
					a.history.decay();
				}
				// At speed 0.5 the target is 0.72. Glow closes 28% of the gap per tick while
				// rising and 11% while falling, so from zero it reaches about 0.20 after one tick.
				float speed = NeonClientState.speed(p.getId());
				float target = a.traversing && speed > 0.04
						? Math.min(1.0F, 0.50F + speed * 0.44F)
						: 0.0F;
				a.glow += (target - a.glow) * (target > a.glow ? 0.28F : 0.11F);
				// Counts the burst down once per tick. The launch check below runs after the
				// decrement, so on a trigger tick burst is 7 and the renderer's launch age 7 minus
				// burst starts at 0.
				if (a.burst > 0) {
					a.burst--;
				}
				// an ignition launch sets the burst strength; otherwise entering phase 2
				// at speed triggers a weaker one
				float launch = NeonIgnition.launch(p.getId());
				if (launch > 0.0F) {
					a.burst = 7;
					a.burstStrength = launch;
				} else if (a.traversing && speed > 0.12F
						&& s.phase() != a.phase && s.phase() == 2) {
					a.burst = 7;
					a.burstStrength = 0.45F;
				}
				// Stored only after the comparison, so the phase-2 burst fires on the tick the
				// phase is entered, not on later ticks.
				a.phase = s.phase();
				// the ignition coat fades once the first echo is available
				a.coatHoldO = a.coatHold;
				// The first echo counts as available once the path is longer than DELAYS[0] and
				// the history returns a frame at that delay. From then on coatHold falls 1, 0.7,
				// 0.4, 0.1, 0 over four ticks.
				boolean carried = a.path.size() > DELAYS[0]
						&& a.history.at(c.level.getGameTime(), DELAYS[0]) != null;
				if (!NeonIgnition.lit(p.getId())) {
					a.coatHold = 1.0F;
				} else if (carried) {
					a.coatHold = Math.max(0.0F, a.coatHold - 0.30F);
				}
				land(a, p);
				a.motes.removeIf(m -> a.age - m.born > MOTE_LIFE);
				if (a.traversing && speed > 0.15 && a.body != null && a.body.surface.length > 0) {
					// At speed 1.0 and full vfx scale this spawns (int)(1.0 * 7) = 7 motes. At
					// speed 0.2 it gives (int)1.4 = 1, raised to the minimum of 2.
					int count = Math.max(2, (int) (Math.min(1.8, speed)
							* (ClientPresentationConfig.get().vfxScale() < 0.9 ? 4 : 7)));
					for (int i = 0; i < count; i++) {
						// Cells are picked with a step of 37 per mote and 23 per tick, wrapped
						// with floorMod so the index stays in range. Each mote starts at that cell
						// in world space and drifts with 32% of the actor velocity plus a slight
						// push along the cell normal.
						var cell = a.body.surface[Math.floorMod(a.age * 23 + i * 37, a.body.surface.length)];
						a.motes.add(new Mote(p.position().add(cell.center()),
								a.velocity.scale(0.32).add(cell.normal().scale(0.012)), a.age));
					}
					// Caps the live motes at 80 by dropping the oldest first.
					while (a.motes.size() > 80) {
						a.motes.removeFirst();
					}
				}
				a.traces.removeIf(t -> a.age - t.born > TRACE_LIFE);
				// Footprints are only cast on even ages, and never in phase 5.
				if (a.traversing && speed > 0.15 && a.age % 2 == 0 && a.body != null && s.phase() != 5) {
					// Alternates feet: ages 2, 4, 6, 8 give (age / 2) % 2 = 1, 0, 1, 0.
					var foot = p.position().add(a.body.feet[(a.age / 2) % 2]);
					// The ray runs along the surface normal, from 0.25 above the foot to 0.6 below
					// it, so it finds the surface the actor runs on even when that surface is a
					// wall.
					var start = foot.add(up.scale(0.25));
					var end = foot.subtract(up.scale(0.6));
					var hit = c.level.clip(new ClipContext(start, end,
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
					if (hit.getType() == HitResult.Type.BLOCK) {
						var normal = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
						// The 0.018 offset along the face normal keeps the mark just in front of
						// the block face; only the eight newest marks are kept.
						a.traces.add(new Trace(hit.getLocation().add(normal.scale(0.018)),
								normal, forward, a.age));
						while (a.traces.size() > 8) {
							a.traces.removeFirst();
						}
					}
				}
			}
			// Unseen actors keep aging and fading, and are removed only when nothing is left to
			// draw. Glow loses 18% per tick, so a glow of 1 drops below 0.02 after 20 ticks.
			ACTORS.entrySet().removeIf(e -> {
				if (seen.contains(e.getKey())) {
					return false;
				}
				var a = e.getValue();
				a.age++;
				// an actor that drops out mid-travel sheds its last body
				if (a.traversing && a.body != null && a.last != null) {
					shedFrom(a, a.last);
				}
				a.traversing = false;
				a.glow *= 0.82F;
				if (a.releaseBody != null && a.age - a.releaseAge > SHED_LIFE) {
					a.releaseBody = null;
				}
				a.motes.removeIf(m -> a.age - m.born > MOTE_LIFE);
				a.traces.removeIf(t -> a.age - t.born > TRACE_LIFE);
				if (!a.path.isEmpty()) {
					a.path.removeLast();
				}
				a.history.decay();
				return a.motes.isEmpty() && a.traces.isEmpty() &&
						a.releaseBody == null && a.glow < 0.02F;
			});
		});

		// Draws only when the stored level is the current client level, so nothing renders until a
		// tick has adopted that level.
		LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
			var c = Minecraft.getInstance();
			if (c.level == null || c.player == null || c.level != level
					|| UraniumFieldClientState.suppressesPowerRendering()) {
				return;
			}
			// All geometry of this pass goes into these buffers and is submitted once at the end.
			var buffers = new DeferredRenderBuffer("neon_light");
			// Set only for this pass and nulled after submitting.
			frustum = context.levelState().cameraRenderState.cullFrustum;
			var poses = context.poseStack();
			// geometry is built in world space and shifted by the camera position
			NeonLight.view(c);
			var camera = NeonLight.VIEW;
			float partial = c.getDeltaTracker().getGameTimeDeltaPartialTick(true);
			poses.pushPose();
			// Shifts the pose by the camera position, so every helper below can pass world
			// coordinates.
			poses.translate(-camera.x, -camera.y, -camera.z);
			for (var entry : ACTORS.entrySet()) {
				Entity entity = c.level.getEntity(entry.getKey());
				// Actors of dead, invisible or non-player entities are skipped for drawing but
				// still aged by the tick.
				if (!(entity instanceof Player p) || !p.isAlive() || p.isInvisible()) {
					continue;
				}
				var s = NeonClientState.state(p.getId());
				var a = entry.getValue();
				// One buffer per actor, lit from the player's mid-height at this partial tick.
				var out = buffers.getBuffer(PowerVfxLightPass.light(
						p.getPosition(partial).add(0.0, p.getBbHeight() * 0.5, 0.0)),
						WHITE, 0xE6);
				// Without a path, orientation comes from the raw look direction with world up.
				var source = a.path.isEmpty()
						? new Frame(p.position(), p.getLookAngle(), new Vec3(0.0, 1.0, 0.0), 0.0F, a.body)
						: a.path.getFirst();
				// Combines the partial-tick position with the newest sampled orientation and the
				// current body.
				var f = new Frame(p.getPosition(partial), source.forward, source.up,
						source.stride, a.body);
				// The local player in first person gets no shed, coat echo or gather, which are
				// drawn around the body.
				boolean first = p == c.player && c.options.getCameraType().isFirstPerson();

				int karma = s == null ? 0 : s.karma();
				var palette = KarmaPalette.neon(karma);
				int ember = ember(palette, karma);
				var profile = NeonKarma.of(karma);
				boolean aimed = p == c.player ? ConduitAimClientState.aiming()
						: ConduitAimClientState.remoteAiming(p.getUUID());
				// detail level drops with distance from the local player
				int lod = p == c.player ? 0
						: (int) Math.min(3.0, p.distanceToSqr(c.player) / 676.0);
				// lod is 0 for the local player and otherwise distance squared over 676, capped at
				// 3: level 1 from about 26 blocks, 2 from about 36.8 and 3 from 45. thin adds one
				// more step of sparseness when the vfx scale is below 0.9.
				int thin = lod + (ClientPresentationConfig.get().vfxScale() < 0.9 ? 1 : 0);
				// Speed 1.15 or more counts as full flow.
				float flow = Math.clamp(NeonClientState.speed(p.getId()) / 1.15F, 0.0F, 1.0F);
				var axis = a.velocity.lengthSqr() > 0.0001 ? a.velocity.normalize() : f.forward;
				float ignition = NeonIgnition.progress(p.getId(), partial);
				// The shed body is drawn only while ignition is below 1.
				if (!first && ignition < 1.0F) {
					shed(out, poses.last(), a, partial, palette);
				}
				// With ignition 1 and coatHold moving from 0.7 to 0.4, coat is 0.55 at partial
				// 0.5. The coat echo's erosion falls from 0.55 at ignition 0 to 0.05 at full
				// ignition.
				float coat = ignition * (a.coatHoldO + (a.coatHold - a.coatHoldO) * partial);
				if (!first && coat > 0.02F) {
					echo(out, poses.last(), f, 245.0F * coat, 0.05 + 0.50 * (1.0F - ignition),
							0.66, axis, a.age + partial, palette, 1 + thin);
				}
				float anticipation = NeonIgnition.anticipation(p.getId(), partial);
				if (!first && anticipation > 0.02F) {
					gather(out, poses.last(), p, partial, palette, anticipation, a.age + partial);
				}
				// burst counts 7 down to 1, so launch sees ages 0 to 6 plus partial.
				if (a.burst > 0) {
					launch(out, poses.last(), f.pos.add(f.up.scale(0.22)), f.forward,
							7 - a.burst + partial, palette, a.burstStrength);
				}

				var anim = NeonClientState.anim(p.getId());
				boolean fired = anim != null && anim.recentlyFired(4);
				// Charge is divided by 40, so 20 ticks of charge give 0.5. both is true only while
				// charging, and it lights the second palm too.
				if (s != null && (aimed || fired || s.charge() > 0 || s.stasisCharge() > 0)) {
					boolean both = s.charge() > 0 || s.stasisCharge() > 0;
					palms(out, poses.last(), f, p, Math.max(s.charge(), s.stasisCharge()) / 40.0F,
							a.age + partial, first, palette, both);
				}
				if (a.glow > 0.04F) {
					strokes(out, poses.last(), a, flow, palette, ember, lod);
					layers(out, poses.last(), a, f, flow, palette, ember, lod);
					flowFolds(out, poses.last(), a, f, flow, palette, lod, partial);
					// without a state every echo is drawn
					int granted = s == null ? DELAYS.length : s.echoes() + 4
							+ (s.boostTicks() > 0 ? 1 : 0);
					// For example, at lod 0 with one echo and no boost, granted is 5, so echoes at
					// delays 2, 5, 8, 11 and 14 are drawn once the path is longer than 14. Each
					// later echo is dimmer, more eroded and sparser.
					for (int i = 0; i < Math.min(DELAYS.length - lod, granted)
							&& DELAYS[i] < a.path.size(); i++) {
						var old = a.history.at(c.level.getGameTime(), DELAYS[i]);
						if (old != null) {
							echo(out, poses.last(), old, 245.0F * a.glow * ECHO_ALPHA[i],
									ECHO_ERODE[i], ECHO_TEMP[i], axis, a.age + partial,
									palette, ECHO_STEP[i] + thin);
						}
					}
				}
				// These run whatever the glow; each returns early when its own list or timer is
				// empty.
				motes(out, poses.last(), a, partial, palette, ember);
				feeding(out, poses.last(), a, p, partial, palette, ember);
				landingPulse(out, poses.last(), a, p, partial, palette, profile);
			}
			for (var channel : NeonDrainClientState.channels()) {
				var entity = c.level.getEntity(channel.id());
				// Channels held by dead or non-player entities, or by holders beyond 64 blocks
				// other than the local player, are skipped.
				if (!(entity instanceof Player holder) || !holder.isAlive()
						|| holder != c.player && holder.distanceToSqr(c.player) > 4096.0) {
					continue;
				}
				var cord = buffers.getBuffer(PowerVfxLightPass.light(channel.source()),
						WHITE, 0xE6);
				NeonDrainVfx.render(cord, poses.last(), channel, holder, partial,
						holder == c.player && c.options.getCameraType().isFirstPerson());
			}
			for (var e : EVENTS) {
				event(buffers.getBuffer(PowerVfxLightPass.light(e.p.start()), WHITE, 0xE6),
						poses.last(), e, e.age + partial);
			}
			// The other neon renderers ask this function for a buffer lit at each point they draw.
			Function<Vec3, VertexConsumer> light =
					at -> buffers.getBuffer(PowerVfxLightPass.light(at), WHITE, 0xE6);
			NeonCombatVfx.render(light, poses.last(), partial);
			NeonMissileVfx.render(light, poses.last(), partial);
			NeonRestraintVfx.render(light, poses.last(), partial);
			NeonTargeting.render(light, poses.last(), partial);
			poses.popPose();
			// Submitted after popPose, once every renderer has written its geometry.
			buffers.submit(context.submitNodeCollector());
			frustum = null;
		});

		// speed lines at the screen edges while running in first person
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("compoundvmod", "neon_run_edges"),
				(g, tracker) -> {
					var c = Minecraft.getInstance();
					var state = NeonClientState.local();
					var config = ClientPresentationConfig.get();
					if (PowerHudGuards.shouldSkipPowerHud(c)
							|| !c.options.getCameraType().isFirstPerson()
							|| state == null || !state.active() || state.phase() == 0
							|| !config.fullscreenOverlaysEnabled()
							|| config.reducedFlashes()) {
						return;
					}
					// Normalizes speed like flow in the render pass, then scales by the configured
					// motion scale; below 0.08 nothing is drawn.
					float speed = Math.clamp(NeonClientState.speed(c.player.getId()) / 1.15F,
							0.0F, 1.0F) * config.motionScale();
					if (speed < 0.08F) {
						return;
					}
					int w = g.guiWidth();
					int h = g.guiHeight();
					int rgb = KarmaPalette.neon(state.karma()).primary();
					float time = c.player.tickCount + tracker.getGameTimeDeltaPartialTick(true);
					for (int side : new int[]{-1, 1}) {
						for (int line = 0; line < 4; line++) {
							// Each line repeats about every 11.8 ticks (1 / 0.085), offset by 0.24
							// of a cycle per line. Alpha follows sin(cycle * pi) from 0 up to 28 *
							// speed and back. Over a cycle the line slides from 10% of the width
							// inset to the edge while growing. At width 400, cycle 0.5 and speed
							// 1, the inset is 20, the length 10 and alpha 28.
							float cycle = (time * 0.085F + line * 0.24F) % 1.0F;
							int alpha = (int) (28.0F * speed
									* Math.sin(cycle * Math.PI));
							int inset = (int) ((1.0F - cycle) * w * 0.10);
							// The four lines sit at 70%, 76.5%, 83% and 89.5% of the screen
							// height.
							int y = (int) (h * (0.70 + line * 0.065));
							int length = (int) (w * (0.014 + cycle * 0.025) * speed);
							int x = side < 0 ? inset : w - inset - length;
							// Alpha goes into the top byte of the colour.
							g.fill(x, y, x + length, y + 1, (alpha << 24) | rgb);
						}
					}
				});
	}

	/**
	 * Draws a body as glowing cell edges plus sparks at cell centres. erode hides more sparks and
	 * pulls them back along axis, temp shifts the colours, and step thins the cells.
	 */
	private static void echo(
			VertexConsumer out, PoseStack.Pose pose, Frame f, float alpha,
			double erode, double temp, Vec3 axis, float time,
			KarmaPalette palette, int step
	) {
		// Nothing is drawn without a body or at alpha 1 or less.
		if (f.body == null || alpha <= 1.0F) {
			return;
		}
		if (!visible(f.body.bounds().move(f.pos))) {
			return;
		}
		// At temp 0.64 the core blend weight is smooth(0.88), about 0.96, and the bloom weight is
		// fully 1. At temp 0.10 the core weight is 0 and the bloom weight is about 0.07.
		int core = neonCore(palette, temp);
		int bloom = neonBloom(palette, temp);
		var surface = f.body.surface;
		// larger steps skip rows of cells: two cells drawn per stride
		for (int row = 0; row < surface.length; row += 2 * Math.max(1, step)) {
			for (int k = 0; k < 2 && row + k < surface.length; k++) {
				int index = row + k;
				var cell = surface[index];
				double scatter = grain(index * 17 + 3);
				// Each cell flickers between 78% and 100% of alpha on its own phase.
				int fade = (int) (alpha * (0.78 + 0.22 * Math.sin(time * 0.11 + index * 0.73)));

				// Edges are drawn for every visited cell, and they grow brighter as erode rises.
				edges(out, pose, f.pos, cell, core, (int) (fade * (0.30 + 0.55 * erode)));
				// erosion hides the cells whose scatter falls below it
				if (scatter >= erode * 0.82) {
					// Sparks only drift back along axis once erode passes 0.40, by up to 0.34 per
					// unit of erosion beyond that.
					double loosen = Math.max(0.0, erode - 0.40) * 0.34 * scatter;
					var at = f.pos.add(cell.center()).add(cell.normal().scale(0.01))
							.subtract(axis.scale(loosen));
					spark(out, pose, at, 0.052 + scatter * 0.018, bloom,
							(int) (fade * 0.42), 4);
					spark(out, pose, at, 0.014 + scatter * 0.008, core, fade, 4);
					double twinkle = Math.sin(time * 0.33 + index * 2.17);
					// Only every fourth cell can twinkle, and only while its sine is above 0.15.
					if ((index & 3) == 0 && twinkle > 0.15) {
						spark(out, pose, at, 0.007 + scatter * 0.005, 0xFFFFFF,
								(int) (fade * twinkle), 4);
					}
					// Every eighth cell also trails a filament backwards along axis, longer as
					// erode rises.
					if ((index & 7) == 0) {
						filament(out, pose, at, at.subtract(axis.scale(0.12 + erode * 0.30)),
								0.015, bloom, (int) (fade * 0.50));
					}
				}
			}
		}
	}

	/**
	 * Stores the body, release position and unit travel direction (zero when nearly still) at the
	 * moment traversal ends; shed() draws from these copies.
	 */
	private static void shedFrom(Actor a, Vec3 at) {
		a.releaseBody = a.body;
		a.releaseAge = a.age;
		a.releasePos = at;
		a.releaseAxis = a.velocity.lengthSqr() > 0.0001 ? a.velocity.normalize() : Vec3.ZERO;
	}

	private static void shed(
			VertexConsumer out, PoseStack.Pose pose, Actor a, float partial, KarmaPalette palette
	) {
		if (a.releaseBody == null) {
			return;
		}
		// With SHED_LIFE 11, the shell is gone after 11 ticks, and at age 5.5 life is 0.5.
		float age = a.age - a.releaseAge + partial;
		float life = 1.0F - age / SHED_LIFE;
		if (life <= 0.0F) {
			return;
		}
		int glass = KarmaPalette.mix(palette.highlight(), palette.primary(), 0.40F);
		// The drift grows 0.042 blocks per tick; each cell scales it by its own scatter value.
		double drift = age * 0.042;
		// every other cell drifts outward along its normal and back against the motion
		for (int i = 0; i < a.releaseBody.surface.length; i += 2) {
			var cell = a.releaseBody.surface[i];
			double scatter = grain(i * 17 + 11);
			var at = a.releasePos.add(cell.center())
					.add(cell.normal().scale(drift * (0.5 + scatter)))
					.subtract(a.releaseAxis.scale(drift * 0.7 * scatter))
					.add(0.0, drift * 0.35 * scatter, 0.0);
			// Fades with the square of life, so at life 0.5 a cell is at most 170 * 0.25, about
			// 42.
			int fade = (int) (170.0F * life * life * (0.55 + 0.45 * scatter));
			spark(out, pose, at, 0.013 + scatter * 0.010, glass, fade, 4);
			if ((i & 7) == 0) {
				spark(out, pose, at, 0.046, palette.primary(), (int) (fade * 0.45), 4);
			}
		}
	}

	/**
	 * Draws short wavy folds that start at points along the path and fade in and out on their own
	 * cycles. Needs at least four path frames.
	 */
	private static void flowFolds(
			VertexConsumer out, PoseStack.Pose pose, Actor actor, Frame head, float flow,
			KarmaPalette palette, int lod, float partial
	) {
		var path = actor.path.toArray(Frame[]::new);
		if (path.length < 4) {
			return;
		}
		// Five lanes at lod 0, three at lod 1 and two from lod 2 up.
		int count = lod >= 2 ? 2 : lod == 1 ? 3 : 5;
		int steps = 24;
		double time = actor.age + partial;
		for (int lane = 0; lane < count; lane++) {
			// each lane cycles on its own period, offset by the golden ratio
			double cycle = ((time / (32.0 + lane * 3.7)) + lane * 0.381966) % 1.0;
			// sin squared keeps a lane invisible near the start and end of its cycle and brightest
			// halfway.
			double life = Math.pow(Math.sin(Math.PI * cycle), 2.0);
			if (life < 0.015) {
				continue;
			}
			// the fold travels from the tail toward the head over its cycle
			double cursor = (path.length - 1) * (0.08 + 0.72 * (1.0 - cycle));
			// With 22 frames the cursor runs from 0.80 * 21 = 16.8 at cycle 0 to 0.08 * 21 = 1.68
			// at cycle 1. Its integer part picks spine frames, and the fraction blends the anchor
			// and orientation between them.
			int index = (int) cursor;
			var frame = spine(head, path, index);
			// spine index 0 is the head frame and index n is path[n - 1], so capping at
			// path.length stays in range.
			var next = spine(head, path, Math.min(path.length, index + 1));
			double blend = cursor - index;
			var root = sweepAnchor(frame).lerp(sweepAnchor(next), blend);
			var forward = frame.forward.lerp(next.forward, blend).normalize();
			var up = frame.up.lerp(next.up, blend).normalize();
			var right = forward.cross(up).normalize();
			Vec3 previous = null;
			double previousWidth = 0.0;
			for (int i = 0; i <= steps; i++) {
				double t = i / (double) steps;
				var at = root.add(NeonTrailShape.foldOffset(forward, right, up, lane, t, time, flow));
				double envelope = NeonTrailShape.foldFade(t);
				double width = (0.018 + 0.006 * Math.sin(lane + time * 0.055)) * Math.sqrt(envelope);
				if (previous != null) {
					// fade evaluated at the segment midpoint
					int alpha = (int) (190.0F * actor.glow * life
							* NeonTrailShape.foldFade((i - 0.5) / steps));
					int color = lane % 3 == 0 ? palette.secondary() : palette.primary();
					// Each segment is drawn three times: a wide faint halo, the main strand, and a
					// thin highlight core.
					taperedFilament(out, pose, previous, at, previousWidth * 2.8, width * 2.8, color, alpha / 4);
					taperedFilament(out, pose, previous, at, previousWidth, width, color, alpha);
					taperedFilament(out, pose, previous, at, previousWidth * 0.25, width * 0.25,
							palette.highlight(), alpha / 2);
				}
				previous = at;
				previousWidth = width;
			}
		}
	}

	/**
	 * Returns a shared buffer, grown to at least double its size when too small. Callers fill
	 * entries 0..size-1 before reading them, so nothing carries over from an earlier call.
	 */
	private static Vec3[] anchorScratch(int size) {
		return size <= ANCHOR_SCRATCH.length ? ANCHOR_SCRATCH
				: (ANCHOR_SCRATCH = new Vec3[Math.max(size, ANCHOR_SCRATCH.length * 2)]);
	}

	private static Vec3[] ANCHOR_SCRATCH = new Vec3[32];

	// chest anchor of a frame, or a fixed height above its origin without a captured pose
	private static Vec3 sweepAnchor(Frame frame) {
		return frame.body != null ? frame.pos.add(frame.body.anchors[2])
				: frame.point(0.0, 1.02, 0.0);
	}

	private static void taperedFilament(
			VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
			double startWidth, double endWidth, int color, int alpha
	) {
		// The crossing of the segment and the line of sight gives a width direction that faces the
		// camera. When the segment points straight at the viewer, the view's right vector is used.
		var across = b.subtract(a).cross(a.subtract(NeonLight.VIEW));
		if (across.lengthSqr() < 1e-9) {
			across = NeonLight.VIEW_RIGHT;
		}
		ConduitLightGeometry.taperedStrip(out, pose, a, b, across, startWidth, endWidth,
				color, alpha);
	}

	private static void motes(
			VertexConsumer out, PoseStack.Pose pose, Actor a, float partial,
			KarmaPalette palette, int ember
	) {
		for (var mote : a.motes) {
			// Age includes the partial tick, so motes move smoothly between ticks.
			float age = a.age - mote.born + partial;
			float life = 1.0F - age / MOTE_LIFE;
			if (life <= 0.0F) {
				continue;
			}
			// Position is extrapolated linearly from the spawn point; the tail stretches further
			// as the mote ages.
			var at = mote.pos.add(mote.velocity.scale(age));
			filament(out, pose, at, at.subtract(mote.velocity.scale(0.34 + age * 0.10)),
					0.024, heat(palette, ember, 0.22 + 0.36 * life),
					(int) (125.0F * life * life));
			spark(out, pose, at, 0.018, heat(palette, ember, 0.52 + 0.42 * life),
					(int) (180.0F * life * life));
		}
		for (var trace : a.traces) {
			// life runs from 0 at birth to 1 at TRACE_LIFE, the reverse of the mote's life, so the
			// fades use 1 - life.
			float life = (a.age - trace.born + partial) / TRACE_LIFE;
			if (life >= 1.0F) {
				continue;
			}
			filament(out, pose, trace.pos, trace.pos.subtract(trace.direction.scale(0.18 + life * 0.35)),
					0.04, heat(palette, ember, 0.44 - 0.28 * life),
					(int) (95.0F * (1.0F - life) * (1.0F - life)));
			spark(out, pose, trace.pos.add(trace.normal.scale(life * 0.13)), 0.024,
					heat(palette, ember, 0.84 - 0.28 * life),
					(int) (150.0F * (1.0F - life) * (1.0F - life)));
		}
	}

	// integer hash mapped to [0, 1]
	private static double grain(int seed) {
		// Two multiply and xor-shift rounds mix the seed with wrapping int arithmetic. The low 16
		// bits divided by 65535 land in 0..1 and are fixed for a given seed, so cells keep stable
		// per-cell variation across frames.
		int value = seed * 0x45D9F3B;
		value = (value ^ (value >>> 16)) * 0x45D9F3B;
		return ((value ^ (value >>> 16)) & 0xFFFF) / 65535.0;
	}

	// up to three bands of strands wound around the trail's spine
	private static void layers(
			VertexConsumer out, PoseStack.Pose pose, Actor a, Frame head,
			float flow, KarmaPalette palette, int ember, int lod
	) {
		// Needs three path frames. Band 0 is a single strand on the spine, band 1 four strands
		// close in and band 2 six strands further out.
		if (a.glow < 0.02F) {
			return;
		}
		var path = a.path.toArray(Frame[]::new);
		if (path.length < 3) {
			return;
		}
		// Three bands at lod 0, two at lod 1 and one from lod 2 up.
		int bands = lod >= 2 ? 1 : lod == 1 ? 2 : 3;
		for (int band = 0; band < bands; band++) {
			int strands = band == 0 ? 1 : band == 1 ? 4 : 6;
			double radius = band == 0 ? 0.0 :
					band == 1 ? 0.17 + 0.08 * flow : 0.42 + 0.28 * flow;
			// One anchor per spine slot: the head frame plus every path frame.
			int count = path.length + 1;
			for (int strand = 0; strand < strands; strand++) {
				double angle = strand * Math.PI * 2.0 / Math.max(1, strands)
						+ (band == 2 ? Math.PI / 6.0 : 0.0);
				// Odd strands twist the other way, so neighbouring strands cross.
				double twist = (band == 1 ? 2.1 : 2.9) * ((strand & 1) == 0 ? 1 : -1);
				var anchors = anchorScratch(count);
				for (int k = 0; k < count; k++) {
					anchors[k] = layerAnchor(spine(head, path, k),
							angle, twist, radius, k, count, a.age, flow);
				}
				for (int i = 1; i < count; i++) {
					var p = anchors[i - 1];
					var q = anchors[i];
					var previous = anchors[Math.max(0, i - 2)];
					var next = anchors[Math.min(count - 1, i + 1)];
					// Invisible segments are skipped outright; the sub-step loop starts again from
					// the segment's first anchor.
					if (!segmentVisible(previous, p, q, next, LAYER_REACH)) {
						continue;
					}
					var last = p;
					for (int step = 1; step <= 3; step++) {
						var at = catmull(previous, p, q, next, step / 3.0);
						// tail measures the segment's position along the trail, from near 0 at the
						// head to 1 at the end.
						double tail = i / (double) count;
						double progress = (i - 1 + step / 3.0) / (count - 1);
						// The fade rises from zero over the first 6.5% of the trail, thins towards
						// the tail (faster for bands 0 and 1 than for band 2) and is shaped at the
						// end by endFade.
						float fade = (float) (a.glow * smooth(progress / 0.065)
								* Math.pow(1.0 - tail, band == 2 ? 1.05 : 1.4)
								* NeonTrailShape.endFade(progress));
						boolean hot = band == 1 && strand % 3 == 0;
						int warm = heat(palette, ember,
								(band == 0 ? 0.74 : hot ? 0.86 : band == 1 ? 0.50 : 0.28)
										- tail * (band == 2 ? 0.24 : 0.32));

						if (band == 0) {
							filament(out, pose, last, at, 0.27 * fade,
									heat(palette, ember, 0.34 - tail * 0.28),
									(int) (70.0F * fade));
							filament(out, pose, last, at, 0.12 * fade, warm,
									(int) (190.0F * fade));
							filament(out, pose, last, at, 0.038 * fade,
									heat(palette, ember, 1.0 - tail * 0.15),
									(int) (255.0F * fade));
						} else if (band == 1) {
							filament(out, pose, last, at, 0.074 * fade, warm,
									(int) (180.0F * fade));
							filament(out, pose, last, at, 0.021 * fade,
									heat(palette, ember, (hot ? 0.96 : 0.80) - tail * 0.26), (int) (200.0F * fade));
						} else {
							filament(out, pose, last, at, 0.032 * fade, warm,
									(int) (140.0F * fade));
							filament(out, pose, last, at, 0.008 * fade,
									heat(palette, ember, 0.44 - tail * 0.30), (int) (120.0F * fade));
						}
						last = at;
					}
				}
			}
		}
	}

	/**
	 * Wide soft swirls around the trail, drawn only at lod 0 (four) or lod 1 (two) and with at
	 * least four path frames.
	 */
	private static void strokes(
			VertexConsumer out, PoseStack.Pose pose, Actor a, float flow,
			KarmaPalette palette, int ember, int lod
	) {
		if (lod >= 2 || a.glow < 0.02F) {
			return;
		}
		var path = a.path.toArray(Frame[]::new);
		if (path.length < 4) {
			return;
		}
		int count = lod == 0 ? 4 : 2;
		for (int stroke = 0; stroke < count; stroke++) {
			double base = stroke * Math.PI * 2.0 / count + Math.PI / 4.0;
			var points = anchorScratch(path.length);
			for (int k = 0; k < path.length; k++) {
				// Strokes sample only the path frames, not the partial-tick head.
				points[k] = strokePoint(path[k], base, (double) k / path.length, flow);
			}
			var last = points[0];
			for (int i = 1; i < path.length; i++) {
				double t = i / (double) path.length;
				var p = points[i - 1];
				var q = points[i];
				var previous = points[Math.max(0, i - 2)];
				var next = points[Math.min(path.length - 1, i + 1)];
				if (!segmentVisible(previous, p, q, next, STROKE_REACH)) {
					// A hidden segment still moves last to its end point (catmull at 1 returns q),
					// so the next visible segment starts where this one ended.
					last = catmull(previous, p, q, next, 1.0);
					continue;
				}
				for (int step = 1; step <= 2; step++) {
					var at = catmull(previous, p, q, next, step / 2.0);
					double progress = (i - 1 + step / 2.0) / (path.length - 1);
					// sin(t * pi) makes the stroke widest mid-trail. At t 0.5 and flow 1 the width
					// before endFade is 1.0 * 1.3 * 0.85 = 1.105.
					double width = (0.34 + 0.66 * Math.sin(t * Math.PI)) * (0.55 + 0.75 * flow) * (1.0 - t * 0.30)
							* NeonTrailShape.endFade(progress);
					// Scaled by flow, so strokes vanish when the actor is slow.
					int fade = (int) (94.0 * Math.pow(1.0 - t, 1.5) * flow);
					filament(out, pose, last, at, width, heat(palette, ember, 0.44 - 0.40 * t), fade);
					last = at;
				}
			}
		}
	}

	/**
	 * The radius grows from 0.24 to about 1.39 along the trail at zero flow, and is larger with
	 * more flow. The up component is scaled by 0.74, so the swirl is flattened.
	 */
	private static Vec3 strokePoint(Frame f, double base, double t, float flow) {
		var anchor = f.body != null ? f.pos.add(f.body.anchors[2]) : f.point(0.0, 1.02, 0.0);
		double angle = base + t * 1.35 + Math.sin(t * 3.4 + base * 1.3) * 0.34;
		double radius = (0.24 + 1.15 * t) * (0.55 + 0.55 * flow) * (1.0 + 0.20 * Math.sin(t * 4.6 + base));
		return anchor.add(f.right().scale(Math.cos(angle) * radius))
				.add(f.up.scale(Math.sin(angle) * radius * 0.74));
	}

	/**
	 * Index 0 is the live head frame; index n maps to path[n - 1].
	 */
	private static Frame spine(Frame head, Frame[] path, int index) {
		return index == 0 ? head : path[index - 1];
	}

	/**
	 * Band 0 passes radius 0 and gets the spine point itself.
	 */
	private static Vec3 layerAnchor(
			Frame f, double angle, double twist, double radius,
			int index, int length, float time, float flow
	) {
		var base = f.body != null ? f.pos.add(f.body.anchors[2]) : f.point(0.0, 1.02, 0.0);
		if (radius <= 0.0) {
			return base;
		}
		// the strand twists along the tail, widens, then pinches in over its last third
		double tail = index / (double) Math.max(1, length);
		double swing = angle + tail * twist
				+ Math.sin(tail * 4.1 + angle * 1.7 + time * 0.045) * 0.40;
		// After 68% of the tail the pinch falls from 1 to 0 at the end, so the spread shrinks to
		// 18% of its size there.
		double pinch = tail < 0.68 ? 1.0 : 1.0 - Math.pow((tail - 0.68) / 0.32, 1.4);
		// smooth(tail / 0.20) grows the strand out from the spine over the first fifth of the
		// trail.
		double spread = radius * smooth(tail / 0.20) * (1.0 + tail * 0.9)
				* (1.0 + 0.26 * Math.sin(tail * 5.3 + angle * 2.1)) * (0.18 + 0.82 * pinch);
		// Pushes far tail points along forward by up to 0.55 + 0.85 * flow at the end.
		double hook = tail * tail * (0.55 + 0.85 * flow);
		return base.add(f.right().scale(Math.cos(swing) * spread))
				.add(f.up.scale(Math.sin(swing) * spread))
				.add(f.forward.scale(hook));
	}

	// Catmull-Rom point between b and c
	private static Vec3 catmull(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
		// Uniform Catmull-Rom: t = 0 returns b and t = 1 returns c.
		return b.scale(2.0)
				.add(c.subtract(a).scale(t))
				.add(a.scale(2.0).subtract(b.scale(5.0)).add(c.scale(4.0)).subtract(d).scale(t * t))
				.add(a.scale(-1.0).add(b.scale(3.0)).subtract(c.scale(3.0)).add(d).scale(t * t * t))
				.scale(0.5);
	}

	/**
	 * Pulsing glow at the chest while ignition anticipation builds. Without a fresh pose it sits
	 * at 68% of the player's height.
	 */
	private static void gather(
			VertexConsumer out, PoseStack.Pose pose, Player p, float partial,
			KarmaPalette palette, float amount, float time
	) {
		var core = chest(p.getId(), partial);
		if (core == null) {
			core = p.getPosition(partial).add(0.0, p.getBbHeight() * 0.68, 0.0);
		}
		// The pulse ranges between 0.72 and 1.0.
		float pulse = 0.86F + 0.14F * (float) Math.sin(time * 1.9);
		spark(out, pose, core, 0.34 * amount * pulse,
				neonBloom(palette, 0.55), (int) (105.0F * amount));
		spark(out, pose, core, 0.10 * amount,
				neonCore(palette, 0.72), (int) (235.0F * amount));
	}

	/**
	 * Registers a landing when the player touches ground after at least four airborne ticks with a
	 * fall faster than 0.45 blocks per tick. A fall of -0.8 gives a landing strength of 0.8,
	 * clamped to 0.40..1.5.
	 */
	private static void land(Actor a, Player p) {
		boolean ground = p.onGround();
		if (!ground) {
			a.airTicks++;
			a.fall = Math.min(a.fall, (float) a.velocity.y);
		}
		if (ground && !a.grounded && a.airTicks >= 4 && a.fall < -0.45F) {
			a.landed = a.age;
			a.landing = Math.clamp(-a.fall, 0.40F, 1.5F);
		}
		if (ground) {
			a.airTicks = 0;
			a.fall = 0.0F;
		}
		a.grounded = ground;
	}

	// ground rings after a hard landing; evil karma jitters the spokes
	private static void landingPulse(
			VertexConsumer out, PoseStack.Pose pose, Actor a, Player p,
			float partial, KarmaPalette palette, NeonKarma.Profile karma
	) {
		// Draws for LANDING_LIFE ticks after the landing, and never before the first real landing.
		float age = a.age - a.landed + partial;
		if (age < 0.0F || age > LANDING_LIFE) {
			return;
		}
		float t = age / LANDING_LIFE;
		float life = (1.0F - t) * (1.0F - t);
		var center = p.getPosition(partial).add(0.0, 0.04, 0.0);
		// The radius grows from 0.30 to 1.90 times the landing strength; at strength 0.8 it ends
		// at 1.52.
		double radius = (0.30 + 1.6 * smooth(t)) * a.landing;
		NeonCombatVfx.ring(out, pose, center, new Vec3(0.0, 1.0, 0.0),
				radius, palette.primary(), (int) (170.0F * life), 20);
		NeonCombatVfx.ring(out, pose, center, new Vec3(0.0, 1.0, 0.0),
				radius * 0.62, palette.highlight(), (int) (110.0F * life), 16);
		for (int i = 0; i < 8; i++) {
			// Eight spokes 45 degrees apart. The jitter is seeded by the landing age, so it stays
			// fixed for one landing.
			double angle = Math.PI * i / 4.0
					+ (karma.evil() ? grain(a.landed + i) * 0.5 : 0.0);
			var direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
			filament(out, pose, center.add(direction.scale(radius * 0.25)),
					center.add(direction.scale(radius)), 0.016 * (1.0F - t),
					palette.highlight(), (int) (150.0F * life));
		}
	}

	// strands drawn from the trail toward the feeding palm
	private static void feeding(
			VertexConsumer out, PoseStack.Pose pose, Actor a, Player p,
			float partial, KarmaPalette palette, int ember
	) {
		// Runs for FEED_LIFE ticks after feed() and requires feedFrom to have been set.
		float age = a.age - a.feedAt + partial;
		if (age < 0.0F || age > FEED_LIFE || a.feedFrom == null) {
			return;
		}
		var hand = NeonCombatVfx.palm(p, a.feedHand, partial);
		float t = age / FEED_LIFE;
		float life = 1.0F - t;
		for (int lane = 0; lane < 4; lane++) {
			// Four lanes stacked 0.18 apart, centred on the stored anchor: offsets -0.27, -0.09,
			// 0.09 and 0.27.
			var from = a.feedFrom.add(0.0, (lane - 1.5) * 0.18, 0.0);
			// alternate lanes bow to either side
			var bow = hand.subtract(from).cross(new Vec3(0.0, 1.0, 0.0));
			bow = bow.lengthSqr() < 0.0001 ? Vec3.ZERO
					: bow.normalize().scale((lane & 1) == 0 ? 0.35 : -0.35);
			var last = from;
			for (int i = 1; i <= 8; i++) {
				// The strands grow towards the palm: at t 0 they reach 40% of the way, and from t
				// 0.5, three ticks in, they touch it.
				double u = Math.min(1.0, i / 8.0 * (0.40 + t * 1.2));
				var at = from.lerp(hand, u).add(bow.scale(Math.sin(Math.PI * u)));
				filament(out, pose, last, at, 0.014 * (1.0 - u * 0.5),
						lane == 0 ? heat(palette, ember, 0.9) : palette.primary(),
						(int) (190.0F * life));
				last = at;
			}
		}
		spark(out, pose, hand, 0.10 * life + 0.03, 0xFFFFFF, (int) (220.0F * life));
	}

	/**
	 * side -1 is the lead palm. Without charge the other palm only gets a faint dot.
	 */
	private static void palms(
			VertexConsumer out, PoseStack.Pose pose, Frame f, Player p,
			float charge, float time, boolean first, KarmaPalette palette, boolean both
	) {
		for (int side : new int[]{-1, 1}) {
			boolean lead = side < 0 || both;
			// In first person the palms sit 0.52 ahead of the eyes, 0.32 to either side and 0.32
			// down. Otherwise the captured hands are used, or fixed offsets without a pose.
			var hand = first ?
					p.getEyePosition().add(p.getLookAngle().scale(0.52))
							.add(f.right().scale(side * 0.32)).add(0.0, -0.32, 0.0)
					: f.body != null ? f.pos.add(f.body.hands[side < 0 ? 0 : 1])
					: f.point(side * 0.47, 0.93, 0.0);
			if (!lead) {
				spark(out, pose, hand, 0.08, palette.primary(), 40);
				continue;
			}
			spark(out, pose, hand, 0.20 + charge * 0.16, palette.primary(), 70);
			spark(out, pose, hand, 0.08 + charge * 0.08, palette.highlight(), 150);
			// Above 0.25 charge the innermost spark switches to a fixed colour.
			spark(out, pose, hand, 0.03 + charge * 0.035, charge > 0.25 ? 0xFF9B38 : palette.highlight(), 210);
			// spiral strands rising from the palm; while charging, dots run along them
			for (int strand = 0; strand < (first ? 3 : 5); strand++) {
				var last = hand;
				for (int i = 1; i <= 8; i++) {
					double u = i / 8.0;
					double angle = u * 4.0 + time * 0.09 + strand * 1.2;
					double radius = (0.08 + charge * 0.21) * u;
					var at = hand.add(f.up.scale(u * 0.40))
							.add(f.right().scale(Math.cos(angle) * radius))
							.add(f.forward.scale(Math.sin(angle) * radius));
					filament(out, pose, last, at, 0.007,
							charge > 0.5 ? palette.highlight() : palette.primary(),
							85);
					last = at;
					if (charge > 0.0F) {
						// The dot's position cycles along each spiral step; dots only appear while
						// charging.
						double flow = (time * 0.12 + strand * 0.21) % 1.0;
						var dot = hand.lerp(at, 1.0 - flow);
						spark(out, pose, dot, 0.014, palette.highlight(), 165);
					}
				}
			}
		}
	}

	/**
	 * Draws one beam event by its numeric kind. Kinds 2 and 5 and every unlisted kind also get the
	 * start dot and the spray at the end; every other kind returns before that.
	 */
	private static void event(
			VertexConsumer out, PoseStack.Pose pose, Event e, float age
	) {
		var palette = KarmaPalette.neon(e.p.karma());
		var a = e.p.start();
		var b = e.p.end();
		int kind = e.p.kind();
		// Must agree with the removal ages in the tick handler. For kind 2 at age 6, alpha is 220
		// * 0.5 = 110.
		float life = kind == 4 ? 40.0F : kind == 7 || kind == 9 ? 30.0F : kind == 14 ? 20.0F : 12.0F;
		int alpha = (int) (220.0F * Math.max(0.0F, 1.0F - age / life));
		if (kind == 14) {
			// Three helical lanes whose radius grows 0.30 per tick up to the start-end distance.
			// Their height rises and falls as sin over 20 ticks, peaking at 2.
			double radius = Math.min(a.distanceTo(b), 0.5 + age * 0.30);
			double height = Math.sin(age / 20.0F * Math.PI) * 2.0;
			for (int lane = 0; lane < 3; lane++) {
				for (int segment = 0; segment < 32; segment++) {
					double t = segment / 32.0;
					double u = (segment + 1) / 32.0;
					double angle = t * Math.PI * 2.0 + age * 0.22 + lane * 2.094;
					double next = u * Math.PI * 2.0 + age * 0.22 + lane * 2.094;
					var p = a.add(Math.cos(angle) * radius, 0.15 + t * height, Math.sin(angle) * radius);
					var q = a.add(Math.cos(next) * radius, 0.15 + u * height, Math.sin(next) * radius);
					filament(out, pose, p, q, 0.028 * (1.0 - t), palette.primary(), alpha);
				}
			}
			return;
		}
		if (kind == 15) {
			// The dot shrinks to nothing at age 12, when this kind's default life also ends.
			NeonLight.dot(out, pose, a, 0.060 * (1.0F - age / 12.0F),
					0xFF9B38, alpha);
			return;
		}
		if (kind == 11 || kind == 12) {
			// a short bolt that travels from start to end within the first tick
			float fade = Math.max(0.0F, 1.0F - age / 4.0F);
			if (fade <= 0.0F) {
				return;
			}
			// The tip reaches the end point at age 1, and the whole bolt fades over four ticks.
			var tip = a.lerp(b, Math.min(1.0F, age));
			filament(out, pose, a, tip, 0.016, palette.primary(), (int) (110.0F * fade));
			filament(out, pose, a.lerp(tip, 0.60), tip, 0.006, palette.highlight(), (int) (220.0F * fade));
			NeonLight.dot(out, pose, tip, kind == 12 ? 0.045 : 0.065,
					palette.primary(), (int) (120.0F * fade));
			NeonLight.dot(out, pose, tip, kind == 12 ? 0.018 : 0.026,
					0xFFFFFF, (int) (240.0F * fade));
			return;
		}
		if (kind == 13) {
			float fade = Math.max(0.0F, 1.0F - age / 10.0F);
			for (int i = 0; i < 12; i++) {
				// Twelve fixed directions from sines of the index, flying outward at 0.075 per
				// tick.
				var direction = new Vec3(Math.sin(i * 2.4), Math.cos(i * 1.7), Math.cos(i * 2.4)).normalize();
				var p = a.add(direction.scale(age * 0.075));
				filament(out, pose, p.subtract(direction.scale(0.07)), p, 0.006,
						palette.primary(), (int) (190.0F * fade));
			}
			NeonLight.dot(out, pose, a, 0.08 * fade, 0xFFFFFF, (int) (220.0F * fade));
			return;
		}
		if (kind == 7 || kind == 8 || kind == 9) {
			// a cage of arcs whose radius grows, or for kind 7 shrinks, over time
			double radius = a.distanceTo(b) * (kind == 8 ? Math.min(1.0F, age / 6.0F) :
					kind == 7 ? Math.max(0.12, 1.0F - age / 30.0F) : Math.min(1.0F, age / 12.0F));
			// Five full circles tilted pi/5 apart, each in 28 segments, centred 0.5 above the
			// start. Kind 8 grows to full radius in 6 ticks and kind 9 in 12. Kind 7 shrinks and
			// stops at 12% of the distance from age 26.4.
			for (int lane = 0; lane < 5; lane++) {
				for (int segment = 0; segment < 28; segment++) {
					double t = segment * Math.PI / 14.0;
					double u = (segment + 1) * Math.PI / 14.0;
					double tilt = lane * Math.PI / 5.0;
					var p = a.add(Math.cos(t) * radius, Math.sin(t) * Math.sin(tilt) * radius + 0.5,
							Math.sin(t) * Math.cos(tilt) * radius);
					var q = a.add(Math.cos(u) * radius, Math.sin(u) * Math.sin(tilt) * radius + 0.5,
							Math.sin(u) * Math.cos(tilt) * radius);
					filament(out, pose, p, q, 0.020, lane % 2 == 0 ? palette.primary() : palette.secondary(), alpha / 2);
				}
			}
			// The centre dot grows as the cage radius drops below one block.
			NeonLight.dot(out, pose, a.add(0.0, 0.60, 0.0),
					0.10 + Math.max(0.0, 1.0 - radius) * 0.06, palette.highlight(), alpha);
			return;
		}
		if (kind == 10) {
			// an echo of the nearby actor's body left at the start point, then a launch trail
			if (age < 8.0F) {
				// Uses the first actor whose newest path frame lies within one block of the start
				// and that has a fresh body. That body is re-anchored at the start and eroded
				// towards 0.9 over eight ticks.
				for (var actor : ACTORS.values()) {
					if (actor.path.isEmpty() || actor.body == null) {
						continue;
					}
					var f = actor.path.getFirst();
					if (f.pos.distanceToSqr(a) < 1.0) {
						var away = b.subtract(a);
						away = away.lengthSqr() > 1.0E-6 ? away.normalize() : f.forward;
						echo(out, pose, new Frame(a, f.forward, f.up, f.stride, actor.body),
								230.0F * (1.0F - age / 8.0F), Math.min(0.9, age / 9.0), 0.62,
								away, age, palette, 2);
						break;
					}
				}
			}
			launch(out, pose, a, b.subtract(a).normalize(), age, palette, 1.0F);
			return;
		}
		if (kind == 3 || kind == 6) {
			// Kind 3 launches at full strength, kind 6 at a quarter.
			launch(out, pose, a, b.subtract(a).normalize(), age, palette, kind == 3 ? 1.0F : 0.25F);
			return;
		}
		if (kind == 4) {
			// Shell height is the start-end distance, but at least one block.
			double h = Math.max(1.0, a.distanceTo(b));
			for (int strand = 0; strand < 6; strand++) {
				for (int i = 0; i < 12; i++) {
					double u = i / 12.0;
					double v = (i + 1) / 12.0;
					var p = shell(a, h, u, strand, age);
					var q = shell(a, h, v, strand, age);
					filament(out, pose, p, q, 0.012, strand % 2 == 0 ? palette.primary() : palette.secondary(), alpha);
				}
			}
			return;
		}
		if (kind == 2) {
			// Three arcs with heights 0.22, 0.33 and 0.44 that wobble sideways, less towards the
			// end.
			for (int strand = 0; strand < 3; strand++) {
				for (int i = 0; i < 16; i++) {
					double u = i / 16.0;
					double v = (i + 1) / 16.0;
					var p = a.lerp(b, u).add(0.0, Math.sin(u * Math.PI) * (0.22 + strand * 0.11),
							Math.sin(u * 5.0 + strand) * 0.08 * (1.0 - u));
					var q = a.lerp(b, v).add(0.0, Math.sin(v * Math.PI) * (0.22 + strand * 0.11),
							Math.sin(v * 5.0 + strand) * 0.08 * (1.0 - v));
					filament(out, pose, p, q, 0.008, palette.primary(), alpha);
				}
			}
		} else if (kind == 5) {
			// strands bowing sideways from start to end
			var dir = b.subtract(a).normalize();
			var right = dir.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
			for (int strand = 0; strand < 5; strand++) {
				for (int i = 0; i < 20; i++) {
					double u = i / 20.0;
					double v = (i + 1) / 20.0;
					var p = a.lerp(b, u).add(right.scale(Math.sin(u * Math.PI) * (0.80 + strand * 0.07)))
							.add(0.0, (u - 0.5) * 0.70, 0.0);
					var q = a.lerp(b, v).add(right.scale(Math.sin(v * Math.PI) * (0.80 + strand * 0.07)))
							.add(0.0, (v - 0.5) * 0.70, 0.0);
					filament(out, pose, p, q, strand == 0 ? 0.030 : 0.008,
							strand == 0 ? palette.highlight() : palette.primary(), alpha);
				}
			}
		} else {
			// Other kinds draw a straight beam: a thin bright core and a wider faint sheath.
			filament(out, pose, a, b, 0.009, palette.highlight(), alpha);
			filament(out, pose, a, b, 0.026, palette.primary(), alpha / 5);
		}
		// The start dot fades over the first five ticks; nine sparks spread from the end point at
		// 0.016 per tick.
		NeonLight.dot(out, pose, a, 0.05 * Math.max(0.0F, 1.0F - age / 5.0F), palette.highlight(), alpha);
		for (int i = 0; i < 9; i++) {
			var direction = new Vec3(Math.sin(i * 2.4), Math.cos(i * 3.1), Math.cos(i * 2.4)).normalize();
			var p = b.add(direction.scale(age * 0.016));
			filament(out, pose, p.subtract(direction.scale(0.035)), p, 0.005, palette.highlight(), alpha);
		}
	}

	/**
	 * A backward-sweeping tail drawn from age 0 to 8, with alpha fading linearly and scaled by
	 * strength.
	 */
	private static void launch(
			VertexConsumer out, PoseStack.Pose pose, Vec3 origin, Vec3 forward,
			float age, KarmaPalette palette, float strength
	) {
		if (age < 0.0F || age > 8.0F) {
			return;
		}
		float fade = (1.0F - age / 8.0F) * strength;
		// right is perpendicular to forward and world up; a vertical forward falls back to world
		// +X.
		var right = forward.cross(new Vec3(0.0, 1.0, 0.0));
		if (right.lengthSqr() < 0.001) {
			right = new Vec3(1.0, 0.0, 0.0);
		}
		right = right.normalize();
		// In Java -1 % 2 is -1, so only the middle lane uses the primary colour and both side
		// lanes use the secondary.
		for (int lane = -1; lane <= 1; lane++) {
			var previous = origin;
			for (int i = 1; i <= 8; i++) {
				double u = i / 8.0;
				// The tail stretches from 0.80 blocks to 2.08 blocks by age 8, arches up 0.18 at
				// its middle and fans sideways with u squared.
				var at = origin.subtract(forward.scale(u * (0.80 + age * 0.16)))
						.add(right.scale(lane * 0.14 * u * u))
						.add(0.0, Math.sin(u * Math.PI) * 0.18, 0.0);
				filament(out, pose, previous, at, 0.025 * (1.0 - u), lane % 2 == 0 ? palette.primary() : palette.secondary(), (int) (110.0F * fade));
				previous = at;
			}
		}
		spark(out, pose, origin, 0.13, palette.highlight(), (int) (110.0F * fade));
	}

	/**
	 * The radius is 0.18 at both ends and 0.73 halfway up; the strands rotate 0.7 radians over the
	 * height.
	 */
	private static Vec3 shell(Vec3 a, double h, double u, int strand, float time) {
		double angle = strand * Math.PI / 3.0 + u * 0.7 + Math.sin(time * 0.035) * 0.06;
		double r = 0.18 + Math.sin(u * Math.PI) * 0.55;
		return a.add(Math.cos(angle) * r, u * h, Math.sin(angle) * r);
	}

	// warm ember tint that fades toward the highlight as karma rises
	private static int ember(KarmaPalette palette, int karma) {
		// The blend weight is 0.78 at karma 0 or below, 0.39 at 750, and 0 from 1500 up.
		return KarmaPalette.mix(palette.highlight(), 0xFFC24A, 0.78F * (1.0F - Math.clamp(karma / 1500.0F, 0.0F, 1.0F)));
	}

	/**
	 * Smoothstep on x clamped to 0..1; smooth(0.5) is 0.5 and values outside the range pin to 0 or
	 * 1.
	 */
	private static float smooth(double x) {
		float t = (float) Math.clamp(x, 0.0, 1.0);
		return t * t * (3.0F - 2.0F * t);
	}

	private static int neonCore(KarmaPalette palette, double t) {
		return KarmaPalette.mix(palette.primary(), palette.highlight(), smooth((t - 0.20) / 0.50));
	}

	private static int neonBloom(KarmaPalette palette, double t) {
		return KarmaPalette.mix(palette.secondary(), palette.primary(), smooth(t / 0.62));
	}

	// secondary -> primary -> ember -> highlight as t rises
	private static int heat(KarmaPalette palette, int ember, double t) {
		// For example, t 0.65 gives smooth(0.5) = 0.5, an even blend of primary and ember. Any t
		// below 0 gives the pure secondary colour.
		if (t >= 0.80) {
			return KarmaPalette.mix(ember, palette.highlight(), smooth((t - 0.80) / 0.20));
		}
		if (t >= 0.50) {
			return KarmaPalette.mix(palette.primary(), ember, smooth((t - 0.50) / 0.30));
		}
		return KarmaPalette.mix(palette.secondary(), palette.primary(), smooth(t / 0.50));
	}

	private static void edges(
			VertexConsumer out, PoseStack.Pose pose, Vec3 origin,
			NeonSurfaceCell cell, int rgb, int alpha
	) {
		if (alpha <= 1) {
			return;
		}
		// Mask bits 1, 2, 4 and 8 enable edges a-b, b-c, c-d and d-a, so adjacent cells can avoid
		// drawing shared edges twice.
		int mask = cell.edgeMask();
		if ((mask & 1) != 0) {
			filament(out, pose, origin.add(cell.a()), origin.add(cell.b()), 0.009, rgb, alpha);
		}
		if ((mask & 2) != 0) {
			filament(out, pose, origin.add(cell.b()), origin.add(cell.c()), 0.009, rgb, alpha);
		}
		if ((mask & 4) != 0) {
			filament(out, pose, origin.add(cell.c()), origin.add(cell.d()), 0.009, rgb, alpha);
		}
		if ((mask & 8) != 0) {
			filament(out, pose, origin.add(cell.d()), origin.add(cell.a()), 0.009, rgb, alpha);
		}
	}

	private static void filament(
			VertexConsumer v, PoseStack.Pose p, Vec3 a, Vec3 b,
			double width, int rgb, int alpha
	) {
		NeonLight.filament(v, p, a, b, width, rgb, alpha);
	}

	private static void spark(
			VertexConsumer v, PoseStack.Pose p, Vec3 center, double r, int rgb, int alpha
	) {
		// larger sparks get more segments
		spark(v, p, center, r, rgb, alpha, r < 0.05 ? 4 : r < 0.14 ? 6 : 8);
	}

	private static void spark(
			VertexConsumer v, PoseStack.Pose p, Vec3 center, double r, int rgb, int alpha, int segments
	) {
		// Zero or negative radius or alpha draws nothing; alpha above 255 is clamped.
		if (r <= 0.0 || alpha <= 0) {
			return;
		}
		// The disc is spanned by the view's right and up vectors, so it always faces the camera.
		ConduitLightGeometry.glow(v, p, center, NeonLight.VIEW_RIGHT, NeonLight.VIEW_UP, r, rgb, Math.clamp(alpha, 0, 255), segments);
	}
}
