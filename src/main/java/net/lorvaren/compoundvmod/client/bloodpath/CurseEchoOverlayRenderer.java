/*
 * Keeps a timed curse-echo event as static state and draws pulsing edge bands for it, or
 * continuously while the shared form is active. trigger arms the event, and the end-of-tick hook
 * counts eventTicks down and advances phase, which drives the heartbeat and ripple. render reads
 * that state each frame. When the countdown reaches zero the kind resets to 0, while phase keeps
 * counting.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Client edge overlay for curse echo events and the shared form. */
public final class CurseEchoOverlayRenderer {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("compoundvmod", "curse_echo_presentation");
    /**
     * 0 means no event; kinds of 2 or more, like the shared form, use the stronger alpha base.
     */
    private static int eventKind;
    private static int eventTicks;
    private static int eventDuration;
    /**
     * Ticks since the last trigger or clear.
     */
    private static long phase;

    private CurseEchoOverlayRenderer() {}

    public static void register() {
        HudElementRegistry.addLast(ID, CurseEchoOverlayRenderer::render);
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> tick());
    }

    public static void trigger(int kind, int durationTicks) {
        eventKind = kind;
        // A duration of at least 1 keeps later divisions safe and makes each event last at least a
        // tick.
        eventDuration = Math.max(1, durationTicks);
        eventTicks = eventDuration;
        phase = 0L;
    }

    public static void clear() {
        eventKind = 0;
        eventTicks = 0;
        eventDuration = 0;
        phase = 0L;
    }

    private static void tick() {
        phase++;
        // Decrements only while positive; the kind is cleared on the tick the count reaches zero.
        if (eventTicks > 0 && --eventTicks == 0) {
            eventKind = 0;
        }
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.options == null) {
            // Leaving the world wipes the event, so it does not resume on the next one.
            clear();
            return;
        }
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (!config.fullscreenOverlaysEnabled() || !config.telepathicPulseEnabled()) {
            return;
        }
        boolean shared = BloodPathClientState.sharedFormActive();
        if (!shared && eventTicks <= 0) {
            return;
        }
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        if (width < 16 || height < 16) {
            return;
        }

        // Remaining fraction of the event, tripled and capped so the overlay holds full until the
        // last third, then multiplied by a four-tick ramp-in. With duration 60: at 60 ticks left,
        // 1 × 0.25; at 10 left, 0.5 × 1.
        float eventEnvelope = eventTicks <= 0 ? 0.0F
                : Mth.clamp(eventTicks / (float) Math.max(1, eventDuration), 0.0F, 1.0F);
        eventEnvelope = Math.min(1.0F, eventEnvelope * 3.0F)
                * Math.min(1.0F, (eventDuration - eventTicks + 1) / 4.0F);
        // A 24-tick cycle that uses only the positive half of the sine, so it rests at 0.46 for
        // half the cycle and peaks at 1.0.
        float heartbeat = 0.46F + 0.54F * Math.max(0.0F, Mth.sin((phase % 24L) / 24.0F * Mth.TWO_PI));
        if (config.reducedMotion()) {
            // Reduced motion holds the heartbeat steady before the intensity reads it.
            heartbeat = 0.55F;
        }
        // The shared form ignores the event envelope and stays between 0.42 and 0.65.
        float intensity = (shared ? 0.42F + heartbeat * 0.23F : eventEnvelope * (0.35F + heartbeat * 0.38F));
        if (config.reducedFlashes()) {
            intensity *= 0.46F;
        }

        // Band depth is a shorter-side eleventh within 8..34; a 270-pixel-high window gives 24.
        int depth = Mth.clamp(Math.min(width, height) / 11, 8, 34);
        int layers = config.vfxQuality().equals("low") ? 4 : 7;
        boolean major = shared || eventKind >= 2;
        for (int layer = 0; layer < layers; layer++) {
            float t = 1.0F - layer / (float) layers;
            int from = layer * depth / layers;
            // Splits the depth into layer bands, each at least one pixel; with depth 24 and 7
            // layers, layer 0 covers 0..3 and layer 1 covers 3..6.
            int to = Math.max(from + 1, (layer + 1) * depth / layers);
            float ripple = config.reducedMotion() ? 1.0F : 0.82F + 0.18F * Mth.sin((phase + layer * 3L) * 0.31F);
            // Squared falloff keeps the outer layers strongest, and alpha is capped at 120.
            int alpha = Mth.clamp(Math.round((major ? 68 : 46) * intensity * t * t * ripple), 0, 120);
            // One layer in three is crimson, the rest purple; the pattern shifts by one layer
            // every 5 ticks.
            int rgb = ((layer + (int) phase / 5) % 3 == 0 ? 0x7A0B2A : 0x3D123F);
            int color = (alpha << 24) | rgb;
            graphics.fill(0, from, width, to, color);
            graphics.fill(0, height - to, width, height - from, color);
            graphics.fill(from, 0, to, height, color);
            graphics.fill(width - to, 0, width - from, height, color);
        }
        if (shared) {
            int alpha = Mth.clamp(Math.round((config.reducedFlashes() ? 9 : 18) * intensity), 0, 28);
            // The shared form adds a faint fullscreen tint over the bands.
            graphics.fill(0, 0, width, height, (alpha << 24) | 0x25051F);
        }
    }
}
