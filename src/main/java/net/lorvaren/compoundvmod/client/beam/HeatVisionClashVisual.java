/*
 * Keeps the latest clash report for each pair of players and draws a pulsing contact flare for
 * every live one. accept stores a clamped Clash stamped with BeamClientState.clock. render, called
 * once per frame, removes entries not refreshed within TTL_TICKS and draws each remaining one as
 * three layered glows, a camera-facing ring and ten spray lines biased toward the losing player.
 * Both maps and clocks are touched only from the client thread.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.HeatVisionClashPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Draws the contact point where two heat vision beams meet. */
final class HeatVisionClashVisual {
    /**
     * An entry survives 5 ticks after its last packet; removal happens only inside render.
     */
    private static final int TTL_TICKS = 5;
    private static final Map<String, Clash> CLASHES = new HashMap<>();

    record Clash(UUID source, UUID opponent, Vec3 location, int variant, float intensity,
            float pressure, float stamina, int mode, long seen) {}

    private HeatVisionClashVisual() {}

    static void accept(HeatVisionClashPayload payload) {
        UUID a = payload.sourceId();
        UUID b = payload.opponentId();
        // The smaller UUID always goes first, so reports from either side of the same pair
        // overwrite one entry.
        String key = a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
        // Clamps each field to the range render expects: variant 0–2, intensity 0.4–3.4, pressure
        // -1–1, stamina 0–1 and mode 0–3.
        CLASHES.put(key, new Clash(a, b, payload.location(), Math.clamp(payload.variant(), 0, 2),
                Math.clamp(payload.intensity(), 0.4F, 3.4F), Math.clamp(payload.pressure(), -1F, 1F),
                Math.clamp(payload.stamina(), 0F, 1F), Math.clamp(payload.mode(), 0, 3),
                BeamClientState.clock()));
    }

    static void clear() {
        CLASHES.clear();
    }

    static void render(Function<Vec3, VertexConsumer> light,
            PoseStack.Pose pose, float partial) {
        long now = BeamClientState.clock();
        Iterator<Clash> iterator = CLASHES.values().iterator();
        ClientPresentationConfig config = ClientPresentationConfig.get();
        while (iterator.hasNext()) {
            Clash clash = iterator.next();
            if (now - clash.seen() > TTL_TICKS) {
                iterator.remove();
                continue;
            }
            float time = now + partial;
            VertexConsumer out = light.apply(clash.location());
            int core = clash.variant() == 1 ? 0xFFF6D8 : 0xFFF0E6;
            // Variant 2 alternates between the other two hot colours, switching every two ticks as
            // bit 1 of the clock flips.
            int hot = clash.variant() == 0 ? 0xFF4A20 : clash.variant() == 1 ? 0xFFB52A
                    : (now & 2L) == 0 ? 0xFFB52A : 0xFF4A20;
            // With a motion scale of 1, the pulse swings between 0.82 and 1.02.
            float pulse = 0.92F + 0.10F * (float) Math.sin(time * 0.9F) * config.motionScale();
            float strain = 1F + Math.abs(clash.pressure()) * 0.35F;
            // Example: intensity 1.0, pressure 0.5 and pulse 1 give 0.55 × 1.175 ≈ 0.646. An
            // intensity of 0.4 is raised to the 0.35 floor before pulse and strain apply.
            double base = Math.max(0.35, clash.intensity() * 0.55) * pulse * strain;
            Vec3 at = clash.location();
            BeamLight.glow(out, pose, at, base * 1.25 * config.heatGlowScale(), hot,
                    (int) (95 * config.flashScale()));
            BeamLight.glow(out, pose, at, base * 0.42, hot, 190);
            BeamLight.glow(out, pose, at, base * 0.18, core, 255);

            // The ring radius grows from 0.55 to 0.80 of base as stamina goes from 0 to 1; using
            // the camera's forward axis as its normal makes it face the viewer.
            double ring = base * (0.55 + 0.25 * clash.stamina());
            BeamLight.ring(out, pose, at, BeamLight.forward, ring, 0.012, hot, 120, 24);
            Vec3 push = losingSide(clash, at);
            for (int i = 0; i < 10; i++) {
                // Each spray line gets a fixed phase offset from grain and advances 0.18 per tick,
                // wrapping at 1, so it flies outward while its alpha fades from 210 to 0.
                double phase = (time * 0.18 + BeamLight.grain(i * 31)) % 1.0;
                // Ten directions spaced 0.628 rad apart in the screen plane, shifted toward the
                // loser by 1.2 times the push vector and then normalized.
                Vec3 spray = BeamLight.right.scale(Math.cos(i * 0.628))
                        .add(BeamLight.up.scale(Math.sin(i * 0.628))).add(push.scale(1.2)).normalize();
                Vec3 head = at.add(spray.scale(base * (0.30 + 1.60 * phase)));
                Vec3 tail = at.add(spray.scale(base * (0.20 + 1.20 * phase)));
                BeamLight.line(out, pose, tail, head, 0.008, core, (int) (210 * (1 - phase)));
            }
        }
    }

    /** Direction toward the losing player's eyes, scaled by the pressure; zero when balanced or unknown. */
    private static Vec3 losingSide(Clash clash, Vec3 at) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || Math.abs(clash.pressure()) < 0.05F) {
            return Vec3.ZERO;
        }
        // Positive pressure means the opponent is losing and negative pressure means the source
        // is; magnitudes under 0.05 count as balanced.
        UUID loser = clash.pressure() >= 0F ? clash.opponent() : clash.source();
        Player body = client.level.getPlayerByUUID(loser);
        if (body == null) {
            return Vec3.ZERO;
        }
        Vec3 toward = body.getEyePosition().subtract(at);
        return toward.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                : toward.normalize().scale(Math.abs(clash.pressure()));
    }
}
