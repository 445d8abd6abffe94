/*
 * Each tick picks as target the nearest wounded living entity on the player's line of sight within
 * 4.5 blocks, while the conduit prompt is allowed. Holding sneak on that target for 14 ticks sends
 * one ConduitActionPayload(14). The fields hold each value for the current and the previous tick.
 * draw blends the two with the partial tick, so the prompt fades and the hold bar fills smoothly.
 * tick must therefore run before draw for the values to be current.
 */
package net.lorvaren.compoundvmod.client;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.ConduitActionPayload;
import net.lorvaren.compoundvmod.power.KarmaForkRules;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConduitForkPrompt {
    private static LivingEntity target;
    private static int targetId = -1, hold, holdBefore, shown, shownBefore;
    private static boolean sent;
    private static boolean video;
    private static boolean innocent;
    private static final int FADE = 4;

    private ConduitForkPrompt() {}

    public static boolean active() { return target != null; }

    public static void tick(Minecraft minecraft) {
        // Snapshot of last tick's values, which draw interpolates from.
        holdBefore = hold; shownBefore = shown;
        LivingEntity newTarget = null;
        // No target while a screen is open, without the conduit effect, in neon traversal, as a
        // spectator, or while power rendering is suppressed. In those cases the prompt fades out.
        if (minecraft.player != null && minecraft.level != null && minecraft.gui.screen() == null
                && minecraft.player.hasEffect(ModEffects.CONDUIT) && !TraversalClient.neon()
                && !minecraft.player.isSpectator() && !UraniumFieldClientState.suppressesPowerRendering()) {
            // video is refreshed only while the prompt is allowed, so a fading prompt keeps its
            // last mode.
            video = ConduitVideoClientState.videoMode();
            LivingEntity candidate = pick(minecraft);
            // && binds before ||, so wounded innocents qualify only in video mode, while wounded
            // hostiles always qualify.
            if (candidate != null && (KarmaForkRules.woundedHostile(candidate)
                    || video && KarmaForkRules.woundedInnocent(candidate)))
                newTarget = candidate;
        }
        // A new or lost target drops the charge, so a hold never carries over between entities.
        if (newTarget == null || newTarget.getId() != targetId) { hold = 0; sent = false; }
        target = newTarget; targetId = newTarget == null ? -1 : newTarget.getId();
        // innocent can only be true in video mode, since that is the only path for a target that
        // is not a wounded hostile.
        innocent = newTarget != null && !KarmaForkRules.woundedHostile(newTarget);
        // shown ramps 0..4 by one per tick, giving a four-tick fade in and fade out.
        shown = newTarget != null ? Math.min(FADE, shown + 1) : Math.max(0, shown - 1);
        if (newTarget != null && minecraft.player.isShiftKeyDown()) {
            hold++;
            // sent latches, so each continuous hold sends at most once. Releasing sneak or
            // changing target clears it.
            if (hold >= 14 && !sent) {
                sent = true;
                // If the channel cannot send, nothing goes out, but sent still latches until the
                // hold ends.
                if (ClientPlayNetworking.canSend(ConduitActionPayload.TYPE))
                    ClientPlayNetworking.send(new ConduitActionPayload(14));
            }
        } else { hold = 0; sent = false; }
    }

    private static LivingEntity pick(Minecraft minecraft) {
        // Using the partial tick matches the eye and look vector to the rendered frame.
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 eye = minecraft.player.getEyePosition(partial), view = minecraft.player.getViewVector(partial);
        double range = 4.5; Vec3 far = eye.add(view.scale(range));
        // Squared distances are compared, and only hits nearer than range² (20.25) can win.
        LivingEntity selected = null; double selectedDist = range * range;
        for (LivingEntity entity : minecraft.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, far).inflate(1.0), e -> e != minecraft.player && e.isAlive() && !e.isSpectator())) {
            // Each box is widened by 0.2, which makes small targets easier to catch. clip returns
            // the ray's entry point.
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2).clip(eye, far);
            if (hit.isEmpty()) continue; double dist = eye.distanceToSqr(hit.get());
            if (dist >= selectedDist) continue;
            BlockHitResult block = minecraft.level.clip(new ClipContext(eye, hit.get(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            // A solid block hit more than 0.01 nearer than the entity's entry point hides that
            // entity.
            if (block.getType() == HitResult.Type.BLOCK && eye.distanceToSqr(block.getLocation()) < dist - 0.01) continue;
            selected = entity; selectedDist = dist;
        }
        return selected;
    }

    public static void draw(HudPen pen, Minecraft minecraft, int width, int height, float partial, Locale ignoredLocale) {
        // For example, shownBefore 2, shown 3 and partial 0.5 give 2.5 / 4 = 0.625.
        float fade = (shownBefore + (shown - shownBefore) * partial) / FADE;
        if (fade <= 0.02f || minecraft.player == null) return;
        Component spare = Component.translatable(innocent ? "compoundvmod.conduit.fork.restore"
                : video ? "compoundvmod.conduit.fork.freeze" : "compoundvmod.conduit.fork.bind");
        Component end = Component.translatable(innocent ? "compoundvmod.conduit.fork.drain"
                : video ? "compoundvmod.conduit.fork.siphon" : "compoundvmod.conduit.fork.burn_out");
        // pressed reaches 1 at 14 ticks, the same count that sends the payload.
        float pressed = Math.min(1f, (holdBefore + (hold - holdBefore) * partial) / 14f);
        // The prompt is anchored 16 px right of and 12 px above the screen center.
        draw(pen, width / 2 + 16, height / 2 - 12, fade, spare,
                shortKey(minecraft.options.keyUse), end, shortKey(minecraft.options.keyShift), pressed);
    }

    public static void draw(HudPen pen, int left, int top, float fade, Component spare, String spareKey,
            Component end, String endKey, float hold) {
        // The spare row passes -1, so it never shows a fill bar.
        prompt(pen, left, top, spareKey, spare, 0x4fb8ff, fade, -1f);
        prompt(pen, left, top + 14, endKey, end, 0xff3b30, fade, hold);
    }

    private static void prompt(HudPen pen, int left, int top, String key, Component label,
            int color, float fade, float hold) {
        Component key0 = Component.literal(key);
        // Key text is drawn at 0.62 scale. The box is that scaled width plus 6, and at least 11
        // wide.
        int width = Math.max(11, Math.round(pen.width(key0) * 0.62f) + 6), height = 11;
        pen.fill(left, top, left + width, top + height, HudPen.argb(0, 0.55f * fade));
        // The fill grows across the inner width - 2 in proportion to hold.
        if (hold > 0f) pen.fill(left + 1, top + 1, left + 1 + Math.round((width - 2) * hold), top + height - 1,
                HudPen.argb(color, 0.6f * fade));
        int edge = HudPen.argb(color, 0.95f * fade);
        // The four 1-px border strips leave the corner pixels empty.
        pen.fill(left + 1, top, left + width - 1, top + 1, edge);
        pen.fill(left + 1, top + height - 1, left + width - 1, top + height, edge);
        pen.fill(left, top + 1, left + 1, top + height - 1, edge);
        pen.fill(left + width - 1, top + 1, left + width, top + height - 1, edge);
        // Centers the scaled key text inside the box.
        pen.text(key0, left + (width - pen.width(key0) * 0.62f) / 2f, top + 3f, 0.62f,
                HudPen.argb(0xffffff, fade), false);
        ConduitKarmaToasts.line(pen, label, left + width + 4, top + 1.5f,
                0xffffff, fade, 0f);
    }

    /**
     * Mouse buttons and modifier keys get fixed short names, matched on the saved key string. Any
     * other key uses its translated name in upper case, cut to its first five characters.
     */
    static String shortKey(KeyMapping mapping) {
        String bound = mapping.saveString();
        if (bound.equals("key.mouse.left")) return "LMB";
        if (bound.equals("key.mouse.right")) return "RMB";
        if (bound.equals("key.mouse.middle")) return "MMB";
        if (bound.contains("shift")) return "SHIFT";
        if (bound.contains("control")) return "CTRL";
        if (bound.contains("alt")) return "ALT";
        String name = mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        return name.length() <= 5 ? name : name.substring(0, 5);
    }
}
