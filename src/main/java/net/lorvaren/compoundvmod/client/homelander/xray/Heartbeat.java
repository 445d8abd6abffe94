package net.lorvaren.compoundvmod.client.homelander.xray;

import java.util.ArrayList;
import java.util.List;

/**
 * A steady heartbeat: a per-beat phase oscillator running at a slowly-drifting beats-per-minute rate.
 *
 * <p>The rate eases toward a moving target instead of snapping, so the pulse never stutters. Each beat
 * can also stretch or shorten slightly, giving a human irregularity rather than a mechanical metronome.
 * The phase advances per client tick from that beat length, and {@link #contraction} reshapes it into the
 * double-beat (lub-dub) systole wave.</p>
 */
public final class Heartbeat {
	/** How long the lub takes to rise to its peak, as a fraction of the cycle. */
	private static final float LUB_RISE = 0.06F;

	/** Where the dub begins in the beat phase, as a fraction of the cycle. */
	private static final float DUB_AT = 0.20F;

	/** The dub's strength relative to the lub, so the lub reads as the louder beat. */
	private static final float DUB_STRENGTH = 0.62F;

	/** How fast {@link #bpm} eases toward its target each tick. */
	private static final float RATE_FOLLOW = 0.05F;

	/** How much each beat's length may wander off steady, a humanizing irregularity. */
	private static final float VARIABILITY = 0.05F;

	/**
	 * Only feeds grain(), fixing both the starting phase and every beat's stretch.
	 */
	private final int seed;

	private float bpm;
	private float phase;
	private long beats;

	/** This beat's length divided by steady, the per-beat irregularity. Drawn fresh each beat. */
	private float stretch = 1.0F;

	private boolean beganThisTick;

	/**
	 * restingBpm is only the starting rate; tick() then eases it toward each target.
	 */
	public Heartbeat(int seed, float restingBpm) {
		this.seed = seed;
		this.bpm = restingBpm;

		// Stagger the starting phase by seed so separate hearts don't beat in lockstep.
		this.phase = grain(seed * 7 + 3);
	}

	/** Ticks the oscillator: eases the rate toward this tick's target and advances the phase. */
	public void tick(float targetBpm) {
		// At 0.05 per tick, 20 ticks per second, the rate covers about 64% of a jump in one
		// second.
		this.bpm += (targetBpm - this.bpm) * RATE_FOLLOW;
		this.beganThisTick = false;

		// Stretch or shorten the cycle by this beat's irregularity (a longer beat means slower phase step).
		this.phase += this.bpm / 60.0F / 20.0F / this.stretch;

		// Rolls over at most once per tick below 1200 bpm.
		while (this.phase >= 1.0F) {
			this.phase -= 1.0F;
			this.beats++;

			// Roll the next beat's own length: fast or slow, by a deterministic hash of (seed, beat).
			this.stretch = 1.0F + (grain((int)(this.seed * 31 + this.beats * 17L)) * 2.0F - 1.0F) * VARIABILITY;
			this.beganThisTick = true;
		}
	}

	/** True only for the tick a beat begins, so a pulse plays once per beat. */
	public boolean beganThisTick() {
		return this.beganThisTick;
	}

	public float bpm() {
		return this.bpm;
	}

	/** The beat phase in [0,1) at the given partial tick, advanced by this beat's own stretch for smooth render. */
	public float phase(float partialTick) {
		// Uses the same step as tick(), so the partial-tick phase matches the next ticked phase
		// except across a beat boundary.
		float render = this.phase + partialTick * this.bpm / 60.0F / 20.0F / this.stretch;
		return render - (float)Math.floor(render);
	}

	/** The raw 0..1 systole contraction at the given partial tick. */
	public float contraction(float partialTick) {
		return wave(this.phase(partialTick));
	}

	/**
	 * The lub-dub systole shape over one beat phase in [0,1): two fast-rising, slower-falling peaks.
	 *
	 * <p>The first peak is the lub; the second, starting at {@link #DUB_AT} and {@link #DUB_STRENGTH}
	 * as tall, is the dub. Each rises linearly and falls exponentially, so the beat snaps tight and relaxes
	 * with a trailing edge.</p>
	 */
	public static float wave(float phase) {
		// Compute the lub and dub pulse separately then take the taller so they join smoothly on the trailing edge.
		float lub = -(phase - LUB_RISE) * 18.0F;
		// The lub rises linearly to 1 at 0.06, then decays to about 0.06 by the dub at 0.20.
		lub = phase < LUB_RISE ? phase / LUB_RISE : (float)Math.exp(lub);

		float afterDub = phase - DUB_AT;
		// The dub peaks at 0.62 at phase 0.26 and decays a little slower than the lub.
		float dub = afterDub < 0.0F ? 0.0F : afterDub < LUB_RISE
			? DUB_STRENGTH * afterDub / LUB_RISE
			: DUB_STRENGTH * (float)Math.exp(-(afterDub - LUB_RISE) * 16.0F);

		// Math.max picks whichever pulse is taller, so the curve never jumps where they meet.
		return Math.min(1.0F, Math.max(lub, dub));
	}

