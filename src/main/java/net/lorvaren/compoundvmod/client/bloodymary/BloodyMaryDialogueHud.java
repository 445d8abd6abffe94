/*
 * Draws the dialogue overlay on each HUD frame. It asks the controller for a frame, then draws a
 * double-beat glow around the screen edges whose timing, colour and depth come from the bond, and
 * a subtitle box for the current cue. The presentation config can turn either element off, soften
 * the glow, or change subtitle scale, position, background and contrast. Because frame() also
 * advances the controller, rendering drives playback alongside the tick hook. Colours are packed
 * as 0xAARRGGBB ints.
 */
package net.lorvaren.compoundvmod.client.bloodymary;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class BloodyMaryDialogueHud {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "bloody_mary_dialogue");
	private static final double SUBTITLE_FADE_IN_MILLIS = 110.0;

	private BloodyMaryDialogueHud() {
	}

	public static void register() {
		HudElementRegistry.addLast(HUD_ID, BloodyMaryDialogueHud::render);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) return;

		int screenWidth = client.getWindow().getGuiScaledWidth();
		int screenHeight = client.getWindow().getGuiScaledHeight();
		var presentation = ClientPresentationConfig.get();
		// The frame() call can complete or start a dialogue; null means there is nothing to draw.
		var frame = BloodyMaryDialogueController.frame(client);
		if (frame == null) return;

		if (frame.dialogue() != null
			&& presentation.telepathicPulseEnabled()
			&& presentation.fullscreenOverlaysEnabled()) {
			// Reduced flashes scale every glow alpha to 45%.
			renderBloodPulse(graphics, screenWidth, screenHeight, frame, presentation.reducedFlashes() ? 0.45 : 1.0);
		}
		if (frame.cue() != null && presentation.subtitlesEnabled()) {
			renderSubtitle(graphics, client, screenWidth, screenHeight, frame);
		}
	}

	private static void renderBloodPulse(
		GuiGraphicsExtractor graphics,
		int width,
		int height,
		BloodyMaryDialogueController.Frame frame,
		double presentationStrength
	) {
		PulseStyle style = PulseStyle.forBond(frame.bond());
		double elapsedSeconds = frame.elapsedSeconds();
		renderEdgePulse(graphics, width, height, style, elapsedSeconds, presentationStrength, frame.bond() == BloodyMaryBond.LOW);
	}

	private static void renderEdgePulse(
		GuiGraphicsExtractor graphics,
		int width,
		int height,
		PulseStyle style,
		double seconds,
		double presentationStrength,
		boolean shimmer
	) {
		// cycle is the phase within one beat period, from 0 up to 1, and the two beats peak at
		// 7.5% and 26.5% of it.
		double cycle = positiveModulo(seconds, style.periodSeconds()) / style.periodSeconds();
		double firstBeat = gaussianCycle(cycle, 0.075, style.firstBeatWidth());
		double secondBeat = gaussianCycle(cycle, 0.265, style.secondBeatWidth());
		double breath = 0.5 + 0.5 * Math.sin(seconds * style.breathSpeed());
		// Brightness adds a resting floor, both beats with the second one weighted, and a slow
		// sine breath, then clamps the sum to 0–1.
		double pulse = clamp(
			style.restingGlow()
				+ style.beatStrength() * (firstBeat + style.secondBeatWeight() * secondBeat)
				+ style.breathStrength() * breath,
			0.0,
			1.0
		);
		// Used only by the shimmer line; it mixes two fast sines and scales them by the style's
		// instability, which is zero for HIGH.
		double instability = style.instability()
			* (0.55 * Math.sin(seconds * 17.0) + 0.45 * Math.sin(seconds * 29.0 + 1.4));

		// The glow depth is the style's fraction of the shorter screen side, capped at 72,
		// swelling from 76% to 110% with the pulse, with a floor of 10. For example, at 480x270
		// with MID, min(72, 270*0.14) = 37.8, and at pulse 0.5, 37.8*0.93 ≈ 35.
		int edgeDepth = Math.max(10, (int) Math.round(
			Math.min(72.0, Math.min(width, height) * style.edgeRatio()) * (0.76 + pulse * 0.34)
		));
		int layers = 11;
		// Eleven bands run from the screen edge inward, each drawn on all four sides. Alpha falls
		// off as outward^1.7, so the band at the edge is the strongest.
		for (int layer = 0; layer < layers; layer++) {
			double outward = 1.0 - (double) layer / layers;
			int alpha = (int) Math.round(style.maximumAlpha() * presentationStrength * pulse * Math.pow(outward, 1.7));
			if (alpha <= 0) continue;
			int from = layer * edgeDepth / layers;
			// Keeps each band at least one pixel thick when edgeDepth/layers rounds to zero.
			int to = Math.max(from + 1, (layer + 1) * edgeDepth / layers);
			double colorWave = 0.5 + 0.5 * Math.sin(seconds * style.colorSpeed() + layer * 0.64);
			int rgb = mixRgb(style.primaryRgb(), style.secondaryRgb(), colorWave);
			int color = argb(alpha, rgb);
			graphics.fill(0, from, width, to, color);
			graphics.fill(0, height - to, width, height - from, color);
			graphics.fill(from, 0, to, height, color);
			graphics.fill(width - to, 0, width - from, height, color);
		}

		// LOW bond only: a thin purple line just inside the glow, jittered by up to ±3 pixels by
		// the instability term.
		if (shimmer) {
			int shimmerOffset = (int) Math.round(instability * 3.0);
			int shimmerAlpha = (int) Math.round(24.0 * presentationStrength * pulse);
			int inner = Math.max(2, edgeDepth - 2 + shimmerOffset);
			int purple = argb(shimmerAlpha, 0x7A236F);
			graphics.fill(0, inner, width, inner + 1, purple);
			graphics.fill(inner, 0, inner + 1, height, purple);
			graphics.fill(0, height - inner - 1, width, height - inner, purple);
			graphics.fill(width - inner - 1, 0, width - inner, height, purple);
		}
	}

	private static void renderSubtitle(
		GuiGraphicsExtractor graphics,
		Minecraft client,
		int screenWidth,
		int screenHeight,
		BloodyMaryDialogueController.Frame frame
	) {
		var cue = frame.cue();
		double elapsedMillis = frame.elapsedMillis();
		// Opacity ramps in over 110 ms from the cue start and out over 170 ms after the cue end,
		// and the smaller value wins. A negative fade-in before the start clamps to zero.
		double fadeIn = (elapsedMillis - cue.startMillis()) / SUBTITLE_FADE_IN_MILLIS;
		double fadeOutStartMillis = cue.endMillis();
		double fadeOutDurationMillis = BloodyMaryDialogueController.SUBTITLE_FADE_OUT_MICROS / 1_000.0;
		double fadeOut = elapsedMillis <= fadeOutStartMillis
			? 1.0
			: 1.0 - (elapsedMillis - fadeOutStartMillis) / fadeOutDurationMillis;
		double opacity = clamp(Math.min(fadeIn, fadeOut), 0.0, 1.0);
		if (opacity <= 0.01) return;

		Font font = client.font;
		var presentation = ClientPresentationConfig.get();
		// The scale is clamped to 0.75–1.5. The box is 560 times the scale, limited to the screen
		// minus its margins, and never narrower than 96.
		float scale = Math.max(0.75F, Math.min(1.5F, presentation.subtitleScale()));
		int horizontalMargin = screenWidth < 220 ? 8 : 14;
		int maximumBoxWidth = Math.max(96, Math.min(Math.round(560.0F * scale), screenWidth - horizontalMargin * 2));
		// Below 250 wide, the speaker name moves above the text instead of sitting in a left
		// column.
		boolean stackedSpeaker = maximumBoxWidth < 250;
		int speakerWidth = stackedSpeaker ? 0 : Math.max(68, Math.min(96, maximumBoxWidth / 4));
		int textWidth = Math.max(48, maximumBoxWidth - (stackedSpeaker ? 20 : speakerWidth + 30));
		List<FormattedCharSequence> lines = font.split(Component.literal(cue.text()), textWidth);
		// Lines beyond what fits on screen, after reserving 36 for padding, are cut off.
		int maximumLines = Math.max(1, (screenHeight - 36) / (font.lineHeight + 3));
		if (lines.size() > maximumLines) {
			lines = lines.subList(0, maximumLines);
		}
		int speakerBand = stackedSpeaker ? font.lineHeight + 5 : 0;
		int boxHeight = Math.max(31, 14 + speakerBand + lines.size() * (font.lineHeight + 3));
		int x = (screenWidth - maximumBoxWidth) / 2;
		// Any unrecognised position uses the bottom placement, which lifts the box by a fifth of
		// the screen height, bounded to 16–67.
		int y = switch (presentation.subtitlePosition()) {
			case "upper_center" -> Math.max(10, Math.round(screenHeight * 0.17F));
			case "center" -> Math.max(10, (screenHeight - boxHeight) / 2);
			default -> Math.max(6, screenHeight - boxHeight - Math.min(67, Math.max(16, screenHeight / 5)));
		};
		// Keeps the box at least 4 from the top and bottom; when the box is taller than the
		// screen, y becomes 4.
		y = Math.min(Math.max(4, y), Math.max(4, screenHeight - boxHeight - 4));

		// The background is never fainter than 20%, even if configured lower.
		double backgroundOpacity = Math.max(0.2, Math.min(1.0, presentation.subtitleBackgroundOpacity()));
		int topBackground = presentation.highContrastSubtitles() ? 0xFA020204 : 0xD0120B11;
		int bottomBackground = presentation.highContrastSubtitles() ? 0xF4060308 : 0xC018101B;
		graphics.fillGradient(
			x,
			y,
			x + maximumBoxWidth,
			y + boxHeight,
			faded(topBackground, opacity * backgroundOpacity),
			faded(bottomBackground, opacity * backgroundOpacity)
		);
		graphics.fill(x, y, x + maximumBoxWidth, y + 1, faded(0xA9802947, opacity));
		graphics.fill(x, y + boxHeight - 1, x + maximumBoxWidth, y + boxHeight, faded(0x8A42194C, opacity));
		if (!stackedSpeaker) {
			graphics.fill(
				x + speakerWidth + 13,
				y + 6,
				x + speakerWidth + 14,
				y + boxHeight - 6,
				faded(0x754D263D, opacity)
			);
		} else {
			graphics.fill(
				x + 8,
				y + font.lineHeight + 5,
				x + maximumBoxWidth - 8,
				y + font.lineHeight + 6,
				faded(0x754D263D, opacity)
			);
		}
		graphics.fill(x, y, x + 3, y + boxHeight, faded(0xC2882E49, opacity));

		int textY = y + 8;
		graphics.text(font, Component.literal(cue.speaker()), x + 10, textY, faded(0xFFC45B68, opacity), false);
		int dialogueX = stackedSpeaker ? x + 10 : x + speakerWidth + 22;
		if (stackedSpeaker) {
			textY += speakerBand;
		}
		for (var line : lines) {
			graphics.text(font, line, dialogueX, textY, faded(0xFFF0E8E4, opacity), false);
			textY += font.lineHeight + 3;
		}

		// A small cross in the lower-left corner, in a brighter red for HIGH bond.
		int glyphX = x + 8;
		int glyphY = y + boxHeight - 8;
		int accent = faded(frame.bond() == BloodyMaryBond.HIGH ? 0xFF9E3144 : 0xFF682752, opacity);
		graphics.fill(glyphX, glyphY - 2, glyphX + 1, glyphY + 3, accent);
		graphics.fill(glyphX - 2, glyphY, glyphX + 3, glyphY + 1, accent);
	}

	/**
	 * A bell curve over a wrapped cycle: the distance takes the shorter way round, so a beat near
	 * 0 also lights near 1. For example, cycle 0.1 with centre 0.075 and width 0.046 gives
	 * exp(-(0.025/0.046)^2) ≈ 0.74.
	 */
	private static double gaussianCycle(double cycle, double center, double width) {
		double distance = Math.abs(cycle - center);
		distance = Math.min(distance, 1.0 - distance);
		double normalized = distance / width;
		return Math.exp(-normalized * normalized);
	}

	/**
	 * Java's % keeps the sign of the dividend; this shifts negative results into 0 up to the
	 * divisor.
	 */
	private static double positiveModulo(double value, double divisor) {
		double result = value % divisor;
		return result < 0.0 ? result + divisor : result;
	}

	/**
	 * Blends each channel linearly: amount 0 gives first, 1 gives second, and alpha is dropped.
	 */
	private static int mixRgb(int first, int second, double amount) {
		amount = clamp(amount, 0.0, 1.0);
		int red = (int) Math.round(((first >> 16) & 0xFF) * (1.0 - amount) + ((second >> 16) & 0xFF) * amount);
		int green = (int) Math.round(((first >> 8) & 0xFF) * (1.0 - amount) + ((second >> 8) & 0xFF) * amount);
		int blue = (int) Math.round((first & 0xFF) * (1.0 - amount) + (second & 0xFF) * amount);
		return (red << 16) | (green << 8) | blue;
	}

	/**
	 * Scales the colour's own alpha by the opacity; for example, 0xC0 at 0.5 becomes 0x60.
	 */
	private static int faded(int color, double opacity) {
		int sourceAlpha = (color >>> 24) & 0xFF;
		return argb((int) Math.round(sourceAlpha * clamp(opacity, 0.0, 1.0)), color & 0x00FFFFFF);
	}

	/**
	 * Alpha is clamped to 0–255 before packing.
	 */
	private static int argb(int alpha, int rgb) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private record PulseStyle(
		double periodSeconds,
		double firstBeatWidth,
		double secondBeatWidth,
		double secondBeatWeight,
		double restingGlow,
		double beatStrength,
		double breathStrength,
		double breathSpeed,
		double edgeRatio,
		int maximumAlpha,
		int primaryRgb,
		int secondaryRgb,
		double colorSpeed,
		double instability
	) {
		/**
		 * A lower bond gives a faster, sharper and more unstable pulse; HIGH has the longest
		 * period and no instability.
		 */
		private static PulseStyle forBond(BloodyMaryBond bond) {
			return switch (bond) {
				case LOW -> new PulseStyle(
					0.72,
					0.030,
					0.038,
					0.72,
					0.18,
					0.82,
					0.05,
					2.8,
					0.155,
					58,
					0x521344,
					0x7B1838,
					6.8,
					1.0
				);
				case MID -> new PulseStyle(
					0.88,
					0.046,
					0.054,
					0.62,
					0.16,
					0.70,
					0.08,
					2.3,
					0.140,
					48,
					0x681C49,
					0x861E39,
					4.2,
					0.25
				);
				case HIGH -> new PulseStyle(
					1.04,
					0.070,
					0.078,
					0.52,
					0.20,
					0.62,
					0.12,
					1.85,
					0.150,
					46,
					0x8E2438,
					0x5A2048,
					2.6,
					0.0
				);
			};
		}
	}
}
