/*
 * Receives neon combat packets and routes each one to VFX, animation, hit reactions, the camera
 * and targeting. It also predicts the local player's shots and melee from input before the server
 * answers. The end-of-tick handler advances those subsystems and a clock that counts unpaused
 * ticks spent in a level. A change of level clears every subsystem and the melee chain.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.SkillTreeClientState;
import net.lorvaren.compoundvmod.neon.NeonMeleeChain;
import net.lorvaren.compoundvmod.neon.NeonSounds;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client prediction and dispatch for authoritative neon combat packets. */
public final class NeonCombatClient {
    private static boolean aimHeld;
    /**
     * Fire counts as held only while aim is held too (see input).
     */
    private static boolean fireHeld;
    private static final NeonMeleeChain CHAIN = new NeonMeleeChain();
    private static long clock;
    /**
     * Starts far in the past so the first predicted shot is never throttled.
     */
    private static long predictedAt = -100L;
    /**
     * Compared by identity only, to detect a level change.
     */
    private static Object level;

    private NeonCombatClient() {}

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NeonCombatPayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(payload)));
        NeonMissileVfx.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs before the null and pause check, so leaving a world clears state even while no
            // level is loaded.
            if (level != client.level) {
                clear();
                level = client.level;
            }
            if (client.level == null || client.isPaused()) {
                return;
            }
            clock++;
            NeonCombatVfx.tick();
            NeonMissileVfx.tick();
            NeonRestraintVfx.tick();
            NeonHitReactions.tick();
            NeonCombatCamera.tick();
            NeonTargeting.tick(client);
        });
    }

    /**
     * Resets the subsystems, the chain and the held inputs, but not the clock or predictedAt.
     */
    static void clear() {
        NeonCombatVfx.clear();
        NeonMissileVfx.clear();
        NeonRestraintVfx.clear();
        NeonHitReactions.clear();
        NeonCombatCamera.clear();
        NeonTargeting.clear();
        CHAIN.reset();
        aimHeld = fireHeld = false;
    }

    public static void input(boolean aim, boolean fire) {
        aimHeld = aim;
        fireHeld = aim && fire;
    }

    /**
     * Packs aim as bit 16 and fire as bit 32.
     */
    public static int heldFlags() {
        return (aimHeld ? 16 : 0) | (fireHeld ? 32 : 0);
    }

    /** Whether the vanilla attack should be suppressed while aiming with neon active. */
    public static boolean suppressVanillaAttack() {
        return aimHeld && NeonClientState.active();
    }

    /**
     * Plays a predicted charge for hand 0 when the local state is active and has energy, and the
     * shot cooldown is at most 1. Predictions are spaced at least 2 ticks apart: one at clock 10
     * blocks the next until clock 12.
     */
    public static void predictShot() {
        Minecraft client = Minecraft.getInstance();
        NeonStatePayload state = NeonClientState.local();
        if (client.player == null || state == null || !state.active() || state.energy() <= 0
                || state.shotCooldown() > 1 || clock - predictedAt < 2L) {
            return;
        }
        // Only predict a shot once the beam skill node is unlocked.
        if (!SkillTreeClientState.hasNode("conduit.neon_beam")) {
            return;
        }
        NeonAnimState anim = NeonClientState.anim(client.player.getId());
        if (anim == null) {
            return;
        }
        // The stamp is set only after every check has passed, so a refused attempt does not delay
        // the next one.
        predictedAt = clock;
        anim.shot(0, false, false, true);
        NeonCombatVfx.gather(client.player.getId(), 0, state.karma());
        client.level.playLocalSound(client.player.getX(), client.player.getEyeY(), client.player.getZ(),
                NeonSounds.event(NeonSounds.Cue.CHARGE), SoundSource.PLAYERS, 0.35F, 1.0F, false);
    }

    /**
     * Advances the local melee chain only when melee is unlocked and the current step is no longer
     * committed. The mirror flag passed to the animation is true when left is held without right.
     */
    public static void predictMelee(boolean airborne, boolean dashing) {
        Minecraft client = Minecraft.getInstance();
        NeonStatePayload state = NeonClientState.local();
        if (client.player != null && state != null && state.active()
                && SkillTreeClientState.hasNode("conduit.neon_melee")) {
            if (CHAIN.committed(clock)) {
                return;
            }
            NeonAnimState anim = NeonClientState.anim(client.player.getId());
            if (anim == null) {
                return;
            }
            NeonMeleeChain.Step step = CHAIN.next(clock, airborne, dashing);
            anim.melee(step, client.options.keyLeft.isDown() && !client.options.keyRight.isDown(), true);
        }
    }

    /**
     * Returns the displacement since the previous tick, or zero for an unknown entity.
     */
    private static Vec3 motion(Entity entity) {
        return entity == null
                ? Vec3.ZERO
                : new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo);
    }

    static void accept(NeonCombatPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }
        Entity source = client.level.getEntity(payload.source());
        // Ignore combat effects from sources farther than 96 blocks.
        if (source != null && source.distanceToSqr(client.player) > 96.0D * 96.0D) {
            return;
        }
        // A source that is not loaded is null; it skips the distance filter and never counts as
        // local.
        boolean local = source == client.player;
        NeonAnimState anim = NeonClientState.anim(payload.source());
        switch (payload.kind()) {
            // Kinds 0 and 1 are shots. A mega shot (kind 1) always uses hand 0, otherwise the
            // variant gives the hand, and heat above 0.01 sets the animation flag.
            case 0, 1 -> {
                boolean mega = payload.kind() == 1;
                int hand = mega ? 0 : payload.variant();
                NeonCombatVfx.shot(payload, motion(source));
                if (anim != null) {
                    anim.shot(hand, mega, payload.heat() > 0.01F, false);
                }
                NeonHitReactions.accept(payload);
                if (payload.rushExit()) {
                    NeonVfxRenderer.feed(payload.source(), hand);
                }
                if (local) {
                    // A nonzero weakness counts as an exact hit: the camera adds its precision
                    // kick and targeting confirms the hit.
                    boolean exactHit = payload.weakness() != 0;
                    NeonCombatCamera.shot(mega, exactHit, payload.rushExit(), hand);
                    if (exactHit) {
                        NeonTargeting.confirmHit();
                    }
                }
            }
            // For melee, flag bit 1 marks a hit, which triggers hit reactions and the camera
            // strike; bit 2 is passed to the animation.
            case 2 -> {
                NeonCombatVfx.melee(payload, motion(source));
                if (anim != null) {
                    anim.melee(NeonMeleeChain.Step.decode(payload.variant()),
                            (payload.flags() & 2) != 0, false);
                }
                if ((payload.flags() & 1) != 0) {
                    NeonHitReactions.accept(payload);
                }
                if (local) {
                    NeonCombatCamera.strike((payload.flags() & 1) != 0);
                }
            }
            // Kind 3 only drives restraint VFX, kind 4 plays an execution with hit reactions, and
            // unknown kinds are ignored.
            case 3 -> NeonRestraintVfx.accept(payload);
            case 4 -> {
                NeonCombatVfx.execute(payload);
                NeonHitReactions.accept(payload);
            }
            default -> {}
        }
    }
}
