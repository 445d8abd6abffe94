/*
 * Holds a shake strength from 0 to 1 and a signed FOV punch in static fields. They are raised by
 * shake() and punch(), or by power feedback payloads scaled by the player's distance from the
 * source, and they decay at the end of every client tick. Previous-tick copies let offset, roll
 * and fov interpolate by the partial tick. The presentation config's motion scale, reduced-motion
 * flag and shake toggle then scale or suppress the result. Disconnecting zeroes both values.
 */
package net.lorvaren.compoundvmod.client.feedback;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.PowerFeedbackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived camera shake and FOV punch, fed by power feedback packets and decaying every client tick.
 */
public final class CameraImpulse {
    /**
     * The O fields hold the previous tick's values and serve as the start point for interpolation.
     */
    private static float shake, shakeO;
    private static float punch, punchO;
    /**
     * Counts ticks to drive the oscillation phase; clear() does not reset it.
     */
    private static long clock;

    private CameraImpulse() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(PowerFeedbackPayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(payload)));
    }

    public static void shake(float amount) {
        // Taking the maximum means a weaker impulse never cuts short a stronger one that is
        // already running.
        shake = Math.max(shake, Math.clamp(amount, 0F, 1F));
    }

    public static void punch(float degrees) {
        // The larger magnitude wins whatever its sign, and an equal magnitude keeps the current
        // value.
        if (Math.abs(degrees) > Math.abs(punch)) punch = degrees;
    }

    private static void accept(PowerFeedbackPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        double distance = mc.player.getEyePosition().distanceTo(new Vec3(payload.x(), payload.y(), payload.z()));
        // Falloff is linear, so distance 3 with radius 10 gives 0.7. A radius below 1 counts as 1,
        // and at or beyond the radius the falloff is 0 and the payload is ignored.
        float falloff = (float) Math.clamp(1.0 - distance / Math.max(1.0, payload.radius()), 0.0, 1.0);
        if (falloff <= 0F) return;
        shake(payload.shake() * falloff);
        punch(payload.punch() * falloff);
    }

    private static void tick() {
        clock++;
        // Copying before decay makes each frame interpolate from last tick's value toward the
        // newly decayed one.
        shakeO = shake;
        punchO = punch;
        // Shake 1.0 drops to 0.72, then 0.518, and falls under 0.004 after 17 ticks; a 10-degree
        // punch falls under 0.02 after 13 ticks.
        shake *= 0.72F;
        punch *= 0.62F;
        // Snapping tiny values to zero ends the effect, so offset returns null and roll and fov
        // return 0.
        if (shake < 0.004F) shake = 0F;
        if (Math.abs(punch) < 0.02F) punch = 0F;
    }

    public static void clear() {
        shake = shakeO = punch = punchO = 0F;
    }

    /**
     * Interpolated shake strength scaled by the motion setting; zero when screen shake is disabled
     * or reduced motion is on.
     */
    private static float amount(float partial) {
        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        return !presentation.screenShakeEnabled() || presentation.reducedMotion() ? 0F
                : (shakeO + (shake - shakeO) * partial) * presentation.motionScale();
    }

    /** Two oscillating camera offsets for the current frame, or null when there is no shake. */
    public static double[] offset(float partial) {
        float amount = amount(partial);
        if (amount <= 0F) return null;
        double time = clock + partial;
        // With amount 1 each sine sum reaches at most 1.5, so each offset stays within ±0.0825.
        double s = 0.055 * amount;
        return new double[] {
                (Math.sin(time * 2.9) + Math.sin(time * 5.3 + 1.3) * 0.5) * s,
                (Math.cos(time * 3.7) + Math.sin(time * 6.1 + 0.4) * 0.5) * s
        };
    }

    public static float roll(float partial) {
        float amount = amount(partial);
        // Roll uses its own frequency and an amplitude of 0.012 times the amount.
        return amount <= 0F ? 0F : (float) (Math.sin((clock + partial) * 4.3) * 0.012 * amount);
    }

    public static float fov(float partial) {
        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        // Unlike shake, the punch ignores screenShakeEnabled and is suppressed only by reduced
        // motion; it keeps its sign, so it can be negative.
        return presentation.reducedMotion() ? 0F : (punchO + (punch - punchO) * partial) * presentation.motionScale();
    }
}
