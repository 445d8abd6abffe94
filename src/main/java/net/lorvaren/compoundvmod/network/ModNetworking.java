/*
 * Registers every custom network payload this mod uses, then installs the server-side handlers
 * that turn client packets into calls on the power handlers. Serverbound types are received by the
 * lambdas in registerServerReceivers, and clientbound types are only registered here for the
 * server to send elsewhere. Each receiver's type needs its serverbound codec registered by
 * registerPayloads before registerServerReceivers installs it. Almost every receiver first asks
 * powersBlocked, which checks the Ink handler and then the suppression handler and notifies the
 * player when it refuses. Most receivers then map a small integer action code to one handler
 * method through equality checks, and codes with no branch are ignored.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.limb.LimbSyncPayload;
import net.lorvaren.compoundvmod.neon.NeonPowerHandler;
import net.lorvaren.compoundvmod.power.BloodControlPowerHandler;
import net.lorvaren.compoundvmod.power.BoneControlPowerHandler;
import net.lorvaren.compoundvmod.power.ChronosPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitKarmaForks;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.lorvaren.compoundvmod.power.CryoPowerHandler;
import net.lorvaren.compoundvmod.power.FlightPowerHandler;
import net.lorvaren.compoundvmod.power.GravitonPowerHandler;
import net.lorvaren.compoundvmod.power.HeatVisionPowerHandler;
import net.lorvaren.compoundvmod.power.HomelanderPowerHandler;
import net.lorvaren.compoundvmod.power.HughieTeleportPowerHandler;
import net.lorvaren.compoundvmod.power.InkPowerHandler;
import net.lorvaren.compoundvmod.power.KineticPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PhantomPowerHandler;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.lorvaren.compoundvmod.power.RadioactivePowerHandler;
import net.lorvaren.compoundvmod.power.RegenarationPowerHandler;
import net.lorvaren.compoundvmod.power.ResonancePowerHandler;
import net.lorvaren.compoundvmod.power.SpeedsterPowerHandler;
import net.lorvaren.compoundvmod.power.SplinterPowerHandler;
import net.lorvaren.compoundvmod.power.StarlightPowerHandler;
import net.lorvaren.compoundvmod.power.StormfrontPowerHandler;
import net.lorvaren.compoundvmod.power.TelekinesisPowerHandler;
import net.lorvaren.compoundvmod.power.TelepathPowerHandler;
import net.lorvaren.compoundvmod.power.TermitePowerHandler;
import net.lorvaren.compoundvmod.power.VerdantPowerHandler;
import net.lorvaren.compoundvmod.power.VesselPowerHandler;
import net.lorvaren.compoundvmod.power.VolatilePowerHandler;
import net.lorvaren.compoundvmod.power.WaterLifePowerHandler;
import net.lorvaren.compoundvmod.power.WeaverPowerHandler;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: it keeps no state other than the registration guard below, and every handler
 * it calls is reached through static methods.
 */
public class ModNetworking {
    /**
     * Set true only after the last register call in registerPayloads, so any later call to that
     * method returns before touching either registry.
     */
    private static boolean payloadsRegistered;