	/** A deterministic grain in [0,1], a cheap integer hash so the beats are reproducible per seed. */
	private static float grain(int seed) {
		// Multiply-xorshift mixing; the low 24 bits are scaled to [0,1], with both ends possible.
		int value = seed * 0x27D4EB2D;
		value ^= value >>> 15;
		value *= 0x2C1B3C6D;
		value ^= value >>> 13;

		return (value & 0xFFFFFF) / (float)0xFFFFFF;
	}

	/**
	 * Derives a heart rate from vital signs.
	 */
	public static final class HeartRate {
		/**
		 * The vital signs a pulse responds to: health and maximum health, movement speed, stress, whether
		 * sprinting, and height.
		 */
		public record Vitals(float health, float maxHealth, float speed, float stress, boolean sprinting, float height) {
		}

		/** A registered vital-to-tempo factor, returning a multiplier on the resting rate. */
		@FunctionalInterface
		public interface Modifier {
			/** The multiplier this vital contributes (1 is no effect, above 1 quickens, below 1 slows). */
			float factor(Vitals vitals);
		}

		/**
		 * A plain ArrayList with no locking, so register() and target() are meant to run on the
		 * same thread.
		 */
		private static final List<Modifier> MODIFIERS = new ArrayList<>();

		static {
			// Stress quickens the pulse by up to 55%.
			register(v -> 1.0F + 0.55F * v.stress());

			// Below 35% health the pulse quickens, by up to 50% near death.
			register(v -> {
				// A non-positive max health counts as full health instead of dividing by zero.
				float ratio = v.maxHealth() <= 0.0F ? 1.0F : v.health() / v.maxHealth();

				// Example: at 17.5% health the factor is 1.25, and at 0 it reaches 1.5.
				return ratio >= 0.35F ? 1.0F : 1.0F + 0.5F * (1.0F - ratio / 0.35F);
			});

			// Movement speed and sprinting add exertion.
			register(v -> 1.0F + 0.35F * Math.min(1.0F, v.speed() / 0.25F) + (v.sprinting() ? 0.1F : 0.0F));
		}

		private HeartRate() {
		}

		/**
		 * Adds a vital-to-tempo modifier, so other code can feed its own conditions into the pulse.
		 */
		public static void register(Modifier modifier) {
			MODIFIERS.add(modifier);
		}

		/**
		 * The resting beats-per-minute for a body of the given bounding height/width. A positive override
		 * wins; otherwise a tiny body beats at 150, a small one at 100, an average one at 72 and a large one at 48.
		 */
		public static float resting(float height, float width, float override) {
			// Size bands use the larger of height and width, with each bound exclusive, so exactly
			// 0.7 counts as small.
			if (override > 0.0F) {
				return override;
			}

			float size = Math.max(height, width);

			if (size < 0.7F) {
				return 150.0F;
			}

			if (size < 1.3F) {
				return 100.0F;
			}

			if (size < 2.3F) {
				return 72.0F;
			}

			return 48.0F;
		}

		/**
		 * The target beats-per-minute for the given vital signs, starting from the resting tempo and stacking
		 * every registered vital modifier (each a multiplier of at least 0.5).
		 *
		 * @param resting	the still, healthy resting tempo
		 * @param vitals	the current vital signs
		 * @return the tempo to relax toward
		 */
		public static float target(float resting, Vitals vitals) {
			float rate = resting;

			for (Modifier modifier : MODIFIERS) {
				// Each factor is floored at 0.5 before multiplying. All three built-in factors at
				// their maximum give about 3.36 times resting, which the cap below limits.
				rate *= Math.max(0.5F, modifier.factor(vitals));
			}

			// Cap a strained heart at 2.6 times the resting tempo.
			return Math.min(resting * 2.6F, rate);
		}
	}
}
