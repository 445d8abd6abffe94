package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.lorvaren.compoundvmod.client.aim.AimCamera;
import net.lorvaren.compoundvmod.client.aim.AimPose;
import net.lorvaren.compoundvmod.client.aim.AimReticle;
import net.lorvaren.compoundvmod.client.beam.BeamAnchorLayer;
import net.lorvaren.compoundvmod.client.beam.BeamClientState;
import net.lorvaren.compoundvmod.client.beam.BeamRenderer;
import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClient;
import net.lorvaren.compoundvmod.client.bloodymary.BloodyMaryClient;
import net.lorvaren.compoundvmod.client.config.ControlCenterClient;
import net.lorvaren.compoundvmod.client.feedback.CameraImpulse;
import net.lorvaren.compoundvmod.client.flight.FlightPowerClient;
import net.lorvaren.compoundvmod.client.homelander.HomelanderFlightController;
import net.lorvaren.compoundvmod.client.homelander.HomelanderGrabClient;
import net.lorvaren.compoundvmod.client.homelander.HomelanderPose;
import net.lorvaren.compoundvmod.client.homelander.xray.XRayCaptureLayer;
import net.lorvaren.compoundvmod.client.homelander.xray.XRayVision;
import net.lorvaren.compoundvmod.client.limb.LimbClientState;
import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.client.neon.NeonCombatClient;
import net.lorvaren.compoundvmod.client.neon.NeonIgnition;
import net.lorvaren.compoundvmod.client.render.ConduitPoseCaptureLayer;
import net.lorvaren.compoundvmod.client.render.ConduitVideoSidearmLayer;
import net.lorvaren.compoundvmod.client.render.InkSkinLayer;
import net.lorvaren.compoundvmod.client.render.SplinterCloneRenderer;
import net.lorvaren.compoundvmod.client.render.TheThingModel;
import net.lorvaren.compoundvmod.client.render.TheThingRenderer;
import net.lorvaren.compoundvmod.client.render.VeiledWitnessModel;
import net.lorvaren.compoundvmod.client.render.VeiledWitnessRenderer;
import net.lorvaren.compoundvmod.client.render.VideoAngelModel;
import net.lorvaren.compoundvmod.client.render.VideoBladeRenderer;
import net.lorvaren.compoundvmod.client.render.VideoDemonModel;
import net.lorvaren.compoundvmod.client.render.VideoRiftRenderer;
import net.lorvaren.compoundvmod.client.render.VideoSummonRenderer;
import net.lorvaren.compoundvmod.client.screen.PowerProgressionScreen;
import net.lorvaren.compoundvmod.client.traversal.LocalTraversal;
import net.lorvaren.compoundvmod.combat.aim.AimProfile;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.lorvaren.compoundvmod.mixin.InventoryAccessor;
import net.lorvaren.compoundvmod.mixin.OptionsAccessor;
import net.lorvaren.compoundvmod.neon.NeonAction;
import net.lorvaren.compoundvmod.neon.NeonSources;
import net.lorvaren.compoundvmod.network.BloodControlActionPayload;
import net.lorvaren.compoundvmod.network.BloodSyncPayload;
import net.lorvaren.compoundvmod.network.BoneControlActionPayload;
import net.lorvaren.compoundvmod.network.BoneFormSyncPayload;
import net.lorvaren.compoundvmod.network.ChronosActionPayload;
import net.lorvaren.compoundvmod.network.ChronosSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitActionPayload;
import net.lorvaren.compoundvmod.network.ConduitAimSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitCinematicPayload;
import net.lorvaren.compoundvmod.network.ConduitHudMessagePayload;
import net.lorvaren.compoundvmod.network.ConduitNotifyPayload;
import net.lorvaren.compoundvmod.network.ConduitSmokePullSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitVideoPosePayload;
import net.lorvaren.compoundvmod.network.ConduitVideoSyncPayload;
import net.lorvaren.compoundvmod.network.CryoActionPayload;
import net.lorvaren.compoundvmod.network.ExposureSyncPayload;
import net.lorvaren.compoundvmod.network.FlightActionPayload;
import net.lorvaren.compoundvmod.network.GoreSplatterPayload;
import net.lorvaren.compoundvmod.network.GravitonActionPayload;
import net.lorvaren.compoundvmod.network.GravitonSyncPayload;
import net.lorvaren.compoundvmod.network.HeatVisionActionPayload;
import net.lorvaren.compoundvmod.network.HomelanderActionPayload;
import net.lorvaren.compoundvmod.network.HomelanderAnimSyncPayload;
import net.lorvaren.compoundvmod.network.HomelanderDurabilitySyncPayload;
import net.lorvaren.compoundvmod.network.HomelanderMusicPayload;
import net.lorvaren.compoundvmod.network.HughieTeleportActionPayload;
import net.lorvaren.compoundvmod.network.InkActionPayload;
import net.lorvaren.compoundvmod.network.InkFormSyncPayload;
import net.lorvaren.compoundvmod.network.KineticActionPayload;
import net.lorvaren.compoundvmod.network.KineticSyncPayload;
import net.lorvaren.compoundvmod.network.ModNetworking;
import net.lorvaren.compoundvmod.network.NeonActionPayload;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.network.PhantomActionPayload;
import net.lorvaren.compoundvmod.network.PhantomSyncPayload;
import net.lorvaren.compoundvmod.network.PowerProgressionSyncPayload;
import net.lorvaren.compoundvmod.network.RadioactiveActionPayload;
import net.lorvaren.compoundvmod.network.RadioactiveSyncPayload;
import net.lorvaren.compoundvmod.network.RegenarationActionPayload;
import net.lorvaren.compoundvmod.network.ResonanceActionPayload;
import net.lorvaren.compoundvmod.network.ResonanceSyncPayload;
import net.lorvaren.compoundvmod.network.SkillTreeSyncPayload;
import net.lorvaren.compoundvmod.network.SpeedsterActionPayload;
import net.lorvaren.compoundvmod.network.SpeedsterBoostPayload;
import net.lorvaren.compoundvmod.network.SpeedsterTornadoSyncPayload;
import net.lorvaren.compoundvmod.network.SplinterActionPayload;
import net.lorvaren.compoundvmod.network.SplinterSyncPayload;
import net.lorvaren.compoundvmod.network.StarlightActionPayload;
import net.lorvaren.compoundvmod.network.StarlightBlindPayload;
import net.lorvaren.compoundvmod.network.StarlightFlightAnimSyncPayload;
import net.lorvaren.compoundvmod.network.StarlightFlightInputPayload;
import net.lorvaren.compoundvmod.network.StarlightSyncPayload;
import net.lorvaren.compoundvmod.network.StormfrontActionPayload;
import net.lorvaren.compoundvmod.network.StormfrontFinisherSyncPayload;
import net.lorvaren.compoundvmod.network.StormfrontSyncPayload;
import net.lorvaren.compoundvmod.network.StormfrontVfxPayload;
import net.lorvaren.compoundvmod.network.TelekinesisActionPayload;
import net.lorvaren.compoundvmod.network.TelekinesisFinisherSyncPayload;
import net.lorvaren.compoundvmod.network.TelepathActionPayload;
import net.lorvaren.compoundvmod.network.TeleportationSyncPayload;
import net.lorvaren.compoundvmod.network.TermiteActionPayload;
import net.lorvaren.compoundvmod.network.UraniumFieldSyncPayload;
import net.lorvaren.compoundvmod.network.VerdantActionPayload;
import net.lorvaren.compoundvmod.network.VerdantSyncPayload;
import net.lorvaren.compoundvmod.network.VesselActionPayload;
import net.lorvaren.compoundvmod.network.VesselSyncPayload;
import net.lorvaren.compoundvmod.network.VolatileActionPayload;
import net.lorvaren.compoundvmod.network.VolatilePoseSyncPayload;
import net.lorvaren.compoundvmod.network.VolatileSyncPayload;
import net.lorvaren.compoundvmod.network.WaterLifeActionPayload;
import net.lorvaren.compoundvmod.network.WaterLifeDialoguePayload;
import net.lorvaren.compoundvmod.network.WeaverActionPayload;
import net.lorvaren.compoundvmod.network.WeaverPoseSyncPayload;
import net.lorvaren.compoundvmod.network.WeaverSyncPayload;
import net.lorvaren.compoundvmod.particle.ModParticles;
import net.lorvaren.compoundvmod.power.heatvision.HeatVisionTuning;
import net.lorvaren.compoundvmod.progression.HeatVisionSkillTree;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every field and handler is static, so the registration done in onInitializeClient and all the
 * tick handlers share one set of input state no matter how many instances exist.
 */
