/*
 * Bootstraps the mod when Fabric loads it. onInitialize makes one long, fixed sequence of static
 * register calls, grouped as networking, data attachments, blocks, entities, items and world
 * content, sounds and particles, power handlers, and finally commands. The calls share no local
 * state, so the order itself is the contract: later steps read static fields that earlier ones set
 * up, such as the ModEffects values handed to the elemental handlers and the ModItems value read
 * by the cult reward supplier. A new system's register call belongs in the group whose
 * prerequisites it needs.
 */
package net.lorvaren.compoundvmod;

import net.fabricmc.api.ModInitializer;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.block.ZincWeatheringHandler;
import net.lorvaren.compoundvmod.blood.BloodPathAttachments;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.blood.BloodPredatorScentHandler;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.combat.beam.BeamSystem;
import net.lorvaren.compoundvmod.command.BloodyMaryCommands;
import net.lorvaren.compoundvmod.command.ConduitTestCommands;
import net.lorvaren.compoundvmod.command.ConfigCommands;
import net.lorvaren.compoundvmod.command.PowerTestCommands;
import net.lorvaren.compoundvmod.command.SplinterCommands;
import net.lorvaren.compoundvmod.command.UniversalVCommands;
import net.lorvaren.compoundvmod.command.VesselTestCommands;
import net.lorvaren.compoundvmod.component.ModComponents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.creativemodetab.ModCreativeModeTabs;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.lorvaren.compoundvmod.entity.TheThingAmbience;
import net.lorvaren.compoundvmod.entity.TheThingPresence;
import net.lorvaren.compoundvmod.entity.VTouchedMobHandler;
import net.lorvaren.compoundvmod.entity.witness.CultOfWhispers;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessAttachments;
import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.limb.LimbSystem;
import net.lorvaren.compoundvmod.loot.ModLootTableModifiers;
import net.lorvaren.compoundvmod.network.BloodPathNetworking;
import net.lorvaren.compoundvmod.network.ConfigNetworking;
import net.lorvaren.compoundvmod.network.CultNetworking;
import net.lorvaren.compoundvmod.network.ModNetworking;
import net.lorvaren.compoundvmod.particle.ModParticles;
import net.lorvaren.compoundvmod.power.BloodControlPowerHandler;
import net.lorvaren.compoundvmod.power.BoneControlPowerHandler;
import net.lorvaren.compoundvmod.power.ChronosPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitKarmaForks;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.lorvaren.compoundvmod.power.CryoPowerHandler;
import net.lorvaren.compoundvmod.power.FlightPowerHandler;
import net.lorvaren.compoundvmod.power.GoreEffects;
import net.lorvaren.compoundvmod.power.GravitonPowerHandler;
import net.lorvaren.compoundvmod.power.HeatVisionPowerHandler;
import net.lorvaren.compoundvmod.power.HomelanderPowerHandler;
import net.lorvaren.compoundvmod.power.HughieTeleportPowerHandler;
import net.lorvaren.compoundvmod.power.ImmortalPowerHandler;
import net.lorvaren.compoundvmod.power.InkPowerHandler;
import net.lorvaren.compoundvmod.power.KineticPowerHandler;
import net.lorvaren.compoundvmod.power.MidasPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PhantomPowerHandler;
import net.lorvaren.compoundvmod.power.PowerInteractionBlocker;
import net.lorvaren.compoundvmod.power.PowerReworkSystem;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.lorvaren.compoundvmod.power.RadioactivePowerHandler;
import net.lorvaren.compoundvmod.power.RegenarationPowerHandler;
import net.lorvaren.compoundvmod.power.ResonancePowerHandler;
import net.lorvaren.compoundvmod.power.SpeedsterPowerHandler;
import net.lorvaren.compoundvmod.power.SplinterPowerHandler;
import net.lorvaren.compoundvmod.power.StarlightPowerHandler;
import net.lorvaren.compoundvmod.power.StolenPowerState;
import net.lorvaren.compoundvmod.power.StormfrontPowerHandler;
import net.lorvaren.compoundvmod.power.TelekinesisPowerHandler;
import net.lorvaren.compoundvmod.power.TelepathPowerHandler;
import net.lorvaren.compoundvmod.power.TermitePowerHandler;
import net.lorvaren.compoundvmod.power.UraniumFieldHandler;
import net.lorvaren.compoundvmod.power.VerdantPowerHandler;
import net.lorvaren.compoundvmod.power.VesselPowerHandler;
import net.lorvaren.compoundvmod.power.VolatilePowerHandler;
import net.lorvaren.compoundvmod.power.WaterLifePowerHandler;
import net.lorvaren.compoundvmod.power.WeaverPowerHandler;
import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.lorvaren.compoundvmod.power.homelander.HomelanderGrabController;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.lorvaren.compoundvmod.util.CompoundVExposureSystem;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.lorvaren.compoundvmod.v.VEntityAttachments;
import net.lorvaren.compoundvmod.v.VPowerMobAi;
import net.lorvaren.compoundvmod.worldgen.ModWorldGeneration;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a ModInitializer it serves as a Fabric main entrypoint, whose onInitialize is called once
 * during loading on both client and server.
 */
