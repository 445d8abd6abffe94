package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.client.neon.NeonUltimateClient;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonSkills;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A thin bar under the emblem that shows the current karma against the whole range. */
public final class ConduitKarmaHud {
	private static final int PULSE_LIFE = 14;
	private static final int BAR_H = 2;

	private static float shown = -1f;
	private static float previousShown = -1f;
	// Smoothed ultimate-ready glow and its value from the previous tick.
	private static float ready;
	private static float readyBefore;
	private static int lastKarma = Integer.MIN_VALUE;
	private static int pulseAge = PULSE_LIFE;
	private static int act;
	// Tick counter driving the ready sweep animation.
	private static long clock;

	private ConduitKarmaHud() {
	}

	/** Once per client tick. */
	public static void tick(int karma, float target) {
		++clock;
		// A pulse starts only on a real change. The first sample after a reset just records the
		// karma.
		if (lastKarma != Integer.MIN_VALUE && karma != lastKarma) {
			act = Integer.signum(karma - lastKarma);
			pulseAge = 0;
		}
		lastKarma = karma;
		if (pulseAge < PULSE_LIFE) pulseAge++;
		previousShown = shown;
		// While the presentation is transitioning, or on the first sample, the bar snaps to the
		// target instead of easing toward it.
		if (shown < 0f || ConduitKarmaPresentation.transitioning()) {
			shown = target;
		} else {
			// Each tick closes 22% of the remaining gap. For example, moving from 0.5 to 1.0 gives
			// 0.61 after one tick.
			shown += (target - shown) * 0.22f;
		}
		// On the first sample both values are the same, so interpolation never mixes with the -1
		// sentinel.
		if (previousShown < 0f) previousShown = shown;
		readyBefore = ready;
		// Eases about 15% per tick toward 1 while the ultimate is ready and toward 0 otherwise.
		ready += ((ultimateReady(karma) ? 1f : 0f) - ready) * 0.15f;
	}

	/** The ultimate is charged, not already running, and a Neon ultimate skill is unlocked. */
	private static boolean ultimateReady(int karma) {
		if (!TraversalClient.neon()) return false;
		NeonStatePayload state = NeonClientState.local();
		if (state == null || state.ultimate() < 100
				|| NeonUltimateClient.localAge(0f) >= 0f) {
			return false;
		}
		return NeonSkills.value(SkillTreeClientState::hasNode, karma,
			NeonSkills.Stat.RADIANT) > 0.0
			|| NeonSkills.value(SkillTreeClientState::hasNode, karma,
			NeonSkills.Stat.SINGULARITY) > 0.0;
	}

	public static void reset() {
		previousShown = -1f;
		shown = -1f;
		lastKarma = Integer.MIN_VALUE;
		pulseAge = PULSE_LIFE;
		act = 0;
		readyBefore = 0f;
		ready = 0f;
	}

	/**
	 * Draws the emblem and the karma bar using the interpolated HUD state.
	 */
	public static void draw(GuiGraphicsExtractor g, int x, int y, int size, int karma,
			float partialTick, Runnable emblem) {
		var presentation = ClientPresentationConfig.get();
		// The fill comes from the presentation until the smoothed value exists or while a
		// transition runs; otherwise it interpolates between ticks.
		float authoritativeFill = ConduitKarmaPresentation.transitioning() || shown < 0f
			? ConduitKarmaPresentation.fill(karma, partialTick)
			: Math.clamp(previousShown + (shown - previousShown) * partialTick, 0f, 1f);
		draw(g::fill, x, y, size, karma, partialTick, authoritativeFill,
			presentation.reducedMotion(), presentation.reducedFlashes(),
			readyBefore + (ready - readyBefore) * partialTick,
			NeonUltimateClient.localAge(partialTick), NeonUltimateClient.localGood(), emblem);
	}

	/** Drawing path with all state passed in. */
	public static void draw(
			Canvas g, int x, int y, int size, int karma, float partialTick, float fill,
			boolean reducedMotion, boolean reducedFlash, float readyT, float ultimateAge,
			boolean ultimateGood, Runnable emblem) {
		KarmaRank rank = KarmaRank.of(karma);
		var palette = KarmaPalette.resolve(karma, rank);
		int accent = rank.isEvil() ? palette.primary()
			: rank.isGood() ? palette.highlight() : 0xC9C4D2;
		float time = clock + partialTick;
		// Squared falloff over 14 ticks: full strength when a pulse starts, zero once it has
		// expired.
		float pulse = pulseAge >= PULSE_LIFE ? 0f
			: (float) Math.pow(Math.max(0f, 1f - ((pulseAge + partialTick) / PULSE_LIFE)), 2.0);
		int ultimateAccent = ultimateGood ? 0x6FE3FF : 0xFF5A2A;
		float ultimatePhase = ultimateAge < 0f ? 0f : 1f - ease(ultimateAge, 0f, 10f);
		if (ultimateAge >= 0f) {
			// The ultimate empties the bar, which then refills as the effect plays out.
			fill = 1f + (fill - 1f) * ease(ultimateAge, 2f, 22f);
		} else if (readyT > 0f) {
			// A ready ultimate pushes the bar toward full.
			fill += (1f - fill) * readyT;
		}

		emblem.run();

		int left = x;
		int right = x + size;
		int y2 = y + size + 3;
		g.fill(left, y2, right, y2 + BAR_H, argb(0x000000, 0.42f));
		int end = left + Math.round((right - left) * Math.clamp(fill, 0f, 1f));
		int flash = act > 0 ? 0xFFFFFF : 0xFFB09A;
		int color = KarmaPalette.mix(accent, flash, reducedFlash ? pulse * 0.25f : pulse * 0.55f);
		// Tint the bar toward the ultimate colour while the ultimate starts.
		if (ultimatePhase > 0f) {
			color = KarmaPalette.mix(color, ultimateAccent, ultimatePhase * 0.80f);
		}
		if (end > left) g.fill(left, y2, end, y2 + BAR_H, argb(color, 0.95f));
		if (end > left) g.fill(left, y2 - 1, end, y2, argb(color, 0.22f + 0.25f * pulse));
		if (readyT > 0.02f && end > left) {
			// A faint sweep across the filled part while the ultimate is ready.
			float phase = (time * 0.03f) % 1f;
			int span = right - left;
			int spark = left + Math.round(
				phase * (span + 8)) - 4;
			int a0 = Math.max(left, spark);
			int a1 = Math.min(end, spark + 4);
			if (a1 > a0) g.fill(a0, y2 - 1, a1, y2 + BAR_H, argb(0xFFFFFF, 0.55f * readyT));
		}
	}

	private static float ease(float time, float start, float end) {
		// Needs end different from start; every caller passes a distinct range.
		float value = Math.clamp((time - start) / (end - start), 0f, 1f);
		return value * value * (3f - 2f * value); // smoothstep
	}

	/** Sets the animation clock and pulse state directly. */
	public static void pose(long tick, int age, int sign) {
		clock = tick;
		// Age is clamped so that PULSE_LIFE means no pulse.
		pulseAge = Math.clamp(age, 0, PULSE_LIFE);
		act = Integer.signum(sign);
	}

	private static int argb(int rgb, float alpha) {
		return Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24 | (rgb & 0xFFFFFF);
	}

	/** Narrow drawing target for rectangle fills. */
	@FunctionalInterface
	public interface Canvas {
		void fill(int x1, int y1, int x2, int y2, int color);
	}
}