    /**
     * Binds each payload type to its codec in the direction it travels. serverboundPlay is for
     * packets sent from client to server, and clientboundPlay is for packets sent from server to
     * client. A type used both ways must appear in both registries.
     */
    public static void registerPayloads() {
        if (payloadsRegistered) {
            return;
        }
        // Serverbound entries such as this one are the types the receivers in
        // registerServerReceivers listen for.
        PayloadTypeRegistry.serverboundPlay().register(TraversalInputPayload.TYPE, TraversalInputPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TraversalStatePayload.TYPE, TraversalStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonBeamPayload.TYPE, NeonBeamPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonStatePayload.TYPE, NeonStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonUltimatePayload.TYPE, NeonUltimatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonDrainPayload.TYPE, NeonDrainPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonCombatPayload.TYPE, NeonCombatPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NeonMissilePayload.TYPE, NeonMissilePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AimStatePayload.TYPE, AimStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AimBroadcastPayload.TYPE, AimBroadcastPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpeedsterBoostPayload.TYPE, SpeedsterBoostPayload.CODEC);
        // The limb sync type lives in the limb package but is registered here with the others. It
        // is clientbound only, so the server never decodes it.
        PayloadTypeRegistry.clientboundPlay().register(LimbSyncPayload.TYPE, LimbSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpeedsterActionPayload.TYPE, SpeedsterActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SpeedsterTornadoSyncPayload.TYPE, SpeedsterTornadoSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TelekinesisActionPayload.TYPE, TelekinesisActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TelepathActionPayload.TYPE, TelepathActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RadioactiveActionPayload.TYPE, RadioactiveActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StormfrontActionPayload.TYPE, StormfrontActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BloodControlActionPayload.TYPE, BloodControlActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RegenarationActionPayload.TYPE, RegenarationActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HeatVisionActionPayload.TYPE, HeatVisionActionPayload.CODEC);
        // Heat vision actions are registered in both directions with the same type and codec, so
        // the same payload shape can travel client to server and server to client.
        PayloadTypeRegistry.clientboundPlay().register(HeatVisionActionPayload.TYPE, HeatVisionActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HomelanderActionPayload.TYPE, HomelanderActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WaterLifeActionPayload.TYPE, WaterLifeActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FlightActionPayload.TYPE, FlightActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlightStatePayload.TYPE, FlightStatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(InkActionPayload.TYPE, InkActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GravitonActionPayload.TYPE, GravitonActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PhantomActionPayload.TYPE, PhantomActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BoneControlActionPayload.TYPE, BoneControlActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StarlightActionPayload.TYPE, StarlightActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HughieTeleportActionPayload.TYPE, HughieTeleportActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TermiteActionPayload.TYPE, TermiteActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ConduitActionPayload.TYPE, ConduitActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NeonActionPayload.TYPE, NeonActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CryoActionPayload.TYPE, CryoActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChronosActionPayload.TYPE, ChronosActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChronosSyncPayload.TYPE, ChronosSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ResonanceActionPayload.TYPE, ResonanceActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResonanceSyncPayload.TYPE, ResonanceSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(KineticActionPayload.TYPE, KineticActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(KineticSyncPayload.TYPE, KineticSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VesselActionPayload.TYPE, VesselActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VesselSyncPayload.TYPE, VesselSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WeaverActionPayload.TYPE, WeaverActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WeaverSyncPayload.TYPE, WeaverSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WeaverPoseSyncPayload.TYPE, WeaverPoseSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VerdantActionPayload.TYPE, VerdantActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VerdantSyncPayload.TYPE, VerdantSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VolatileActionPayload.TYPE, VolatileActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VolatileSyncPayload.TYPE, VolatileSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VolatilePoseSyncPayload.TYPE, VolatilePoseSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SplinterActionPayload.TYPE, SplinterActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SplinterSyncPayload.TYPE, SplinterSyncPayload.CODEC);
        // Aim sync is registered both ways because its receiver below takes one player's aim state
        // and resends the same payload type to nearby players.
        PayloadTypeRegistry.serverboundPlay().register(ConduitAimSyncPayload.TYPE, ConduitAimSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitAimSyncPayload.TYPE, ConduitAimSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitSmokePullSyncPayload.TYPE, ConduitSmokePullSyncPayload.CODEC);
        // The client sends only a node id. Unlocking, and any check on whether the unlock is
        // allowed, happens in PowerProgression.unlockNode.
        PayloadTypeRegistry.serverboundPlay().register(UnlockSkillNodePayload.TYPE, UnlockSkillNodePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StarlightFlightInputPayload.TYPE, StarlightFlightInputPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeamStatePayload.TYPE, BeamStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PowerFeedbackPayload.TYPE, PowerFeedbackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RadiationBurstPayload.TYPE, RadiationBurstPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HeatVisionClashPayload.TYPE, HeatVisionClashPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GoreSplatterPayload.TYPE, GoreSplatterPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StormfrontVfxPayload.TYPE, StormfrontVfxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StormfrontSyncPayload.TYPE, StormfrontSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StormfrontFinisherSyncPayload.TYPE, StormfrontFinisherSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HomelanderAnimSyncPayload.TYPE, HomelanderAnimSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HomelanderDurabilitySyncPayload.TYPE, HomelanderDurabilitySyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HomelanderMusicPayload.TYPE, HomelanderMusicPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RadioactiveSyncPayload.TYPE, RadioactiveSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(InkFormSyncPayload.TYPE, InkFormSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BoneFormSyncPayload.TYPE, BoneFormSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GravitonSyncPayload.TYPE, GravitonSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PhantomSyncPayload.TYPE, PhantomSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodSyncPayload.TYPE, BloodSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StarlightSyncPayload.TYPE, StarlightSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StarlightBlindPayload.TYPE, StarlightBlindPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StarlightFlightAnimSyncPayload.TYPE, StarlightFlightAnimSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TeleportationSyncPayload.TYPE, TeleportationSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WaterLifeDialoguePayload.TYPE, WaterLifeDialoguePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TelekinesisFinisherSyncPayload.TYPE, TelekinesisFinisherSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitSyncPayload.TYPE, ConduitSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitVideoSyncPayload.TYPE, ConduitVideoSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitVideoVfxPayload.TYPE, ConduitVideoVfxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitVideoPosePayload.TYPE, ConduitVideoPosePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitCinematicPayload.TYPE, ConduitCinematicPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitNotifyPayload.TYPE, ConduitNotifyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConduitHudMessagePayload.TYPE, ConduitHudMessagePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PowerProgressionSyncPayload.TYPE, PowerProgressionSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkillTreeSyncPayload.TYPE, SkillTreeSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UraniumFieldSyncPayload.TYPE, UraniumFieldSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ExposureSyncPayload.TYPE, ExposureSyncPayload.CODEC);
        // Set last, so the guard only reports success after all the register calls above have
        // returned.
        payloadsRegistered = true;
    }

    /**
     * Installs one global receiver per serverbound action or input type. Every lambda uses
     * context.player() as the acting player, so a packet only ever affects its own sender's
     * powers, apart from the aim relay, which forwards state to other players.
     */
    public static void registerServerReceivers() {
        // One boost flag drives several powers at once. When powers are blocked, every one of the
        // five states is forced off whatever powers the player actually holds, so a block that
        // starts mid-hold does not leave any of them running.
        ServerPlayNetworking.registerGlobalReceiver(SpeedsterBoostPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) {
                SpeedsterPowerHandler.setBoosting(context.player(), false);
                RegenarationPowerHandler.setRegenerating(context.player(), false);
                TelekinesisPowerHandler.setActive(context.player(), false);
                BloodControlPowerHandler.setActive(context.player(), false);
                HeatVisionPowerHandler.setActive(context.player(), false);
                // Client-side arming is cancelled only when the client reports that it was armed,
                // and the handler above has already turned heat vision off.
                if (payload.heatVisionArmed()) {
                    HeatVisionPowerHandler.cancelClientArming(context.player());
                }
                return;
            }
            // The speedster state takes the flag with no power check. The calls below are each
            // gated by ModPowers, so a player without a given power never has that state changed.
            SpeedsterPowerHandler.setBoosting(context.player(), payload.boosting());
            if (ModPowers.hasRegenarationPower(context.player())) {
                RegenarationPowerHandler.setRegenerating(context.player(), payload.boosting());
            }
            // Telepath holders are excluded, so their boost never switches telekinesis on. The
            // telekinesis action receiver applies the same exclusion.
            if (ModPowers.hasTelekinesisPower(context.player()) && !ModPowers.hasTelepathPower(context.player())) {
                TelekinesisPowerHandler.setActive(context.player(), payload.boosting());
            }
            if (ModPowers.hasBloodControlPower(context.player())) {
                BloodControlPowerHandler.setActive(context.player(), payload.boosting());
            }
            // Heat vision follows heatVisionArmed, not boosting. For example, boosting=true with
            // heatVisionArmed=false leaves heat vision inactive while the other powers turn on.
            if (ModPowers.hasHeatVisionPower(context.player())) {
                HeatVisionPowerHandler.setActive(
                        context.player(),
                        payload.heatVisionArmed()
                );
            }
        });
        // When powers are blocked, termite state is cleared instead of just being ignored. Codes 0
        // to 3 each map to one ability, and any other code does nothing.
        ServerPlayNetworking.registerGlobalReceiver(TermiteActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) {
                TermitePowerHandler.clear(context.player());
                return;
            }
            if (payload.action() == 0) {
                TermitePowerHandler.toggleMicro(context.player());
            } else if (payload.action() == 1) {
                TermitePowerHandler.microAttack(context.player());
            } else if (payload.action() == 2) {
                TermitePowerHandler.microBite(context.player());
            } else if (payload.action() == 3) {
                TermitePowerHandler.enterBody(context.player());
            }
        });
        // Only code 0, which starts tornado execution, is acted on. Every other code is ignored.
        ServerPlayNetworking.registerGlobalReceiver(SpeedsterActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) SpeedsterPowerHandler.startTornadoExecution(context.player());
        });
        // The telepath check comes before powersBlocked, so a telepath holder's telekinesis
        // packets are dropped without triggering a blocked notification. Code 6 has no branch and
        // is ignored.
        ServerPlayNetworking.registerGlobalReceiver(TelekinesisActionPayload.TYPE, (payload, context) -> {
            if (ModPowers.hasTelepathPower(context.player())) return;
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) TelekinesisPowerHandler.startHolding(context.player());
            else if (payload.action() == 1) TelekinesisPowerHandler.stopHolding(context.player(), false);
            else if (payload.action() == 2) TelekinesisPowerHandler.shockwave(context.player());
            else if (payload.action() == 3) TelekinesisPowerHandler.disarm(context.player());
            else if (payload.action() == 4) TelekinesisPowerHandler.startMultiHolding(context.player());
            else if (payload.action() == 5) TelekinesisPowerHandler.throwHeld(context.player());
            else if (payload.action() == 7) TelekinesisPowerHandler.gravityFinisher(context.player());
            else if (payload.action() == 8) TelekinesisPowerHandler.clapFinisher(context.player());
        });
        // Codes 0 to 8 each map to one telepath ability. Codes outside that range fall through the
        // chain with no effect.
        ServerPlayNetworking.registerGlobalReceiver(TelepathActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) TelepathPowerHandler.mindLock(context.player());
            else if (payload.action() == 1) TelepathPowerHandler.cycleSuggestionMode(context.player());
            else if (payload.action() == 2) TelepathPowerHandler.suggestionCommand(context.player());
            else if (payload.action() == 3) TelepathPowerHandler.mindExecute(context.player());
            else if (payload.action() == 4) TelepathPowerHandler.puppetControl(context.player());
            else if (payload.action() == 5) TelepathPowerHandler.collectiveOrder(context.player());
            else if (payload.action() == 6) TelepathPowerHandler.neuralShield(context.player());
            else if (payload.action() == 7) TelepathPowerHandler.mindSense(context.player());
            else if (payload.action() == 8) TelepathPowerHandler.disband(context.player());
        });
        // Code 9, which turns lightspeed off, is handled before the block check, so it works even
        // while powers are blocked. A blocked request of any other code also forces lightspeed
        // off, and code 8 is the only path that turns it on.
        ServerPlayNetworking.registerGlobalReceiver(StormfrontActionPayload.TYPE, (payload, context) -> {
            if (payload.action() == 9) {
                StormfrontPowerHandler.setLightspeed(context.player(), false);
                return;
            }
            if (powersBlocked(context.player())) {
                StormfrontPowerHandler.setLightspeed(context.player(), false);
                return;
            }
            if (payload.action() == 0) StormfrontPowerHandler.lightningBolt(context.player());
            else if (payload.action() == 1) StormfrontPowerHandler.electricDash(context.player());
            else if (payload.action() == 2) StormfrontPowerHandler.staticBurst(context.player());
            else if (payload.action() == 3) StormfrontPowerHandler.stormCall(context.player());
            else if (payload.action() == 4) StormfrontPowerHandler.staticShield(context.player());
            else if (payload.action() == 5) StormfrontPowerHandler.arcGrab(context.player());
            else if (payload.action() == 6) StormfrontPowerHandler.stormSurge(context.player());
            else if (payload.action() == 7) StormfrontPowerHandler.tempestFinisher(context.player());
            else if (payload.action() == 8) StormfrontPowerHandler.setLightspeed(context.player(), true);
        });
        // Codes 2 and 5 form a start and release pair for gathering. The branch order does not
        // matter, because every test is an exact equality.
        ServerPlayNetworking.registerGlobalReceiver(RadioactiveActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) RadioactivePowerHandler.radioactivePunch(context.player());
            else if (payload.action() == 1) RadioactivePowerHandler.radiationPulse(context.player());
            else if (payload.action() == 2) RadioactivePowerHandler.startGather(context.player());
            else if (payload.action() == 5) RadioactivePowerHandler.releaseGather(context.player());
            else if (payload.action() == 3) RadioactivePowerHandler.nuclearOverload(context.player());
            else if (payload.action() == 4) RadioactivePowerHandler.status(context.player());
        });
        // Code 12 toggles the power. Codes 6 and 8 both call stopHealing, so either one ends
        // whichever heal that handler has running, self heal from code 5 or target heal from code
        // 7.
        ServerPlayNetworking.registerGlobalReceiver(BloodControlActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 12) BloodControlPowerHandler.toggleActive(context.player());
            else if (payload.action() == 0) BloodControlPowerHandler.startGrip(context.player());
            else if (payload.action() == 1) BloodControlPowerHandler.stopGrip(context.player(), false);
            else if (payload.action() == 4) BloodControlPowerHandler.rupture(context.player());
            else if (payload.action() == 2) BloodControlPowerHandler.bloodSpear(context.player());
            else if (payload.action() == 9) BloodControlPowerHandler.bloodSense(context.player());
            else if (payload.action() == 3) BloodControlPowerHandler.bloodOverload(context.player());
            else if (payload.action() == 10) BloodControlPowerHandler.bloodWeb(context.player());
            else if (payload.action() == 13) BloodControlPowerHandler.massRupture(context.player());
            else if (payload.action() == 11) BloodControlPowerHandler.headPop(context.player());
            else if (payload.action() == 5) BloodControlPowerHandler.startSelfHeal(context.player());
            else if (payload.action() == 6) BloodControlPowerHandler.stopHealing(context.player());
            else if (payload.action() == 7) BloodControlPowerHandler.startTargetHeal(context.player());
            else if (payload.action() == 8) BloodControlPowerHandler.stopHealing(context.player());
        });
        // Only code 0 triggers an ability. Other codes are ignored.
        ServerPlayNetworking.registerGlobalReceiver(RegenarationActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) RegenarationPowerHandler.woundSeal(context.player());
        });
        // A blocked request cancels client arming instead of just returning. Code 0 starts
        // charging with the client-supplied power value, and code 1 releases.
        ServerPlayNetworking.registerGlobalReceiver(HeatVisionActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) {
                HeatVisionPowerHandler.cancelClientArming(context.player());
                return;
            }
            if (payload.action() == 0) {
                HeatVisionPowerHandler.startCharging(context.player(), payload.power());
            } else if (payload.action() == 1) {
                HeatVisionPowerHandler.release(context.player());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(HomelanderActionPayload.TYPE, (payload, context) -> {
            // powersBlocked runs first and short-circuits. A blocked player gets the blocked
            // notification, while a player without the Homelander power is dropped silently
            // because that check only runs when powers are not blocked.
            if (powersBlocked(context.player()) || !ModPowers.hasHomelanderPower(context.player())) return;
            if (payload.action() == 0) HomelanderPowerHandler.toggleGrab(context.player());
            else if (payload.action() == 1) HomelanderPowerHandler.startThrowCharge(context.player());
            else if (payload.action() == 2) HomelanderPowerHandler.releaseThrow(context.player());
            else if (payload.action() == 3) HomelanderPowerHandler.flightDash(context.player(), payload.direction());
            else if (payload.action() == 4) HomelanderPowerHandler.setCruise(context.player(), true);
            else if (payload.action() == 5) HomelanderPowerHandler.setCruise(context.player(), false);
            else if (payload.action() == 6) HomelanderPowerHandler.superPunch(context.player());
            else if (payload.action() == 7) HomelanderPowerHandler.headCrush(context.player());
        });
        // Code 0 activates flight. Nothing else is handled.
        ServerPlayNetworking.registerGlobalReceiver(FlightActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) FlightPowerHandler.activate(context.player());
        });
        // Conduit actions go through up to three stages: the traversal handler, the video handler,
        // and the fixed switch below. Each handleAction returns whether it consumed the code.
        ServerPlayNetworking.registerGlobalReceiver(ConduitActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            // Action 6 goes to the video handler first; every other action tries traversal first.
            boolean handled = payload.action() == 6
                    ? ConduitVideoPowerHandler.handleAction(context.player(), payload.action())
                            || ConduitTraversal.handleAction(context.player(), payload.action())
                    : ConduitTraversal.handleAction(context.player(), payload.action())
                            || ConduitVideoPowerHandler.handleAction(context.player(), payload.action());
            if (handled) return;
            // The fallback is reached only when neither handler consumed the code. It covers codes
            // 0 to 5 and 14, and any other code ends here with no effect.
            switch (payload.action()) {
                case 0 -> ConduitPowerHandler.smokeDash(context.player());
                case 1 -> ConduitPowerHandler.cinderShot(context.player());
                case 2 -> ConduitPowerHandler.sulfurBomb(context.player());
                case 3 -> ConduitPowerHandler.karmaBomb(context.player());
                case 4 -> ConduitPowerHandler.ashCloak(context.player());
                case 5 -> ConduitPowerHandler.bombShot(context.player());
                case 14 -> ConduitKarmaForks.brutal(context.player());
                default -> {}
            }
        });
        // The raw code is forwarded unchanged. Mapping and range handling are left to
        // NeonPowerHandler.handleNeonAction.
        ServerPlayNetworking.registerGlobalReceiver(NeonActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            NeonPowerHandler.handleNeonAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(ConduitAimSyncPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            // Only requests to start aiming are filtered. An aiming=false message is always
            // relayed, even from a player without the Conduit power or with powers blocked, so a
            // stop is never dropped. A non-Conduit player short-circuits before powersBlocked and
            // gets no notification.
            if (payload.aiming()
                    && (!ModPowers.hasConduitPower(sender) || powersBlocked(sender))) {
                return;
            }
            // The outgoing copy carries the sender's UUID taken from the server, whatever id the
            // incoming payload held, so viewers always see the real sender.
            ConduitAimSyncPayload out = new ConduitAimSyncPayload(sender.getUUID(), payload.aiming());
            Vec3 pos = sender.position();
            // Only players in the sender's own level are considered. Players in other dimensions
            // never receive the relay, and the sender is skipped.
            for (ServerPlayer viewer : sender.level().players()) {
                if (viewer == sender) {
                    continue;
                }
                // Only players within 128 blocks receive the aim state.
                if (viewer.distanceToSqr(pos) > 16384.0) {
                    continue;
                }
                // Viewers whose client has not declared it can receive this type are skipped
                // instead of being sent a payload they cannot handle.
                if (ServerPlayNetworking.canSend(viewer, ConduitAimSyncPayload.TYPE)) {
                    ServerPlayNetworking.send(viewer, out);
                }
            }
        });
        // The skill unlock request is refused entirely while powers are blocked. The node id is
        // passed through unchecked.
        ServerPlayNetworking.registerGlobalReceiver(UnlockSkillNodePayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            PowerProgression.unlockNode(context.player(), payload.nodeId());
        });
        // This receiver is also gated by powersBlocked, which returns true when
        // InkPowerHandler.blocksPowers does. While that holds, ink actions are refused too,
        // including toggleForm, which is code 0. Code 1 starts sinking and code 5 stops it.
        ServerPlayNetworking.registerGlobalReceiver(InkActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) InkPowerHandler.toggleForm(context.player());
            else if (payload.action() == 1) InkPowerHandler.sink(context.player());
            else if (payload.action() == 2) InkPowerHandler.pocketDimension(context.player());
            else if (payload.action() == 3) InkPowerHandler.drag(context.player());
            else if (payload.action() == 4) InkPowerHandler.anchor(context.player());
            else if (payload.action() == 5) InkPowerHandler.stopSink(context.player());
        });
        // Codes 0 to 3 map to the four graviton abilities. Any other code is ignored.
        ServerPlayNetworking.registerGlobalReceiver(GravitonActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) GravitonPowerHandler.gravitySlam(context.player());
            else if (payload.action() == 1) GravitonPowerHandler.singularity(context.player());
            else if (payload.action() == 2) GravitonPowerHandler.zeroGField(context.player());
            else if (payload.action() == 3) GravitonPowerHandler.meteor(context.player());
        });
        // Codes 0 to 3 map to the four phantom abilities. Any other code is ignored.
        ServerPlayNetworking.registerGlobalReceiver(PhantomActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) PhantomPowerHandler.shadowStep(context.player());
            else if (payload.action() == 1) PhantomPowerHandler.dreadPulse(context.player());
            else if (payload.action() == 2) PhantomPowerHandler.umbralSnare(context.player());
            else if (payload.action() == 3) PhantomPowerHandler.eclipse(context.player());
        });
        // Code 0 toggles the bone form. Codes 1 to 5 each trigger one ability.
        ServerPlayNetworking.registerGlobalReceiver(BoneControlActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) BoneControlPowerHandler.toggleForm(context.player());
            else if (payload.action() == 1) BoneControlPowerHandler.boneSpear(context.player());
            else if (payload.action() == 2) BoneControlPowerHandler.ribCage(context.player());
            else if (payload.action() == 3) BoneControlPowerHandler.shatterSense(context.player());
            else if (payload.action() == 4) BoneControlPowerHandler.fractureStep(context.player());
            else if (payload.action() == 5) BoneControlPowerHandler.boneArmor(context.player());
        });
        // Codes 4 and 5 call the same windTime method, with true and false respectively.
        ServerPlayNetworking.registerGlobalReceiver(ChronosActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) ChronosPowerHandler.temporalRush(context.player());
            else if (payload.action() == 1) ChronosPowerHandler.timeStop(context.player());
            else if (payload.action() == 2) ChronosPowerHandler.futureSight(context.player());
            else if (payload.action() == 3) ChronosPowerHandler.rewind(context.player());
            else if (payload.action() == 4) ChronosPowerHandler.windTime(context.player(), true);
            else if (payload.action() == 5) ChronosPowerHandler.windTime(context.player(), false);
        });
        // Codes 0 to 3 map to the four cryo abilities. Any other code is ignored.
        ServerPlayNetworking.registerGlobalReceiver(CryoActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) CryoPowerHandler.frostBolt(context.player());
            else if (payload.action() == 1) CryoPowerHandler.iceArmor(context.player());
            else if (payload.action() == 2) CryoPowerHandler.glacialSpikes(context.player());
            else if (payload.action() == 3) CryoPowerHandler.absoluteZero(context.player());
        });
        // Codes 0 and 1 start and stop charging. Code 6 toggles radiant flight, whose per-tick
        // movement arrives separately through StarlightFlightInputPayload.
        ServerPlayNetworking.registerGlobalReceiver(StarlightActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) StarlightPowerHandler.startCharge(context.player());
            else if (payload.action() == 1) StarlightPowerHandler.stopCharge(context.player());
            else if (payload.action() == 2) StarlightPowerHandler.lightBlast(context.player());
            else if (payload.action() == 3) StarlightPowerHandler.blindingFlash(context.player());
            else if (payload.action() == 4) StarlightPowerHandler.overloadBeam(context.player());
            else if (payload.action() == 5) StarlightPowerHandler.illuminate(context.player());
            else if (payload.action() == 6) StarlightPowerHandler.toggleRadiantFlight(context.player());
            else if (payload.action() == 7) StarlightPowerHandler.lightSourceDetonate(context.player());
        });
        // The full movement state, the dodge request and the view angles are forwarded field by
        // field with no validation here. Radiant flight handling is left entirely to
        // updateRadiantFlightInput.
        ServerPlayNetworking.registerGlobalReceiver(StarlightFlightInputPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            StarlightPowerHandler.updateRadiantFlightInput(
                    context.player(),
                    payload.forward(),
                    payload.backward(),
                    payload.left(),
                    payload.right(),
                    payload.jump(),
                    payload.sneak(),
                    payload.dodgePressed(),
                    payload.dodgeDirection(),
                    payload.yaw(),
                    payload.pitch()
            );
        });
        // No action code is involved. Every packet requests a teleport, and carryTarget is passed
        // through as sent.
        ServerPlayNetworking.registerGlobalReceiver(HughieTeleportActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            HughieTeleportPowerHandler.teleport(context.player(), payload.carryTarget());
        });
        // Codes 0 to 2 map to the three water abilities. Any other code is ignored.
        ServerPlayNetworking.registerGlobalReceiver(WaterLifeActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            if (payload.action() == 0) WaterLifePowerHandler.tidalDash(context.player());
            else if (payload.action() == 1) WaterLifePowerHandler.abyssPull(context.player());
            else if (payload.action() == 2) WaterLifePowerHandler.pressureBurst(context.player());
        });
        // This receiver and the next ones share one shape: after the block check, the raw action
        // code goes to the power's own handleAction, which does the mapping and ignores or handles
        // unknown codes itself.
        ServerPlayNetworking.registerGlobalReceiver(ResonanceActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            ResonancePowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(KineticActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            KineticPowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(VesselActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            VesselPowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(WeaverActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            WeaverPowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(VerdantActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            VerdantPowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(VolatileActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            VolatilePowerHandler.handleAction(context.player(), payload.action());
        });
        ServerPlayNetworking.registerGlobalReceiver(SplinterActionPayload.TYPE, (payload, context) -> {
            if (powersBlocked(context.player())) return;
            SplinterPowerHandler.handleAction(context.player(), payload.action());
        });
    }

    /**
     * Returns true when the player may not use powers, sending a notification as a side effect, so
     * every refused packet produces one. The Ink check comes first, so a player both in an ink
     * block and suppressed only gets the Ink notification. Both checks run on every call, nothing
     * is cached, and a block that ends takes effect on the next packet.
     */
    private static boolean powersBlocked(ServerPlayer player) {
        if (InkPowerHandler.blocksPowers(player)) {
            InkPowerHandler.notifyPowerBlocked(player);
            return true;
        }
        if (PowerSuppressionHandler.isSuppressed(player)) {
            PowerSuppressionHandler.notifyPowerBlocked(player);
            return true;
        }
        return false;
    }
}
