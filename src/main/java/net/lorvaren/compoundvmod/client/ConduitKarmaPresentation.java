/*
 * Animates the HUD karma emblem and a rank line whenever client karma crosses into a different
 * KarmaRank. changed starts one KarmaRankTransition at a time and holds at most one later value in
 * reserve. tick, called every client tick, advances the transition, plays the rank sound when the
 * transition's tick() reports true, and then replays the held value. All of this static state
 * belongs to one level, and clear drops it when that level, the player, the conduit effect or
 * power rendering goes away; the draw methods only read it and blend between the from and to ranks
 * using the partial tick.
 */
package net.lorvaren.compoundvmod.client;

import java.util.Locale;

import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;

public final class ConduitKarmaPresentation {
    private static KarmaRankTransition transition;
    /**
     * Karma that arrived during a running transition; only the latest is kept, so each new arrival
     * overwrites the previous one.
     */
    private static Integer pendingKarma;
    /**
     * Level the current state belongs to; any mismatch with mc.level makes changed and tick start
     * again from clear.
     */
    private static ClientLevel ownerLevel;
    private static SimpleSoundInstance rankSound;
    /**
     * Set by preview so that tick keeps a preview running even when the player lacks the conduit
     * effect.
     */
    private static boolean pendingPreview;

    private ConduitKarmaPresentation() {
    }