public class CompoundvMod implements ModInitializer {
	/**
	 * Namespace string: the logger below is named after it and ModAdvancements builds every
	 * advancement id under it, so changing it changes those ids too.
	 */
	public static final String MOD_ID = "compoundvmod";

	// This logger is used to write text to the console and the log file.
	// It is considered best practice to use your mod id as the logger's name.
	// That way, it's clear which mod wrote info, warnings, and errors.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Does no work of its own beyond the calls below, each made once in this order; an exception
	 * from any step stops every step after it.
	 */
	@Override
	public void onInitialize() {

		// Called first, ahead of all networking and registration, with its return value discarded,
		// so it runs only for the side effect of getting the config instance.
		ModConfig.get();
        // Payload registration comes before the server receivers on the next line, and both come
        // before every handler and command further down.
        ModNetworking.registerPayloads();
        ModNetworking.registerServerReceivers();
        PowerAim.register();
        BeamSystem.register();
        ConfigNetworking.registerCommon();
        CultNetworking.registerCommon();
        BloodPathNetworking.registerCommon();

		// Effects are registered here, well before the elemental handlers near the end, which take
		// ModEffects fields as arguments at the moment they are called.
		ModEffects.registerModEffects();
        // Components and attachments are all registered before any block, entity, item or power
        // handler.
        ModComponents.register();
        VEntityAttachments.register();
        LimbSystem.register();
        VeiledWitnessAttachments.register();
        BloodPathAttachments.register();

		ModBlocks.registerModBlocks();

		// Entity types are registered before their attributes on the next line, and both before
		// the entity handlers that follow.
		ModEntities.registerModEntities();
		ModEntities.registerEntityAttributes();
        VTouchedMobHandler.register();
        TheThingPresence.register();
        TheThingAmbience.register();
        CompoundVExposureSystem.register();

		// Items are registered before the cult wiring below. That supplier reads
		// ModItems.VEIN_OF_BLOOD only when it is invoked, not here, and builds a fresh ItemStack
		// on each call.
		ModItems.registerModItems();
        // Wire the cult's Vein of Blood reward and its late-kneel hook into the blood path.
        CultOfWhispers.setVeinOfBloodReward(() -> new ItemStack(ModItems.VEIN_OF_BLOOD));
        // A method reference, so CultOfWhispers calls BloodPathHandler's static method directly;
        // BloodPathHandler's own registration follows on the next line.
        CultOfWhispers.setLateKneelHook(BloodPathHandler::triggerCultKneel);
        BloodPathHandler.register();
        BloodPredatorScentHandler.register();
        ModCreativeModeTabs.registerModCreativeModeTabs();
        ModLootTableModifiers.registerModLootTables();
        ModWorldGeneration.register();
        ZincWeatheringHandler.register();

        ModSounds.registerModSounds();
        ModParticles.registerModParticles();
        GoreEffects.register();

        // ModPowers opens the power group, ahead of UniversalVSystem, the mob AI and every
        // individual power handler.
        ModPowers.register();
        UniversalVSystem.register();
        VPowerMobAi.register();
        PowerReworkSystem.register();
        SpeedsterPowerHandler.register();
        RegenarationPowerHandler.register();
        TelekinesisPowerHandler.register();
        TelepathPowerHandler.register();
        RadioactivePowerHandler.register();
        StormfrontPowerHandler.register();
        HomelanderPowerHandler.register();
        HomelanderGrabController.register();
        BloodControlPowerHandler.register();
        HeatVisionPowerHandler.register();
        WaterLifePowerHandler.register();
        FlightPowerHandler.register();
        InkPowerHandler.register();
        GravitonPowerHandler.register();
        PhantomPowerHandler.register();
        BoneControlPowerHandler.register();
        StarlightPowerHandler.register();
        ConduitPowerHandler.register();
        ConduitVideoPowerHandler.register();
        ConduitKarmaForks.register();
        ConduitTraversal.register();
        CryoPowerHandler.register();
        ChronosPowerHandler.register();
        MidasPowerHandler.register();
        ImmortalPowerHandler.register();
        HughieTeleportPowerHandler.register();
        TermitePowerHandler.register();
        // Elemental handlers take the effect that marks their power.
        ResonancePowerHandler.register(ModEffects.RESONANCE);
        // Kinetic is the only elemental handler given two effects: its own and RADIOACTIVE.
        KineticPowerHandler.register(ModEffects.KINETIC, ModEffects.RADIOACTIVE);
        VesselPowerHandler.register(ModEffects.VESSEL);
        WeaverPowerHandler.register(ModEffects.WEAVER);
        VerdantPowerHandler.register(ModEffects.VERDANT);
        // Volatile and Splinter take no effect argument, unlike the five handlers just above.
        VolatilePowerHandler.register();
        SplinterPowerHandler.register();
        StolenPowerState.register();
        PowerSuppressionHandler.register();
        ZincEquipmentHandler.register();
        UraniumFieldHandler.register();
        PowerInteractionBlocker.register();
        PowerProgression.register();

		// Seven command registrations close the sequence, after every power and system.
		BloodyMaryCommands.register();
		ConduitTestCommands.register();
		PowerTestCommands.register();
		UniversalVCommands.register();
		VesselTestCommands.register();
		SplinterCommands.register();
		ConfigCommands.register();
	}
}