public class CompoundvModClient implements ClientModInitializer {
    /**
     * Six beam levels. This sizes heatVisionLevelKeys, caps setHeatVisionPower, limits how many
     * hotbar keys are taken over for level picking, and adds six slots after the eighteen named
     * bindings when the options list is extended.
     */
    private static final int HEAT_VISION_LEVEL_COUNT = 6;
    /**
     * Registered once in the static initializer; every KeyMapping created in registerKeyBindings
     * goes into this category, so the controls screen lists them together.
     */
    private static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("compoundvmod", "compound_v"));
    /**
     * While shared boost or heat vision arming is on, syncSharedPowerInput resends the current
     * state once boostResendTicks reaches this value, even with no change, so a held boost keeps
     * reaching the server. The counter rises once per unblocked END tick.
     */
    private static final int BOOST_RESEND_INTERVAL_TICKS = 10;
    /**
     * While charging, the start-charge payload is repeated every twenty ticks. setHeatVisionPower
     * presets the counter to this value, so a charging tick that follows a level change resends at
     * once.
     */
    private static final int HEAT_VISION_RESEND_INTERVAL_TICKS = 20;
    /**
     * Hold-mode lockout: on the tick a sent boost ends, heat vision cannot re-arm for forty ticks.
     * Toggle mode ignores it; otherwise the counter falls by one per unblocked END tick.
     */
    private static final int HEAT_VISION_TOGGLE_COOLDOWN_TICKS = 40;

    /**
     * Shared boost flag last delivered in a SpeedsterBoostPayload. syncSharedPowerInput updates it
     * only after a successful send, so a tick where sending is unavailable leaves the change to be
     * sent on a later tick.
     */
    private static boolean wasBoosting;
    /**
     * Previous tick's use key state for every use-key edge in the END tick. That covers the
     * Hughie, Telepath, Radioactive, Stormfront, Cryo, Chronos, Graviton, Phantom, Starlight, Bone
     * Control, Ink, Blood Control and Regenaration branches, not only Telekinesis.
     */
    private static boolean wasUsingTelekinesis;
    /**
     * Previous jump key state, read for the Starlight double tap on jump; the Water Life branch
     * keeps its own copy.
     */
    private static boolean wasJumping;
    /**
     * Previous attack key state. attackChanged is computed from it before it is overwritten near
     * the end of the tick, and the attack branches for Radioactive, Telepath, Telekinesis and
     * Blood Control need a press edge against it.
     */
    private static boolean wasAttacking;
    /**
     * Previous H and J hold states. A change in either sends a Blood Control start or stop code,
     * so each hold produces one payload per edge rather than one per tick.
     */
    private static boolean wasSelfHealing;
    private static boolean wasTargetHealing;
    /**
     * Last tick's chargingHeatVision. Its edges send the start and stop codes, and it decides
     * whether a finished burst suppresses the power key in hold mode. setHeatVisionPower reads it
     * to push a level change straight to the server.
     */
    private static boolean wasChargingHeatVision;
    /**
     * Arming controller whose update result each END tick decides whether heat vision is armed.
     * reset() drops arming whenever input is gated or the session clears, and the
     * HeatVisionActionPayload receiver calls cancel() when the server sends action code 2.
     */
    private static final HeatVisionArmedController heatVisionArming = new HeatVisionArmedController();
    /**
     * Heat vision armed flag last delivered alongside shared boost; a change in either value makes
     * syncSharedPowerInput send.
     */
    private static boolean wasHeatVisionArmed;
    /**
     * Level and player objects the current input context belongs to. They are compared by
     * reference each tick, so a reconnect, dimension change or respawn that yields a new object
     * triggers a notifying reset.
     */
    private static ClientLevel heatVisionInputLevel;
    private static Player heatVisionInputPlayer;
    /**
     * When true, a held power key reads as not boosting, and it clears on the first tick the raw
     * key is up. Vessel commands, a finished hold-mode heat vision burst and
     * resetCompoundActionRuntime with the key still held all set it, so one long press cannot
     * start a second action.
     */
    private static boolean suppressBoostUntilRelease;
    private static boolean wasWaterLifeJumping;
    private static boolean wasWaterLifeAttacking;
    private static boolean wasWaterLifeUsing;
    private static boolean wasPowerKeyDown;
    private static boolean wasTelekinesisFinisherKeyDown;
    private static boolean wasSpeedsterTornadoKeyDown;
    private static boolean wasStormfrontFinisherKeyDown;
    private static boolean wasStormfrontLightspeed;
    private static boolean wasStormfrontBDown;
    private static boolean wasStormfrontRDown;
    /**
     * Stormfront tap state. Pending means the press can still resolve as a tap on release. Sneak
     * is captured at press time rather than at release, and chordFired marks that a finisher or
     * use chord already spent this press.
     */
    private static boolean stormfrontPrimaryPending;
    private static boolean stormfrontPrimarySneakAtPress;
    private static boolean stormfrontChordFired;
    /**
     * Counts END ticks the raw power key has been held with Stormfront, reaching 1 on the press
     * tick itself.
     */
    private static int stormfrontPrimaryHoldTicks;
    /**
     * Tap threshold for Stormfront's primary. The hold count reaches 1 on the press tick, so
     * releasing while it is at most 6 sends the tap; on the seventh held tick the count becomes 7
     * and the pending tap is dropped.
     */
    private static final int STORMFRONT_PRIMARY_TAP_TICKS = 6;

    /**
     * Telekinesis finisher hold. The counter rises once per END tick while the X binding is held
     * and the overclocked finisher is usable, and the sent flag stops the hold action from
     * repeating before the key is released.
     */
    private static boolean telekinesisHoldFinisherSent;
    private static int telekinesisFinisherHoldTicks;
    /**
     * At 28 held ticks the hold finisher is sent once; releasing earlier with a nonzero count
     * sends the tap finisher instead. Example: releasing after a count of 27 sends the tap code,
     * while still holding when the count hits 28 sends the hold code and then nothing on release.
     */
    private static final int TELEKINESIS_ALT_FINISHER_HOLD_TICKS = 28;
    /**
     * Set when a throw-charge start is sent while grabbing. If the Homelander effect goes away
     * while it is still set, the release code is sent so the charge is closed on the server.
     */
    private static boolean wasHomelanderThrowCharging;
    /**
     * Last cruise state sent. It is updated only when the send succeeds and is forced to false
     * once Homelander is gone.
     */
    private static boolean wasHomelanderCruising;

    // Whether compound input was blocked on the previous tick.
    private static boolean compoundInputBlockedLastTick;

    // Starlight strafe keys from the previous tick.
    private static boolean wasStarlightLeft;
    private static boolean wasStarlightRight;

    // Per-key tap windows. A press while the window is still positive
    // fires the double-tap action and zeroes it; otherwise the press
    // opens a new window.
    private static int flightTapWindowTicks;
    /**
     * Each window is set to 8 by an opening press and decremented before presses are read, so a
     * second press fires only on one of the next seven ticks. Flight, Ink and Bone Control all use
     * flightTapWindowTicks, while Starlight keeps separate windows for jump, left and right.
     */
    private static int starlightJumpTapWindowTicks;
    private static int starlightLeftTapWindowTicks;
    private static int starlightRightTapWindowTicks;

    /**
     * Consecutive charging ticks, capped at 60 and returned to 0 whenever charging stops.
     */
    private static int heatVisionChargeTicks;
    /**
     * Ticks since the last start-charge payload; a successful send sets it back to 0.
     */
    private static int heatVisionResendTicks;
    /**
     * Current beam level, from 1 to HEAT_VISION_LEVEL_COUNT. Neither reset method touches it, so
     * the chosen level survives gates and sessions. Each END tick with heat vision lowers it to
     * the highest unlocked level if the unlock shrank.
     */
    private static int heatVisionPower = 1;
    /**
     * Overheat gauge. It rises by one on each tick the local beam is actually firing, falls by two
     * on ticks heat vision is not being tried, and is zeroed on overheating and while cooling
     * down.
     */
    private static int heatVisionUseTicks;
    /**
     * Overheat lockout in ticks, counted down once per END tick. Homelander's heat vision sets it
     * to 0 every tick, and the overheat branch skips Homelander, so that beam does not overheat.
     */
    private static int heatVisionCooldownTicks;
    private static int heatVisionToggleCooldownTicks;
    /**
     * Free-running tick count passed to presentationParticleTick to space out eye smoke while
     * cooling.
     */
    private static int heatVisionParticleTicks;
    /**
     * Ticks since the last SpeedsterBoostPayload, compared with BOOST_RESEND_INTERVAL_TICKS.
     */
    private static int boostResendTicks;
    /**
     * Power key, G by default. The END tick reads it only through isDown and does its own edge
     * detection against wasPowerKeyDown. handleSplinterInput polls the physical G key instead of
     * this binding.
     */
    private static KeyMapping powerKey;
    private static KeyMapping selfHealKey;
    private static KeyMapping targetHealKey;
    private static KeyMapping heatVisionModeKey;
    private static KeyMapping bloodSenseKey;
    private static KeyMapping bloodSpearKey;
    private static KeyMapping conduitDashKey;
    private static KeyMapping conduitShotKey;
    private static KeyMapping conduitBombKey;
    /**
     * Previous state of the bomb key during Neon traversal, so releasing it sends CONTROL_RELEASE
     * once.
     */
    private static boolean neonStasisWasDown;
    /**
     * Previous unaimed attack state during Neon traversal, so melee fires once per click rather
     * than every held tick.
     */
    private static boolean neonMeleeWasDown;
    private static KeyMapping conduitChainKey;
    private static KeyMapping conduitVideoSidearmKey;
    private static KeyMapping progressionTreeKey;
    private static KeyMapping homelanderGrabKey;
    private static KeyMapping homelanderFlightDashKey;
    private static KeyMapping telepathDisbandKey;
    private static KeyMapping powerGuideKey;
    private static KeyMapping weaverGrappleKey;
    private static KeyMapping weaverCocoonKey;
    /**
     * Level keys 1 to 6 by default; index i selects level i + 1.
     */
    private static final KeyMapping[] heatVisionLevelKeys = new KeyMapping[HEAT_VISION_LEVEL_COUNT];
    /**
     * Set once the mod's bindings have been appended to client.options.keyMappings, so the array
     * is extended a single time.
     */
    private static boolean keyBindingsAddedToOptions;
    /**
     * Previous attack and use states while aiming. The Neon and Conduit branches share them, and
     * both leave them false while not aiming, so the first click after aiming starts counts as a
     * press.
     */
    private static boolean aimAttackPrevDown;
    private static boolean aimUsePrevDown;
    /**
     * True once a torrent start, Conduit action 8, has gone out. It stays true while the attack
     * key stays down, and stopVideoTorrentInput sends action 9 and clears it.
     */
    private static boolean videoTorrentInputActive;
    /**
     * Set when a dash click reaches the server in Video Mode. It is cleared, with Conduit action
     * 7, once the dash key is up, and videoSurgeHeld exposes it.
     */
    private static boolean videoSurgeStartPending;
    /**
     * Previous dash key state, shared by Neon traversal and the Conduit dash release check;
     * stopPendingVideoSurge clears it.
     */
    private static boolean conduitDashWasDown;
    private static final int CONDUIT_SCREEN_DRAIN_HOLD_TICKS = 32;
    /**
     * Shift must be held this many grounded, dry ticks before the first drain request; the count
     * reaches 4 on the fourth such tick.
     */
    private static final int CONDUIT_SOURCE_DRAIN_HOLD_TICKS = 4;
    /**
     * True once a drain request went out for the current hold, or while the fork prompt has Shift.
     * It stops the release path from sending another request.
     */
    private static boolean conduitShiftDrainRequested;
    /**
     * Grounded, dry ticks Shift has been held; any airborne or swimming tick resets it to 0.
     */
    private static int conduitShiftDrainHoldTicks;
    private static int conduitScreenDrainHoldTicks;
    /**
     * Previous Shift state, so the release path runs once per hold.
     */
    private static boolean conduitShiftWasDown;
    private static boolean conduitScreenDrainAttempted;
    /**
     * Radioactive B key: the previous held state, and whether a gather start was sent and still
     * needs its release code.
     */
    private static boolean radioactiveDischargeKeyWasDown;
    private static boolean radioactiveGathering;
    /**
     * X-ray key hold tracking: whether the key was down last tick, whether vision was already on
     * at press, whether the long-hold scan fired, and the ticks held since the press.
     */
    private static boolean homelanderXrayKeyWasDown;
    private static boolean homelanderXrayWasActiveAtPress;
    private static boolean homelanderXrayScanFired;
    private static int homelanderXrayHoldTicks;
    /**
     * Chooses how the level is picked. True reads one-slot hotbar steps as wheel notches; false
     * takes level keys and hotbar keys 1 to 6. The mode key toggles it, and both resets leave it
     * unchanged.
     */
    private static boolean heatVisionWheelMode;
    /** Hotbar slot last seen while the wheel picks the heat vision level; -1 when not picking. */
    private static int heatVisionWheelSlot = -1;
    /**
     * Copy of the END tick's arming result. START handlers and handleHeatVisionScroll read it, so
     * they see the value from the previous END tick.
     */
    private static boolean heatVisionLevelControlActive;
    /**
     * Hotbar slot pinned while heat vision is armed in number-key mode; -1 when nothing is pinned.
     */
    private static int heatVisionLockedSlot = -1;

    // Chronos primary resolves on release: a tap shorter than the
    // threshold sends its action unless a use chord fired meanwhile.
    private static final int CHRONOS_PRIMARY_TAP_TICKS = 20;
    /**
     * Chronos tap state, mirroring Stormfront's. Sneak is captured at press, and the use chord
     * sets chordFired so the release does not also send the tap. The hold count is reset only by
     * the next press.
     */
    private static boolean chronosPrimaryPending;
    private static boolean chronosSneakAtPress;
    private static boolean chronosChordFired;
    private static int chronosHoldTicks;

    /**
     * Public view of videoSurgeStartPending: true from a Video Mode dash press that reached the
     * server until the dash key is released or input is reset.
     */
    public static boolean videoSurgeHeld() {
        return videoSurgeStartPending;
    }

    /**
     * Fabric calls this at client startup. Payload types are registered first, because Fabric
     * needs a payload type registered before a receiver for it is added or it is sent. The START
     * handlers run at the start of each client tick, before the END lambda registered after them.
     */
    @Override
    public void onInitializeClient() {
        ModNetworking.registerPayloads();
        LimbClientState.register();
        ControlCenterClient.register();
        CultClientNetworking.register();
        BloodPathClient.register();
        // Only creates the bindings; they join the options list on the first END tick that finds
        // client.options.
        registerKeyBindings();
        registerRenderLayers();
        registerEntityRenderers();
        BeamRenderer.register();
        HeatVisionHud.register();
        CameraImpulse.register();
        XRayVision.register();
        HomelanderHudRenderer.register();
        StormfrontVfxRenderer.register();
        ConduitVideoVfxRenderer.register();
        GravitonHudRenderer.register();
        BloodHudRenderer.register();
        HomelanderGoreClientState.register();
        RadioactiveHudRenderer.register();
        StarlightHudRenderer.register();
        UraniumFieldHudRenderer.register();
        StormfrontHudRenderer.register();
        StormfrontLightspeedOverlayRenderer.register();
        PhantomHudRenderer.register();
        ConduitHudRenderer.register();
        TraversalClient.register();
        ChronosHudRenderer.register();
        ResonanceHudRenderer.register();
        KineticHudRenderer.register();
        VesselHudRenderer.register();
        WeaverHudRenderer.register();
        WeaverClientMovement.register();
        VerdantHudRenderer.register();
        VolatileHudRenderer.register();
        SplinterHudRenderer.register();
        ExposureHudRenderer.register();
        PowerProgressionHudRenderer.register();
        ConduitAimRenderer.register();
        ConduitVideoScreenDrainRenderer.register();
        AimCamera.register();
        AimPose.register();
        HomelanderPose.register();
        HomelanderGrabClient.register();
        LocalTraversal.register();
        FlightPowerClient.register();
        AimReticle.register();
        registerConduitDebugCommands();
        registerVfxDebugCommands();
        PowerVfxDebugOverlay.register();
        PowerIntroHudRenderer.register();
        WaterLifeDialogueHudRenderer.register();
        OverclockSpeedsterOverlayRenderer.register();
        BloodyMaryClient.register();
        // Each provider maps one of the mod's particle types to the factory that builds its client
        // particles.
        ParticleProviderRegistry.getInstance().register(ModParticles.SONIC_WAVE, SonicWaveParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(ModParticles.CONDUIT_SMOKE, ConduitSmokeParticle.Provider::new);
        // Hero and infamous embers share the regular ember provider.
        ParticleProviderRegistry.getInstance().register(ModParticles.CONDUIT_EMBER, ConduitEmberParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(ModParticles.CONDUIT_HERO_EMBER, ConduitEmberParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(ModParticles.CONDUIT_INFAMOUS_EMBER, ConduitEmberParticle.Provider::new);
        // Hand embers use the smaller provider.
        ParticleProviderRegistry.getInstance().register(ModParticles.CONDUIT_HAND_EMBER, ConduitEmberParticle.SmallProvider::new);
        // Receivers run off the client thread, so each queues its work with execute and touches
        // client state only on the client thread, where the tick handlers also run. This one
        // reacts only to action code 2, by cancelling heat vision arming.
        ClientPlayNetworking.registerGlobalReceiver(HeatVisionActionPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            if (payload.action() == 2) heatVisionArming.cancel();
        }));
        // Each sync receiver copies the payload's fields into a static state holder. The tick
        // handlers read several of those holders, such as BloodClientState.active() and
        // ConduitVideoClientState.videoMode().
        ClientPlayNetworking.registerGlobalReceiver(GravitonSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> GravitonClientState.update(payload.charge(), payload.wellTicks(), payload.zeroGTicks(), payload.singularityCooldown(), payload.meteorCooldown())));
        ClientPlayNetworking.registerGlobalReceiver(BloodSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> BloodClientState.update(payload.blood(), payload.active(), payload.headPopCooldownTicks(), payload.webCooldownTicks())));
        ClientPlayNetworking.registerGlobalReceiver(StarlightSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> StarlightClientState.update(payload.light(), payload.charging(), payload.overchargeTicks(), payload.blastCooldownTicks(), payload.flashCooldownTicks(), payload.overloadCooldownTicks(), payload.illuminateCooldownTicks())));
        // A blind flash carries only a duration and intensity and reaches StarlightClientState
        // apart from the regular sync.
        ClientPlayNetworking.registerGlobalReceiver(StarlightBlindPayload.TYPE, (payload, context) -> context.client().execute(() -> StarlightClientState.blindFlash(payload.durationTicks(), payload.intensity())));
        // Flight animation state is keyed by player id, so it covers other players as well as the
        // local one.
        ClientPlayNetworking.registerGlobalReceiver(StarlightFlightAnimSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> StarlightFlightClientState.update(payload.playerId(), payload.stateId(), payload.flightTicks(), payload.overcharged(), payload.speedAmount())));
        ClientPlayNetworking.registerGlobalReceiver(PhantomSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> PhantomClientState.update(payload.stepCooldown(), payload.dreadCooldown(), payload.snareCooldown(), payload.eclipseTicks(), payload.eclipseCooldown())));
        ClientPlayNetworking.registerGlobalReceiver(GoreSplatterPayload.TYPE, (payload, context) -> context.client().execute(() -> HomelanderGoreClientState.splatter(payload.intensity())));
        ClientPlayNetworking.registerGlobalReceiver(StormfrontVfxPayload.TYPE, (payload, context) -> context.client().execute(() -> StormfrontVfxRenderer.accept(payload)));
        ClientPlayNetworking.registerGlobalReceiver(StormfrontSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> StormfrontClientState.update(payload.charge(), payload.maximum(), payload.lightspeed())));
        ClientPlayNetworking.registerGlobalReceiver(StormfrontFinisherSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> StormfrontFinisherClientState.trigger(payload.playerId(), payload.durationTicks())));
        ClientPlayNetworking.registerGlobalReceiver(HomelanderAnimSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> HomelanderClientState.accept(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HomelanderDurabilitySyncPayload.TYPE, (payload, context) -> context.client().execute(() -> HomelanderClientState.updateDurability(
                payload.reserveMilli(),
                payload.broken(),
                payload.rechargeDelayTicks()
        )));
        // Aim and smoke-pull flags are keyed by player id, so remote players' aiming is tracked
        // too.
        ClientPlayNetworking.registerGlobalReceiver(ConduitAimSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitAimClientState.updateRemote(
                payload.playerId(),
                payload.aiming()
        )));
        ClientPlayNetworking.registerGlobalReceiver(ConduitSmokePullSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitAimClientState.updateSmokePull(
                payload.playerId(),
                payload.pulling()
        )));
        // Plays the Homelander obtain sound as a UI sound at pitch and volume 1.0, so it does not
        // depend on where the player stands.
        ClientPlayNetworking.registerGlobalReceiver(HomelanderMusicPayload.TYPE, (payload, context) -> context.client().execute(() -> context.client().getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.HOMELANDER_OBTAIN, 1.0F, 1.0F))));
        ClientPlayNetworking.registerGlobalReceiver(RadioactiveSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> RadioactiveClientState.update(payload.charge(), payload.blastCooldownTicks(), payload.overloadCooldownTicks(), payload.state(), payload.build(), payload.instability())));
        ClientPlayNetworking.registerGlobalReceiver(ExposureSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ExposureClientState.update(payload.exposure())));
        // The tier and flicker are paired with the level's game time at receipt, or 0 when no
        // level is loaded.
        ClientPlayNetworking.registerGlobalReceiver(UraniumFieldSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> UraniumFieldClientState.update(
                payload.tier(),
                payload.flickerTicks(),
                context.client().level != null ? context.client().level.getGameTime() : 0L
        )));
        // Ink and bone form flags are kept per player id.
        ClientPlayNetworking.registerGlobalReceiver(InkFormSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> InkClientState.setInkForm(payload.playerId(), payload.active())));
        ClientPlayNetworking.registerGlobalReceiver(BoneFormSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> BoneFormClientState.setBoneForm(payload.playerId(), payload.active())));
        ClientPlayNetworking.registerGlobalReceiver(ChronosSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ChronosClientState.update(payload.stopTicks(), payload.stopMaxTicks(), payload.stopCooldown(), payload.rushCooldown(), payload.sightTicks(), payload.rewindCooldown())));
        ClientPlayNetworking.registerGlobalReceiver(ConduitSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitClientState.update(payload.karma(), payload.smokeReserve(), payload.dashCooldownTicks(),
                payload.shotCooldownTicks(), payload.bombCooldownTicks(), payload.karmaBombCooldownTicks(), payload.level(), payload.xp(), payload.nextXp(), payload.maxLevel())));
        ClientPlayNetworking.registerGlobalReceiver(ConduitVideoSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitVideoClientState.update(payload.unlocked(), payload.videoMode(), payload.video(), payload.maxVideo(), payload.surgeCooldown(), payload.torrentCooldown(), payload.torrentActive(), payload.torrentTicks(),
                payload.bladesCooldown(), payload.shroudCooldown(), payload.shroudTicks(), payload.surgeTicks(), payload.surgeWall(), payload.sidearmKind(), payload.sidearmTicks(), payload.sidearmCooldown(), payload.sidearmCooldownKind(), payload.surgeSerial())));
        // Pose updates are keyed by entity id, so other players' Video Mode poses are tracked too.
        ClientPlayNetworking.registerGlobalReceiver(ConduitVideoPosePayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitVideoClientState.updatePose(payload.entityId(), payload.videoMode(), payload.surging(), payload.wall(),
                payload.karmaVariant(), payload.karmaIntensity(), payload.sidearmKind(), payload.karmaValue())));
        ClientPlayNetworking.registerGlobalReceiver(ConduitCinematicPayload.TYPE, (payload, context) -> context.client().execute(() -> ConduitCinematicClientState.set(payload.active())));
        ClientPlayNetworking.registerGlobalReceiver(ConduitNotifyPayload.TYPE, (payload, context) -> context.client().execute(() ->
                ConduitHudRenderer.showActionBanner(payload.kind(), payload.videoStyle(), payload.delta())));
        ClientPlayNetworking.registerGlobalReceiver(ConduitHudMessagePayload.TYPE, (payload, context) -> context.client().execute(() ->
                ConduitHudRenderer.showCenterMessage(payload.code())));
        // Progression sync and skill tree sync go to separate holders; the progression screen
        // opens when either reports a power.
        ClientPlayNetworking.registerGlobalReceiver(PowerProgressionSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> PowerProgressionClientState.update(payload.powerKey(), payload.level(), payload.xp(), payload.nextXp(), payload.maxLevel())));
        ClientPlayNetworking.registerGlobalReceiver(SkillTreeSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> SkillTreeClientState.update(payload.powerKey(), payload.level(), payload.xp(), payload.nextXp(), payload.maxLevel(), payload.shards(), payload.karma(), payload.unlockedNodes())));
        // Dialogue lines are queued on the Water Life HUD with their color.
        ClientPlayNetworking.registerGlobalReceiver(WaterLifeDialoguePayload.TYPE, (payload, context) -> context.client().execute(() -> WaterLifeDialogueHudRenderer.push(payload.line(), payload.color())));
        ClientPlayNetworking.registerGlobalReceiver(TeleportationSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> TeleportationClientState.update(
                payload.blinkCooldownTicks(), payload.dodgeCooldownTicks(), payload.flashTicks(), payload.status())));
        ClientPlayNetworking.registerGlobalReceiver(TelekinesisFinisherSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> TelekinesisFinisherClientState.trigger(payload.playerId(), payload.durationTicks(), payload.mode())));
        ClientPlayNetworking.registerGlobalReceiver(SpeedsterTornadoSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> SpeedsterTornadoClientState.trigger(payload.playerId(), payload.durationTicks())));
        ClientPlayNetworking.registerGlobalReceiver(ResonanceSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> ResonanceClientState.update(
                payload.active(),
                payload.echo(),
                payload.maxEcho(),
                payload.senseCooldown(),
                payload.coneCooldown(),
                payload.pulseCooldown(),
                payload.dampened()
        )));
        ClientPlayNetworking.registerGlobalReceiver(KineticSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> KineticClientState.update(
                payload.active(),
                payload.momentum(),
                payload.maxMomentum(),
                payload.punchCooldown(),
                payload.shockwaveCooldown(),
                payload.vaultCooldown(),
                payload.decayDelay()
        )));
        ClientPlayNetworking.registerGlobalReceiver(VesselSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> VesselClientState.update(
                payload.active(),
                payload.strain(),
                payload.maxStrain(),
                payload.wornTicksRemaining(),
                payload.wornPowerKey(),
                payload.wornPowerId(),
                payload.traceCount(),
                payload.siphonCooldown(),
                payload.echoCooldown(),
                payload.cracks(),
                payload.crackCapacity(),
                payload.recoveryTicks(),
                payload.recoveryTotal()
        )));
        ClientPlayNetworking.registerGlobalReceiver(WeaverSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> WeaverClientState.update(
                payload.active(),
                payload.silk(),
                payload.maxSilk(),
                payload.tetherCooldown(),
                payload.grappleCooldown(),
                payload.cocoonCooldown(),
                payload.climbing(),
                payload.ceilingCrawling(),
                payload.wet(),
                payload.burning()
        )));
        ClientPlayNetworking.registerGlobalReceiver(WeaverPoseSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> WeaverPoseClientState.update(
                payload.entityId(),
                payload.climbing(),
                payload.ceilingCrawling()
        )));
        ClientPlayNetworking.registerGlobalReceiver(VerdantSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> VerdantClientState.update(
                payload.active(),
                payload.sap(),
                payload.maxSap(),
                payload.rootCooldown(),
                payload.bloomCooldown(),
                payload.overgrowthCooldown(),
                payload.sunlit(),
                payload.watered(),
                payload.stressed()
        )));
        ClientPlayNetworking.registerGlobalReceiver(VolatileSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> VolatileClientState.update(
                payload.active(),
                payload.mass(),
                payload.maxMass(),
                payload.spikeCooldown(),
                payload.geyserCooldown(),
                payload.overloadCooldown(),
                payload.fuseTicks(),
                payload.doughForm(),
                payload.doughGrowth(),
                payload.doughSquashTicks()
        )));
        ClientPlayNetworking.registerGlobalReceiver(VolatilePoseSyncPayload.TYPE, (payload, context) -> context.client().execute(() ->
                VolatilePoseClientState.update(payload.entityId(), payload.doughForm(), payload.growth(), payload.squashTicks())));
        ClientPlayNetworking.registerGlobalReceiver(SplinterSyncPayload.TYPE, (payload, context) -> context.client().execute(() -> SplinterClientState.update(
                payload.active(),
                payload.bodies(),
                payload.maximumBodies(),
                payload.command(),
                payload.biologicalHealth(),
                payload.biologicalCapacity()
        )));
        // START handlers run in this order at the start of each client tick, before the END
        // lambda. Clicks they consume from shared bindings are therefore gone by the time the END
        // lambda runs.
        ClientTickEvents.START_CLIENT_TICK.register(CompoundvModClient::handleSplinterInput);
        ClientTickEvents.START_CLIENT_TICK.register(CompoundvModClient::handleProgressionTreeInput);
        ClientTickEvents.START_CLIENT_TICK.register(CompoundvModClient::handleConduitInput);
        ClientTickEvents.START_CLIENT_TICK.register(CompoundvModClient::handleHeatVisionLevelInput);
        ClientTickEvents.START_CLIENT_TICK.register(CompoundvModClient::handleBloodSenseInput);

        // Main input pass. The state holders are ticked before any gate, so their timers keep
        // running while a screen is open, the window is unfocused or the uranium field overlay
        // shows.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without options there are no bindings to read, and ensureKeyBindingsAddedToOptions
            // needs the options list.
            if (client.options == null) return;

            // One-shot; after the first successful call it returns immediately.
            ensureKeyBindingsAddedToOptions(client);
            XRayVision.clientTick(client);
            HomelanderGoreClientState.tick();
            StarlightClientState.clientTick();
            StarlightFlightClientState.clientTick();
            TeleportationClientState.clientTick();
            WaterLifeDialogueHudRenderer.clientTick();
            TelekinesisFinisherClientState.clientTick();
            StormfrontFinisherClientState.clientTick();
            StormfrontClientState.clientTick();
            SpeedsterTornadoClientState.clientTick();
            ConduitCinematicClientState.clientTick();
            ConduitHudRenderer.clientTick(client);
            ChronosClientState.clientTick();
            ResonanceClientState.clientTick();
            KineticClientState.clientTick();
            VesselClientState.clientTick();
            WeaverClientState.clientTick();
            VerdantClientState.clientTick();
            VolatileClientState.clientTick();
            SplinterClientState.clientTick();
            VolatilePoseClientState.clientTick();
            // Each synced holder is cleared on any tick the local player lacks its effect, so
            // losing a power drops its cached state without waiting for a sync.
            if (client.player != null && !client.player.hasEffect(ModEffects.CHRONOS)) ChronosClientState.clear();
            if (client.player != null && !client.player.hasEffect(ModEffects.ABSORBATION)) GravitonClientState.clear();
            if (client.player != null && !client.player.hasEffect(ModEffects.BLOOD_CONTROL)) BloodClientState.clear();
            if (client.player != null && !client.player.hasEffect(ModEffects.CHIMERA)) PhantomClientState.clear();
            if (client.player != null && !client.player.hasEffect(ModEffects.RADIOACTIVE)) RadioactiveClientState.clear();
            if (client.player != null && !client.player.hasEffect(ModEffects.HUGHIE_TELEPORT)) TeleportationClientState.clear();
            // From here on the checks also clear when there is no player; the session clear below
            // covers that case as well.
            if (client.player == null || !client.player.hasEffect(ModEffects.HOMELANDER)) HomelanderClientState.clearDurability();
            if (client.player == null || !client.player.hasEffect(ModEffects.RESONANCE)) ResonanceClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.KINETIC)) KineticClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.VESSEL)) VesselClientState.clear();
            // Conduit keeps two holders, and both are reset together.
            if (client.player == null || !client.player.hasEffect(ModEffects.CONDUIT)) {
                ConduitClientState.reset();
                ConduitVideoClientState.clear();
            }
            if (client.player == null || !client.player.hasEffect(ModEffects.SPLINTER)) SplinterClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.STARLIGHT)) StarlightClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.WEAVER)) WeaverClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.VERDANT)) VerdantClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.VOLATILE)) VolatileClientState.clear();
            if (client.player == null || !client.player.hasEffect(ModEffects.SPLINTER)) SplinterClientState.clear();
            // No player or level means no session, so everything is cleared and notifyServer is
            // false. clearClientSessionState also forgets the input level and player, so the first
            // tick in the next world takes the fresh-context reset, which does notify.
            if (client.player == null || client.level == null) {
                clearClientSessionState(false);
                UraniumFieldClientState.reset();
                TelekinesisFinisherClientState.clear();
                StormfrontFinisherClientState.clear();
                StormfrontClientState.clear();
                SpeedsterTornadoClientState.clear();
                // Marked blocked so that a gate hit on the first tick back does not notify a
                // second time after the fresh-context reset.
                compoundInputBlockedLastTick = true;
                return;
            }

            // A new level or player object starts a fresh input context; no
            // held-input, tap-window or repeat interval state carries over.
            if (heatVisionInputLevel != client.level || heatVisionInputPlayer != client.player) {
                // Notifies the server, so any action left running by the old context is released.
                resetCompoundActionRuntime(true);
                heatVisionInputLevel = client.level;
                heatVisionInputPlayer = client.player;
            }

            // Losing window focus must not leave a compound action held.
            if (!client.getWindow().isFocused()) {
                // Only the first blocked tick passes true, since each gate sets
                // compoundInputBlockedLastTick; later blocked ticks reset silently instead of
                // repeating the release payloads.
                resetCompoundActionRuntime(!compoundInputBlockedLastTick);
                compoundInputBlockedLastTick = true;
                return;
            }

            // No compound power works while a screen is open, the player is
            // dead, or the player-list key is held.
            if (shouldBlockCompoundInput(client)) {
                // Same first-tick-only notification as the focus gate.
                resetCompoundActionRuntime(!compoundInputBlockedLastTick);
                compoundInputBlockedLastTick = true;
                return;
            }

            // Runs only once the focus, screen, death and player-list gates have passed, but
            // before the uranium field gate.
            PowerIntroHudRenderer.clientTick(client, powerGuideKey);

            // The uranium field overlay outranks gameplay input. Resetting edge
            // memory while it is visible prevents old buttons from replaying
            // when it expires.
            if (UraniumFieldClientState.shouldRender()) {
                resetCompoundActionRuntime(!compoundInputBlockedLastTick);
                compoundInputBlockedLastTick = true;
                return;
            }
            // Cleared only after every gate passed, so the next gate hit notifies the server
            // again.
            compoundInputBlockedLastTick = false;

            // Raw state is always tracked so holding the key across the
            // menu boundary cannot invent a new press after the menu closes.
            boolean rawBoosting = powerKey.isDown();
            // Press edge against last tick's raw state. wasPowerKeyDown is stored only after heat
            // vision arming, so every power key check before that compares with the previous tick.
            // resetCompoundActionRuntime seeds it with the current key, so a key held through a
            // gate is not read as a new press.
            boolean powerKeyJustPressed = rawBoosting && !wasPowerKeyDown;
            // Suppression lasts until the first tick the raw key is up.
            if (!rawBoosting) suppressBoostUntilRelease = false;
            boolean boosting = rawBoosting && !suppressBoostUntilRelease;
            // Captured before syncSharedPowerInput can change wasBoosting this tick; it feeds the
            // hold-mode re-arm lockout.
            boolean previouslyBoosting = wasBoosting;
            // Rises every unblocked tick; syncSharedPowerInput zeroes it on each send.
            boostResendTicks++;

            // Count down each per-key tap window.
            if (flightTapWindowTicks > 0) flightTapWindowTicks--;
            if (starlightJumpTapWindowTicks > 0) starlightJumpTapWindowTicks--;
            if (starlightLeftTapWindowTicks > 0) starlightLeftTapWindowTicks--;
            if (starlightRightTapWindowTicks > 0) starlightRightTapWindowTicks--;

            // Sneak is sampled once here and serves as the modifier for most power-key, use and
            // attack actions below.
            boolean sneaking = client.player.isShiftKeyDown();
            boolean hasTelepath = hasTelepathPower(client.player);
            boolean hasRadioactive = hasRadioactivePower(client.player);
            boolean hasStormfront = hasStormfrontPower(client.player);
            boolean hasHomelander = client.player.hasEffect(ModEffects.HOMELANDER);
            boolean hasCryo = client.player.hasEffect(ModEffects.CRYO);
            boolean hasChronos = client.player.hasEffect(ModEffects.CHRONOS);
            boolean hasResonance = client.player.hasEffect(ModEffects.RESONANCE);
            boolean hasKinetic = client.player.hasEffect(ModEffects.KINETIC);
            boolean hasWeaver = client.player.hasEffect(ModEffects.WEAVER);
            boolean hasVerdant = client.player.hasEffect(ModEffects.VERDANT);
            boolean hasVolatile = client.player.hasEffect(ModEffects.VOLATILE);
            boolean hasSplinter = client.player.hasEffect(ModEffects.SPLINTER);
            boolean hasVessel = client.player.hasEffect(ModEffects.VESSEL);
            // Runs on every unblocked tick, so grapple and cocoon clicks are consumed and dropped
            // when the player lacks Weaver.
            handleWeaverDirectKeys(hasWeaver);

            // Lightspeed needs Stormfront, ability flight and the sprint key. The local holder is
            // told at once, before any server reply.
            boolean stormfrontLightspeed = hasStormfront && client.player.getAbilities().flying
                    && client.options.keySprint.isDown();
            StormfrontClientState.predictLightspeed(stormfrontLightspeed);
            // Only edges are sent: code 8 when entering and 9 when leaving.
            // wasStormfrontLightspeed changes only on a successful send, so a tick without a
            // connection retries the change on the next tick.
            if (stormfrontLightspeed != wasStormfrontLightspeed
                    && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StormfrontActionPayload(
                        stormfrontLightspeed ? 8 : 9
                ));
                wasStormfrontLightspeed = stormfrontLightspeed;
            } else if (!hasStormfront) {
                wasStormfrontLightspeed = false;
            }

            boolean useKeyDown = client.options.keyUse.isDown();
            boolean attacking = client.options.keyAttack.isDown();
            // Vessel routing: a fresh press is a Vessel command when nothing is worn, or when
            // sneak or use is held, and only a plain press while wearing reaches the borrowed
            // power. Without Vessel, borrowedPrimaryAllowed is true.
            boolean vesselWearing = hasVessel && VesselClientState.wearing();
            boolean vesselCommandPressed = powerKeyJustPressed && hasVessel
                    && (!vesselWearing || sneaking || useKeyDown);
            // Example: wearing a borrowed power and pressing G with sneak gives a Vessel command
            // and blocks the borrowed primary. The same press without modifiers leaves
            // vesselCommandPressed false and allows the primary.
            boolean borrowedPrimaryAllowed = !hasVessel || vesselWearing && !sneaking && !useKeyDown;

            // Stormfront's primary only arms here; the payload goes out on release if the press
            // stayed short and no chord fired. A press made with use or attack held does not arm
            // it.
            if (powerKeyJustPressed && hasStormfront && borrowedPrimaryAllowed) {
                // Defer resolution until release so the primary slot can
                // distinguish a tap from a finisher or use chord.
                stormfrontPrimaryPending = !useKeyDown && !attacking;
                stormfrontPrimarySneakAtPress = sneaking;
                stormfrontChordFired = false;
                stormfrontPrimaryHoldTicks = 0;
            }
            // The count also rises on the press tick, so it starts at 1.
            if (rawBoosting && hasStormfront) {
                if (++stormfrontPrimaryHoldTicks > STORMFRONT_PRIMARY_TAP_TICKS) {
                    stormfrontPrimaryPending = false;
                }
            } else if (!rawBoosting && wasPowerKeyDown && hasStormfront) {
                // Release tick: a still-pending tap sends 4 if sneak was held at press, else 0, so
                // sneak at release does not matter.
                if (stormfrontPrimaryPending && !stormfrontChordFired
                        && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new StormfrontActionPayload(
                            stormfrontPrimarySneakAtPress ? 4 : 0
                    ));
                }
                stormfrontPrimaryPending = false;
                stormfrontChordFired = false;
                stormfrontPrimaryHoldTicks = 0;
            } else if (!hasStormfront) {
                // Losing Stormfront drops any half-finished tap so it cannot fire later.
                stormfrontPrimaryPending = false;
                stormfrontChordFired = false;
                stormfrontPrimaryHoldTicks = 0;
            }
            // X binding held. It drives three finishers with a fixed priority: Stormfront beats
            // the Speedster tornado, and either of them blocks the Telekinesis finisher through
            // the exclusion flags below.
            boolean telekinesisFinisherKeyDown = telepathDisbandKey != null && telepathDisbandKey.isDown();
            // Stormfront finisher: X and the raw power key held together, without Telepath, and
            // not while Vessel reserves the press.
            boolean stormfrontFinisherKeyDown = telekinesisFinisherKeyDown && rawBoosting
                    && hasStormfront && !hasTelepath && borrowedPrimaryAllowed;
            // Sent on the chord's first tick. It cancels the pending tap and marks the chord, so
            // releasing G sends nothing more.
            if (stormfrontFinisherKeyDown && !wasStormfrontFinisherKeyDown
                    && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                stormfrontPrimaryPending = false;
                stormfrontChordFired = true;
                ClientPlayNetworking.send(new StormfrontActionPayload(7));
            }
            wasStormfrontFinisherKeyDown = stormfrontFinisherKeyDown;
            // The tornado needs X with the power key, Overclocked Speedster, no movement keys held
            // and near-zero horizontal speed. A squared speed of 0.012 is about 0.11 per tick, so
            // the player must have nearly stopped.
            boolean speedsterTornadoKeyDown = telekinesisFinisherKeyDown && rawBoosting
                    && client.player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER)
                    && borrowedPrimaryAllowed && !stormfrontFinisherKeyDown
                    && !client.options.keyUp.isDown() && !client.options.keyDown.isDown()
                    && !client.options.keyLeft.isDown() && !client.options.keyRight.isDown()
                    && client.player.getDeltaMovement().horizontalDistanceSqr() <= 0.012;
            if (speedsterTornadoKeyDown && !wasSpeedsterTornadoKeyDown
                    && ClientPlayNetworking.canSend(SpeedsterActionPayload.TYPE)) {
                ClientPlayNetworking.send(new SpeedsterActionPayload(0));
            }
            wasSpeedsterTornadoKeyDown = speedsterTornadoKeyDown;
            // The Telekinesis finisher is reserved for Overclocked Telekinesis without Telepath,
            // and it yields to the other two finishers on the same X hold.
            boolean canUseOverclockedFinisher = client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS)
                    && !hasTelepath && !speedsterTornadoKeyDown
                    && !stormfrontFinisherKeyDown;
            // The hold count rises only while the finisher is usable, so ticks held without it do
            // not count toward the threshold.
            if (telekinesisFinisherKeyDown && canUseOverclockedFinisher) {
                telekinesisFinisherHoldTicks++;
                if (!telekinesisHoldFinisherSent
                        && telekinesisFinisherHoldTicks >= TELEKINESIS_ALT_FINISHER_HOLD_TICKS
                        && ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelekinesisActionPayload(8));
                    telekinesisHoldFinisherSent = true;
                }
            }
            // Release edge: a hold that never reached the threshold but counted at least one
            // usable tick sends the tap finisher. Either way the counters reset.
            if (!telekinesisFinisherKeyDown && wasTelekinesisFinisherKeyDown) {
                if (canUseOverclockedFinisher && !telekinesisHoldFinisherSent
                        && telekinesisFinisherHoldTicks > 0
                        && ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelekinesisActionPayload(7));
                }
                telekinesisFinisherHoldTicks = 0;
                telekinesisHoldFinisherSent = false;
            }
            // Clears leftover hold state once the key is up and the finisher is unusable, for
            // example when the effect is lost mid-hold.
            if (!canUseOverclockedFinisher && !telekinesisFinisherKeyDown) {
                telekinesisFinisherHoldTicks = 0;
                telekinesisHoldFinisherSent = false;
            }
            wasTelekinesisFinisherKeyDown = telekinesisFinisherKeyDown;

            // Computed before wasAttacking is overwritten later this tick.
            boolean attackChanged = attacking != wasAttacking;

            HomelanderClientState.tick(hasHomelander);
            // Cruise requires flight, sprint and forward without back.
            boolean homelanderCruising = hasHomelander && client.player.getAbilities().flying
                    && client.options.keySprint.isDown()
                    && client.options.keyUp.isDown() && !client.options.keyDown.isDown();
            // The local holder is told every tick, but the server only on changes: code 4 when
            // starting and 5 when stopping. The stored flag updates only on a successful send, as
            // with lightspeed.
            HomelanderClientState.setCruising(homelanderCruising);
            if (homelanderCruising != wasHomelanderCruising && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HomelanderActionPayload(
                        homelanderCruising ? 4 : 5));
                wasHomelanderCruising = homelanderCruising;
            } else if (!hasHomelander) {
                wasHomelanderCruising = false;
            }
            // Each queued click toggles the grab. The current grabbing flag is read before
            // sending, so the local prediction flips from it. Clicks made without Homelander are
            // consumed and dropped.
            if (homelanderGrabKey != null) {
                while (homelanderGrabKey.consumeClick()) {
                    if (hasHomelander && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                        boolean releasingGrab = HomelanderClientState.grabbing();
                        ClientPlayNetworking.send(new HomelanderActionPayload(0));
                        HomelanderClientState.setGrabbing(!releasingGrab);
                    }
                }
            }
            // A dash click sends code 3 with the direction HomelanderFlightController.dash
            // returns; a null direction sends nothing.
            if (homelanderFlightDashKey != null) {
                while (homelanderFlightDashKey.consumeClick()) {
                    if (hasHomelander && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                        Vec3 dashDirection = HomelanderFlightController.dash(client.player);
                        if (dashDirection != null) {
                            ClientPlayNetworking.send(new HomelanderActionPayload(3, dashDirection));
                        }
                    }
                }
            }
            // Each X click fires one action: Homelander's head crush first, else Telepath, else
            // Termite. These are queued clicks, separate from the held state the finishers read.
            if (telepathDisbandKey != null) {
                while (telepathDisbandKey.consumeClick()) {
                    if (hasHomelander && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new HomelanderActionPayload(7));
                        HomelanderClientState.startHeadCrushLocal();
                    } else if (hasTelepath && ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new TelepathActionPayload(8));
                    } else if (client.player.hasEffect(ModEffects.TERMITE) && ClientPlayNetworking.canSend(TermiteActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new TermiteActionPayload(3));
                    }
                }
            }
            // H: Shift+H is Termite's self action; otherwise Chronos and
            // Homelander get their H actions.
            while (selfHealKey.consumeClick()) {
                // Sneak with Termite takes the whole click; otherwise Chronos and Homelander can
                // both act on the same click.
                if (sneaking && client.player.hasEffect(ModEffects.TERMITE)
                        && ClientPlayNetworking.canSend(TermiteActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TermiteActionPayload(2));
                    continue;
                }
                if (hasChronos && ClientPlayNetworking.canSend(ChronosActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new ChronosActionPayload(
                            sneaking ? 5 : 4));
                }
                if (hasHomelander && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new HomelanderActionPayload(6));
                }
            }

            // Vessel commands take the power key while no borrowed power is
            // worn, or while sneak or use is held.
            boolean vesselCommandConsumed = vesselCommandPressed;
            // A Vessel command sends 2 or 3 with use held and 0 or 1 without, the higher of each
            // pair with sneak. It then suppresses the power key until release, so the same press
            // cannot boost or arm heat vision.
            if (vesselCommandConsumed) {
                if (ClientPlayNetworking.canSend(VesselActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new VesselActionPayload(
                            useKeyDown
                                    ? (sneaking ? 3 : 2)
                                    : (sneaking ? 1 : 0)));
                }
                suppressBoostUntilRelease = rawBoosting;
                boosting = false;
            }

            // Borrowed kit primaries take a plain press for six powers. Only the first matching
            // power in the chain below receives it. Splinter has no branch here;
            // handleSplinterInput sends Splinter's G press from the physical key.
            boolean borrowedKitPrimaryConsumed = powerKeyJustPressed && borrowedPrimaryAllowed
                    && (hasResonance || hasKinetic || hasWeaver || hasVerdant
                    || hasVolatile || hasSplinter);
            if (borrowedKitPrimaryConsumed) {
                // Control outranks sneak: Ctrl gives 2, sneak alone 1, neither 0. Weaver ignores
                // this and sends 0, and Volatile is skipped while in dough form.
                int action = isControlHeld(client) ? 2 : (sneaking ? 1 : 0);
                if (hasResonance && ClientPlayNetworking.canSend(ResonanceActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new ResonanceActionPayload(action));
                } else if (hasKinetic && ClientPlayNetworking.canSend(KineticActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new KineticActionPayload(action));
                } else if (hasWeaver && ClientPlayNetworking.canSend(WeaverActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new WeaverActionPayload(0));
                } else if (hasVerdant && ClientPlayNetworking.canSend(VerdantActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new VerdantActionPayload(action));
                } else if (hasVolatile && !VolatileClientState.doughForm()
                        && ClientPlayNetworking.canSend(VolatileActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new VolatileActionPayload(action));
                }
            }
            // Any Vessel or borrowed kit press blocks the later power-key primaries this tick.
            boolean newPowerPrimaryConsumed = vesselCommandConsumed || borrowedKitPrimaryConsumed;

            // Power key: reserved primaries first, then the remaining
            // per-power taps.
            boolean homelanderPrimaryConsumed = newPowerPrimaryConsumed;
            // Telepath claims a plain press without use or attack. Only a sneaking press sends
            // anything, but a plain one still blocks the taps below.
            boolean telepathPrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed && hasTelepath && !useKeyDown && !attacking;
            if (telepathPrimaryConsumed && sneaking && ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                ClientPlayNetworking.send(new TelepathActionPayload(6));
            }
            // Radioactive sends code 0 on a plain press without use or attack.
            boolean radioactivePrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed && hasRadioactive && !useKeyDown && !attacking;
            if (radioactivePrimaryConsumed && ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) {
                ClientPlayNetworking.send(new RadioactiveActionPayload(0));
            }
            // Stormfront claims every fresh press, even one with use or attack held, so the taps
            // below do not see it. What it sends is decided on release.
            boolean stormfrontPrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed && hasStormfront;
            // Cryo: plain press, code 1 with sneak, else 0.
            boolean cryoPrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed && hasCryo && !useKeyDown && !attacking;
            if (cryoPrimaryConsumed && ClientPlayNetworking.canSend(CryoActionPayload.TYPE)) {
                ClientPlayNetworking.send(new CryoActionPayload(
                        sneaking ? 1 : 0));
            }
            // Chronos primary: arm on press, resolve as a tap on release.
            if (!newPowerPrimaryConsumed && powerKeyJustPressed && hasChronos) {
                // A press with use or attack held is not a tap candidate, though the hold still
                // counts.
                chronosPrimaryPending = !useKeyDown && !attacking;
                chronosSneakAtPress = sneaking;
                chronosChordFired = false;
                chronosHoldTicks = 0;
            }
            // The hold count starts at 1 on the press tick. A release while it is 20 or less sends
            // the tap; the 21st held tick drops it.
            if (rawBoosting && hasChronos) {
                if (++chronosHoldTicks > CHRONOS_PRIMARY_TAP_TICKS) chronosPrimaryPending = false;
            } else if (!rawBoosting && wasPowerKeyDown && hasChronos) {
                // Release sends 1 if sneak was held at press, else 0, unless the use chord already
                // fired.
                if (chronosPrimaryPending && !chronosChordFired
                        && ClientPlayNetworking.canSend(ChronosActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new ChronosActionPayload(
                            chronosSneakAtPress ? 1 : 0));
                }
                chronosPrimaryPending = false;
                chronosChordFired = false;
            }
            // Tap and double-tap actions for the remaining powers.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && powerKeyJustPressed && hasFlightPower(client.player)
                    && !client.player.hasEffect(ModEffects.HOMELANDER)) {
                // Flight double tap for non-Homelander flyers. The first press opens the 8-tick
                // window; a second press inside it sends the flight action and closes the window.
                if (flightTapWindowTicks > 0) {
                    flightTapWindowTicks = 0;
                    if (ClientPlayNetworking.canSend(FlightActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new FlightActionPayload(0));
                    }
                } else {
                    flightTapWindowTicks = 8;
                }
            }
            // Termite's primary needs a press with no sneak, use or attack; modified presses are
            // left to heat vision.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && powerKeyJustPressed && client.player.hasEffect(ModEffects.TERMITE)
                    && !sneaking && !useKeyDown && !attacking
                    && ClientPlayNetworking.canSend(TermiteActionPayload.TYPE)) {
                ClientPlayNetworking.send(new TermiteActionPayload(0));
            }
            // Ink's double tap uses the same window field as Flight.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && powerKeyJustPressed && client.player.hasEffect(ModEffects.INK)) {
                if (flightTapWindowTicks > 0) {
                    flightTapWindowTicks = 0;
                    if (ClientPlayNetworking.canSend(InkActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new InkActionPayload(0));
                    }
                } else {
                    flightTapWindowTicks = 8;
                }
            }
            // Absorbation sends a Graviton action on a plain press, code 1 with sneak, else 0.
            boolean gravitonPrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed && client.player.hasEffect(ModEffects.ABSORBATION)
                    && !useKeyDown && !attacking;
            if (gravitonPrimaryConsumed && ClientPlayNetworking.canSend(GravitonActionPayload.TYPE)) {
                ClientPlayNetworking.send(new GravitonActionPayload(sneaking ? 1 : 0));
            }
            // Blood Control sends code 12 on every fresh press not claimed above, with or without
            // modifiers.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && powerKeyJustPressed && client.player.hasEffect(ModEffects.BLOOD_CONTROL)
                    && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(12));
            }
            // Bone Control acts on a double tap of the power key.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && powerKeyJustPressed && client.player.hasEffect(ModEffects.BONE_CONTROL)) {
                if (flightTapWindowTicks > 0) {
                    flightTapWindowTicks = 0;
                    if (ClientPlayNetworking.canSend(BoneControlActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new BoneControlActionPayload(0));
                    }
                } else {
                    flightTapWindowTicks = 8;
                }
            }
            // Chimera sends a Phantom action on a plain press, code 1 with sneak, else 0.
            boolean phantomPrimaryConsumed = !newPowerPrimaryConsumed
                    && powerKeyJustPressed
                    && client.player.hasEffect(ModEffects.CHIMERA) && !useKeyDown && !attacking;
            if (phantomPrimaryConsumed
                    && ClientPlayNetworking.canSend(PhantomActionPayload.TYPE)) {
                ClientPlayNetworking.send(new PhantomActionPayload(sneaking ? 1 : 0));
            }
            // Starlight follows the raw key both ways: code 0 on the press edge and 1 on the
            // release edge. It compares raw state, so suppression does not hide the press.
            if (!homelanderPrimaryConsumed && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed
                    && client.player.hasEffect(ModEffects.STARLIGHT)
                    && rawBoosting != wasPowerKeyDown
                    && ClientPlayNetworking.canSend(StarlightActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StarlightActionPayload(
                        rawBoosting ? 0 : 1
                ));
            }

            // Bone Control blocks the shared boost signal and Heat Vision.
            boolean blocksSharedBoostSignal = client.player.hasEffect(ModEffects.BONE_CONTROL);
            boolean hasHeatVision = hasHeatVisionPower(client.player);
            boolean homelanderHeatVision = client.player.hasEffect(ModEffects.HOMELANDER);
            // Golden means temporary heat vision without Homelander; it only changes the HUD and
            // beam prediction flags passed below.
            boolean goldenHeatVision = isTemporaryHeatVision(client.player) && !homelanderHeatVision;
            boolean heatVisionBlockedByWater = client.player.isInWater();
            // Each tick the chosen level is lowered to the highest unlocked one, for instance from
            // 6 back to the skill-tree limit when golden heat vision ends.
            if (hasHeatVision) {
                int unlockedHeatVisionPower = maxUnlockedHeatVisionPower(client.player);
                if (heatVisionPower > unlockedHeatVisionPower) {
                    setHeatVisionPower(unlockedHeatVisionPower);
                }
            }
            // Mode key clicks are consumed every tick, and they toggle wheel mode only when heat
            // vision is present.
            updateHeatVisionModeKey(hasHeatVision);
            boolean heatVisionToggleMode = ClientPresentationConfig.get().heatVisionToggleActivation();
            // In hold mode, the tick a sent boost turns off starts the re-arm lockout; on other
            // ticks the lockout counts down. Homelander's heat vision is exempt from starting it.
            if (!heatVisionToggleMode && previouslyBoosting && !boosting && hasHeatVision && !homelanderHeatVision) {
                heatVisionToggleCooldownTicks = HEAT_VISION_TOGGLE_COOLDOWN_TICKS;
            } else if (heatVisionToggleCooldownTicks > 0) {
                heatVisionToggleCooldownTicks--;
            }
            // Heat vision may arm from a fresh press only when no other power claimed it this tick
            // and the player has none of the tap powers listed. Flight yields only alongside
            // Homelander, and Termite yields only to a press with sneak, use or attack.
            boolean heatVisionOwnsPress = borrowedPrimaryAllowed && !homelanderPrimaryConsumed
                    && !telepathPrimaryConsumed && !radioactivePrimaryConsumed
                    && !stormfrontPrimaryConsumed && !cryoPrimaryConsumed && !gravitonPrimaryConsumed
                    && !phantomPrimaryConsumed && !hasChronos
                    && (!hasFlightPower(client.player) || hasHomelander)
                    && !client.player.hasEffect(ModEffects.INK)
                    && !client.player.hasEffect(ModEffects.BLOOD_CONTROL)
                    && !client.player.hasEffect(ModEffects.BONE_CONTROL)
                    && !client.player.hasEffect(ModEffects.STARLIGHT)
                    && (!client.player.hasEffect(ModEffects.TERMITE) || sneaking || useKeyDown || attacking);
            // Arming is allowed only with a heat vision effect, out of water, not spectating, not
            // suppressed and without Bone Control; in hold mode the re-arm lockout must also be
            // over.
            boolean heatVisionActive = heatVisionArming.update(
                    heatVisionToggleMode,
                    boosting,
                    powerKeyJustPressed,
                    heatVisionOwnsPress,
                    hasHeatVision && !heatVisionBlockedByWater && !client.player.isSpectator()
                            && !suppressBoostUntilRelease && !blocksSharedBoostSignal
                            && (heatVisionToggleMode || heatVisionToggleCooldownTicks <= 0)
            );
            // Published for the START handlers and the scroll hook, which read it on the next
            // tick.
            heatVisionLevelControlActive = heatVisionActive;
            // Operator precedence matters here: && binds tighter than ||, so the Telepath
            // exclusion applies only to the two Telekinesis effects, not to Speedster,
            // Regenaration or heat vision.
            boolean hasSharedBoostPower = client.player.hasEffect(ModEffects.SPEEDSTER)
                    || client.player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER)
                    || client.player.hasEffect(ModEffects.REGENARATION)
                    || (client.player.hasEffect(ModEffects.TELEKINESIS)
                    || client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS)) && !hasTelepath
                    || hasHeatVisionPower(client.player);
            // Water and Bone Control silence shared boost even while the key is held.
            boolean sharedBoosting = boosting && hasSharedBoostPower
                    && !blocksSharedBoostSignal && !client.player.isInWater();
            // First sync of the tick. A second call after burst handling can override it, so a
            // finished burst clears both flags within the same tick.
            syncSharedPowerInput(sharedBoosting, heatVisionActive);
            // Stored after the last power key edge check of the tick.
            wasPowerKeyDown = rawBoosting;

            // Any use change, press or release, against last tick.
            boolean useChanged = useKeyDown != wasUsingTelekinesis;
            // While grabbing, an attack press starts the throw charge with code 1, and a release
            // sends 2 and drops the grab locally.
            if (hasHomelander && HomelanderClientState.grabbing() && attackChanged && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HomelanderActionPayload(attacking ? 1 : 2));
                wasHomelanderThrowCharging = attacking;
                HomelanderClientState.setChargingThrow(attacking);
                if (!attacking) HomelanderClientState.setGrabbing(false);
            } else if (!hasHomelander && wasHomelanderThrowCharging && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HomelanderActionPayload(2));
                wasHomelanderThrowCharging = false;
                HomelanderClientState.setGrabbing(false);
            }
            // The throw aim camera is requested every tick the charge lasts, from the eyes with
            // 64.0 as its range.
            if (hasHomelander && HomelanderClientState.grabbing() && HomelanderClientState.chargingThrow()) {
                AimCamera.request(AimProfile.THROW, AimSource.EYES, 64.0);
            }

            // A use press while boosting with Hughie Teleport claims the press; the boolean sent
            // is the sneak state.
            boolean hughieTeleportUseConsumed = useKeyDown && !wasUsingTelekinesis && boosting && client.player.hasEffect(ModEffects.HUGHIE_TELEPORT);
            if (hughieTeleportUseConsumed && ClientPlayNetworking.canSend(HughieTeleportActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HughieTeleportActionPayload(sneaking));
            }

            // The use chords below all need a fresh use press while boosting, and each is skipped
            // when Hughie already claimed it.
            boolean telepathUseConsumed = !hughieTeleportUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && boosting && hasTelepath;
            if (telepathUseConsumed && ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                ClientPlayNetworking.send(new TelepathActionPayload(sneaking ? 7 : 4));
            }

            boolean radioactiveUseConsumed = !hughieTeleportUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && boosting && hasRadioactive;
            if (radioactiveUseConsumed && ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) {
                ClientPlayNetworking.send(new RadioactiveActionPayload(1));
            }

            // Stormfront's use chord also cancels the pending primary tap, so releasing G
            // afterward sends nothing.
            boolean stormfrontUseConsumed = !hughieTeleportUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && boosting && hasStormfront;
            if (stormfrontUseConsumed && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                stormfrontPrimaryPending = false;
                stormfrontChordFired = true;
                ClientPlayNetworking.send(new StormfrontActionPayload(sneaking ? 6 : 5));
            }

            boolean cryoUseConsumed = !hughieTeleportUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && boosting && hasCryo;
            if (cryoUseConsumed && ClientPlayNetworking.canSend(CryoActionPayload.TYPE)) {
                ClientPlayNetworking.send(new CryoActionPayload(sneaking ? 3 : 2));
            }
            // chordFired is set even when sending is unavailable, so the Chronos tap is cancelled
            // either way.
            boolean chronosUseConsumed = !hughieTeleportUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && boosting && hasChronos;
            if (chronosUseConsumed) {
                chronosChordFired = true;
                if (ClientPlayNetworking.canSend(ChronosActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new ChronosActionPayload(sneaking ? 3 : 2));
                }
            }

            boolean termiteUseConsumed = false;
            boolean speedsterTornadoUseConsumed = false;

            // useChanged together with useKeyDown is a press edge, the same as useKeyDown without
            // wasUsingTelekinesis.
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useChanged && useKeyDown && client.player.hasEffect(ModEffects.ABSORBATION) && boosting && ClientPlayNetworking.canSend(GravitonActionPayload.TYPE)) {
                ClientPlayNetworking.send(new GravitonActionPayload(sneaking ? 3 : 2));
            }
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useChanged && useKeyDown && client.player.hasEffect(ModEffects.CHIMERA) && boosting && ClientPlayNetworking.canSend(PhantomActionPayload.TYPE)) {
                ClientPlayNetworking.send(new PhantomActionPayload(sneaking ? 3 : 2));
            }
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useChanged && useKeyDown && client.player.hasEffect(ModEffects.STARLIGHT)
                    && boosting && ClientPlayNetworking.canSend(StarlightActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StarlightActionPayload(sneaking ? 3 : 2));
            }
            // Bone Control: sneaking sends 2; without sneak it sends 1, but not while R is held.
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useChanged && useKeyDown && client.player.hasEffect(ModEffects.BONE_CONTROL) && boosting && sneaking
                    && ClientPlayNetworking.canSend(BoneControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BoneControlActionPayload(2));
            } else if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useChanged && useKeyDown && client.player.hasEffect(ModEffects.BONE_CONTROL)
                    && boosting && !sneaking && (bloodSpearKey == null || !bloodSpearKey.isDown())
                    && ClientPlayNetworking.canSend(BoneControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BoneControlActionPayload(1));
            }
            // Ink sends 1 on the chord unless R is held.
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useKeyDown && !wasUsingTelekinesis && client.player.hasEffect(ModEffects.INK)
                    && boosting && (bloodSpearKey == null || !bloodSpearKey.isDown())
                    && ClientPlayNetworking.canSend(InkActionPayload.TYPE)) {
                ClientPlayNetworking.send(new InkActionPayload(1));
            }
            // Sneak plus a use press while boosting picks the alternate Telekinesis and Blood
            // Control actions. When this branch runs, the plain press-and-release branch below is
            // skipped for the tick.
            if (!hughieTeleportUseConsumed && !telepathUseConsumed && !radioactiveUseConsumed
                    && !stormfrontUseConsumed && !termiteUseConsumed && !speedsterTornadoUseConsumed
                    && useKeyDown && sneaking && !wasUsingTelekinesis && boosting) {
                if ((client.player.hasEffect(ModEffects.TELEKINESIS)
                        || client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS))
                        && !hasTelepath
                        && ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelekinesisActionPayload(2));
                }
                if (client.player.hasEffect(ModEffects.BLOOD_CONTROL) && BloodClientState.active()
                        && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BloodControlActionPayload(10));
                }
            } else if (useChanged) {
                // Press and release edges: Telekinesis sends 0 on a press made while boosting and
                // 1 on a release, so letting go reaches the server even after boost has stopped.
                if ((client.player.hasEffect(ModEffects.TELEKINESIS)
                        || client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS))
                        && !hasTelepath && (!useKeyDown || boosting)
                        && ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelekinesisActionPayload(
                            useKeyDown ? 0 : 1
                    ));
                }
                // Blood Control needs its active flag: a press sends 0, a release 1.
                if (client.player.hasEffect(ModEffects.BLOOD_CONTROL) && BloodClientState.active()
                        && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BloodControlActionPayload(
                            useKeyDown ? 0 : 1
                    ));
                }
                // Regenaration fires on a use press while boosting; no effect check is made before
                // sending.
                if (useKeyDown && boosting
                        && ClientPlayNetworking.canSend(RegenarationActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new RegenarationActionPayload(0));
                }
            }
            // Stored after every use edge check of the tick.
            wasUsingTelekinesis = useKeyDown;
            // While armed in number-key mode, the slot held on the first armed tick is forced back
            // every tick, so scrolling or hotbar keys cannot change the held item. Disarming or
            // switching to wheel mode releases the pin.
            if (heatVisionLevelControlActive && !heatVisionWheelMode) {
                InventoryAccessor inventory = (InventoryAccessor) client.player.getInventory();
                if (heatVisionLockedSlot < 0) heatVisionLockedSlot = inventory.compoundvmod$getSelected();
                inventory.compoundvmod$setSelected(heatVisionLockedSlot);
            } else {
                heatVisionLockedSlot = -1;
            }

            // Heat vision is tried only with the use key held while armed.
            boolean tryingHeatVision = heatVisionActive && useKeyDown;
            if (homelanderHeatVision) {
                heatVisionCooldownTicks = 0;
            }
            // During cooldown the gauge stays at 0, and in third person a smoke puff appears on
            // ticks chosen by presentationParticleTick, every third tick at normal quality.
            if (heatVisionCooldownTicks > 0) {
                heatVisionCooldownTicks--;
                heatVisionUseTicks = 0;
                // Leaked heat escapes from the eyes only. In first person
                // this world-space burst would appear at the player's chest.
                if (tryingHeatVision && presentationParticleTick(heatVisionParticleTicks, 3)
                        && !client.options.getCameraType().isFirstPerson()) {
                    spawnLocalEyeSmoke(client);
                }
            } else if (tryingHeatVision) {
                // Overheat is accumulated from the active beam, not merely because
                // the key is held.
                if (BeamClientState.localHeatVisionFiring()) heatVisionUseTicks++;
                // Overheat: once the gauge reaches the level's limit, cooldown starts and the
                // gauge clears. If the beam was charging, the stop code is sent with the level.
                if (!homelanderHeatVision
                        && heatVisionUseTicks >= heatVisionOverheatTicks(heatVisionPower)) {
                    heatVisionCooldownTicks = heatVisionCooldownTicks(heatVisionPower);
                    heatVisionUseTicks = 0;
                    if (wasChargingHeatVision && ClientPlayNetworking.canSend(HeatVisionActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new HeatVisionActionPayload(1, heatVisionPower));
                    }
                    if (!client.options.getCameraType().isFirstPerson()) spawnLocalEyeSmoke(client);
                }
            } else {
                // Cooling drains two units of heat per idle tick, so a gauge of 30 empties in 15
                // ticks.
                heatVisionUseTicks = Math.max(0, heatVisionUseTicks - 2);
            }
            heatVisionParticleTicks++;

            // Charging needs an attempt, no cooldown, and no refusal reported by the beam state.
            boolean chargingHeatVision = tryingHeatVision && heatVisionCooldownTicks <= 0
                    && !BeamClientState.localHeatVisionRefused();
            if (chargingHeatVision) {
                heatVisionChargeTicks = Math.min(60, heatVisionChargeTicks + 1);
                heatVisionResendTicks++;
            } else {
                if (wasChargingHeatVision && heatVisionActive && !homelanderHeatVision
                        && !heatVisionToggleMode) {
                    // A completed burst ends the input cycle: Power must
                    // return to neutral before the next charge.
                    suppressBoostUntilRelease = rawBoosting;
                    boosting = false;
                    heatVisionActive = false;
                    tryingHeatVision = false;
                    sharedBoosting = false;
                }
                // Any non-charging tick clears both counters.
                heatVisionChargeTicks = 0;
                heatVisionResendTicks = 0;
            }
            // Second sync, reflecting a burst end decided just above.
            syncSharedPowerInput(sharedBoosting, heatVisionActive);

            // Start payloads repeat every twenty charging ticks; a level change while charging is
            // sent straight from setHeatVisionPower.
            boolean shouldResendHeatVision = chargingHeatVision && heatVisionResendTicks >= HEAT_VISION_RESEND_INTERVAL_TICKS;
            // Code 0 while charging and 1 when stopping, each carrying the current level; only an
            // edge or a due repeat sends.
            if ((chargingHeatVision != wasChargingHeatVision || shouldResendHeatVision)
                    && ClientPlayNetworking.canSend(HeatVisionActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HeatVisionActionPayload(
                        chargingHeatVision ? 0 : 1,
                        heatVisionPower
                ));
                heatVisionResendTicks = 0;
            }
            // The local beam is predicted at once instead of waiting for the server, from
            // armed-and-not-cooling, charging, level and the golden flag.
            BeamClientState.predictLocalHeatVision(
                    heatVisionActive && heatVisionCooldownTicks <= 0, chargingHeatVision,
                    heatVisionPower, goldenHeatVision);

            // While armed, the heat vision aim camera is requested from the eyes with the tuned
            // range for this level.
            if (heatVisionActive) {
                // Request the Heat Vision aim camera while armed.
                AimCamera.request(AimProfile.HEAT_VISION, AimSource.EYES,
                        HeatVisionTuning.range(heatVisionPower, homelanderHeatVision));
            }
            HeatVisionHud.setState(heatVisionActive, chargingHeatVision, heatVisionPower, goldenHeatVision);
            // The HUD gauge is scaled to 0..180; Homelander shows neither heat nor cooldown.
            HeatVisionHud.setOverheat(
                    homelanderHeatVision ? 0 : scaledOverheatTicks(heatVisionUseTicks, heatVisionPower),
                    homelanderHeatVision ? 0 : heatVisionCooldownTicks
            );
            wasChargingHeatVision = chargingHeatVision;

            // Starlight: double-tapping jump sends its dodge action.
            boolean jumping = client.options.keyJump.isDown();
            boolean jumpJustPressed = jumping && !wasJumping;
            // Starlight jump double tap follows the same 8-tick window rule as the power key taps;
            // the second press sends code 6.
            if (jumpJustPressed && client.player.hasEffect(ModEffects.STARLIGHT)) {
                if (starlightJumpTapWindowTicks > 0) {
                    starlightJumpTapWindowTicks = 0;
                    if (ClientPlayNetworking.canSend(StarlightActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new StarlightActionPayload(6));
                    }
                } else {
                    starlightJumpTapWindowTicks = 8;
                }
            }

            // ===== Starlight in-flight frame =====
            if (client.player.hasEffect(ModEffects.STARLIGHT)
                    && ClientPlayNetworking.canSend(StarlightFlightInputPayload.TYPE)) {
                // While Starlight is present and sending is possible, a flight input payload goes
                // out every tick, not only on change.
                boolean forward = client.options.keyUp.isDown();
                boolean backward = client.options.keyDown.isDown();
                boolean left = client.options.keyLeft.isDown();
                boolean right = client.options.keyRight.isDown();
                boolean leftJustPressed = left && !wasStarlightLeft;
                boolean rightJustPressed = right && !wasStarlightRight;

                boolean dodgePressed = false;
                int dodgeDirection = 0;
                // A left double tap sets a dodge: 3 with forward held, 5 with backward, else 1; a
                // right one gives 4, 6 or 2. If both double taps land on one tick, right's code is
                // the one sent.
                if (leftJustPressed) {
                    if (starlightLeftTapWindowTicks > 0) {
                        dodgePressed = true;
                        dodgeDirection = forward ? 3
                                : (backward ? 5
                                : 1);
                        starlightLeftTapWindowTicks = 0;
                    } else {
                        starlightLeftTapWindowTicks = 8;
                    }
                }
                if (rightJustPressed) {
                    if (starlightRightTapWindowTicks > 0) {
                        dodgePressed = true;
                        dodgeDirection = forward ? 4
                                : (backward ? 6
                                : 2);
                        starlightRightTapWindowTicks = 0;
                    } else {
                        starlightRightTapWindowTicks = 8;
                    }
                }

                ClientPlayNetworking.send(new StarlightFlightInputPayload(
                        forward, backward, left, right, jumping, client.player.isShiftKeyDown(),
                        dodgePressed, dodgeDirection,
                        client.player.getYRot(), client.player.getXRot()
                ));

                // Strafe edges update only inside this branch.
                wasStarlightLeft = left;
                wasStarlightRight = right;
                spawnLocalStarlightFlightParticles(client);
            }
            wasJumping = jumping;

            // Attack with Radioactive / Telepath / Telekinesis / Blood Control.
            boolean radioactiveAttackConsumed = hasRadioactive && boosting && attacking && !wasAttacking;
            // An attack press while boosting goes to one power: Radioactive first, then Telepath,
            // then Telekinesis.
            boolean telepathAttackConsumed = false;
            if (radioactiveAttackConsumed) {
                if (ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) ClientPlayNetworking.send(new RadioactiveActionPayload(0));
            } else {
                telepathAttackConsumed = hasTelepath && boosting && attacking && !wasAttacking;
                if (telepathAttackConsumed) {
                    if (ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new TelepathActionPayload(2));
                    }
                } else if ((client.player.hasEffect(ModEffects.TELEKINESIS)
                        || client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS))
                        && !hasTelepath && boosting && attacking && !wasAttacking
                        && ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                    // Overclocked Sneak+Attack has its own action.
                    if (sneaking && client.player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS)) {
                        ClientPlayNetworking.send(new TelekinesisActionPayload(7));
                    } else {
                        ClientPlayNetworking.send(new TelekinesisActionPayload(5));
                    }
                }
            }
            // Blood Control takes any attack press, boosted or not, when its active flag is set
            // and neither Radioactive nor Telepath claimed it: 13 with sneak, else 4.
            if (!radioactiveAttackConsumed && !telepathAttackConsumed
                    && attacking && !wasAttacking && client.player.hasEffect(ModEffects.BLOOD_CONTROL)
                    && BloodClientState.active()
                    && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(
                        sneaking ? 13 : 4
                ));
            }
            wasAttacking = attacking;

            if (selfHealKey != null) {
                while (selfHealKey.consumeClick()) {
                    if (hasHomelander && ClientPlayNetworking.canSend(HomelanderActionPayload.TYPE)) {
                        ClientPlayNetworking.send(new HomelanderActionPayload(6));
                    }
                }
            }
            // Shift+H belongs to Termite and does not start blood self-heal.
            boolean termiteShiftH = sneaking && client.player.hasEffect(ModEffects.TERMITE)
                    && selfHealKey.isDown();
            // Held self-heal for Blood Control. Each edge sends: 5 on a press while blood is
            // active, 6 otherwise, so a press with blood inactive sends the stop code.
            boolean selfHealing = selfHealKey.isDown() && !hasHomelander && !termiteShiftH;
            if (selfHealing != wasSelfHealing && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(selfHealing && BloodClientState.active()
                        ? 5
                        : 6));
            }
            wasSelfHealing = selfHealing;

            // Target heal mirrors self heal: 7 on an active press, 8 on release or on an inactive
            // press. There is no power check before sending.
            boolean targetHealing = targetHealKey.isDown();
            if (targetHealing != wasTargetHealing && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(targetHealing && BloodClientState.active()
                        ? 7
                        : 8));
            }
            wasTargetHealing = targetHealing;

            boolean hasWaterLife = client.player.hasEffect(ModEffects.WATER_LIFE);
            // Water Life needs the power key held while in water.
            boolean waterLifeReady = boosting && hasWaterLife && client.player.isInWater();
            // One Water Life action per tick, jump before use before attack. All three edge fields
            // are updated afterward, so a press that lost to another on the same tick does not
            // fire later.
            if (waterLifeReady && jumping && !wasWaterLifeJumping && ClientPlayNetworking.canSend(WaterLifeActionPayload.TYPE)) {
                ClientPlayNetworking.send(new WaterLifeActionPayload(0));
            } else if (waterLifeReady && useKeyDown && !wasWaterLifeUsing && ClientPlayNetworking.canSend(WaterLifeActionPayload.TYPE)) {
                ClientPlayNetworking.send(new WaterLifeActionPayload(2));
            } else if (waterLifeReady && attacking && !wasWaterLifeAttacking && ClientPlayNetworking.canSend(WaterLifeActionPayload.TYPE)) {
                ClientPlayNetworking.send(new WaterLifeActionPayload(1));
            }
            wasWaterLifeJumping = jumping;
            wasWaterLifeAttacking = attacking;
            wasWaterLifeUsing = useKeyDown;
        });
    }

    /**
     * Registers /conduitkarmahudtest <rank> [direction]. A direction of down or fall, in any case,
     * shows a falling change; any other word, or none, shows a rising one.
     */
    private static void registerConduitDebugCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("conduitkarmahudtest")
                        .then(ClientCommands.argument("rank", StringArgumentType.word())
                                .executes(context -> testConduitKarmaOverlay(StringArgumentType.getString(context, "rank"), true, context.getSource()))
                                .then(ClientCommands.argument("direction", StringArgumentType.word())
                                        .executes(context -> testConduitKarmaOverlay(
                                                StringArgumentType.getString(context, "rank"),
                                                !"down".equals(StringArgumentType.getString(context, "direction").toLowerCase(Locale.ROOT))
                                                        && !"fall".equals(StringArgumentType.getString(context, "direction").toLowerCase(Locale.ROOT)),
                                                context.getSource())))))
        );
    }

    /**
     * Returns 1 when the HUD knows the rank, and 0 with a hint in chat otherwise; Brigadier takes
     * the return as the command's result.
     */
    private static int testConduitKarmaOverlay(String rank, boolean rising, FabricClientCommandSource source) {
        String id = rank.toLowerCase(Locale.ROOT);
        if (!ConduitHudRenderer.showRankChange(id, rising)) {
            source.sendFeedback(Component.literal("Unknown karma rank: " + rank + " (try guardian, criminal, true_hero, infamous)"));
            return 0;
        }
        return 1;
    }
    /**
     * START handler. While shortcuts are ignored, clicks are drained so they cannot open the
     * screen later. Otherwise each click opens it only with no screen open, a player present, and
     * either progression holder reporting a power.
     */
    private static void handleProgressionTreeInput(Minecraft client) {
        if (client.options == null || progressionTreeKey == null) return;
        if (shouldIgnoreConduitShortcuts(client)) {
            drainKeyClicks(progressionTreeKey);
            return;
        }
        while (progressionTreeKey.consumeClick()) {
            if (client.gui.screen() == null && client.player != null
                    && (SkillTreeClientState.hasPower() || PowerProgressionClientState.hasPower())) {
                client.gui.setScreen(new PowerProgressionScreen());
            }
        }
    }

    /**
     * One Weaver action per click: code 1 for grapple, 2 for cocoon.
     */
    private static void handleWeaverDirectKeys(boolean hasWeaver) {
        if (weaverGrappleKey != null) {
            while (weaverGrappleKey.consumeClick()) {
                if (hasWeaver && ClientPlayNetworking.canSend(WeaverActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new WeaverActionPayload(1));
                }
            }
        }
        if (weaverCocoonKey != null) {
            while (weaverCocoonKey.consumeClick()) {
                if (hasWeaver && ClientPlayNetworking.canSend(WeaverActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new WeaverActionPayload(2));
                }
            }
        }
    }

    /**
     * START handler for the Conduit bindings. Each early return releases held torrent, surge and
     * drain input; the later three also end aim and drain the bindings' queued clicks.
     */
    private static void handleConduitInput(Minecraft client) {
        if (client.options == null || client.player == null
                || conduitDashKey == null || conduitShotKey == null
                || conduitBombKey == null || conduitChainKey == null) {
            stopVideoTorrentInput();
            stopPendingVideoSurge();
            resetConduitShiftDrainInput();
            return;
        }
        // Inactive window or ignored shortcuts: a Neon rush whose key was held is stopped too.
        if (!client.isWindowActive() || shouldIgnoreConduitShortcuts(client)) {
            ConduitAimClientState.endAim(client);
            if (conduitDashWasDown && TraversalClient.neon()) sendNeonAction(NeonAction.STOP);
            stopVideoTorrentInput();
            stopPendingVideoSurge();
            resetConduitShiftDrainInput();
            drainKeyClicks(conduitDashKey);
            drainKeyClicks(conduitShotKey);
            drainKeyClicks(conduitBombKey);
            drainKeyClicks(conduitChainKey);
            drainKeyClicks(conduitVideoSidearmKey);
            return;
        }
        // The uranium field blocks all Conduit input and drops pending clicks.
        if (UraniumFieldClientState.shouldRender()) {
            ConduitAimClientState.endAim(client);
            stopVideoTorrentInput();
            stopPendingVideoSurge();
            resetConduitShiftDrainInput();
            drainKeyClicks(conduitDashKey);
            drainKeyClicks(conduitShotKey);
            drainKeyClicks(conduitBombKey);
            drainKeyClicks(conduitChainKey);
            drainKeyClicks(conduitVideoSidearmKey);
            return;
        }
        boolean hasConduit = client.player.hasEffect(ModEffects.CONDUIT);
        if (!hasConduit) {
            ConduitAimClientState.endAim(client);
            stopVideoTorrentInput();
            stopPendingVideoSurge();
            resetConduitShiftDrainInput();
            drainKeyClicks(conduitDashKey);
            drainKeyClicks(conduitShotKey);
            drainKeyClicks(conduitBombKey);
            drainKeyClicks(conduitChainKey);
            drainKeyClicks(conduitVideoSidearmKey);
            return;
        }
        boolean videoMode = ConduitVideoClientState.videoMode();

        // Holding Shift on the ground sends a drain request after a short
        // hold, then repeats every 10 ticks while aimed at a live Neon source.
        boolean conduitShiftDown = client.player.isShiftKeyDown();
        // While the fork prompt is up, Shift is marked as already used, so neither the hold nor
        // its release sends a drain.
        if (conduitShiftDown && ConduitForkPrompt.active()) {
            // The fork prompt owns Shift; its hold never triggers a drain.
            conduitShiftDrainRequested = true;
        }
        // Timing: the count reaches 4 on the fourth grounded tick and sends the first request.
        // After that, counts 14, 24, 34 and so on repeat it, but only while aimed at a live Neon
        // source.
        if (conduitShiftDown && !ConduitForkPrompt.active()) {
            if (client.player.onGround() && !client.player.isInWater()) {
                conduitShiftDrainHoldTicks++;
                if (conduitShiftDrainHoldTicks == CONDUIT_SOURCE_DRAIN_HOLD_TICKS) {
                    conduitShiftDrainRequested = sendConduitAction(6);
                } else if (conduitShiftDrainHoldTicks > CONDUIT_SOURCE_DRAIN_HOLD_TICKS
                        && conduitShiftDrainHoldTicks % 10 == CONDUIT_SOURCE_DRAIN_HOLD_TICKS
                        && aimedAtNeonSource(client)) {
                    conduitShiftDrainRequested = sendConduitAction(6);
                }
            } else {
                // Airborne or swimming resets the hold.
                conduitShiftDrainHoldTicks = 0;
            }
        } else if (conduitShiftWasDown) {
            // A long enough hold whose request was not sent still sends one
            // on release.
            if (conduitShiftDrainHoldTicks >= CONDUIT_SOURCE_DRAIN_HOLD_TICKS
                    && !conduitShiftDrainRequested) {
                // Release catch-up: a hold of at least four ticks whose request did not go out
                // sends one now.
                sendConduitAction(6);
            }
            conduitShiftDrainHoldTicks = 0;
            conduitShiftDrainRequested = false;
        }
        conduitShiftWasDown = conduitShiftDown;

        // Neon traversal reuses the Conduit bindings: dash rushes, shot aims, bomb controls, chain
        // fires missiles, and an unaimed bare-handed attack is melee.
        if (TraversalClient.neon()) {
            // Neon traversal: rush on press, stop on release; aim and
            // attacks while the shot key is held.
            boolean rushPressed = false;
            while (conduitDashKey.consumeClick()) rushPressed = true;
            // A rush starts only on a click made while the key was up last tick, so a click from a
            // key already held does not restart it.
            if (rushPressed && !conduitDashWasDown) {
                NeonIgnition.predict();
                sendNeonAction(NeonAction.TRAVERSAL);
            } else {
                rushPressed = false;
            }
            boolean held = conduitDashKey.isDown();
            // Stops on release, including a click pressed and released between two ticks, where
            // the key reads up but a rush was just sent.
            if (!held && (conduitDashWasDown || rushPressed)) sendNeonAction(NeonAction.STOP);
            conduitDashWasDown = held;
            boolean aim = conduitShotKey.isDown();
            if (aim) ConduitAimClientState.startVideoAim(client); else ConduitAimClientState.endAim(client);
            boolean attack = aim && client.options.keyAttack.isDown();
            boolean use = aim && client.options.keyUse.isDown();
            NeonCombatClient.input(aim, attack);
            // Primary on each attack press while aiming; the shot is predicted locally first.
            if (attack && !aimAttackPrevDown) {
                NeonCombatClient.predictShot();
                sendNeonAction(NeonAction.PRIMARY);
            }
            // The heavy attack brackets the aimed use hold: start on press, release on letting go.
            if (use && !aimUsePrevDown) sendNeonAction(NeonAction.HEAVY_START);
            if (!use && aimUsePrevDown) sendNeonAction(NeonAction.HEAVY_RELEASE);
            aimAttackPrevDown = attack;
            aimUsePrevDown = use;
            // Bomb clicks: with Shift the ultimate, else a control start. Releasing the key
            // afterward sends CONTROL_RELEASE in both cases.
            while (conduitBombKey.consumeClick()) {
                sendNeonAction(client.player.isShiftKeyDown()
                        ? NeonAction.ULTIMATE : NeonAction.CONTROL_START);
            }
            if (!conduitBombKey.isDown() && neonStasisWasDown) sendNeonAction(NeonAction.CONTROL_RELEASE);
            neonStasisWasDown = conduitBombKey.isDown();
            while (conduitChainKey.consumeClick()) sendNeonAction(NeonAction.MISSILES);
            boolean melee = !aim && client.options.keyAttack.isDown();
            boolean bareHanded = client.player.getMainHandItem().isEmpty();
            boolean onBlock = client.hitResult != null && client.hitResult.getType() == HitResult.Type.BLOCK;
            // Melee needs a fresh unaimed attack, an empty main hand and a crosshair not on a
            // block.
            if (melee && !neonMeleeWasDown && bareHanded && !onBlock) {
                boolean onBody = client.hitResult instanceof EntityHitResult;
                boolean airborne = !client.player.onGround();
                NeonStatePayload neon = NeonClientState.local();
                // Counts as a dash strike only mid-traversal above 0.35 speed with the dash strike
                // node.
                boolean dashing = neon != null && neon.phase() != 0 && neon.speed() > 0.35F
                        && SkillTreeClientState.hasNode("conduit.neon_dash_strike");
                // Air strike when airborne, not on an entity, pitched more than 25 degrees down,
                // with its node; otherwise melee is predicted locally.
                if (airborne && !onBody && client.player.getXRot() > 25.0F
                        && SkillTreeClientState.hasNode("conduit.neon_air_strike")) {
                    sendNeonAction(NeonAction.AIR_STRIKE);
                } else {
                    NeonCombatClient.predictMelee(airborne, dashing);
                    // Only a swing that hits no entity sends the melee action.
                    if (!onBody) sendNeonAction(NeonAction.MELEE_SWING);
                }
            }
            neonMeleeWasDown = melee;
            // Shot is read by hold state and the sidearm has no Neon action, so their queued
            // clicks are dropped.
            drainKeyClicks(conduitShotKey);
            drainKeyClicks(conduitVideoSidearmKey);
            return;
        }
        // Outside Neon traversal, its edge state and combat input are cleared each tick.
        neonStasisWasDown = false;
        neonMeleeWasDown = false;
        NeonCombatClient.input(false, false);
        while (conduitDashKey.consumeClick()) {
            // A dash click that reached the server marks a Video Mode surge as pending until
            // release.
            if (sendConduitAction(0) && videoMode) {
                videoSurgeStartPending = true;
            }
        }
        boolean conduitDashDown = conduitDashKey.isDown();
        // Dash released, or a pending surge with the key already up: the surge stop goes out.
        if (!conduitDashDown && (conduitDashWasDown || videoSurgeStartPending)) stopPendingVideoSurge();
        conduitDashWasDown = conduitDashDown;
        if (!videoMode) {
            // Leaving Video Mode releases any held torrent and pending surge.
            stopVideoTorrentInput();
            stopPendingVideoSurge();
        }

        // Aiming is suppressed during the Conduit cinematic.
        boolean aimHeld = conduitShotKey.isDown() && !ConduitCinematicClientState.active();
        if (videoMode) {
            // Video Mode aims while the shot key is held.
            if (aimHeld) {
                ConduitAimClientState.startVideoAim(client);
                ConduitAimClientState.updateTarget(client);
                ConduitAimClientState.tickVideoAimVisuals(client);
            } else if (ConduitAimClientState.aiming()) {
                ConduitAimClientState.endAim(client);
            }
            boolean attackDown = aimHeld && client.options.keyAttack.isDown();
            boolean useDown = aimHeld && client.options.keyUse.isDown();
            if (attackDown) {
                // Press once; press again only after the torrent has ended
                // and its cooldown has run out.
                boolean restartReady = videoTorrentInputActive
                        && !ConduitVideoClientState.torrentActive()
                        && ConduitVideoClientState.torrentCooldown() <= 0
                        && client.player.tickCount % 4 == 0;
                // The torrent starts on the first attack tick. While held, it restarts only after
                // the server reports it ended with no cooldown, and only on ticks where tickCount
                // is a multiple of 4. The flag stays true once any send succeeded.
                if (!videoTorrentInputActive || restartReady) {
                    boolean sent = sendConduitAction(8);
                    videoTorrentInputActive = videoTorrentInputActive || sent;
                }
            } else {
                stopVideoTorrentInput();
            }
            // A use press while aiming in Video Mode sends action 5.
            if (useDown && !aimUsePrevDown) sendConduitAction(5);
            aimAttackPrevDown = attackDown;
            aimUsePrevDown = useDown;
        } else if (aimHeld) {
            // Normal aim: shots fire on attack or use presses only when playShotRelease allows
            // them.
            stopVideoTorrentInput();
            ConduitAimClientState.startAim(client);
            ConduitAimClientState.updateTarget(client);
            ConduitAimClientState.tickAimVisuals(client);
            boolean attackDown = client.options.keyAttack.isDown();
            boolean useDown = client.options.keyUse.isDown();
            if (attackDown && !aimAttackPrevDown && ConduitAimClientState.playShotRelease(client, false)) {
                sendConduitAction(1);
            }
            if (useDown && !aimUsePrevDown && ConduitAimClientState.playShotRelease(client, true)) {
                sendConduitAction(5);
            }
            aimAttackPrevDown = attackDown;
            aimUsePrevDown = useDown;
        } else {
            // Not aiming: edges go to false, so the first click after aiming starts counts as a
            // press.
            stopVideoTorrentInput();
            if (ConduitAimClientState.aiming()) ConduitAimClientState.endAim(client);
            aimAttackPrevDown = false;
            aimUsePrevDown = false;
        }

        // Shot is read by hold state only, so queued clicks are dropped.
        drainKeyClicks(conduitShotKey);

        // Bomb clicks: in Video Mode, holding the power key picks 3, otherwise Shift picks 10;
        // outside Video Mode every click sends 2.
        while (conduitBombKey.consumeClick()) {
            // Holding the power key in Video Mode selects the Karma bomb.
            boolean karmaBombChord = powerKey != null && powerKey.isDown();
            if (videoMode && karmaBombChord) {
                sendConduitAction(3);
            } else if (videoMode && client.player.isShiftKeyDown()) {
                sendConduitAction(10);
            } else {
                sendConduitAction(2);
            }
        }

        // The sidearm key only acts in Video Mode.
        while (conduitVideoSidearmKey.consumeClick()) {
            // Outside Video Mode, sidearm clicks are consumed and dropped.
            if (videoMode) {
                sendConduitAction(13);
            }
        }

        while (conduitChainKey.consumeClick()) {
            sendConduitAction(4);
        }
    }

    /**
     * Dropped without retry when sending is unavailable.
     */
    private static void sendNeonAction(NeonAction action) {
        if (ClientPlayNetworking.canSend(NeonActionPayload.TYPE)) {
            ClientPlayNetworking.send(new NeonActionPayload(action));
        }
    }

    /**
     * Returns whether the payload was handed to the connection; callers set pending flags only on
     * success.
     */
    private static boolean sendConduitAction(int action) {
        if (ClientPlayNetworking.canSend(ConduitActionPayload.TYPE)) {
            ClientPlayNetworking.send(new ConduitActionPayload(action));
            return true;
        }
        return false;
    }

    /**
     * No-op unless a torrent start was sent. The flag clears even if the stop could not be sent.
     */
    private static void stopVideoTorrentInput() {
        if (!videoTorrentInputActive) return;
        sendConduitAction(9);
        videoTorrentInputActive = false;
        // The next attack press after a release counts as a fresh press.
        aimAttackPrevDown = false;
    }

    /**
     * Sends the surge stop only if a surge is pending, and clears the dash edge so the next press
     * is fresh.
     */
    private static void stopPendingVideoSurge() {
        if (videoSurgeStartPending) {
            sendConduitAction(7);
        }
        videoSurgeStartPending = false;
        conduitDashWasDown = false;
    }

    private static void resetConduitShiftDrainInput() {
        conduitShiftDrainHoldTicks = 0;
        conduitScreenDrainHoldTicks = 0;
        conduitShiftWasDown = false;
        conduitScreenDrainAttempted = false;
        conduitShiftDrainRequested = false;
    }

    /**
     * Picks up to 7.0 along the look with fluids ignored, and is true only when the hit block's
     * state is a live Neon source.
     */
    private static boolean aimedAtNeonSource(Minecraft client) {
        if (client == null || client.player == null || client.level == null) return false;
        HitResult hit = client.player.pick(7.0, 1.0F, false);
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                && NeonSources.live(client.level.getBlockState(block.getBlockPos()))) {
            return true;
        }
        return false;
    }

    private static boolean hasOpenConduitScreenView(Minecraft client) {
        if (client == null || client.level == null || client.player == null
                || client.hitResult == null || client.hitResult.getType() != HitResult.Type.MISS) return false;
        Vec3 start = client.player.getEyePosition();
        Vec3 look = client.player.getLookAngle();
        Vec3 end = start.add(look.scale(8.0));
        BlockHitResult hit = client.level.clip(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, client.player));
        if (hit.getType() != HitResult.Type.MISS) return false;
        // The view only counts as open when no entity is in the way either.
        AABB search = client.player.getBoundingBox().expandTowards(look.scale(8.0)).inflate(1.0D);
        return ProjectileUtil.getEntityHitResult(client.player, start, end, search,
                entity -> !entity.isSpectator() && entity.isPickable(), 64.0D) == null;
    }

    // Releases client-held Video Mode input, telling the server only when asked.
    private static void resetConduitVideoInput(boolean notifyServer) {
        // notifyServer chooses between the stop helpers, which send codes 9 and 7 only for input
        // that was active, and a silent clear that also forgets the aim edges.
        if (notifyServer) {
            stopVideoTorrentInput();
            stopPendingVideoSurge();
        } else {
            videoTorrentInputActive = false;
            videoSurgeStartPending = false;
            conduitDashWasDown = false;
            aimAttackPrevDown = false;
            aimUsePrevDown = false;
        }
        resetConduitShiftDrainInput();
    }

    // Shortcuts pause while a screen is open or the player-list or inventory key is held.
    private static boolean shouldIgnoreConduitShortcuts(Minecraft client) {
        return client.gui.screen() != null
                || client.options.keyPlayerList.isDown()
                || client.options.keyInventory.isDown();
    }

    /**
     * consumeClick returns true once per queued click, so the loop empties the queue.
     */
    private static void drainKeyClicks(KeyMapping key) {
        while (key.consumeClick()) {
            // Discard pending clicks.
        }
    }

    /**
     * Creates the bindings with their defaults. Some defaults are shared: C for the shot and the
     * Homelander grab, X for the bomb and the X finisher binding, R for the blood spear and the
     * sidearm. The handlers route each press by the player's powers, and Splinter and Stormfront
     * also poll physical G, R, X and B keys that rebinding does not move.
     */
    private static void registerKeyBindings() {
        powerKey = new KeyMapping(
                "key.compoundvmod.power",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_G,
                KEY_CATEGORY
        );
        selfHealKey = new KeyMapping(
                "key.compoundvmod.self_heal",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_H,
                KEY_CATEGORY
        );
        targetHealKey = new KeyMapping(
                "key.compoundvmod.target_heal",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_J,
                KEY_CATEGORY
        );
        heatVisionModeKey = new KeyMapping(
                "key.compoundvmod.heat_vision_level_mode",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_M,
                KEY_CATEGORY
        );
        bloodSenseKey = new KeyMapping(
                "key.compoundvmod.blood_sense",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_B,
                KEY_CATEGORY
        );
        bloodSpearKey = new KeyMapping(
                "key.compoundvmod.blood_spear",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_R,
                KEY_CATEGORY
        );
        conduitDashKey = new KeyMapping(
                "key.compoundvmod.conduit_dash",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_V,
                KEY_CATEGORY
        );
        conduitShotKey = new KeyMapping(
                "key.compoundvmod.conduit_shot",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_C,
                KEY_CATEGORY
        );
        conduitBombKey = new KeyMapping(
                "key.compoundvmod.conduit_bomb",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_X,
                KEY_CATEGORY
        );
        conduitChainKey = new KeyMapping(
                "key.compoundvmod.conduit_chain",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_N,
                KEY_CATEGORY
        );
        conduitVideoSidearmKey = new KeyMapping(
                "key.compoundvmod.conduit_video_sidearm",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_R,
                KEY_CATEGORY
        );
        progressionTreeKey = new KeyMapping(
                "key.compoundvmod.progression_tree",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_Z,
                KEY_CATEGORY
        );
        homelanderGrabKey = new KeyMapping(
                "key.compoundvmod.homelander_grab",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_C,
                KEY_CATEGORY
        );
        homelanderFlightDashKey = new KeyMapping(
                "key.compoundvmod.homelander_flight_dash",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_O,
                KEY_CATEGORY
        );
        telepathDisbandKey = new KeyMapping(
                "key.compoundvmod.telepath_disband",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_X,
                KEY_CATEGORY
        );
        powerGuideKey = new KeyMapping(
                "key.compoundvmod.power_guide",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_K,
                KEY_CATEGORY
        );
        weaverGrappleKey = new KeyMapping(
                "key.compoundvmod.weaver_grapple",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_Y,
                KEY_CATEGORY
        );
        weaverCocoonKey = new KeyMapping(
                "key.compoundvmod.weaver_cocoon",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_U,
                KEY_CATEGORY
        );
        // Level keys default to 1 to 6, the same keys as the first hotbar slots.
        int[] defaultLevelKeys = {
                InputConstants.KEY_1,
                InputConstants.KEY_2,
                InputConstants.KEY_3,
                InputConstants.KEY_4,
                InputConstants.KEY_5,
                InputConstants.KEY_6
        };
        for (int i = 0; i < HEAT_VISION_LEVEL_COUNT; i++) {
            heatVisionLevelKeys[i] = new KeyMapping(
                    "key.compoundvmod.heat_vision_level_" + (i + 1),
                    InputConstants.Type.KEYSYM,
                    defaultLevelKeys[i],
                    KEY_CATEGORY
            );
        }
    }

    /**
     * Fabric calls this for each living-entity renderer it builds, so every one of them gets an
     * XRayCaptureLayer.
     */
    private static void registerXRayLayer(
            EntityType<? extends LivingEntity> entityType,
            LivingEntityRenderer<?, ?, ?> entityRenderer,
            LivingEntityRenderLayerRegistrationCallback.RegistrationHelper registrationHelper,
            EntityRendererProvider.Context context
    ) {
        registrationHelper.register(new XRayCaptureLayer<>(entityRenderer));
    }

    private static void registerRenderLayers() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register(CompoundvModClient::registerXRayLayer);

        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, entityRenderer, registrationHelper, context) -> {
            // Only AvatarRenderer instances get the ink skin, sidearm, pose capture and beam
            // anchor layers, added in this order.
            if (entityRenderer instanceof AvatarRenderer<?> avatarRenderer) {
                registrationHelper.register(new InkSkinLayer(avatarRenderer));
                registrationHelper.register(new ConduitVideoSidearmLayer(avatarRenderer));
                registrationHelper.register(new ConduitPoseCaptureLayer(avatarRenderer));
                registrationHelper.register(new BeamAnchorLayer(avatarRenderer));
            }
        });
    }

    /**
     * Model layer definitions are registered before the renderers that bake them.
     */
    private static void registerEntityRenderers() {
        ModelLayerRegistry.registerModelLayer(VideoSummonRenderer.ANGEL_LAYER, VideoAngelModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(VideoSummonRenderer.DEMON_LAYER, VideoDemonModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(VeiledWitnessRenderer.MODEL_LAYER, VeiledWitnessModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(TheThingRenderer.MODEL_LAYER, TheThingModel::createBodyLayer);
        EntityRenderers.register(ModEntities.VIDEO_SUMMON, VideoSummonRenderer::new);
        EntityRenderers.register(ModEntities.VIDEO_BLADE, VideoBladeRenderer::new);
        EntityRenderers.register(ModEntities.VIDEO_RIFT, VideoRiftRenderer::new);
        EntityRenderers.register(ModEntities.SPLINTER_CLONE, SplinterCloneRenderer::new);
        EntityRenderers.register(ModEntities.VEILED_WITNESS, VeiledWitnessRenderer::new);
        EntityRenderers.register(ModEntities.THE_THING, TheThingRenderer::new);
    }

    /**
     * Copies the vanilla array with 24 extra slots, the 18 named bindings followed by the six
     * level keys, and installs it through the options accessor. Example: a 40-entry list grows to
     * 64, with powerKey at index 40 and level 1 at index 58.
     */
    private static void ensureKeyBindingsAddedToOptions(Minecraft client) {
        if (keyBindingsAddedToOptions) return;

        int oldLength = client.options.keyMappings.length;
        KeyMapping[] keyMappings = Arrays.copyOf(client.options.keyMappings, oldLength + 18 + HEAT_VISION_LEVEL_COUNT);
        keyMappings[oldLength] = powerKey;
        keyMappings[oldLength + 1] = selfHealKey;
        keyMappings[oldLength + 2] = targetHealKey;
        keyMappings[oldLength + 3] = heatVisionModeKey;
        keyMappings[oldLength + 4] = bloodSenseKey;
        keyMappings[oldLength + 5] = bloodSpearKey;
        keyMappings[oldLength + 6] = homelanderGrabKey;
        keyMappings[oldLength + 7] = homelanderFlightDashKey;
        keyMappings[oldLength + 8] = telepathDisbandKey;
        keyMappings[oldLength + 9] = powerGuideKey;
        keyMappings[oldLength + 10] = conduitDashKey;
        keyMappings[oldLength + 11] = conduitShotKey;
        keyMappings[oldLength + 12] = conduitBombKey;
        keyMappings[oldLength + 13] = conduitChainKey;
        keyMappings[oldLength + 14] = conduitVideoSidearmKey;
        keyMappings[oldLength + 15] = progressionTreeKey;
        keyMappings[oldLength + 16] = weaverGrappleKey;
        keyMappings[oldLength + 17] = weaverCocoonKey;
        for (int i = 0; i < HEAT_VISION_LEVEL_COUNT; i++) {
            keyMappings[oldLength + 18 + i] = heatVisionLevelKeys[i];
        }
        ((OptionsAccessor) client.options).compoundvmod$setKeyMappings(keyMappings);
        keyBindingsAddedToOptions = true;
    }

    private static void updateHeatVisionModeKey(boolean hasHeatVision) {
        while (heatVisionModeKey.consumeClick()) {
            if (hasHeatVision) heatVisionWheelMode = !heatVisionWheelMode;
        }
    }

    /**
     * Consumes every level key click and returns true if any arrived, even when hasHeatVision is
     * false and the level stays.
     */
    private static boolean updateHeatVisionLevelKeys(boolean hasHeatVision) {
        boolean consumed = false;
        for (int i = 0; i < heatVisionLevelKeys.length; i++) {
            while (heatVisionLevelKeys[i].consumeClick()) {
                consumed = true;
                if (hasHeatVision) setHeatVisionPower(i + 1);
            }
        }
        return consumed;
    }

    /**
     * Full session clear. Unlike resetCompoundActionRuntime, it also wipes the synced state
     * holders and progression, sets the previous-key fields to false rather than to the current
     * key state, and forgets the input level and player.
     */
    private static void clearClientSessionState(boolean notifyServer) {
        resetConduitVideoInput(notifyServer);
        GravitonClientState.clear();
        BloodClientState.clear();
        PhantomClientState.clear();
        RadioactiveClientState.clear();
        TeleportationClientState.clear();
        ResonanceClientState.clear();
        KineticClientState.clear();
        VesselClientState.clear();
        WeaverClientState.clear();
        VolatilePoseClientState.clearAll();
        VerdantClientState.clear();
        VolatileClientState.clear();
        SplinterClientState.clear();
        BoneFormClientState.clear();
        InkClientState.clear();
        WaterLifeDialogueHudRenderer.clear();
        ConduitClientState.reset();
        ConduitVideoClientState.clear();
        PowerProgressionClientState.update("", 1, 0, 1, 4);
        ExposureClientState.reset();
        PowerIntroHudRenderer.clearRuntime();
        OverclockSpeedsterOverlayRenderer.clear();
        boostResendTicks = 0;
        wasBoosting = false;
        wasUsingTelekinesis = false;
        wasSelfHealing = false;
        wasTargetHealing = false;
        wasPowerKeyDown = false;
        wasTelekinesisFinisherKeyDown = false;
        wasSpeedsterTornadoKeyDown = false;
        wasStormfrontFinisherKeyDown = false;
        wasStormfrontLightspeed = false;
        wasStormfrontBDown = false;
        wasStormfrontRDown = false;
        wasSplinterGDown = false;
        wasSplinterRDown = false;
        wasSplinterXDown = false;
        wasSplinterBDown = false;
        stormfrontPrimaryPending = false;
        stormfrontPrimarySneakAtPress = false;
        stormfrontChordFired = false;
        stormfrontPrimaryHoldTicks = 0;
        telekinesisHoldFinisherSent = false;
        telekinesisFinisherHoldTicks = 0;
        wasAttacking = false;
        wasJumping = false;
        wasWaterLifeJumping = false;
        wasWaterLifeAttacking = false;
        wasWaterLifeUsing = false;
        wasHomelanderThrowCharging = false;
        wasHomelanderCruising = false;
        wasStarlightLeft = false;
        wasStarlightRight = false;
        starlightJumpTapWindowTicks = 0;
        starlightLeftTapWindowTicks = 0;
        starlightRightTapWindowTicks = 0;
        flightTapWindowTicks = 0;
        heatVisionChargeTicks = 0;
        wasChargingHeatVision = false;
        heatVisionArming.reset();
        wasHeatVisionArmed = false;
        heatVisionInputLevel = null;
        heatVisionInputPlayer = null;
        heatVisionResendTicks = 0;
        heatVisionUseTicks = 0;
        heatVisionCooldownTicks = 0;
        heatVisionToggleCooldownTicks = 0;
        heatVisionParticleTicks = 0;
        heatVisionLevelControlActive = false;
        heatVisionLockedSlot = -1;
        chronosPrimaryPending = false;
        chronosChordFired = false;
        chronosHoldTicks = 0;
        suppressBoostUntilRelease = false;
        // Release payloads matching what each held input sends when let go: boost off, heat vision
        // stop with the current level, the Blood Control release codes for use, self heal and
        // target heal, the Telekinesis use release, and lightspeed off.
        if (notifyServer) {
            if (ClientPlayNetworking.canSend(SpeedsterBoostPayload.TYPE)) {
                ClientPlayNetworking.send(new SpeedsterBoostPayload(false));
            }
            if (ClientPlayNetworking.canSend(HeatVisionActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HeatVisionActionPayload(1, heatVisionPower));
            }
            if (ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(1));
                ClientPlayNetworking.send(new BloodControlActionPayload(6));
                ClientPlayNetworking.send(new BloodControlActionPayload(8));
            }
            if (ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                ClientPlayNetworking.send(new TelekinesisActionPayload(1));
            }
            // Stop Stormfront lightspeed on the server.
            if (ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StormfrontActionPayload(9));
            }
        }
        // Local predictions and HUD are reset whether or not the server was told.
        HeatVisionHud.setState(false, false, heatVisionPower, false);
        HeatVisionHud.setOverheat(0, 0);
        BeamClientState.predictLocalHeatVision(false, false, heatVisionPower, false);
        RadioactiveClientState.predictGather(false);
        XRayVision.setActive(false);
        HomelanderClientState.setGrabbing(false);
        HomelanderClientState.setChargingThrow(false);
        HomelanderClientState.setCruising(false);
        clearPowerVisualRuntime();
        resetHomelanderXrayKeyState();
    }

    /**
     * Sends on any change of either flag, or every ten ticks while either is on. Example: boost
     * starts on tick 0 and is sent; the counter rises once per tick, so ticks 10 and 20 resend
     * while it stays on.
     */
    private static void syncSharedPowerInput(boolean sharedBoosting, boolean heatVisionActive) {
        boolean resend = (sharedBoosting || heatVisionActive)
                && boostResendTicks >= BOOST_RESEND_INTERVAL_TICKS;
        if ((sharedBoosting != wasBoosting || heatVisionActive != wasHeatVisionArmed || resend)
                && ClientPlayNetworking.canSend(SpeedsterBoostPayload.TYPE)) {
            ClientPlayNetworking.send(new SpeedsterBoostPayload(sharedBoosting, heatVisionActive));
            wasBoosting = sharedBoosting;
            wasHeatVisionArmed = heatVisionActive;
            boostResendTicks = 0;
        }
    }

    /**
     * Soft reset for gates and context changes. Synced state holders stay while held-input and
     * timing state go, and with notifyServer the same release payloads as a session clear are
     * sent.
     */
    private static void resetCompoundActionRuntime(boolean notifyServer) {
        heatVisionArming.reset();
        wasHeatVisionArmed = false;
        BeamClientState.releaseLocalHeatVision();
        resetConduitVideoInput(notifyServer);
        boostResendTicks = 0;
        wasBoosting = false;
        wasUsingTelekinesis = false;
        wasSelfHealing = false;
        wasTargetHealing = false;
        // Seeded from the current key rather than false, so a power key held through the gate is
        // not read as a new press afterward.
        wasPowerKeyDown = powerKey != null && powerKey.isDown();
        wasTelekinesisFinisherKeyDown = false;
        wasSpeedsterTornadoKeyDown = false;
        wasStormfrontFinisherKeyDown = false;
        wasStormfrontLightspeed = false;
        wasStormfrontBDown = false;
        wasStormfrontRDown = false;
        // Splinter's edges are seeded from the bindings' hold state, so keys held through the gate
        // are not fresh presses on the next START tick.
        wasSplinterGDown = powerKey != null && powerKey.isDown();
        wasSplinterRDown = bloodSpearKey != null && bloodSpearKey.isDown();
        wasSplinterXDown = telepathDisbandKey != null && telepathDisbandKey.isDown();
        wasSplinterBDown = bloodSenseKey != null && bloodSenseKey.isDown();
        stormfrontPrimaryPending = false;
        stormfrontPrimarySneakAtPress = false;
        stormfrontChordFired = false;
        stormfrontPrimaryHoldTicks = 0;
        telekinesisHoldFinisherSent = false;
        telekinesisFinisherHoldTicks = 0;
        wasAttacking = false;
        wasJumping = false;
        wasWaterLifeJumping = false;
        wasWaterLifeAttacking = false;
        wasWaterLifeUsing = false;
        wasHomelanderThrowCharging = false;
        wasHomelanderCruising = false;
        wasStarlightLeft = false;
        wasStarlightRight = false;
        starlightJumpTapWindowTicks = 0;
        starlightLeftTapWindowTicks = 0;
        starlightRightTapWindowTicks = 0;
        flightTapWindowTicks = 0;
        heatVisionChargeTicks = 0;
        wasChargingHeatVision = false;
        heatVisionResendTicks = 0;
        heatVisionUseTicks = 0;
        heatVisionCooldownTicks = 0;
        heatVisionToggleCooldownTicks = 0;
        heatVisionParticleTicks = 0;
        heatVisionLevelControlActive = false;
        heatVisionLockedSlot = -1;
        chronosPrimaryPending = false;
        chronosChordFired = false;
        chronosHoldTicks = 0;
        // A power key still held stays suppressed until released, so boost and heat vision do not
        // resume mid-hold.
        suppressBoostUntilRelease = powerKey != null && powerKey.isDown();
        // Queued clicks from the blocked period are dropped rather than replayed.
        drainSuppressedActionClicks();
        if (notifyServer) {
            if (ClientPlayNetworking.canSend(SpeedsterBoostPayload.TYPE)) {
                ClientPlayNetworking.send(new SpeedsterBoostPayload(false));
            }
            if (ClientPlayNetworking.canSend(HeatVisionActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HeatVisionActionPayload(1, heatVisionPower));
            }
            if (ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BloodControlActionPayload(1));
                ClientPlayNetworking.send(new BloodControlActionPayload(6));
                ClientPlayNetworking.send(new BloodControlActionPayload(8));
            }
            if (ClientPlayNetworking.canSend(TelekinesisActionPayload.TYPE)) {
                ClientPlayNetworking.send(new TelekinesisActionPayload(1));
            }
            if (ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StormfrontActionPayload(9));
            }
        }
        HeatVisionHud.setState(false, false, heatVisionPower, false);
        HeatVisionHud.setOverheat(0, 0);
        BeamClientState.predictLocalHeatVision(false, false, heatVisionPower, false);
        RadioactiveClientState.predictGather(false);
        XRayVision.setActive(false);
        HomelanderClientState.setGrabbing(false);
        HomelanderClientState.setChargingThrow(false);
        HomelanderClientState.setCruising(false);
        clearPowerVisualRuntime();
        resetHomelanderXrayKeyState();
    }

    /**
     * Clears local visual effects, finisher animations and the cinematic flag.
     */
    private static void clearPowerVisualRuntime() {
        BeamRenderer.clear();
        HeatVisionHud.clear();
        StormfrontVfxRenderer.clear();
        ConduitVideoVfxRenderer.clear();
        HomelanderGoreClientState.clear();
        WaterLifeDialogueHudRenderer.clear();
        OverclockSpeedsterOverlayRenderer.clear();
        StarlightFlightClientState.clear();
        TelekinesisFinisherClientState.clear();
        StormfrontFinisherClientState.clear();
        StormfrontClientState.clear();
        SpeedsterTornadoClientState.clear();
        ConduitCinematicClientState.set(false);
    }

    private static void drainSuppressedActionClicks() {
        drainKeyClicksIfPresent(selfHealKey);
        drainKeyClicksIfPresent(targetHealKey);
        drainKeyClicksIfPresent(heatVisionModeKey);
        drainKeyClicksIfPresent(bloodSenseKey);
        drainKeyClicksIfPresent(bloodSpearKey);
        drainKeyClicksIfPresent(homelanderGrabKey);
        drainKeyClicksIfPresent(homelanderFlightDashKey);
        drainKeyClicksIfPresent(telepathDisbandKey);
        drainKeyClicksIfPresent(conduitDashKey);
        drainKeyClicksIfPresent(conduitShotKey);
        drainKeyClicksIfPresent(conduitBombKey);
        drainKeyClicksIfPresent(conduitChainKey);
        drainKeyClicksIfPresent(conduitVideoSidearmKey);
        drainKeyClicksIfPresent(weaverGrappleKey);
        drainKeyClicksIfPresent(weaverCocoonKey);
        for (KeyMapping key : heatVisionLevelKeys) {
            drainKeyClicksIfPresent(key);
        }
    }

    private static void drainKeyClicksIfPresent(KeyMapping key) {
        if (key != null) drainKeyClicks(key);
    }

    /**
     * True with no client, player or options, with a screen open, with a dead or dying player, or
     * with the player-list key held.
     */
    private static boolean shouldBlockCompoundInput(Minecraft client) {
        if (client == null || client.player == null || client.options == null) {
            return true;
        }
        if (client.gui.screen() != null) {
            return true;
        }
        // Dead or dying players never drive power keys.
        if (!client.player.isAlive() || client.player.isDeadOrDying()) {
            return true;
        }
        // Otherwise only the held player-list key blocks input.
        return client.options.keyPlayerList != null && client.options.keyPlayerList.isDown();
    }

    /**
     * B hold for Homelander x-ray. A press turns vision on if it was off, and holding 20 ticks
     * runs one chunk scan. A shorter release turns it off only if it was already on at press, so a
     * tap toggles while a long hold keeps it on and scans.
     */
    private static void handleHomelanderXrayKey(Minecraft client) {
        if (bloodSenseKey == null || client.player == null || !XRayVision.hasHomelanderVision(client.player)) {
            resetHomelanderXrayKeyState();
            return;
        }

        boolean homelanderXrayKeyDown = bloodSenseKey.isDown();
        while (bloodSenseKey.consumeClick()) {
            // The hold state is read directly; pending clicks are discarded.
        }

        if (homelanderXrayKeyDown && !homelanderXrayKeyWasDown) {
            homelanderXrayKeyWasDown = true;
            homelanderXrayWasActiveAtPress = XRayVision.isActive();
            homelanderXrayScanFired = false;
            homelanderXrayHoldTicks = 0;
            if (!homelanderXrayWasActiveAtPress) {
                XRayVision.setActive(true);
            }
        }

        if (homelanderXrayKeyDown) {
            homelanderXrayHoldTicks++;
            if (XRayVision.isActive()
                    && !homelanderXrayScanFired
                    && homelanderXrayHoldTicks >= 20) {
                XRayVision.scanCurrentChunkWithCooldown(client);
                homelanderXrayScanFired = true;
            }
        } else if (homelanderXrayKeyWasDown) {
            if (homelanderXrayWasActiveAtPress
                    && !homelanderXrayScanFired
                    && homelanderXrayHoldTicks < 20) {
                XRayVision.setActive(false);
            }
            resetHomelanderXrayKeyState();
        }
    }

    private static void resetHomelanderXrayKeyState() {
        homelanderXrayKeyWasDown = false;
        homelanderXrayWasActiveAtPress = false;
        homelanderXrayScanFired = false;
        homelanderXrayHoldTicks = 0;
    }

    /**
     * Registers /compoundv-vfx with an optional heatvision, xray, stormfront or conduit argument.
     * heatvision maps to the beams filter, and no argument passes null.
     */
    private static void registerVfxDebugCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("compoundv-vfx")
                        .executes(context -> toggleVfxDebug(null, context.getSource()))
                        .then(ClientCommands.literal("heatvision")
                                .executes(context -> toggleVfxDebug("beams", context.getSource())))
                        .then(ClientCommands.literal("xray")
                                .executes(context -> toggleVfxDebug("xray", context.getSource())))
                        .then(ClientCommands.literal("stormfront")
                                .executes(context -> toggleVfxDebug("stormfront", context.getSource())))
                        .then(ClientCommands.literal("conduit")
                                .executes(context -> toggleVfxDebug("conduit", context.getSource())))
        ));
    }

    /**
     * Reports the new state and the active filter in chat.
     */
    private static int toggleVfxDebug(String filter, FabricClientCommandSource source) {
        boolean enabled = PowerVfxDebugOverlay.toggle(filter);
        source.sendFeedback(Component.literal(enabled
                ? "Power VFX diagnostics enabled (" + PowerVfxDebugOverlay.filter() + ")"
                : "Power VFX diagnostics disabled"));
        return 1;
    }

    // Previous-tick state of the raw G, R, X and B keys for Splinter.
    private static boolean wasSplinterGDown;
    private static boolean wasSplinterRDown;
    private static boolean wasSplinterXDown;
    private static boolean wasSplinterBDown;

    /**
     * START handler polling physical G, R, X and B for Splinter. Edges update every tick even when
     * inactive, so a key already held when Splinter activates does not fire. R sends 0, G 1, X 2,
     * and B sends 4 with Shift, else 3.
     */
    private static void handleSplinterInput(Minecraft client) {
        if (client == null || client.player == null || client.options == null) {
            wasSplinterGDown = false;
            wasSplinterRDown = false;
            wasSplinterXDown = false;
            wasSplinterBDown = false;
            return;
        }
        boolean gDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_G);
        boolean rDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_R);
        boolean xDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_X);
        boolean bDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_B);

        boolean active = client.player.hasEffect(ModEffects.SPLINTER)
                && !shouldBlockCompoundInput(client)
                && !UraniumFieldClientState.suppressesPowerRendering();
        // G belongs to Vessel commands whenever Vessel would take the power key.
        boolean vesselOwnsG = client.player.hasEffect(ModEffects.VESSEL)
                && (!VesselClientState.wearing()
                || client.player.isShiftKeyDown() || client.options.keyUse.isDown());
        if (active && ClientPlayNetworking.canSend(SplinterActionPayload.TYPE)) {
            if (rDown && !wasSplinterRDown) {
                ClientPlayNetworking.send(new SplinterActionPayload(0));
            }
            if (gDown && !wasSplinterGDown && !vesselOwnsG) {
                ClientPlayNetworking.send(new SplinterActionPayload(1));
            }
            if (xDown && !wasSplinterXDown) {
                ClientPlayNetworking.send(new SplinterActionPayload(2));
            }
            if (bDown && !wasSplinterBDown) {
                ClientPlayNetworking.send(new SplinterActionPayload(client.player.isShiftKeyDown()
                        ? 4
                        : 3));
            }
        }
        wasSplinterGDown = gDown;
        wasSplinterRDown = rDown;
        wasSplinterXDown = xDown;
        wasSplinterBDown = bDown;
    }

    /**
     * START handler for the B and R bindings. Blocked input, Homelander vision and Stormfront each
     * return early; otherwise Radioactive's B handler runs first, then the B and R click chains.
     */
    private static void handleBloodSenseInput(Minecraft client) {
        if (client.player == null || shouldBlockCompoundInput(client)
                || UraniumFieldClientState.suppressesPowerRendering()) {
            // A blocked tick still runs the Radioactive handler with no power, which closes an
            // open gather with its release code.
            wasStormfrontBDown = false;
            wasStormfrontRDown = false;
            handleRadioactiveDischargeKey(client, false, false);
            return;
        }

        // Homelander vision owns B for x-ray.
        if (XRayVision.hasHomelanderVision(client.player)) {
            wasStormfrontBDown = false;
            wasStormfrontRDown = false;
            handleRadioactiveDischargeKey(client, false, false);
            handleHomelanderXrayKey(client);
            return;
        }

        boolean hasBlood = client.player.hasEffect(ModEffects.BLOOD_CONTROL);
        boolean hasInk = client.player.hasEffect(ModEffects.INK);
        boolean hasInkForm = client.player.hasEffect(ModEffects.INK_FORM);
        boolean hasBoneControl = client.player.hasEffect(ModEffects.BONE_CONTROL);
        boolean hasStarlight = client.player.hasEffect(ModEffects.STARLIGHT);
        boolean hasTelepath = hasTelepathPower(client.player);
        boolean hasRadioactive = hasRadioactivePower(client.player);
        boolean hasStormfront = hasStormfrontPower(client.player);
        boolean sneaking = client.player.isShiftKeyDown();
        // Stormfront's secondary actions poll their raw keys directly.
        boolean stormfrontBDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_B);
        boolean stormfrontRDown = InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_R);
        // Stormfront reads the physical B and R keys by edge and drains the B, R and sidearm
        // bindings, so those clicks reach no other power.
        if (hasStormfront) {
            if (stormfrontBDown && !wasStormfrontBDown && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StormfrontActionPayload(sneaking ? 3 : 2));
            }
            if (stormfrontRDown && !wasStormfrontRDown && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                ClientPlayNetworking.send(new StormfrontActionPayload(sneaking ? 6 : 1));
            }
            wasStormfrontBDown = stormfrontBDown;
            wasStormfrontRDown = stormfrontRDown;
            drainKeyClicksIfPresent(bloodSenseKey);
            drainKeyClicksIfPresent(bloodSpearKey);
            drainKeyClicksIfPresent(conduitVideoSidearmKey);
            return;
        }
        wasStormfrontBDown = false;
        wasStormfrontRDown = false;
        // Runs before the B click loop and, with Radioactive, consumes B's clicks itself.
        handleRadioactiveDischargeKey(client, hasRadioactive, sneaking);

        // Per B click: Stormfront and Telepath each end the click, while Blood Control, Ink in ink
        // form, Bone Control and Starlight can all fire on one click.
        if (bloodSenseKey != null) {
            while (bloodSenseKey.consumeClick()) {
                if (hasRadioactive) {
                    // Radioactive handles this key in handleRadioactiveDischargeKey.
                    continue;
                }
                if (hasStormfront && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new StormfrontActionPayload(sneaking ? 3 : 2));
                    continue;
                }
                if (hasTelepath && ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelepathActionPayload(sneaking ? 3 : 0));
                    continue;
                }
                if (hasBlood && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BloodControlActionPayload(9));
                }
                if (hasInk && hasInkForm && ClientPlayNetworking.canSend(InkActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new InkActionPayload(4));
                }
                if (hasBoneControl && ClientPlayNetworking.canSend(BoneControlActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BoneControlActionPayload(3));
                }
                if (hasStarlight && ClientPlayNetworking.canSend(StarlightActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new StarlightActionPayload(5));
                }
            }
        }

        // Per R click: Video Mode Conduit takes it, then Volatile with Ctrl, Radioactive,
        // Stormfront and Telepath each end the click. Blood Control, Ink, Bone Control and
        // Starlight can all fire on one click.
        if (bloodSpearKey != null && powerKey != null) {
            while (bloodSpearKey.consumeClick()) {
                // In Video Mode, Conduit owns this key.
                if (client.player.hasEffect(ModEffects.CONDUIT)
                        && ConduitVideoClientState.videoMode()) {
                    continue;
                }
                if (client.player.hasEffect(ModEffects.VOLATILE) && isControlHeld(client)
                        && ClientPlayNetworking.canSend(VolatileActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new VolatileActionPayload(3));
                    continue;
                }
                if (hasRadioactive && ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new RadioactiveActionPayload(sneaking ? 4 : 1));
                    continue;
                }
                if (hasStormfront && ClientPlayNetworking.canSend(StormfrontActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new StormfrontActionPayload(sneaking ? 6 : 1));
                    continue;
                }
                if (hasTelepath && ClientPlayNetworking.canSend(TelepathActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new TelepathActionPayload(sneaking ? 5 : 1));
                    continue;
                }
                if (hasBlood && BloodClientState.active()
                        && ClientPlayNetworking.canSend(BloodControlActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BloodControlActionPayload(sneaking ? 11 : 2));
                }
                if (hasInk && ClientPlayNetworking.canSend(InkActionPayload.TYPE)) {
                    // Ink: 3 with use held, else 2.
                    if (client.options != null && client.options.keyUse.isDown()) {
                        ClientPlayNetworking.send(new InkActionPayload(3));
                    } else {
                        ClientPlayNetworking.send(new InkActionPayload(2));
                    }
                }
                if (hasBoneControl && ClientPlayNetworking.canSend(BoneControlActionPayload.TYPE)) {
                    if (sneaking) {
                        ClientPlayNetworking.send(new BoneControlActionPayload(5));
                    } else {
                        ClientPlayNetworking.send(new BoneControlActionPayload(4));
                    }
                }
                if (hasStarlight && ClientPlayNetworking.canSend(StarlightActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new StarlightActionPayload(sneaking ? 7 : 4));
                }
            }
        }
    }

    /**
     * Radioactive's B key: a press begins a gather (with Shift, a direct
     * discharge instead) and releasing the key ends the gather.
     */
    private static void handleRadioactiveDischargeKey(
            Minecraft client,
            boolean hasRadioactive,
            boolean sneaking
    ) {
        boolean down = hasRadioactive && bloodSenseKey != null && bloodSenseKey.isDown();
        boolean clicked = false;
        if (hasRadioactive && bloodSenseKey != null) {
            while (bloodSenseKey.consumeClick()) clicked = true;
        }
        // A click counts as a press even if the key was already released.
        boolean pressed = hasRadioactive && (clicked || down) && !radioactiveDischargeKeyWasDown;
        // With Shift, a press discharges directly and opens no gather; without it, a gather
        // starts.
        if (pressed && ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) {
            if (sneaking) {
                ClientPlayNetworking.send(new RadioactiveActionPayload(3));
                radioactiveGathering = false;
            } else {
                ClientPlayNetworking.send(new RadioactiveActionPayload(2));
                radioactiveGathering = true;
            }
        }
        // The gather ends when the key is up after being down, or on the tick of a click-only tap,
        // which sends the start and end together.
        if (radioactiveGathering && !down && (radioactiveDischargeKeyWasDown || pressed)) {
            if (ClientPlayNetworking.canSend(RadioactiveActionPayload.TYPE)) {
                ClientPlayNetworking.send(new RadioactiveActionPayload(5));
            }
            radioactiveGathering = false;
        }
        // The local gather prediction holds only while the key is down.
        RadioactiveClientState.predictGather(down && radioactiveGathering);
        // The radiation aim camera is requested from the chest with 42.0 as its range while the
        // synced state charges or discharges.
        if (hasRadioactive && (RadioactiveClientState.charging()
                || RadioactiveClientState.discharging())) {
            AimCamera.request(AimProfile.RADIATION, AimSource.CHEST, 42.0);
        }
        radioactiveDischargeKeyWasDown = down;
    }

    private static boolean hasTelepathPower(Player player) {
        return player != null && player.hasEffect(ModEffects.TELEPATH);
    }

    private static boolean hasRadioactivePower(Player player) {
        return player != null && player.hasEffect(ModEffects.RADIOACTIVE);
    }

    private static boolean hasStormfrontPower(Player player) {
        return player != null && player.hasEffect(ModEffects.STORMFRONT);
    }

    /**
     * Reads the physical left and right Control keys, not a binding.
     */
    private static boolean isControlHeld(Minecraft client) {
        return InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_LCONTROL)
                || InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_RCONTROL);
    }

    private static boolean hasLocalHomelanderGrabTarget(Minecraft client) {
        if (client == null || client.player == null || client.level == null) return false;

        double range = 10.0;
        Vec3 start = client.player.getEyePosition();
        Vec3 look = client.player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult blockHit = client.level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                client.player
        ));
        double bestDistanceSqr = start.distanceToSqr(
                blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end
        );

        AABB search = client.player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.25);
        for (Entity entity : client.level.getEntities(EntityTypeTest.forClass(Entity.class), search,
                candidate -> candidate != client.player && candidate.isAlive() && !candidate.isSpectator())) {
            if (entity instanceof LivingEntity living) {
                Optional<Vec3> clip = living.getBoundingBox().inflate(0.55).clip(start, end);
                if (clip.isPresent() && start.distanceToSqr(clip.get()) <= bestDistanceSqr) return true;
            }
        }
        return false;
    }

    /**
     * Homelander counts as having heat vision.
     */
    private static boolean hasHeatVisionPower(Player player) {
        return player != null && (player.hasEffect(ModEffects.HEAT_VISION)
                || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)
                || player.hasEffect(ModEffects.HOMELANDER));
    }

    /**
     * Golden heat vision counts as temporary; regular heat vision does only when its effect has a
     * finite duration.
     */
    private static boolean isTemporaryHeatVision(Player player) {
        if (player == null) {
            return false;
        }
        MobEffectInstance goldenHeatVision = player.getEffect(ModEffects.GOLDEN_HEAT_VISION);
        if (goldenHeatVision != null) {
            return true;
        }
        MobEffectInstance heatVision = player.getEffect(ModEffects.HEAT_VISION);
        return heatVision != null && !heatVision.isInfiniteDuration();
    }

    /**
     * Homelander counts as a flyer.
     */
    private static boolean hasFlightPower(Player player) {
        return player != null && (player.hasEffect(ModEffects.FLIGHT)
                || player.hasEffect(ModEffects.HOMELANDER));
    }

    /**
     * START handler for level picking. It acts only while level control is possible and otherwise
     * forgets the wheel slot.
     */
    private static void handleHeatVisionLevelInput(Minecraft client) {
        if (client.options == null || client.player == null || client.level == null) {
            return;
        }

        boolean hasHeatVision = hasHeatVisionPower(client.player);
        // Control needs the power key held, or toggle mode while armed on the last END tick, plus
        // heat vision and being out of water.
        boolean canControlLevel = powerKey != null && (powerKey.isDown()
                || ClientPresentationConfig.get().heatVisionToggleActivation() && heatVisionLevelControlActive)
                && hasHeatVision && !client.player.isInWater();
        if (!canControlLevel) {
            heatVisionWheelSlot = -1;
            return;
        }

        InventoryAccessor inventory = (InventoryAccessor) client.player.getInventory();
        if (heatVisionWheelMode) {
            // No scroll event reaches the mod, so a one-slot hotbar step made while the wheel picks
            // the level is read as a wheel notch (scrolling up selects the previous slot) and undone.
            int selected = inventory.compoundvmod$getSelected();
            // Example: baseline slot 3 and a move to 4 is step 1, which lowers the level by one
            // and restores slot 3. A move to 2 is step 8 and raises it, as is slot 0 to 8. Other
            // steps, or one the scroll hook rejects, become the new baseline; a number key moving
            // exactly one slot reads the same way.
            int step = heatVisionWheelSlot < 0 ? 0 : Math.floorMod(selected - heatVisionWheelSlot, 9);
            if ((step == 1 || step == 8) && handleHeatVisionScroll(step == 8 ? 1.0 : -1.0)) {
                inventory.compoundvmod$setSelected(heatVisionWheelSlot);
            } else {
                heatVisionWheelSlot = selected;
            }
            return;
        }
        // Number-key mode pins the current slot on its first tick.
        if (heatVisionLockedSlot < 0) {
            heatVisionLockedSlot = inventory.compoundvmod$getSelected();
        }
        // hasHeatVision was checked above, so true is passed.
        boolean changedLevel = updateHeatVisionLevelKeys(true);
        // While Heat Vision controls the level, the first hotbar keys pick the
        // level instead of the slot, and the locked slot is restored.
        for (int i = 0; i < Math.min(client.options.keyHotbarSlots.length, HEAT_VISION_LEVEL_COUNT); i++) {
            // Hotbar keys 1 to 6 set levels 1 to 6 while controlling; keys 7 to 9 are left alone.
            while (client.options.keyHotbarSlots[i].consumeClick()) {
                changedLevel = true;
                setHeatVisionPower(i + 1);
            }
        }
        // A level change puts the pinned slot back.
        if (changedLevel) {
            inventory.compoundvmod$setSelected(heatVisionLockedSlot);
        }
    }

    /**
     * Clamps to 1..min(6, unlocked). Example: a request of 5 with 3 unlocked sets 3, and a request
     * of 0 sets 1; with no player the cap is 6. A real change while charging is sent at once with
     * code 0.
     */
    private static void setHeatVisionPower(int powerLevel) {
        Minecraft client = Minecraft.getInstance();
        int maxPower = client != null && client.player != null
                ? maxUnlockedHeatVisionPower(client.player)
                : HEAT_VISION_LEVEL_COUNT;
        int nextPower = Math.max(1, Math.min(Math.min(HEAT_VISION_LEVEL_COUNT, maxPower), powerLevel));
        if (nextPower != heatVisionPower) {
            heatVisionPower = nextPower;
            heatVisionResendTicks = HEAT_VISION_RESEND_INTERVAL_TICKS;
            if (wasChargingHeatVision && ClientPlayNetworking.canSend(HeatVisionActionPayload.TYPE)) {
                ClientPlayNetworking.send(new HeatVisionActionPayload(0, heatVisionPower));
                heatVisionResendTicks = 0;
            }
        }
    }

    /**
     * Public scroll hook that acts only in wheel mode while armed and not cooling. A positive
     * amount raises the level and anything else lowers it; it returns true even when the level is
     * already at a limit.
     */
    public static boolean handleHeatVisionScroll(double verticalAmount) {
        if (!heatVisionWheelMode
                || !heatVisionLevelControlActive
                || heatVisionCooldownTicks > 0) {
            return false;
        }
        int direction = verticalAmount > 0.0 ? 1 : -1;
        setHeatVisionPower(heatVisionPower + direction);
        return true;
    }

    /**
     * Homelander and golden heat vision unlock all six levels. Regular heat vision uses the skill
     * tree only when the synced tree belongs to it, else level 1.
     */
    private static int maxUnlockedHeatVisionPower(Player player) {
        if (player == null) {
            return 1;
        }
        if (player.hasEffect(ModEffects.HOMELANDER) || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)) {
            return HEAT_VISION_LEVEL_COUNT;
        }
        if (!player.hasEffect(ModEffects.HEAT_VISION) || !"effect.compoundvmod.heat_vision".equals(SkillTreeClientState.powerKey())) {
            return 1;
        }
        return HeatVisionSkillTree.maxUnlockedBeamLevel(SkillTreeClientState::hasNode);
    }

    /**
     * Two puffs sit 0.13 to either side of a point 0.28 ahead of and 0.055 below the eyes. The
     * side axis comes from a cross product with up, which vanishes when looking straight up or
     * down, so +X is used then.
     */
    private static void spawnLocalEyeSmoke(Minecraft client) {
        if (client.options.getCameraType().isFirstPerson()) return;

        Vec3 look = client.player.getLookAngle().normalize();
        Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();

        Vec3 base = client.player.getEyePosition().add(look.scale(0.28D)).add(0.0D, -0.055D, 0.0D);
        spawnLocalEyeSmokeParticle(client, base.add(side.scale(0.13D)), look);
        spawnLocalEyeSmokeParticle(client, base.subtract(side.scale(0.13D)), look);
    }

    /**
     * Slow drift along the look with a small upward lift.
     */
    private static void spawnLocalEyeSmokeParticle(Minecraft client, Vec3 position, Vec3 look) {
        client.level.addParticle(
                ParticleTypes.SMOKE,
                position.x,
                position.y,
                position.z,
                look.x * 0.01D,
                look.y * 0.01D + 0.015D,
                look.z * 0.01D
        );
    }

    /**
     * Spaced by presentationParticleTick with interval 3. Example: shake 0.5 gives 2 puffs, 3 at
     * high quality and 1 with reduced motion, and sparks join above 0.35; puffs alternate sides
     * 0.28 from center.
     */
    private static void spawnLocalStarlightFlightParticles(Minecraft client) {
        if (client.player == null || client.level == null || !presentationParticleTick(client.player.tickCount, 3)) return;

        float shake = StarlightFlightClientState.localShakeAmount();
        if (shake <= 0.02F) return;

        Vec3 look = client.player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 base = client.player.getEyePosition().add(look.scale(0.35D)).add(0.0D, -0.35D, 0.0D);
        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        int count = shake > 0.45F ? 2 : 1;
        if ("high".equals(presentation.particleQuality()) && shake > 0.22F) count++;
        if (presentation.reducedMotion()) count = 1;
        for (int i = 0; i < count; i++) {
            Vec3 hand = base.add(right.scale(i % 2 == 0 ? 0.28D : -0.28D));
            client.level.addParticle(
                    ParticleTypes.END_ROD,
                    hand.x,
                    hand.y,
                    hand.z,
                    -look.x * 0.015D,
                    0.004D,
                    -look.z * 0.015D
            );
            if (shake > 0.35F) {
                client.level.addParticle(
                        ParticleTypes.ELECTRIC_SPARK,
                        hand.x,
                        hand.y,
                        hand.z,
                        0.0D,
                        0.01D,
                        0.0D
                );
            }
        }
    }

    /**
     * The limit depends on the level and on two heat vision skill nodes.
     */
    private static int heatVisionOverheatTicks(int powerLevel) {
        return HeatVisionTuning.overheatLimit(
                powerLevel,
                localHeatUtility("heat_vision.heat_economy"),
                localHeatUtility("heat_vision.clash_control")
        );
    }

    /**
     * Homelander and golden heat vision count as having every node.
     */
    private static boolean localHeatUtility(String nodeId) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && (player.hasEffect(ModEffects.HOMELANDER)
                || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)
                || SkillTreeClientState.hasNode(nodeId));
    }

    /**
     * Example with 3: low quality gives 6, high gives 2, otherwise 3, and reduced motion raises it
     * to at least 6. floorMod keeps negative ticks in range.
     */
    private static boolean presentationParticleTick(int tick, int normalInterval) {
        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        int interval;
        switch (presentation.particleQuality()) {
            case "low" -> interval = normalInterval * 2;
            case "high" -> interval = Math.max(1, normalInterval - 1);
            default -> interval = normalInterval;
        }
        if (presentation.reducedMotion()) interval = Math.max(interval, normalInterval * 2);
        return Math.floorMod(tick, interval) == 0;
    }

    /**
     * The cooldown depends on the level and the heat economy node.
     */
    private static int heatVisionCooldownTicks(int powerLevel) {
        return HeatVisionTuning.overheatCooldown(
                powerLevel,
                localHeatUtility("heat_vision.heat_economy")
        );
    }

    /**
     * Example: 45 heat against a 90-tick limit gives 45 * 180 / 90 = 90, half the bar. Integer
     * division truncates and the bar is capped at 180.
     */
    private static int scaledOverheatTicks(int useTicks, int powerLevel) {
        return Math.min(180, useTicks * 180 / heatVisionOverheatTicks(powerLevel));
    }
}