    public static void changed(int before, int after) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || KarmaRank.of(before) == KarmaRank.of(after)
                || UraniumFieldClientState.suppressesPowerRendering()) return;
        if (ownerLevel != mc.level) clear();
        ownerLevel = mc.level;
        if (transition != null) {
            // A value whose rank is the one already being animated to needs no second transition,
            // so it discards any queued value instead of waiting.
            pendingKarma = KarmaRank.of(after) == transition.to() ? null : after;
        } else transition = new KarmaRankTransition(before, after);
    }

    public static void preview(KarmaRank rank, boolean rising) {
        clear();
        // Steps one point across the boundary to the side the rank is entered from: rising gives
        // boundary - 1, falling gives boundary + 1; if that point is still inside rank, 0 is used
        // as the start instead.
        int before = rank.boundary() + (rising ? -1 : 1);
        if (KarmaRank.of(before) == rank) before = 0;
        changed(before, rank.boundary());
        // Set only after changed, because changed calls clear whenever ownerLevel differs from the
        // level, which is always the case right after the clear above, and clear would reset this
        // flag.
        pendingPreview = true;
    }

    public static void tick(Minecraft mc) {
        if (ownerLevel != mc.level || mc.player == null || !mc.player.isAlive()
                || (!pendingPreview && !mc.player.hasEffect(ModEffects.CONDUIT))
                || UraniumFieldClientState.suppressesPowerRendering()) { clear(); return; }
        if (transition == null || mc.isPaused()) return;
        if (transition.tick()) {
            // Any earlier rank sound is stopped first so two rank sounds never overlap.
            if (rankSound != null) mc.getSoundManager().stop(rankSound);
            rankSound = SimpleSoundInstance.forUI(transition.to().isEvil()
                    ? ModSounds.CONDUIT_KARMA_BAD_RANK : ModSounds.CONDUIT_KARMA_GOOD_RANK, 1, 0.85f);
            mc.getSoundManager().play(rankSound);
        }
        if (transition.finished()) {
            // The held value is replayed starting from the boundary of the rank just reached, so
            // the next animation begins where this one ended.
            int previous = transition.to().boundary();
            transition = null;
            if (pendingKarma != null) {
                int next = pendingKarma;
                pendingKarma = null;
                changed(previous, next);
            }
        }
    }

    public static void clear() {
        if (rankSound != null) Minecraft.getInstance().getSoundManager().stop(rankSound);
        rankSound = null;
        transition = null;
        pendingKarma = null;
        pendingPreview = false;
        ownerLevel = null;
    }

    // A preview is pending until its transition has played out.
    public static boolean previewPending() {
        return pendingPreview && transition != null;
    }

    public static boolean transitioning() {
        return transition != null;
    }

    public static float fill(int karma, float partial) {
        return transition == null ? KarmaRank.bandProgress(karma) : transition.fill(partial, karma);
    }

    public static void drawEmblem(GuiGraphicsExtractor g, int x, int y, int size, int karma, float partial) {
        KarmaRank rank = KarmaRank.of(karma);
        float tier = KarmaRankTransition.signedTier(rank);
        float hit = 0;
        if (transition != null) {
            float fromTier = KarmaRankTransition.signedTier(transition.from());
            // Tier slides from the old rank's signed tier to the new one by morph, so the emblem
            // art evolves in place rather than switching at once.
            tier = fromTier + (KarmaRankTransition.signedTier(transition.to()) - fromTier) * transition.morph(partial);
            hit = transition.intensity(partial);
            rank = transition.to();
        }
        boolean gentle = ClientPresentationConfig.get().reducedMotion();
        // For example, size 16 at full hit gives scale 1.1 and expanded 18, so left is x - 1 and
        // the emblem grows evenly around its slot.
        float scale = 1 + hit * (gentle ? 0.03f : 0.1f);
        int expanded = Math.round(size * scale);
        int left = x - (expanded - size) / 2;
        int top = y - (expanded - size) / 2;
        // Dark translucent copy one pixel down-right acts as a drop shadow under the white-tinted
        // emblem.
        KarmaTextures.drawEvolving(g, left + 1, top + 1, expanded, tier, 0x59000000);
        KarmaTextures.drawEvolving(g, left, top, expanded, tier, 0xFFFFFFFF);
        if (transition == null) return;
        float burstAge = transition.age() + partial - transition.impactTick();
        // The burst runs only during the 10 ticks after impactTick.
        if (burstAge < 0 || burstAge >= 10) return;
        float p = burstAge / 10f;
        // Ease-out: at p = 0.5, grow is 0.75, reach is round(7 * 0.75) = 5 and alpha is 0.6 * 0.5
        // = 0.3.
        float grow = 1 - (1 - p) * (1 - p);
        int reach = Math.round((gentle ? 2 : 7) * grow);
        int argb = color(accent(rank), 0.6f * (1 - p));
        int l = x - 2 - reach, t = y - 2 - reach, r = x + size + 2 + reach, b = y + size + 2 + reach;
        // The four one-pixel edges stop 2 pixels short of each corner, leaving the corners open.
        g.fill(l + 2, t, r - 2, t + 1, argb);
        g.fill(l + 2, b - 1, r - 2, b, argb);
        g.fill(l, t + 2, l + 1, b - 2, argb);
        g.fill(r - 1, t + 2, r, b - 2, argb);
    }

    public static float rankLine(float partial) {
        if (transition == null) return 0;
        float age = transition.age() + partial;
        // Fades in over the 4 ticks after impactTick and fades out between ages 56 and 66; the
        // minimum of the two is the line's presence.
        float in = KarmaRankTransition.smooth((age - transition.impactTick()) / 4);
        float out = 1 - KarmaRankTransition.smooth((age - 56) / 10);
        return Math.min(in, out);
    }

    public static void drawRankLine(HudPen pen, int x, int y, float partial, boolean still, boolean calm,
                                    java.util.Locale locale) {
        if (transition == null) return;
        float presence = rankLine(partial);
        if (presence <= 0.01f) return;
        drawRankLine(pen, x, y, transition.from(), transition.to(), presence,
                calm ? 0 : transition.intensity(partial), still, locale);
    }

    public static void drawRankLine(HudPen pen, int x, int y, KarmaRank from, KarmaRank to,
                                    float presence, float flash, boolean still, java.util.Locale locale) {
        // Rising means moving further from neutral in either direction, so an evil rank easing
        // back toward neutral reads as down.
        boolean rising = Math.abs(KarmaRankTransition.signedTier(to)) > Math.abs(KarmaRankTransition.signedTier(from));
        String text = Component.translatable(rising ? "compoundvmod.conduit.rank.card.up" : "compoundvmod.conduit.rank.card.down").getString()
                + " · " + Component.translatable(to.nameKey()).getString();
        float slide = still ? 0 : (1 - presence) * -6;
        ConduitKarmaToasts.line(pen, Component.literal(text.toUpperCase(locale)),
                x + slide, y, accent(to), presence, flash);
    }

    private static int accent(KarmaRank rank) {
        // The alpha byte is masked off so that color can OR its own alpha into the top byte.
        return rank.isEvil() ? rank.accent() & 0xFFFFFF
                : rank.isGood() ? rank.glow() & 0xFFFFFF : 0xB8B3C2;
    }

    private static int color(int rgb, float alpha) {
        // Alpha is clamped to 0..1; 0.3 becomes 77, giving 0x4D000000 | rgb.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | rgb;
    }

}
