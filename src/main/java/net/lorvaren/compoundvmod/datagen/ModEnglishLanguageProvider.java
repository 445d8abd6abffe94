/*
 * Generates the English language file by pairing every translation key with its display text. The
 * constructor fixes the language code, and the framework then calls generateTranslations, which
 * hands one builder to a chain of private static methods, one per area of the mod. Each method
 * only adds key and text pairs; none reads anything back. Keys follow the game's naming scheme,
 * such as item.compoundvmod.<id> or block.compoundvmod.<id>, or the mod's own compoundvmod.<area>
 * keys. Values may hold %s, positional %1$s and %2$s slots, or %% for a literal percent sign,
 * which the game fills when a message is shown.
 */
package net.lorvaren.compoundvmod.datagen;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.fabricmc.fabric.api.datagen.v1.provider.FabricLanguageProvider;
import net.minecraft.core.HolderLookup;

/**
 * English text for every translation key the mod uses: registry names, key mappings, power
 * messages, skill trees, the power guide cards, the Control Center and the story systems.
 * Each area has its own method; the builder rejects a key added twice.
 */
public final class ModEnglishLanguageProvider extends FabricLanguageProvider {
	/**
	 * Takes the output target and the pending registry lookup from the data generator and passes
	 * both straight to the Fabric base provider.
	 */
	public ModEnglishLanguageProvider(
		FabricPackOutput output,
		CompletableFuture<HolderLookup.Provider> registryLookup
	) {
		// "en_us" is the language code; it names the generated language file, so every entry added
		// below ends up in the English file only.
		super(output, "en_us", registryLookup);
	}

	/**
	 * Called once by the data generator with a fresh builder; everything this provider writes must
	 * be added during this single call.
	 */
	@Override
	public void generateTranslations(
		HolderLookup.Provider holderLookup,
		TranslationBuilder builder
	) {
		// Each helper only calls builder.add, so they can run in any order; when a key moves from
		// one helper to another, it must be taken out of the first, or the same key is added
		// twice.
		addItemsAndBlocks(builder);
		addEffectsAndEntities(builder);
		addDeathMessages(builder);
		addKeyMappings(builder);
		addCompoundV(builder);
		addProgression(builder);
		addAdvancements(builder);
		addSkillTrees(builder);
		addConduitSkillTree(builder);
		addPowerGuide(builder);
		addPowerGuideDetails(builder);
		addSpeedAndMindPowers(builder);
		addElementalPowers(builder);
		addBodyPowers(builder);
		addConduit(builder);
		addBloodPath(builder);
		addCult(builder);
		addControlCenter(builder);
		// World, equipment and test command text comes last; appending a new helper means adding a
		// call here too, or its keys never reach the file.
		addZincAndWorld(builder);
	}

	/**
	 * Fills item, block and creative tab names, using the game's item.<namespace>.<id> and
	 * block.<namespace>.<id> key forms so the game picks them up without further code.
	 */
	private static void addItemsAndBlocks(TranslationBuilder builder) {
		// Items
		builder.add("item.compoundvmod.compound-v", "Compound V");
		// The part after "item.compoundvmod." must equal the registered item id character for
		// character; the Compound V entry above uses a hyphen and the rest use underscores, and
		// each stays as written.
		builder.add("item.compoundvmod.pure-v", "Pure V");
		builder.add("item.compoundvmod.temp-v", "Temp V");
		builder.add("item.compoundvmod.unstable-v", "Unstable V");
		builder.add("item.compoundvmod.vein_of_blood", "Vein of Blood");
		builder.add("item.compoundvmod.zinc_ingot", "Zinc Ingot");
		builder.add("item.compoundvmod.raw_zinc", "Raw Zinc");
		builder.add("item.compoundvmod.zinc_sword", "Zinc Sword");
		builder.add("item.compoundvmod.zinc_pickaxe", "Zinc Pickaxe");
		builder.add("item.compoundvmod.zinc_axe", "Zinc Axe");
		builder.add("item.compoundvmod.zinc_shovel", "Zinc Shovel");
		builder.add("item.compoundvmod.zinc_hoe", "Zinc Hoe");
		builder.add("item.compoundvmod.video_radiant_longsword", "Radiant Longsword");
		builder.add("item.compoundvmod.video_demonic_talons", "Demonic Talons");
		builder.add("item.compoundvmod.zinc_containment_helmet", "Zinc Containment Helmet");
		builder.add("item.compoundvmod.zinc_containment_chestplate", "Zinc Containment Chestplate");
		builder.add("item.compoundvmod.zinc_containment_leggings", "Zinc Containment Leggings");
		builder.add("item.compoundvmod.zinc_containment_boots", "Zinc Containment Boots");
		builder.add("item.compoundvmod.interference_compass", "Interference Compass");
		builder.add("item.compoundvmod.containment_cuffs", "Containment Cuffs");
		builder.add("item.compoundvmod.vought_research_note", "Vought Research Note");
		// The fragment title takes one argument after the "#"; given 3 it reads "Vought Research
		// Note #3", the same wording as the research note header key further down.
		builder.add("item.compoundvmod.vought_research_note.fragment", "Vought Research Note #%s");
		builder.add("item.compoundvmod.v_sample", "V Sample");
		builder.add("item.compoundvmod.veiled_witness_spawn_egg", "Veiled Witness Spawn Egg");
		builder.add("item.compoundvmod.veil_sigil", "Veil Sigil");
		// The sigil tooltip is split into two numbered lines, .1 and .2, so each stays one line in
		// the item tooltip.
		builder.add("item.compoundvmod.veil_sigil.tooltip.1", "A mark of the Chorus that quiets the blood.");
		builder.add("item.compoundvmod.veil_sigil.tooltip.2", "Use: silence your own powers, or hear the Chorus.");
		// These two rejection messages sit under the vein item's key rather than a message area,
		// so they are found by that item's key path.
		builder.add("item.compoundvmod.vein_of_blood.reject_v_power", "Your blood already carries V. The Vein refuses you.");
		builder.add("item.compoundvmod.vein_of_blood.reject_morning", "The Vein will not wake in the morning. Wait for night.");

		// Blocks (block items use the block name)
		builder.add("block.compoundvmod.zinc_ore", "Zinc Ore");
		// Ore and deepslate ore are separate blocks and so need separate names, even though they
		// share a material.
		builder.add("block.compoundvmod.deepslate_zinc_ore", "Deepslate Zinc Ore");
		builder.add("block.compoundvmod.zinc_block", "Block of Zinc");
		builder.add("block.compoundvmod.dull_zinc_block", "Dull Zinc Block");
		builder.add("block.compoundvmod.patinated_zinc_block", "Patinated Zinc Block");
		// Each waxed variant is its own block and needs its own entry; leaving one out would show
		// its raw key in game.
		builder.add("block.compoundvmod.waxed_zinc_block", "Waxed Block of Zinc");
		builder.add("block.compoundvmod.waxed_dull_zinc_block", "Waxed Dull Zinc Block");
		builder.add("block.compoundvmod.waxed_patinated_zinc_block", "Waxed Patinated Zinc Block");
		builder.add("block.compoundvmod.cut_zinc", "Cut Zinc");
		builder.add("block.compoundvmod.cut_zinc_stairs", "Cut Zinc Stairs");
		builder.add("block.compoundvmod.cut_zinc_slab", "Cut Zinc Slab");
		builder.add("block.compoundvmod.zinc_mesh", "Zinc Mesh");
		builder.add("block.compoundvmod.raw_zinc_block", "Block of Raw Zinc");
		builder.add("block.compoundvmod.zinc_shutter", "Zinc Shutter");
		builder.add("block.compoundvmod.flesh_block", "Flesh Block");
		builder.add("block.compoundvmod.enriched_uranium_socket", "Enriched Uranium Socket");
		// The offering bowl is named here as a block; the cult tasks later refer to it as "Veiled
		// Offering Bowl" in plain text, so a rename should touch both places.
		builder.add("block.compoundvmod.veiled_offering_bowl", "Veiled Offering Bowl");

		// Creative tab
		builder.add("creativemodetab.compoundvmod.compoundv_items", "Compound V");
	}

	/**
	 * Fills effect names and entity names, using effect.compoundvmod.<id> and
	 * entity.compoundvmod.<id>.
	 */
	private static void addEffectsAndEntities(TranslationBuilder builder) {
		// Power effects (also the power names shown in messages and menus)
		builder.add("effect.compoundvmod.speedster", "Speedster");
		// Overclocked versions are separate effects with their own ids, so each needs a name of
		// its own apart from the base power.
		builder.add("effect.compoundvmod.overclocked_speedster", "Overclocked Speedster");
		builder.add("effect.compoundvmod.regenaration", "Regeneration");
		builder.add("effect.compoundvmod.telekinesis", "Telekinesis");
		builder.add("effect.compoundvmod.overclocked_telekinesis", "Overclocked Telekinesis");
		// The display name can differ from the id: the telepath id shows as "Godolkin Telepath"
		// and the radioactive id as "Radioactive Strain".
		builder.add("effect.compoundvmod.telepath", "Godolkin Telepath");
		builder.add("effect.compoundvmod.radioactive", "Radioactive Strain");
		builder.add("effect.compoundvmod.stormfront", "Stormfront Strain");
		builder.add("effect.compoundvmod.homelander", "Homelander");
		builder.add("effect.compoundvmod.immortal", "Immortal");
		// The hughie_teleport effect displays as "Teleportation"; the guide cards further down use
		// a teleportation id instead, so the two key sets are not interchangeable.
		builder.add("effect.compoundvmod.hughie_teleport", "Teleportation");
		builder.add("effect.compoundvmod.termite", "Termite");
		builder.add("effect.compoundvmod.electrified", "Electrified");
		builder.add("effect.compoundvmod.blood_control", "Blood Control");
		builder.add("effect.compoundvmod.heat_vision", "Heat Vision");
		builder.add("effect.compoundvmod.golden_heat_vision", "Golden Heat Vision");
		builder.add("effect.compoundvmod.water_life", "Water Life");
		builder.add("effect.compoundvmod.flight", "Flight");
		builder.add("effect.compoundvmod.ink", "Ink");
		builder.add("effect.compoundvmod.ink_form", "Ink Form");
		builder.add("effect.compoundvmod.graviton", "Graviton");
		builder.add("effect.compoundvmod.phantom", "Phantom");
		builder.add("effect.compoundvmod.bone_control", "Bone Control");
		builder.add("effect.compoundvmod.starlight", "Starlight");
		builder.add("effect.compoundvmod.conduit", "Conduit");
		builder.add("effect.compoundvmod.cryo", "Cryo");
		builder.add("effect.compoundvmod.chronos", "Chronos Strain");
		builder.add("effect.compoundvmod.midas", "Midas");
		builder.add("effect.compoundvmod.resonance", "Resonance");
		builder.add("effect.compoundvmod.kinetic", "Kinetic");
		builder.add("effect.compoundvmod.weaver", "Weaver");
		builder.add("effect.compoundvmod.verdant", "Verdant");
		builder.add("effect.compoundvmod.volatile", "Volatile");
		builder.add("effect.compoundvmod.splinter", "Splinter");
		builder.add("effect.compoundvmod.vessel", "Vessel");

		// Entities
		builder.add("entity.compoundvmod.video_summon", "Video Summon");
		// The three video entities each carry a name here, though they appear alongside the video
		// summon rather than as separate creatures to the player.
		builder.add("entity.compoundvmod.video_blade", "Video Blade");
		builder.add("entity.compoundvmod.video_rift", "Video Rift");
		builder.add("entity.compoundvmod.splinter_clone", "Splinter Clone");
		builder.add("entity.compoundvmod.veiled_witness", "Veiled Witness");
		builder.add("entity.compoundvmod.the_thing", "The Thing");
		builder.add("entity.compoundvmod.signal_enderman", "Signal Enderman");
		// The test dummy name takes one argument, so given "Cryo" it shows "Test Dummy (Cryo)".
		builder.add("entity.compoundvmod.vessel_test_dummy", "Test Dummy (%s)");
	}

	/**
	 * Fills the death messages, keyed death.attack.compoundvmod.<type> with a .player variant for
	 * when an attacker is known.
	 */
	private static void addDeathMessages(TranslationBuilder builder) {
		// Death messages of the mod's damage types (message_id compoundvmod.<type>); .player names the attacker.
		builder.add("death.attack.compoundvmod.heat_vision", "%1$s was burned by heat vision");
		// %1$s is the victim and %2$s the attacker; with victim A and attacker B this reads "A was
		// burned by B's heat vision". The plain key above has only the %1$s slot.
		builder.add("death.attack.compoundvmod.heat_vision.player", "%1$s was burned by %2$s's heat vision");
		builder.add("death.attack.compoundvmod.speedster_impact", "%1$s was run down at speed");
		builder.add("death.attack.compoundvmod.speedster_impact.player", "%1$s was run down by %2$s");
		builder.add("death.attack.compoundvmod.blood_control", "%1$s had their blood turned against them");
		builder.add("death.attack.compoundvmod.blood_control.player", "%1$s had their blood turned against them by %2$s");
		builder.add("death.attack.compoundvmod.water_life", "%1$s was crushed by the tide");
		builder.add("death.attack.compoundvmod.water_life.player", "%1$s was crushed by %2$s's tide");
		builder.add("death.attack.compoundvmod.flight_impact", "%1$s was struck from the sky");
		builder.add("death.attack.compoundvmod.flight_impact.player", "%1$s was struck from the sky by %2$s");
		builder.add("death.attack.compoundvmod.teleportation", "%1$s was torn apart by a blink");
		builder.add("death.attack.compoundvmod.teleportation.player", "%1$s was torn apart by %2$s's blink");
		builder.add("death.attack.compoundvmod.resonance", "%1$s was shaken apart");
		builder.add("death.attack.compoundvmod.resonance.player", "%1$s was shaken apart by %2$s");
		builder.add("death.attack.compoundvmod.stormfront", "%1$s was struck by the storm");
		builder.add("death.attack.compoundvmod.stormfront.player", "%1$s was struck by %2$s's storm");
		builder.add("death.attack.compoundvmod.kinetic", "%1$s was hit by stored force");
		builder.add("death.attack.compoundvmod.kinetic.player", "%1$s was hit by %2$s's stored force");
		builder.add("death.attack.compoundvmod.weaver", "%1$s was bound in silk");
		builder.add("death.attack.compoundvmod.weaver.player", "%1$s was bound in %2$s's silk");
		builder.add("death.attack.compoundvmod.verdant", "%1$s was overgrown");
		builder.add("death.attack.compoundvmod.verdant.player", "%1$s was overgrown by %2$s");
		builder.add("death.attack.compoundvmod.video_torrent", "%1$s was swept away by a video torrent");
		builder.add("death.attack.compoundvmod.video_torrent.player", "%1$s was swept away by %2$s's video torrent");
		builder.add("death.attack.compoundvmod.neon_bolt", "%1$s was struck by a neon bolt");
		builder.add("death.attack.compoundvmod.neon_bolt.player", "%1$s was struck by %2$s's neon bolt");
	}

	/**
	 * Fills key mapping labels and the categories they are grouped under in the controls screen.
	 */
	private static void addKeyMappings(TranslationBuilder builder) {
		// Categories
		builder.add("key.category.compoundvmod.compound_v", "Compound V");
		// Categories use key.category.compoundvmod.<id>; two groups exist, one for the general
		// powers and one for the Blood Path keys.
		builder.add("key.category.compoundvmod.blood_path", "Blood Path");

		// Compound V keys
		builder.add("key.compoundvmod.power", "Use Power");
		// The label names two uses because the same key serves both; changing one half of the text
		// without the other would misdescribe it.
		builder.add("key.compoundvmod.self_heal", "Self Heal / Power Action");
		builder.add("key.compoundvmod.target_heal", "Heal Target");
		// A mode toggle plus six level keys; the six level entries that follow are numbered 1 to 6
		// and none is skipped.
		builder.add("key.compoundvmod.heat_vision_level_mode", "Heat Vision Level Mode");
		builder.add("key.compoundvmod.heat_vision_level_1", "Heat Vision Level 1");
		builder.add("key.compoundvmod.heat_vision_level_2", "Heat Vision Level 2");
		builder.add("key.compoundvmod.heat_vision_level_3", "Heat Vision Level 3");
		builder.add("key.compoundvmod.heat_vision_level_4", "Heat Vision Level 4");
		builder.add("key.compoundvmod.heat_vision_level_5", "Heat Vision Level 5");
		builder.add("key.compoundvmod.heat_vision_level_6", "Heat Vision Level 6");
		builder.add("key.compoundvmod.blood_sense", "Blood Sense");
		builder.add("key.compoundvmod.blood_spear", "Blood Spear");
		// The four conduit keys come together here; the guide text later refers to them by fixed
		// letters, which those strings do not update on rebinding.
		builder.add("key.compoundvmod.conduit_dash", "Conduit Dash");
		builder.add("key.compoundvmod.conduit_shot", "Conduit Shot");
		builder.add("key.compoundvmod.conduit_bomb", "Conduit Bomb");
		builder.add("key.compoundvmod.conduit_chain", "Conduit Chain");
		builder.add("key.compoundvmod.conduit_video_sidearm", "Video Sidearm");
		// The skill tree key is the one the guide cards call "Z" in their fixed text.
		builder.add("key.compoundvmod.progression_tree", "Open Skill Tree");
		builder.add("key.compoundvmod.homelander_grab", "Homelander Grab");
		builder.add("key.compoundvmod.homelander_flight_dash", "Homelander Flight Dash");
		builder.add("key.compoundvmod.telepath_disband", "Disband / Finisher");
		// The power guide key is the one the guide cards call "K" in their fixed text.
		builder.add("key.compoundvmod.power_guide", "Power Guide");
		builder.add("key.compoundvmod.weaver_grapple", "Weaver Grapple");
		builder.add("key.compoundvmod.weaver_cocoon", "Weaver Cocoon");

		// Blood Path keys
		builder.add("key.compoundvmod.blood_path_veins", "Open the Veins");
		// Blood Path actions keep their own category, set by the second category key above.
		builder.add("key.compoundvmod.sanguine_swarm", "Sanguine Swarm");
		builder.add("key.compoundvmod.heartsight", "Heartsight");
		builder.add("key.compoundvmod.blood_hunt", "Blood Hunt");
	}

	/**
	 * Fills the messages for taking each kind of V, Pure V bonding, Temp V mutations, rerolls, mob
	 * reactions, research notes, exposure and suppression.
	 */
	private static void addCompoundV(TranslationBuilder builder) {
		// Taking V
		builder.add("compoundvmod.power.compound_v.used", "Compound V takes hold: %s");
		builder.add("compoundvmod.power.temp_v.used", "Temp V burns in your veins: %s");
		builder.add("compoundvmod.power.pure_v.used", "Pure V overclocks your power: %s");
		builder.add("compoundvmod.power.compound_v.blocked_temp", "Wait for your Temp V to wear off first.");
		builder.add("compoundvmod.power.compound_v.already_has_v", "Your body already carries a V power.");
		builder.add("compoundvmod.power.temp_v.blocked_v", "Temp V does nothing to a body with a permanent power.");
		builder.add("compoundvmod.power.temp_v.already_active", "A Temp V dose is already active.");
		builder.add("compoundvmod.power.temp_v.burning", "The dose burns. It will not last.");
		builder.add("compoundvmod.power.temp_v.rejecting", "Your body is starting to reject Temp V. The next dose may mutate you.");
		// The dose count goes in the %s slot: given 3 the text reads "Dose 3: your cells fought
		// off a mutation".
		builder.add("compoundvmod.power.temp_v.mutation_risk", "Dose %s: your cells fought off a mutation. Next time they may not.");
		builder.add("compoundvmod.power.mimicked_v", "You copied their power: %s");
		builder.add("compoundvmod.power.mimicked_victim", "Your power was copied: %s");
		// A fallback name with no slot, for text that has no known power to show.
		builder.add("compoundvmod.power.unknown_v", "Unknown V");
		// The config key lives under compoundvmod.config rather than compoundvmod.power, so look
		// for it there when searching.
		builder.add("compoundvmod.config.no_enabled_power", "No V power is enabled on this server.");

		// Pure V
		builder.add("compoundvmod.pure_v.blocked_temp", "Pure V cannot bond while Temp V is active.");
		// The trailing "..." marks a message that comes before a result, not the result itself.
		builder.add("compoundvmod.pure_v.heartbeat", "Your heart pounds. The Pure V is choosing...");
		builder.add("compoundvmod.pure_v.overclock.already", "Your power is already overclocked.");
		builder.add("compoundvmod.pure_v.overclock.speedster", "Your speed breaks past its limits. Overclocked!");
		builder.add("compoundvmod.pure_v.overclock.telekinesis", "Your mind tears past its limits. Overclocked!");
		builder.add("compoundvmod.pure_v.special.roll", "Pure V rewrites your blood...");
		// The special.* lines announce a forced evolution and the strain.* lines below name the
		// same seven strains; both sets must list telepath, stormfront, radioactive, immortal,
		// chronos, homelander and vessel.
		builder.add("compoundvmod.pure_v.special.telepath", "Forced evolution: the Godolkin Telepath strain awakens.");
		builder.add("compoundvmod.pure_v.special.stormfront", "Forced evolution: the Stormfront strain awakens.");
		builder.add("compoundvmod.pure_v.special.radioactive", "Forced evolution: the Radioactive strain awakens.");
		builder.add("compoundvmod.pure_v.special.immortal", "Forced evolution: you can no longer die easily.");
		builder.add("compoundvmod.pure_v.special.chronos", "Forced evolution: time bends around you.");
		builder.add("compoundvmod.pure_v.special.homelander", "Forced evolution: the Homelander strain awakens.");
		builder.add("compoundvmod.pure_v.special.vessel", "Forced evolution: you become a Vessel.");
		// Seven strain names, matching one for one the seven special.* messages above.
		builder.add("compoundvmod.pure_v.strain.telepath", "Legendary strain: Godolkin Telepath.");
		builder.add("compoundvmod.pure_v.strain.stormfront", "Legendary strain: Stormfront.");
		builder.add("compoundvmod.pure_v.strain.radioactive", "Legendary strain: Radioactive.");
		builder.add("compoundvmod.pure_v.strain.immortal", "Legendary strain: Immortal.");
		builder.add("compoundvmod.pure_v.strain.chronos", "Legendary strain: Chronos.");
		builder.add("compoundvmod.pure_v.strain.homelander", "Legendary strain: Homelander.");
		builder.add("compoundvmod.pure_v.strain.vessel", "Legendary strain: Vessel.");

		// Temp V mutations
		builder.add("compoundvmod.mutation.graviton.title", "Mutation: Graviton");
		// Each mutation has four keys, title, subtitle, guide and keys, and all seven mutations
		// keep that same set.
		builder.add("compoundvmod.mutation.graviton.subtitle", "Your body pulls at everything around it.");
		builder.add("compoundvmod.mutation.graviton.guide", "Gather mass and crush your enemies with gravity.");
		// The control summary is fixed text with "  |  " separators; spacing and key names are
		// written out here, not filled in.
		builder.add("compoundvmod.mutation.graviton.keys", "Power: Slam  |  Sneak + Power: Singularity  |  Power + Use: Zero-G");
		builder.add("compoundvmod.mutation.ink.title", "Mutation: Ink");
		builder.add("compoundvmod.mutation.ink.subtitle", "Your body dissolves into living ink.");
		builder.add("compoundvmod.mutation.ink.guide", "Slip through shadows and drag prey into the Pocket.");
		builder.add("compoundvmod.mutation.ink.keys", "Double-tap Power: Ink Form  |  Power + Use: Sink");
		builder.add("compoundvmod.mutation.phantom.title", "Mutation: Phantom");
		builder.add("compoundvmod.mutation.phantom.subtitle", "The dark answers to you now.");
		builder.add("compoundvmod.mutation.phantom.guide", "Step through shadows and fill enemies with dread.");
		builder.add("compoundvmod.mutation.phantom.keys", "Power: Shadow Step  |  Sneak + Power: Dread  |  Power + Use: Snare");
		builder.add("compoundvmod.mutation.bone_control.title", "Mutation: Bone Control");
		builder.add("compoundvmod.mutation.bone_control.subtitle", "Your skeleton obeys your will.");
		builder.add("compoundvmod.mutation.bone_control.guide", "Grow bone armor and hurl spears of bone.");
		builder.add("compoundvmod.mutation.bone_control.keys", "Double-tap Power: Bone Form  |  Power + Use: Bone Spear");
		builder.add("compoundvmod.mutation.conduit.title", "Mutation: Conduit");
		builder.add("compoundvmod.mutation.conduit.subtitle", "Smoke pours from your skin.");
		builder.add("compoundvmod.mutation.conduit.guide", "Drain smoke sources to fuel dashes, shots and bombs.");
		// Conduit's summary lists letters V, C, X and Z, the same fixed letters the conduit guide
		// card uses.
		builder.add("compoundvmod.mutation.conduit.keys", "V: Dash  |  C: Shot  |  X: Bomb  |  Z: Skill Tree");
		builder.add("compoundvmod.mutation.weaver.title", "Mutation: Weaver");
		builder.add("compoundvmod.mutation.weaver.subtitle", "Silk spins from your wrists.");
		builder.add("compoundvmod.mutation.weaver.guide", "Tether, grapple and cocoon your prey.");
		builder.add("compoundvmod.mutation.weaver.keys", "Power: Web Tether  |  Y: Grapple  |  U: Cocoon");
		builder.add("compoundvmod.mutation.verdant.title", "Mutation: Verdant");
		builder.add("compoundvmod.mutation.verdant.subtitle", "Roots stir beneath your feet.");
		builder.add("compoundvmod.mutation.verdant.guide", "Drink sun and water for sap, then bind and heal.");
		builder.add("compoundvmod.mutation.verdant.keys", "Power: Root Snare  |  Sneak + Power: Bloom  |  Ctrl + Power: Overgrowth");

		// Power rework roulette
		builder.add("compoundvmod.rework.start", "Your power unravels. The V is rolling again...");
		// The rework keys cover start, refusal reasons, the rolled result and a broadcast; the
		// three result keys each take the new power name in one %s slot.
		builder.add("compoundvmod.rework.already_rolling", "Your power is already being reworked.");
		builder.add("compoundvmod.rework.blocked_temp", "You cannot rework a power while Temp V is active.");
		builder.add("compoundvmod.rework.no_power", "You have no permanent power to rework.");
		builder.add("compoundvmod.rework.interrupted", "The rework was interrupted.");
		// The shard count goes in %s: given 4 this reads "Your old mastery returns as 4 skill
		// shards."
		builder.add("compoundvmod.rework.legacy_shards", "Your old mastery returns as %s skill shards.");
		builder.add("compoundvmod.rework.result.classic", "New power: %s");
		builder.add("compoundvmod.rework.result.mutation", "Mutation! New power: %s");
		builder.add("compoundvmod.rework.result.legendary", "LEGENDARY! New power: %s");
		// Two positional slots: %1$s is the player and %2$s the power, so given A and "Chronos" it
		// reads "A has rolled a legendary power: Chronos".
		builder.add("compoundvmod.rework.broadcast.legendary", "%1$s has rolled a legendary power: %2$s");

		// Universal V on mobs
		builder.add("compoundvmod.v.response.stable_power", "Stable power");
		// Five reaction labels, each a short noun phrase with no slot.
		builder.add("compoundvmod.v.response.unstable_power", "Unstable power");
		builder.add("compoundvmod.v.response.mutation", "Mutation");
		builder.add("compoundvmod.v.response.power_and_mutation", "Power and mutation");
		builder.add("compoundvmod.v.response.rejection", "Rejection");

		// Research notes
		builder.add("compoundvmod.research.note.header", "Vought Research Note #%s");
		// Eight numbered fragments, 1 to 8; the numbering sits in the key, and the header key
		// below shows the number through its %s slot.
		builder.add("compoundvmod.research.note.fragment.1", "Subject 14 survived the first dose. Subjects 1 to 13 did not.");
		builder.add("compoundvmod.research.note.fragment.2", "Infants take Compound V best. Adults tend to burst.");
		builder.add("compoundvmod.research.note.fragment.3", "Temp V wears off, but each dose leaves the cells more unstable.");
		builder.add("compoundvmod.research.note.fragment.4", "Zinc alloys dampen expressed powers. Keep cuffs near the labs.");
		builder.add("compoundvmod.research.note.fragment.5", "Enriched uranium shuts powers down completely. Handle with care.");
		builder.add("compoundvmod.research.note.fragment.6", "Some animals reacted to V in the water supply. Do not report this.");
		builder.add("compoundvmod.research.note.fragment.7", "Pure V does not grant powers. It chooses them.");
		builder.add("compoundvmod.research.note.fragment.8", "Marketing wants the word 'superhero' in every report. Comply.");

		// Exposure to The Thing
		builder.add("compoundvmod.exposure.uneasy", "You feel uneasy.");
		// Three rising warning levels, then a message for when the dread lifts.
		builder.add("compoundvmod.exposure.watched", "Something is watching you.");
		builder.add("compoundvmod.exposure.terror", "It is close. Do not stay alone.");
		builder.add("compoundvmod.exposure.purged", "The dread lifts. It is dead.");
		// The locker lines refer to hiding places, and both messages carry no slot.
		builder.add("compoundvmod.the_thing.knows_locker", "It knows where you hide.");
		builder.add("compoundvmod.the_thing.learned_locker", "It will remember this hiding place.");

		// Suppression
		builder.add("compoundvmod.suppression.applied", "Your powers have been suppressed.");
		// Applied, blocked and faded cover the start, use attempts and end of suppression.
		builder.add("compoundvmod.suppression.blocked", "Your powers are suppressed.");
		builder.add("compoundvmod.suppression.faded", "Your powers return.");
		// The uranium line names tier 4 in its key; only that tier has text here.
		builder.add("compoundvmod.uranium_field.tier4", "Enriched uranium nearby. Your powers are shut down.");
	}

	/**
	 * Fills the power level HUD, skill tree screen, branch labels, karma requirement texts and
	 * karma rank names.
	 */
	private static void addProgression(TranslationBuilder builder) {
		// Power level HUD and level-ups
		builder.add("compoundvmod.progression.hud.title", "%1$s  Lv %2$s/%3$s");
		// Two slots for current and needed XP: given 150 and 400 it reads "XP 150/400". The skill
		// tree XP line below has the same form.
		builder.add("compoundvmod.progression.hud.xp", "XP %1$s/%2$s");
		builder.add("compoundvmod.progression.hud.max", "MAX LEVEL");
		builder.add("compoundvmod.progression.level_up", "%1$s reached level %2$s!");

		// Skill tree screen
		builder.add("compoundvmod.skill_tree.title", "Skill Tree");
		builder.add("compoundvmod.skill_tree.header", "SKILL TREE");
		// Given 4 and 20 this reads "Level 4/20", the screen's version of the HUD level text.
		builder.add("compoundvmod.skill_tree.level", "Level %1$s/%2$s");
		builder.add("compoundvmod.skill_tree.xp", "XP %1$s/%2$s");
		builder.add("compoundvmod.skill_tree.shards", "Shards: %s");
		// The karma value slot takes one argument, so the rank or number shown depends on what the
		// caller supplies.
		builder.add("compoundvmod.skill_tree.karma_value", "Karma: %s");
		builder.add("compoundvmod.skill_tree.panel_title", "SELECTED SKILL");
		builder.add("compoundvmod.skill_tree.cost", "Cost: %s shards");
		builder.add("compoundvmod.skill_tree.requires_level", "Requires level %s");
		// Pairs with the karma.* requirement texts below, which are written to fill this slot, for
		// example "Requires karma: Protector or higher".
		builder.add("compoundvmod.skill_tree.requires_karma", "Requires karma: %s");
		builder.add("compoundvmod.skill_tree.status", "Status: %s");
		builder.add("compoundvmod.skill_tree.status.unlocked", "Unlocked");
		builder.add("compoundvmod.skill_tree.status.available", "Available");
		// Each status.* reason has a matching locked.* message further down: absorption, level,
		// parent, karma and shards appear in both sets.
		builder.add("compoundvmod.skill_tree.status.absorption", "Absorb the source first");
		builder.add("compoundvmod.skill_tree.status.level", "Level too low");
		builder.add("compoundvmod.skill_tree.status.parent", "Unlock a linked skill first");
		builder.add("compoundvmod.skill_tree.status.karma", "Wrong karma");
		builder.add("compoundvmod.skill_tree.status.shards", "Not enough shards");
		builder.add("compoundvmod.skill_tree.status.locked", "Locked");
		builder.add("compoundvmod.skill_tree.unlock", "Unlock");
		builder.add("compoundvmod.skill_tree.unlocked", "Unlocked");
		builder.add("compoundvmod.skill_tree.locked", "Locked");
		builder.add("compoundvmod.skill_tree.absorb_to_unlock", "Absorb to Unlock");
		builder.add("compoundvmod.skill_tree.footer", "Click a skill to select it. Esc to close.");
		// The zoom slot takes whatever value the screen passes; the hint itself names drag and
		// scroll as the controls.
		builder.add("compoundvmod.skill_tree.navigation_hint", "Drag to pan, scroll to zoom (%s)");
		builder.add("compoundvmod.skill_tree.no_power", "You have no power with a skill tree.");
		builder.add("compoundvmod.skill_tree.unlocked_node", "Skill unlocked: %s");
		builder.add("compoundvmod.skill_tree.ability_locked", "Not unlocked yet: %s");
		// The locked.* messages are the fuller sentences behind the short status.* labels above;
		// adding a new lock reason means writing both.
		builder.add("compoundvmod.skill_tree.locked.absorption", "Absorb that power source first.");
		builder.add("compoundvmod.skill_tree.locked.level", "You need power level %s.");
		builder.add("compoundvmod.skill_tree.locked.parent", "Unlock a linked skill first.");
		builder.add("compoundvmod.skill_tree.locked.karma", "Your karma does not allow this: %s");
		builder.add("compoundvmod.skill_tree.locked.shards", "Not enough skill shards.");
		builder.add("compoundvmod.skill_tree.mastery_shard", "+%s skill shard (mastery)");
		// Two slots: given 1 and "elite kill" this reads "+1 skill shard: elite kill". The reason
		// texts below fill %2$s.
		builder.add("compoundvmod.skill_tree.shard_gain.reason", "+%1$s skill shard: %2$s");
		builder.add("compoundvmod.skill_tree.shard_reason.elite", "elite kill");
		// This reason has its own slot for the kill count: given 20 it reads "20 hostile kills",
		// which then fills %2$s above.
		builder.add("compoundvmod.skill_tree.shard_reason.hunt", "%s hostile kills");

		// Branch labels
		builder.add("compoundvmod.skill_tree.branch.good", "HERO");
		// Branch labels are written in capitals on purpose, so the text appears as typed.
		builder.add("compoundvmod.skill_tree.branch.evil", "INFAMOUS");
		builder.add("compoundvmod.skill_tree.branch.video", "VIDEO");
		builder.add("compoundvmod.skill_tree.branch.video_good", "VIDEO: HERO");
		builder.add("compoundvmod.skill_tree.branch.video_evil", "VIDEO: INFAMOUS");
		// The neon branches each have a label, from energy through missiles; ten of them follow
		// the neon heading.
		builder.add("compoundvmod.skill_tree.branch.neon", "NEON");
		builder.add("compoundvmod.skill_tree.branch.neon_energy", "ENERGY");
		builder.add("compoundvmod.skill_tree.branch.neon_traversal", "TRAVERSAL");
		builder.add("compoundvmod.skill_tree.branch.neon_beam", "BEAM");
		builder.add("compoundvmod.skill_tree.branch.neon_heavy", "HEAVY SHOT");
		builder.add("compoundvmod.skill_tree.branch.neon_focus", "FOCUS");
		builder.add("compoundvmod.skill_tree.branch.neon_stasis", "STASIS");
		builder.add("compoundvmod.skill_tree.branch.neon_melee", "MELEE");
		builder.add("compoundvmod.skill_tree.branch.neon_ultimate", "ULTIMATE");
		builder.add("compoundvmod.skill_tree.branch.neon_karma", "KARMA");
		builder.add("compoundvmod.skill_tree.branch.neon_missiles", "MISSILES");
		// Two storm branch labels sit at the end and belong to the Stormfront tree.
		builder.add("compoundvmod.skill_tree.branch.storm_conduction", "CONDUCTION");
		builder.add("compoundvmod.skill_tree.branch.storm_velocity", "VELOCITY");

		// Karma requirements
		builder.add("compoundvmod.skill_tree.karma.any", "Any karma");
		// Each hero requirement names a rank from the list below: hero is Protector, hero_2
		// Guardian, up to hero_5 True Hero. Renaming a rank means changing both.
		builder.add("compoundvmod.skill_tree.karma.hero", "Protector or higher");
		builder.add("compoundvmod.skill_tree.karma.hero_2", "Guardian or higher");
		builder.add("compoundvmod.skill_tree.karma.hero_3", "Champion or higher");
		builder.add("compoundvmod.skill_tree.karma.hero_4", "Paragon or higher");
		builder.add("compoundvmod.skill_tree.karma.hero_5", "True Hero");
		// Infamous requirements mirror the hero ones downward: Thug, Criminal, Bio-Warning, Most
		// Wanted, then Infamous alone.
		builder.add("compoundvmod.skill_tree.karma.infamous", "Thug or lower");
		builder.add("compoundvmod.skill_tree.karma.infamous_2", "Criminal or lower");
		builder.add("compoundvmod.skill_tree.karma.infamous_3", "Bio-Warning or lower");
		builder.add("compoundvmod.skill_tree.karma.infamous_4", "Most Wanted or lower");
		// The two top tiers read just "Infamous" and "True Hero" with no "or higher" or "or
		// lower", since nothing lies beyond them.
		builder.add("compoundvmod.skill_tree.karma.infamous_5", "Infamous");

		// Karma ranks
		builder.add("compoundvmod.conduit.rank.infamous", "Infamous");
		// Eleven ranks in order from infamous to true_hero, with drifter in the middle; the keys
		// sit under compoundvmod.conduit.rank.
		builder.add("compoundvmod.conduit.rank.most_wanted", "Most Wanted");
		builder.add("compoundvmod.conduit.rank.bio_warning", "Bio-Warning");
		builder.add("compoundvmod.conduit.rank.criminal", "Criminal");
		builder.add("compoundvmod.conduit.rank.thug", "Thug");
		builder.add("compoundvmod.conduit.rank.drifter", "Drifter");
		builder.add("compoundvmod.conduit.rank.protector", "Protector");
		builder.add("compoundvmod.conduit.rank.guardian", "Guardian");
		builder.add("compoundvmod.conduit.rank.champion", "Champion");
		builder.add("compoundvmod.conduit.rank.paragon", "Paragon");
		builder.add("compoundvmod.conduit.rank.true_hero", "True Hero");
		// The up, down and neutral messages each take one %s slot for the rank name, filled from
		// the rank names above.
		builder.add("compoundvmod.conduit.rank.up", "Karma rank up: %s");
		builder.add("compoundvmod.conduit.rank.down", "Karma rank down: %s");
		builder.add("compoundvmod.conduit.rank.neutral", "Karma rank: %s");
		// The card texts are capitalised headline versions, without a slot.
		builder.add("compoundvmod.conduit.rank.card.up", "RANK UP");
		builder.add("compoundvmod.conduit.rank.card.down", "RANK DOWN");
	}

	/**
	 * Fills advancement titles and descriptions, keyed
	 * advancements.compoundvmod.<group>.<name>.title and .description.
	 */
	private static void addAdvancements(TranslationBuilder builder) {
		// Compound V
		builder.add("advancements.compoundvmod.v.vought_certified.title", "Vought Certified");
		// Each advancement needs both a .title and a .description; every pair here is complete.
		builder.add("advancements.compoundvmod.v.vought_certified.description", "Unlock your first skill in a skill tree");
		builder.add("advancements.compoundvmod.v.the_seven.title", "The Seven");
		builder.add("advancements.compoundvmod.v.the_seven.description", "Have seven skills unlocked in one skill tree");

		// Blood Path
		builder.add("advancements.compoundvmod.blood_path.the_first_taste.title", "The First Taste");
		builder.add("advancements.compoundvmod.blood_path.the_first_taste.description", "Feed on a creature with a Blood Path bite");
		builder.add("advancements.compoundvmod.blood_path.you_were_chosen.title", "You Were Chosen");
		// The 75% is plain text, with no %% needed, since the string has no slots.
		builder.add("advancements.compoundvmod.blood_path.you_were_chosen.description", "Kill your marked prey with a bite while the hunt's pressure is at 75% or more");
		builder.add("advancements.compoundvmod.blood_path.i_become_the_swarm.title", "I Become the Swarm");
		// The distance is written as text; it does not come from code.
		builder.add("advancements.compoundvmod.blood_path.i_become_the_swarm.description", "Travel 400 blocks in a single Sanguine Swarm flight");
		builder.add("advancements.compoundvmod.blood_path.blood_moves_differently.title", "Blood Moves Differently");
		builder.add("advancements.compoundvmod.blood_path.blood_moves_differently.description", "Crash into a solid block at speed as the Sanguine Swarm");
		builder.add("advancements.compoundvmod.blood_path.more_than_enough.title", "More Than Enough");
		// The reserve amount of 40 is also written text; if the limit changes, this line has to
		// change too.
		builder.add("advancements.compoundvmod.blood_path.more_than_enough.description", "Have 40 blood stored in your overflow reserve");

		// Ink
		builder.add("advancements.compoundvmod.ink.the_old_mans_land.title", "The Old Man's Land");
		// Both ink advancements describe the Pocket from opposite sides: entering it yourself and
		// being dragged in.
		builder.add("advancements.compoundvmod.ink.the_old_mans_land.description", "Enter your own Pocket Dimension while in Ink Form");
		builder.add("advancements.compoundvmod.ink.where_am_i.title", "Where Am I?");
		builder.add("advancements.compoundvmod.ink.where_am_i.description", "Get dragged into the Pocket Dimension");

		// Speedster
		builder.add("advancements.compoundvmod.speedster.i_cant_stop.title", "I Can't Stop");
		// A single speedster advancement, kept in its own group.
		builder.add("advancements.compoundvmod.speedster.i_cant_stop.description", "Kill a mob by running through it");
	}

	/**
	 * Fills skill titles and descriptions, keyed compoundvmod.skill.<power>.<node>.title and
	 * .desc.
	 */
	private static void addSkillTrees(TranslationBuilder builder) {
		// Speedster
		builder.add("compoundvmod.skill.speedster.core.title", "Speed Force");
		// Most trees give each node a title and a .desc; the trees with only titles are listed
		// without descriptions here.
		builder.add("compoundvmod.skill.speedster.core.desc", "Hold Power to run at superhuman speed.");
		builder.add("compoundvmod.skill.speedster.top_speed.title", "Top Speed");
		builder.add("compoundvmod.skill.speedster.top_speed.desc", "Raises your top boost speed.");
		builder.add("compoundvmod.skill.speedster.quick_start.title", "Quick Start");
		builder.add("compoundvmod.skill.speedster.quick_start.desc", "Reach full speed much sooner.");
		builder.add("compoundvmod.skill.speedster.aerodynamic.title", "Aerodynamic");
		builder.add("compoundvmod.skill.speedster.aerodynamic.desc", "Boosting drains less stamina.");
		builder.add("compoundvmod.skill.speedster.water_strider.title", "Water Strider");
		builder.add("compoundvmod.skill.speedster.water_strider.desc", "Run across water with more lift and push.");
		builder.add("compoundvmod.skill.speedster.sonic_master.title", "Sonic Master");
		builder.add("compoundvmod.skill.speedster.sonic_master.desc", "Even faster and cheaper boosts.");

		// Regeneration
		builder.add("compoundvmod.skill.regen.core.title", "Healing Factor");
		builder.add("compoundvmod.skill.regen.core.desc", "Your body heals itself. Hold Power and Use to seal wounds.");
		builder.add("compoundvmod.skill.regen.rapid_mend.title", "Rapid Mend");
		builder.add("compoundvmod.skill.regen.rapid_mend.desc", "Active healing works much faster.");
		builder.add("compoundvmod.skill.regen.vitality.title", "Vitality");
		// The 80% and 50% thresholds are fixed text in this line and are not tied to any value.
		builder.add("compoundvmod.skill.regen.vitality.desc", "Passive healing works up to 80% health instead of 50%.");
		builder.add("compoundvmod.skill.regen.wound_mastery.title", "Wound Mastery");
		builder.add("compoundvmod.skill.regen.wound_mastery.desc", "Wound Seal heals more and recharges twice as fast.");
		builder.add("compoundvmod.skill.regen.second_wind.title", "Second Wind");
		builder.add("compoundvmod.skill.regen.second_wind.desc", "Survive one fatal hit.");
		builder.add("compoundvmod.skill.regen.immortal_flesh.title", "Immortal Flesh");
		builder.add("compoundvmod.skill.regen.immortal_flesh.desc", "The peak of regeneration. Includes Wound Mastery.");

		// Telekinesis
		builder.add("compoundvmod.skill.telekinesis.psionic_core.title", "Psionic Core");
		// Telekinesis lists eight titles and no .desc keys; the same holds for telepath,
		// radioactive, homelander, teleportation, termite, flight and bone control, each with
		// eight.
		builder.add("compoundvmod.skill.telekinesis.fine_grip.title", "Fine Grip");
		builder.add("compoundvmod.skill.telekinesis.vector_step.title", "Vector Step");
		builder.add("compoundvmod.skill.telekinesis.crush_pressure.title", "Crush Pressure");
		builder.add("compoundvmod.skill.telekinesis.mental_sustain.title", "Mental Sustain");
		builder.add("compoundvmod.skill.telekinesis.mass_throw.title", "Mass Throw");
		builder.add("compoundvmod.skill.telekinesis.psionic_overcharge.title", "Psionic Overcharge");
		builder.add("compoundvmod.skill.telekinesis.gravity_mastery.title", "Gravity Mastery");

		// Telepath
		builder.add("compoundvmod.skill.telepath.mind_core.title", "Mind Core");
		builder.add("compoundvmod.skill.telepath.scan_focus.title", "Scan Focus");
		builder.add("compoundvmod.skill.telepath.puppet_grip.title", "Puppet Grip");
		builder.add("compoundvmod.skill.telepath.psychic_crush.title", "Psychic Crush");
		builder.add("compoundvmod.skill.telepath.mental_guard.title", "Mental Guard");
		builder.add("compoundvmod.skill.telepath.disband_command.title", "Disband Command");
		builder.add("compoundvmod.skill.telepath.mass_domination.title", "Mass Domination");
		builder.add("compoundvmod.skill.telepath.godolkin_mastery.title", "Godolkin Mastery");

		// Radioactive
		builder.add("compoundvmod.skill.radioactive.reactor_core.title", "Reactor Core");
		builder.add("compoundvmod.skill.radioactive.dose_control.title", "Dose Control");
		builder.add("compoundvmod.skill.radioactive.hazmat_stride.title", "Hazmat Stride");
		builder.add("compoundvmod.skill.radioactive.gamma_beam.title", "Gamma Beam");
		builder.add("compoundvmod.skill.radioactive.rad_shield.title", "Rad Shield");
		builder.add("compoundvmod.skill.radioactive.meltdown_pulse.title", "Meltdown Pulse");
		builder.add("compoundvmod.skill.radioactive.critical_mass.title", "Critical Mass");
		builder.add("compoundvmod.skill.radioactive.reactor_mastery.title", "Reactor Mastery");

		// Stormfront
		builder.add("compoundvmod.skill.stormfront.white_tempest.title", "White Tempest");
		// Stormfront has twelve nodes, each with a title and description.
		builder.add("compoundvmod.skill.stormfront.white_tempest.desc", "The storm core. Lightning answers your call.");
		builder.add("compoundvmod.skill.stormfront.arc_weaver.title", "Arc Weaver");
		builder.add("compoundvmod.skill.stormfront.arc_weaver.desc", "Your chain lightning jumps to one more target.");
		builder.add("compoundvmod.skill.stormfront.sky_current.title", "Sky Current");
		builder.add("compoundvmod.skill.stormfront.sky_current.desc", "Faster, steadier storm flight.");
		builder.add("compoundvmod.skill.stormfront.grounding_field.title", "Grounding Field");
		builder.add("compoundvmod.skill.stormfront.grounding_field.desc", "Lightspeed flight charges you faster.");
		builder.add("compoundvmod.skill.stormfront.chain_reactor.title", "Chain Reactor");
		builder.add("compoundvmod.skill.stormfront.chain_reactor.desc", "Your lightning hits harder.");
		builder.add("compoundvmod.skill.stormfront.flash_step.title", "Flash Step");
		builder.add("compoundvmod.skill.stormfront.flash_step.desc", "Lightspeed carries you even faster.");
		builder.add("compoundvmod.skill.stormfront.static_skin.title", "Static Skin");
		builder.add("compoundvmod.skill.stormfront.static_skin.desc", "Your cooldowns recover sooner.");
		builder.add("compoundvmod.skill.stormfront.whiteout.title", "Whiteout");
		builder.add("compoundvmod.skill.stormfront.whiteout.desc", "Chains reach one more target and Electrified lasts longer.");
		builder.add("compoundvmod.skill.stormfront.skybreaker.title", "Skybreaker");
		builder.add("compoundvmod.skill.stormfront.skybreaker.desc", "Strengthens Storm Call.");
		builder.add("compoundvmod.skill.stormfront.storm_crown.title", "Storm Crown");
		builder.add("compoundvmod.skill.stormfront.storm_crown.desc", "Store one more charge of storm power.");
		builder.add("compoundvmod.skill.stormfront.overcharge_capacitor.title", "Overcharge Capacitor");
		builder.add("compoundvmod.skill.stormfront.overcharge_capacitor.desc", "Push your storm past its normal limits.");
		builder.add("compoundvmod.skill.stormfront.tempest_sovereign.title", "Tempest Sovereign");
		builder.add("compoundvmod.skill.stormfront.tempest_sovereign.desc", "Mastery of the storm: more damage, shorter cooldowns.");

		// Homelander
		builder.add("compoundvmod.skill.homelander.apex_core.title", "Apex Core");
		builder.add("compoundvmod.skill.homelander.xray_focus.title", "X-Ray Focus");
		builder.add("compoundvmod.skill.homelander.dominant_flight.title", "Dominant Flight");
		builder.add("compoundvmod.skill.homelander.heat_domination.title", "Heat Domination");
		builder.add("compoundvmod.skill.homelander.invulnerable_frame.title", "Invulnerable Frame");
		builder.add("compoundvmod.skill.homelander.brutal_grab.title", "Brutal Grab");
		builder.add("compoundvmod.skill.homelander.tyrant_overcharge.title", "Tyrant Overcharge");
		builder.add("compoundvmod.skill.homelander.apex_predator.title", "Apex Predator");

		// Immortal
		builder.add("compoundvmod.skill.immortal.undying_core.title", "Undying Core");
		builder.add("compoundvmod.skill.immortal.undying_core.desc", "Your body refuses to stay broken.");
		builder.add("compoundvmod.skill.immortal.pain_suppression.title", "Pain Suppression");
		builder.add("compoundvmod.skill.immortal.pain_suppression.desc", "Shrug off part of every hit.");
		builder.add("compoundvmod.skill.immortal.iron_clot.title", "Iron Clot");
		builder.add("compoundvmod.skill.immortal.iron_clot.desc", "Poison, wither and hunger are purged from you.");
		builder.add("compoundvmod.skill.immortal.ashen_skin.title", "Ashen Skin");
		builder.add("compoundvmod.skill.immortal.ashen_skin.desc", "Flames die out on your skin at once.");
		// Immortal's death_refusal, second_wind and relentless descriptions all refer to refusing
		// death, so wording changes should be made across all three.
		builder.add("compoundvmod.skill.immortal.death_refusal.title", "Death Refusal");
		builder.add("compoundvmod.skill.immortal.death_refusal.desc", "Refuse one death, then wait for it to recharge.");
		builder.add("compoundvmod.skill.immortal.second_wind.title", "Second Wind");
		builder.add("compoundvmod.skill.immortal.second_wind.desc", "A refused death leaves you with regeneration, resistance and speed.");
		builder.add("compoundvmod.skill.immortal.relentless.title", "Relentless");
		builder.add("compoundvmod.skill.immortal.relentless.desc", "Death Refusal recharges twice as fast.");
		builder.add("compoundvmod.skill.immortal.knitting_flesh.title", "Knitting Flesh");
		builder.add("compoundvmod.skill.immortal.knitting_flesh.desc", "Your flesh regenerates twice as fast.");
		builder.add("compoundvmod.skill.immortal.grudge.title", "Grudge");
		builder.add("compoundvmod.skill.immortal.grudge.desc", "After taking a hit, strike back harder for a moment.");
		builder.add("compoundvmod.skill.immortal.true_immortal.title", "True Immortal");
		builder.add("compoundvmod.skill.immortal.true_immortal.desc", "Every death is refused, with no cooldown.");

		// Teleportation
		builder.add("compoundvmod.skill.hughie_teleport.blink_core.title", "Blink Core");
		// The teleportation skill keys use the hughie_teleport id, the same as the effect, not the
		// teleportation id used by the guide cards.
		builder.add("compoundvmod.skill.hughie_teleport.safe_blink.title", "Safe Blink");
		builder.add("compoundvmod.skill.hughie_teleport.reflex_dodge.title", "Reflex Dodge");
		builder.add("compoundvmod.skill.hughie_teleport.telefrag_pressure.title", "Telefrag Pressure");
		builder.add("compoundvmod.skill.hughie_teleport.phase_recovery.title", "Phase Recovery");
		builder.add("compoundvmod.skill.hughie_teleport.chain_blink.title", "Chain Blink");
		builder.add("compoundvmod.skill.hughie_teleport.naked_exit.title", "Naked Exit");
		builder.add("compoundvmod.skill.hughie_teleport.blink_mastery.title", "Blink Mastery");

		// Termite
		builder.add("compoundvmod.skill.termite.micro_core.title", "Micro Core");
		builder.add("compoundvmod.skill.termite.shrink_control.title", "Shrink Control");
		builder.add("compoundvmod.skill.termite.gap_runner.title", "Gap Runner");
		builder.add("compoundvmod.skill.termite.ankle_bite.title", "Ankle Bite");
		builder.add("compoundvmod.skill.termite.tiny_resilience.title", "Tiny Resilience");
		builder.add("compoundvmod.skill.termite.body_entry.title", "Body Entry");
		builder.add("compoundvmod.skill.termite.organ_rupture.title", "Organ Rupture");
		builder.add("compoundvmod.skill.termite.termite_apex.title", "Termite Apex");

		// Blood Control
		builder.add("compoundvmod.skill.blood_control.hematic_core.title", "Hematic Core");
		// Blood Control has nine nodes, each with a title and a .desc.
		builder.add("compoundvmod.skill.blood_control.hematic_core.desc", "Sense and grip the blood of living things.");
		builder.add("compoundvmod.skill.blood_control.rupture.title", "Rupture");
		builder.add("compoundvmod.skill.blood_control.rupture.desc", "Burst the blood of a marked target.");
		builder.add("compoundvmod.skill.blood_control.blood_spear.title", "Blood Spear");
		builder.add("compoundvmod.skill.blood_control.blood_spear.desc", "Hurl a spear of hardened blood.");
		builder.add("compoundvmod.skill.blood_control.head_pop.title", "Head Pop");
		builder.add("compoundvmod.skill.blood_control.head_pop.desc", "Crush the skull of a marked, weakened target.");
		builder.add("compoundvmod.skill.blood_control.blood_web.title", "Blood Web");
		builder.add("compoundvmod.skill.blood_control.blood_web.desc", "Lash every pulse in range together.");
		builder.add("compoundvmod.skill.blood_control.blood_sense.title", "Blood Sense");
		builder.add("compoundvmod.skill.blood_control.blood_sense.desc", "Sense every heartbeat around you.");
		builder.add("compoundvmod.skill.blood_control.blood_storage.title", "Blood Storage");
		builder.add("compoundvmod.skill.blood_control.blood_storage.desc", "Store more blood for your abilities.");
		builder.add("compoundvmod.skill.blood_control.crimson_overload.title", "Crimson Overload");
		builder.add("compoundvmod.skill.blood_control.crimson_overload.desc", "Unleash a full store of blood in one blast.");
		builder.add("compoundvmod.skill.blood_control.mass_rupture.title", "Mass Rupture");
		builder.add("compoundvmod.skill.blood_control.mass_rupture.desc", "Rupture every linked target at once.");

		// Heat Vision
		builder.add("compoundvmod.skill.heat_vision.thermal_core.title", "Thermal Core");
		builder.add("compoundvmod.skill.heat_vision.thermal_core.desc", "Fire beams of heat from your eyes.");
		// Beam levels 2 to 5 follow one pattern; level 6 comes last with its own wording.
		builder.add("compoundvmod.skill.heat_vision.beam_level_2.title", "Beam Level 2");
		builder.add("compoundvmod.skill.heat_vision.beam_level_2.desc", "Unlocks beam power level 2.");
		builder.add("compoundvmod.skill.heat_vision.beam_level_3.title", "Beam Level 3");
		builder.add("compoundvmod.skill.heat_vision.beam_level_3.desc", "Unlocks beam power level 3.");
		builder.add("compoundvmod.skill.heat_vision.beam_level_4.title", "Beam Level 4");
		builder.add("compoundvmod.skill.heat_vision.beam_level_4.desc", "Unlocks beam power level 4.");
		builder.add("compoundvmod.skill.heat_vision.beam_level_5.title", "Beam Level 5");
		builder.add("compoundvmod.skill.heat_vision.beam_level_5.desc", "Unlocks beam power level 5.");
		builder.add("compoundvmod.skill.heat_vision.heat_economy.title", "Heat Economy");
		builder.add("compoundvmod.skill.heat_vision.heat_economy.desc", "Your beam builds up heat more slowly.");
		builder.add("compoundvmod.skill.heat_vision.entity_ignition.title", "Entity Ignition");
		builder.add("compoundvmod.skill.heat_vision.entity_ignition.desc", "Your beam sets creatures on fire.");
		builder.add("compoundvmod.skill.heat_vision.block_ignition.title", "Block Ignition");
		builder.add("compoundvmod.skill.heat_vision.block_ignition.desc", "Your beam sets blocks on fire.");
		builder.add("compoundvmod.skill.heat_vision.clash_control.title", "Clash Control");
		builder.add("compoundvmod.skill.heat_vision.clash_control.desc", "Hold your own better in beam clashes.");
		// Level 6 is listed apart from levels 2 to 5, after the other heat vision nodes.
		builder.add("compoundvmod.skill.heat_vision.beam_level_6.title", "Beam Level 6");
		builder.add("compoundvmod.skill.heat_vision.beam_level_6.desc", "Unlocks the full-power beam, level 6.");

		// Water Life
		builder.add("compoundvmod.skill.water_life.ocean_core.title", "Ocean Core");
		// Water Life has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.water_life.ocean_core.desc", "Speak with sea life and move freely in water.");
		builder.add("compoundvmod.skill.water_life.tidal_dash.title", "Tidal Dash");
		builder.add("compoundvmod.skill.water_life.tidal_dash.desc", "Dash through the water.");
		builder.add("compoundvmod.skill.water_life.riptide.title", "Riptide");
		builder.add("compoundvmod.skill.water_life.riptide.desc", "Tidal Dash recharges faster and hits harder.");
		builder.add("compoundvmod.skill.water_life.pressure_burst.title", "Pressure Burst");
		builder.add("compoundvmod.skill.water_life.pressure_burst.desc", "Blast nearby enemies with water pressure.");
		builder.add("compoundvmod.skill.water_life.abyssal_crush.title", "Abyssal Crush");
		builder.add("compoundvmod.skill.water_life.abyssal_crush.desc", "Pressure Burst crushes harder.");
		builder.add("compoundvmod.skill.water_life.abyss_pull.title", "Abyss Pull");
		builder.add("compoundvmod.skill.water_life.abyss_pull.desc", "Drag a target toward you through the water.");
		builder.add("compoundvmod.skill.water_life.maelstrom.title", "Maelstrom");
		builder.add("compoundvmod.skill.water_life.maelstrom.desc", "Abyss Pull becomes a whirlpool.");
		builder.add("compoundvmod.skill.water_life.siren_accord.title", "Siren Accord");
		builder.add("compoundvmod.skill.water_life.siren_accord.desc", "Deal more bonus damage to ocean hostiles.");
		builder.add("compoundvmod.skill.water_life.tide_caller.title", "Tide Caller");
		builder.add("compoundvmod.skill.water_life.tide_caller.desc", "Call sea life to fight beside you.");
		builder.add("compoundvmod.skill.water_life.ocean_avatar.title", "Ocean Avatar");
		builder.add("compoundvmod.skill.water_life.ocean_avatar.desc", "Become one with the sea.");

		// Flight
		builder.add("compoundvmod.skill.flight.flight_core.title", "Flight Core");
		// Flight is another eight-title tree with no .desc keys.
		builder.add("compoundvmod.skill.flight.stable_hover.title", "Stable Hover");
		builder.add("compoundvmod.skill.flight.dash_launch.title", "Dash Launch");
		builder.add("compoundvmod.skill.flight.impact_landing.title", "Impact Landing");
		builder.add("compoundvmod.skill.flight.air_brake.title", "Air Brake");
		builder.add("compoundvmod.skill.flight.sky_combat.title", "Sky Combat");
		builder.add("compoundvmod.skill.flight.supersonic_drift.title", "Supersonic Drift");
		builder.add("compoundvmod.skill.flight.sky_mastery.title", "Sky Mastery");

		// Ink
		builder.add("compoundvmod.skill.ink.ink_form.title", "Ink Form");
		// Ink's nodes all have descriptions; ink_form names double-tapping Power in its fixed
		// text.
		builder.add("compoundvmod.skill.ink.ink_form.desc", "Double-tap Power to melt into living ink.");
		builder.add("compoundvmod.skill.ink.form_mastery.title", "Form Mastery");
		builder.add("compoundvmod.skill.ink.form_mastery.desc", "Stay in Ink Form longer.");
		builder.add("compoundvmod.skill.ink.ink_drag.title", "Ink Drag");
		builder.add("compoundvmod.skill.ink.ink_drag.desc", "Drag a target down into the ink.");
		builder.add("compoundvmod.skill.ink.void_grip.title", "Void Grip");
		builder.add("compoundvmod.skill.ink.void_grip.desc", "Your ink reaches farther and pulls faster.");
		builder.add("compoundvmod.skill.ink.blackout.title", "Blackout");
		builder.add("compoundvmod.skill.ink.blackout.desc", "Your ink reaches farther and recovers sooner.");
		builder.add("compoundvmod.skill.ink.shadow_step.title", "Shadow Step");
		builder.add("compoundvmod.skill.ink.shadow_step.desc", "Move faster in Ink Form.");
		builder.add("compoundvmod.skill.ink.sink.title", "Sink");
		builder.add("compoundvmod.skill.ink.sink.desc", "Sink a target into the ink.");
		builder.add("compoundvmod.skill.ink.pocket_dimension.title", "Pocket Dimension");
		builder.add("compoundvmod.skill.ink.pocket_dimension.desc", "Trap sunk targets in your pocket dimension.");
		builder.add("compoundvmod.skill.ink.anchor_control.title", "Anchor Control");
		builder.add("compoundvmod.skill.ink.anchor_control.desc", "Set an Ink Anchor to return to.");
		builder.add("compoundvmod.skill.ink.anchor_range.title", "Anchor Range");
		builder.add("compoundvmod.skill.ink.anchor_range.desc", "Your Ink Anchor works from farther away.");
		builder.add("compoundvmod.skill.ink.pocket_stabilizer.title", "Pocket Stabilizer");
		builder.add("compoundvmod.skill.ink.pocket_stabilizer.desc", "The Pocket holds you and your prey longer.");
		builder.add("compoundvmod.skill.ink.deep_anchor.title", "Deep Anchor");
		builder.add("compoundvmod.skill.ink.deep_anchor.desc", "Your anchor lasts longer and holds firmer.");
		builder.add("compoundvmod.skill.ink.old_man_mastery.title", "Old Man Mastery");
		builder.add("compoundvmod.skill.ink.old_man_mastery.desc", "Full mastery of the ink.");

		// Graviton
		builder.add("compoundvmod.skill.graviton.mass_core.title", "Mass Core");
		// Graviton has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.graviton.mass_core.desc", "Gather mass and bend gravity around you.");
		builder.add("compoundvmod.skill.graviton.crushing_weight.title", "Crushing Weight");
		builder.add("compoundvmod.skill.graviton.crushing_weight.desc", "Deal extra damage to targets on the ground.");
		builder.add("compoundvmod.skill.graviton.event_horizon.title", "Event Horizon");
		builder.add("compoundvmod.skill.graviton.event_horizon.desc", "Your singularity pulls harder and wider.");
		builder.add("compoundvmod.skill.graviton.black_hole.title", "Black Hole");
		builder.add("compoundvmod.skill.graviton.black_hole.desc", "Your singularity collapses into a black hole.");
		builder.add("compoundvmod.skill.graviton.zero_g.title", "Zero-G");
		builder.add("compoundvmod.skill.graviton.zero_g.desc", "Create a field where gravity lets go.");
		builder.add("compoundvmod.skill.graviton.orbit.title", "Orbit");
		builder.add("compoundvmod.skill.graviton.orbit.desc", "Orbiting mass shields you with Resistance.");
		builder.add("compoundvmod.skill.graviton.light_foot.title", "Light Foot");
		builder.add("compoundvmod.skill.graviton.light_foot.desc", "Jump higher.");
		builder.add("compoundvmod.skill.graviton.mass_hunger.title", "Mass Hunger");
		builder.add("compoundvmod.skill.graviton.mass_hunger.desc", "Gain mass over time and from hits.");
		builder.add("compoundvmod.skill.graviton.dense_core.title", "Dense Core");
		// The 60 mass threshold is written text only.
		builder.add("compoundvmod.skill.graviton.dense_core.desc", "With 60 or more mass you gain Resistance.");
		builder.add("compoundvmod.skill.graviton.meteor.title", "Meteor");
		builder.add("compoundvmod.skill.graviton.meteor.desc", "Rise up, then crash down as a meteor.");

		// Phantom
		builder.add("compoundvmod.skill.phantom.shade_core.title", "Shade Core");
		// Phantom has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.phantom.shade_core.desc", "Draw power from the dark.");
		builder.add("compoundvmod.skill.phantom.assassinate.title", "Assassinate");
		builder.add("compoundvmod.skill.phantom.assassinate.desc", "Backstabs deal even more damage.");
		builder.add("compoundvmod.skill.phantom.umbral_snare.title", "Umbral Snare");
		builder.add("compoundvmod.skill.phantom.umbral_snare.desc", "Bind nearby enemies in shadow.");
		builder.add("compoundvmod.skill.phantom.strangling_dark.title", "Strangling Dark");
		builder.add("compoundvmod.skill.phantom.strangling_dark.desc", "Your snare chokes those it holds.");
		builder.add("compoundvmod.skill.phantom.nyctophobia.title", "Nyctophobia");
		builder.add("compoundvmod.skill.phantom.nyctophobia.desc", "Dread Pulse terrifies enemies for longer.");
		builder.add("compoundvmod.skill.phantom.twin_shade.title", "Twin Shade");
		builder.add("compoundvmod.skill.phantom.twin_shade.desc", "After a Shadow Step you turn briefly invisible and fast.");
		builder.add("compoundvmod.skill.phantom.dark_mending.title", "Dark Mending");
		builder.add("compoundvmod.skill.phantom.dark_mending.desc", "Slowly heal while in the dark.");
		builder.add("compoundvmod.skill.phantom.silent_step.title", "Silent Step");
		builder.add("compoundvmod.skill.phantom.silent_step.desc", "Move without a sound.");
		builder.add("compoundvmod.skill.phantom.umbral_reach.title", "Umbral Reach");
		builder.add("compoundvmod.skill.phantom.umbral_reach.desc", "Step and snare from farther away.");
		builder.add("compoundvmod.skill.phantom.eclipse.title", "Eclipse");
		builder.add("compoundvmod.skill.phantom.eclipse.desc", "Plunge the area around you into darkness.");

		// Bone Control
		builder.add("compoundvmod.skill.bone_control.marrow_core.title", "Marrow Core");
		// Bone Control is an eight-title tree with no .desc keys, like telekinesis.
		builder.add("compoundvmod.skill.bone_control.shatter_sense.title", "Shatter Sense");
		builder.add("compoundvmod.skill.bone_control.fracture_step.title", "Fracture Step");
		builder.add("compoundvmod.skill.bone_control.bone_spear.title", "Bone Spear");
		builder.add("compoundvmod.skill.bone_control.bone_armor.title", "Bone Armor");
		builder.add("compoundvmod.skill.bone_control.rib_cage.title", "Rib Cage");
		builder.add("compoundvmod.skill.bone_control.counter_fracture.title", "Counter Fracture");
		builder.add("compoundvmod.skill.bone_control.ossuary_mastery.title", "Ossuary Mastery");

		// Starlight
		builder.add("compoundvmod.skill.starlight.light_core.title", "Light Core");
		// Starlight has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.starlight.light_core.desc", "Absorb light and release it as energy.");
		builder.add("compoundvmod.skill.starlight.radiant_blast.title", "Radiant Blast");
		builder.add("compoundvmod.skill.starlight.radiant_blast.desc", "Your light blast hits harder.");
		builder.add("compoundvmod.skill.starlight.blinding_flash.title", "Blinding Flash");
		builder.add("compoundvmod.skill.starlight.blinding_flash.desc", "Blind everyone around you.");
		builder.add("compoundvmod.skill.starlight.overload_beam.title", "Overload Beam");
		builder.add("compoundvmod.skill.starlight.overload_beam.desc", "Release stored light as a beam.");
		builder.add("compoundvmod.skill.starlight.illuminate.title", "Illuminate");
		builder.add("compoundvmod.skill.starlight.illuminate.desc", "Reveal hidden creatures nearby.");
		builder.add("compoundvmod.skill.starlight.light_bomb.title", "Light Bomb");
		builder.add("compoundvmod.skill.starlight.light_bomb.desc", "Detonate a nearby light source.");
		builder.add("compoundvmod.skill.starlight.photon_charge.title", "Photon Charge");
		builder.add("compoundvmod.skill.starlight.photon_charge.desc", "Absorb light much faster.");
		builder.add("compoundvmod.skill.starlight.radiant_flight.title", "Radiant Flight");
		builder.add("compoundvmod.skill.starlight.radiant_flight.desc", "Fly on stored light.");
		builder.add("compoundvmod.skill.starlight.aerial_grace.title", "Aerial Grace");
		builder.add("compoundvmod.skill.starlight.aerial_grace.desc", "Air dodges cost half as much light.");
		builder.add("compoundvmod.skill.starlight.starfall.title", "Starfall");
		builder.add("compoundvmod.skill.starlight.starfall.desc", "Land from flight in a burst of light.");

		// Cryo
		builder.add("compoundvmod.skill.cryo.frost_core.title", "Frost Core");
		// Cryo has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.cryo.frost_core.desc", "Freeze the air around you.");
		builder.add("compoundvmod.skill.cryo.shatter.title", "Shatter");
		builder.add("compoundvmod.skill.cryo.shatter.desc", "Hits on chilled targets deal bonus damage.");
		builder.add("compoundvmod.skill.cryo.glacial_spikes.title", "Glacial Spikes");
		builder.add("compoundvmod.skill.cryo.glacial_spikes.desc", "Raise a line of ice spikes.");
		builder.add("compoundvmod.skill.cryo.deep_freeze.title", "Deep Freeze");
		builder.add("compoundvmod.skill.cryo.deep_freeze.desc", "Your frost slows targets for longer.");
		builder.add("compoundvmod.skill.cryo.ice_armor.title", "Ice Armor");
		builder.add("compoundvmod.skill.cryo.ice_armor.desc", "Coat yourself in protective ice.");
		builder.add("compoundvmod.skill.cryo.frost_thorns.title", "Frost Thorns");
		builder.add("compoundvmod.skill.cryo.frost_thorns.desc", "Attackers are chilled while you wear Ice Armor.");
		builder.add("compoundvmod.skill.cryo.winter_stride.title", "Winter Stride");
		builder.add("compoundvmod.skill.cryo.winter_stride.desc", "Move faster on ice and snow.");
		builder.add("compoundvmod.skill.cryo.ice_path.title", "Ice Path");
		builder.add("compoundvmod.skill.cryo.ice_path.desc", "Water freezes under your feet.");
		builder.add("compoundvmod.skill.cryo.cold_blood.title", "Cold Blood");
		builder.add("compoundvmod.skill.cryo.cold_blood.desc", "Heal slowly while on ice or snow.");
		builder.add("compoundvmod.skill.cryo.absolute_zero.title", "Absolute Zero");
		builder.add("compoundvmod.skill.cryo.absolute_zero.desc", "Freeze everything around you solid.");

		// Chronos
		builder.add("compoundvmod.skill.chronos.time_sense.title", "Time Sense");
		// Chronos has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.chronos.time_sense.desc", "Feel the flow of time around you.");
		builder.add("compoundvmod.skill.chronos.temporal_edge.title", "Temporal Edge");
		builder.add("compoundvmod.skill.chronos.temporal_edge.desc", "Deal bonus damage to targets frozen in your own time stop.");
		builder.add("compoundvmod.skill.chronos.dilated_field.title", "Dilated Field");
		builder.add("compoundvmod.skill.chronos.dilated_field.desc", "Your time stop reaches farther.");
		builder.add("compoundvmod.skill.chronos.paradox_crush.title", "Paradox Crush");
		builder.add("compoundvmod.skill.chronos.paradox_crush.desc", "Frozen targets take a burst of damage when time resumes.");
		builder.add("compoundvmod.skill.chronos.future_sight.title", "Future Sight");
		builder.add("compoundvmod.skill.chronos.future_sight.desc", "See attacks before they land and dodge them.");
		builder.add("compoundvmod.skill.chronos.perfect_dodge.title", "Perfect Dodge");
		builder.add("compoundvmod.skill.chronos.perfect_dodge.desc", "Future Sight dodges a hit completely.");
		builder.add("compoundvmod.skill.chronos.quickstep.title", "Quickstep");
		builder.add("compoundvmod.skill.chronos.quickstep.desc", "Temporal Rush carries you farther.");
		builder.add("compoundvmod.skill.chronos.rewind.title", "Rewind");
		builder.add("compoundvmod.skill.chronos.rewind.desc", "Snap back to where you were moments ago.");
		builder.add("compoundvmod.skill.chronos.second_chance.title", "Second Chance");
		builder.add("compoundvmod.skill.chronos.second_chance.desc", "Rewind also returns some lost health.");
		builder.add("compoundvmod.skill.chronos.time_lord.title", "Time Lord");
		builder.add("compoundvmod.skill.chronos.time_lord.desc", "Mastery of time: stronger stops and shorter cooldowns.");

		// Midas
		builder.add("compoundvmod.skill.midas.golden_touch.title", "Golden Touch");
		// Midas has ten nodes, each with a title and a description.
		builder.add("compoundvmod.skill.midas.golden_touch.desc", "Your hits can turn flesh to gold.");
		builder.add("compoundvmod.skill.midas.auric_plating.title", "Auric Plating");
		builder.add("compoundvmod.skill.midas.auric_plating.desc", "Golden skin softens incoming damage.");
		builder.add("compoundvmod.skill.midas.dense_form.title", "Dense Form");
		builder.add("compoundvmod.skill.midas.dense_form.desc", "Your golden weight slowly hardens you.");
		builder.add("compoundvmod.skill.midas.gold_rush.title", "Gold Rush");
		builder.add("compoundvmod.skill.midas.gold_rush.desc", "Gain speed while sprinting.");
		builder.add("compoundvmod.skill.midas.alchemical_heart.title", "Alchemical Heart");
		builder.add("compoundvmod.skill.midas.alchemical_heart.desc", "Slowly heal while hurt.");
		builder.add("compoundvmod.skill.midas.kings_ransom.title", "King's Ransom");
		builder.add("compoundvmod.skill.midas.kings_ransom.desc", "Gold you carry protects you.");
		builder.add("compoundvmod.skill.midas.midas_grip.title", "Midas Grip");
		builder.add("compoundvmod.skill.midas.midas_grip.desc", "Your touch hurts more and slows longer.");
		builder.add("compoundvmod.skill.midas.aurum_lock.title", "Aurum Lock");
		builder.add("compoundvmod.skill.midas.aurum_lock.desc", "Sneak-attack to lock a target in gold.");
		builder.add("compoundvmod.skill.midas.gilded_chain.title", "Gilded Chain");
		builder.add("compoundvmod.skill.midas.gilded_chain.desc", "Aurum Lock spreads to nearby targets.");
		builder.add("compoundvmod.skill.midas.golden_age.title", "Golden Age");
		builder.add("compoundvmod.skill.midas.golden_age.desc", "Stronger touch and richer gold drops.");

		// Resonance
		builder.add("compoundvmod.skill.resonance.echo_chamber.title", "Echo Chamber");
		// Resonance has eight nodes, each described.
		builder.add("compoundvmod.skill.resonance.echo_chamber.desc", "Sense creatures by the sounds they make.");
		builder.add("compoundvmod.skill.resonance.deep_listening.title", "Deep Listening");
		builder.add("compoundvmod.skill.resonance.deep_listening.desc", "Hear even creatures that stand still.");
		builder.add("compoundvmod.skill.resonance.recoil_step.title", "Recoil Step");
		builder.add("compoundvmod.skill.resonance.recoil_step.desc", "Sound blasts push you back while airborne.");
		builder.add("compoundvmod.skill.resonance.shattering_note.title", "Shattering Note");
		builder.add("compoundvmod.skill.resonance.shattering_note.desc", "Fire a cone of destructive sound.");
		builder.add("compoundvmod.skill.resonance.echo_recovery.title", "Echo Recovery");
		builder.add("compoundvmod.skill.resonance.echo_recovery.desc", "Regain echo faster.");
		builder.add("compoundvmod.skill.resonance.focused_cone.title", "Focused Cone");
		builder.add("compoundvmod.skill.resonance.focused_cone.desc", "Your sonic cone reaches farther.");
		builder.add("compoundvmod.skill.resonance.aftershock.title", "Aftershock");
		builder.add("compoundvmod.skill.resonance.aftershock.desc", "Release a vibration pulse around you.");
		builder.add("compoundvmod.skill.resonance.living_resonator.title", "Living Resonator");
		builder.add("compoundvmod.skill.resonance.living_resonator.desc", "Mastery of sound: stronger and cheaper abilities.");

		// Kinetic
		builder.add("compoundvmod.skill.kinetic.impact_reservoir.title", "Impact Reservoir");
		// Kinetic has eight nodes, each described.
		builder.add("compoundvmod.skill.kinetic.impact_reservoir.desc", "Store the force of hits you take and punch it back out.");
		builder.add("compoundvmod.skill.kinetic.braced_body.title", "Braced Body");
		builder.add("compoundvmod.skill.kinetic.braced_body.desc", "Gain more momentum from each hit.");
		builder.add("compoundvmod.skill.kinetic.spring_heel.title", "Spring Heel");
		builder.add("compoundvmod.skill.kinetic.spring_heel.desc", "Vault forward with stored momentum.");
		builder.add("compoundvmod.skill.kinetic.heavy_hand.title", "Heavy Hand");
		builder.add("compoundvmod.skill.kinetic.heavy_hand.desc", "Impact Punch hits harder.");
		builder.add("compoundvmod.skill.kinetic.holding_pattern.title", "Holding Pattern");
		builder.add("compoundvmod.skill.kinetic.holding_pattern.desc", "Stored momentum fades twice as slowly.");
		builder.add("compoundvmod.skill.kinetic.fault_line.title", "Fault Line");
		builder.add("compoundvmod.skill.kinetic.fault_line.desc", "Slam the ground in a shockwave.");
		builder.add("compoundvmod.skill.kinetic.return_force.title", "Return Force");
		builder.add("compoundvmod.skill.kinetic.return_force.desc", "Heavy hits give bonus momentum.");
		builder.add("compoundvmod.skill.kinetic.living_flywheel.title", "Living Flywheel");
		builder.add("compoundvmod.skill.kinetic.living_flywheel.desc", "Mastery of force: stronger releases.");

		// Weaver
		builder.add("compoundvmod.skill.weaver.silk_gland.title", "Silk Gland");
		// Weaver has eight nodes, each described.
		builder.add("compoundvmod.skill.weaver.silk_gland.desc", "Spin silk for tethers, grapples and cocoons.");
		builder.add("compoundvmod.skill.weaver.wall_crawler.title", "Wall Crawler");
		builder.add("compoundvmod.skill.weaver.wall_crawler.desc", "Climb walls and ceilings faster.");
		builder.add("compoundvmod.skill.weaver.water_resistant_thread.title", "Water-Resistant Thread");
		builder.add("compoundvmod.skill.weaver.water_resistant_thread.desc", "Your silk works when wet.");
		builder.add("compoundvmod.skill.weaver.barbed_tether.title", "Barbed Tether");
		builder.add("compoundvmod.skill.weaver.barbed_tether.desc", "Your tether cuts into its target.");
		builder.add("compoundvmod.skill.weaver.spinneret_recovery.title", "Spinneret Recovery");
		builder.add("compoundvmod.skill.weaver.spinneret_recovery.desc", "Regain silk faster.");
		builder.add("compoundvmod.skill.weaver.long_line.title", "Long Line");
		builder.add("compoundvmod.skill.weaver.long_line.desc", "Your lines reach farther.");
		builder.add("compoundvmod.skill.weaver.reinforced_cocoon.title", "Reinforced Cocoon");
		builder.add("compoundvmod.skill.weaver.reinforced_cocoon.desc", "Cocoons hold targets longer.");
		builder.add("compoundvmod.skill.weaver.apex_weaver.title", "Apex Weaver");
		builder.add("compoundvmod.skill.weaver.apex_weaver.desc", "Double silk gain and mastery of the web.");

		// Verdant
		builder.add("compoundvmod.skill.verdant.sapling_heart.title", "Sapling Heart");
		// Verdant has eight nodes, each described.
		builder.add("compoundvmod.skill.verdant.sapling_heart.desc", "Bind targets with roots.");
		builder.add("compoundvmod.skill.verdant.sun_drinker.title", "Sun Drinker");
		builder.add("compoundvmod.skill.verdant.sun_drinker.desc", "Gain sap faster in sunlight.");
		builder.add("compoundvmod.skill.verdant.river_roots.title", "River Roots");
		builder.add("compoundvmod.skill.verdant.river_roots.desc", "Gain sap faster in water.");
		builder.add("compoundvmod.skill.verdant.binding_vines.title", "Binding Vines");
		builder.add("compoundvmod.skill.verdant.binding_vines.desc", "Root Snare holds longer.");
		builder.add("compoundvmod.skill.verdant.nurturing_bloom.title", "Nurturing Bloom");
		builder.add("compoundvmod.skill.verdant.nurturing_bloom.desc", "Heal allies and grow crops around you.");
		builder.add("compoundvmod.skill.verdant.briar_circle.title", "Briar Circle");
		builder.add("compoundvmod.skill.verdant.briar_circle.desc", "Raise a thorny overgrowth around you.");
		builder.add("compoundvmod.skill.verdant.evergreen.title", "Evergreen");
		builder.add("compoundvmod.skill.verdant.evergreen.desc", "You no longer wither in the dark.");
		builder.add("compoundvmod.skill.verdant.worldroot.title", "Worldroot");
		builder.add("compoundvmod.skill.verdant.worldroot.desc", "Your roots reach farther.");

		// Volatile
		builder.add("compoundvmod.skill.volatile.living_sulfur.title", "Living Sulfur");
		// Volatile has eight nodes, each described.
		builder.add("compoundvmod.skill.volatile.living_sulfur.desc", "Your body is explosive sulfur. Holds more mass.");
		builder.add("compoundvmod.skill.volatile.molded_reach.title", "Molded Reach");
		builder.add("compoundvmod.skill.volatile.molded_reach.desc", "Sulfur spikes reach farther.");
		builder.add("compoundvmod.skill.volatile.geyser_motion.title", "Geyser Motion");
		builder.add("compoundvmod.skill.volatile.geyser_motion.desc", "Steer while a geyser launches you.");
		builder.add("compoundvmod.skill.volatile.jagged_body.title", "Jagged Body");
		builder.add("compoundvmod.skill.volatile.jagged_body.desc", "Attackers get spiked by your body.");
		builder.add("compoundvmod.skill.volatile.efficient_digestion.title", "Efficient Digestion");
		// The 50% figure is written text, not a value read from anywhere.
		builder.add("compoundvmod.skill.volatile.efficient_digestion.desc", "Gain 50% more mass from fuel.");
		builder.add("compoundvmod.skill.volatile.reactive_core.title", "Reactive Core");
		builder.add("compoundvmod.skill.volatile.reactive_core.desc", "Core Overload costs less.");
		builder.add("compoundvmod.skill.volatile.critical_mass.title", "Critical Mass");
		builder.add("compoundvmod.skill.volatile.critical_mass.desc", "Core Overload detonates harder.");
		builder.add("compoundvmod.skill.volatile.perfect_plasticity.title", "Perfect Plasticity");
		builder.add("compoundvmod.skill.volatile.perfect_plasticity.desc", "Mastery of your form. Holds the most mass.");

		// Splinter
		builder.add("compoundvmod.skill.splinter.divided_self.title", "Divided Self");
		// Splinter has eight nodes, each described.
		builder.add("compoundvmod.skill.splinter.divided_self.desc", "Split off a copy of your body.");
		builder.add("compoundvmod.skill.splinter.coordinated_assault.title", "Coordinated Assault");
		builder.add("compoundvmod.skill.splinter.coordinated_assault.desc", "Your clones hit harder.");
		builder.add("compoundvmod.skill.splinter.third_body.title", "Third Body");
		// The third, fourth and fifth body nodes each add one more body, so their descriptions
		// count upward.
		builder.add("compoundvmod.skill.splinter.third_body.desc", "Keep a third body at once.");
		builder.add("compoundvmod.skill.splinter.instinctive_transfer.title", "Instinctive Transfer");
		builder.add("compoundvmod.skill.splinter.instinctive_transfer.desc", "Jump to a clone when your body is about to die.");
		builder.add("compoundvmod.skill.splinter.fourth_body.title", "Fourth Body");
		builder.add("compoundvmod.skill.splinter.fourth_body.desc", "Keep a fourth body at once.");
		builder.add("compoundvmod.skill.splinter.tactical_scatter.title", "Tactical Scatter");
		builder.add("compoundvmod.skill.splinter.tactical_scatter.desc", "Scattered clones spread out wider.");
		builder.add("compoundvmod.skill.splinter.fifth_body.title", "Fifth Body");
		builder.add("compoundvmod.skill.splinter.fifth_body.desc", "Keep a fifth body at once.");
		builder.add("compoundvmod.skill.splinter.one_mind.title", "One Mind");
		builder.add("compoundvmod.skill.splinter.one_mind.desc", "Merge with clones from much farther away.");

		// Vessel
		builder.add("compoundvmod.skill.vessel.hollow_core.title", "Hollow Core");
		// Vessel has fifteen nodes, each with a title and a description.
		builder.add("compoundvmod.skill.vessel.hollow_core.desc", "Siphon V powers from those you touch.");
		builder.add("compoundvmod.skill.vessel.read_the_blood.title", "Read the Blood");
		builder.add("compoundvmod.skill.vessel.read_the_blood.desc", "Read which powers people nearby carry.");
		builder.add("compoundvmod.skill.vessel.vein_sense.title", "Vein Sense");
		builder.add("compoundvmod.skill.vessel.vein_sense.desc", "Siphon from farther away.");
		builder.add("compoundvmod.skill.vessel.deep_read.title", "Deep Read");
		builder.add("compoundvmod.skill.vessel.deep_read.desc", "Your reading reaches farther and shows more.");
		builder.add("compoundvmod.skill.vessel.blood_oracle.title", "Blood Oracle");
		builder.add("compoundvmod.skill.vessel.blood_oracle.desc", "Readings also show each target's health.");
		builder.add("compoundvmod.skill.vessel.greater_strain.title", "Greater Strain");
		// "50% more strain" is fixed text, like the other percentages in these descriptions.
		builder.add("compoundvmod.skill.vessel.greater_strain.desc", "Hold 50% more strain.");
		builder.add("compoundvmod.skill.vessel.living_archive.title", "Living Archive");
		builder.add("compoundvmod.skill.vessel.living_archive.desc", "Keep traces of the powers you wore.");
		builder.add("compoundvmod.skill.vessel.slow_burn.title", "Slow Burn");
		builder.add("compoundvmod.skill.vessel.slow_burn.desc", "Worn powers last longer.");
		builder.add("compoundvmod.skill.vessel.second_skin.title", "Second Skin");
		builder.add("compoundvmod.skill.vessel.second_skin.desc", "A worn power is not torn away by force.");
		builder.add("compoundvmod.skill.vessel.rip.title", "Rip");
		builder.add("compoundvmod.skill.vessel.rip.desc", "Siphon wounded targets without holding contact.");
		builder.add("compoundvmod.skill.vessel.open_vein.title", "Open Vein");
		builder.add("compoundvmod.skill.vessel.open_vein.desc", "Siphon recharges twice as fast.");
		builder.add("compoundvmod.skill.vessel.clean_take.title", "Clean Take");
		builder.add("compoundvmod.skill.vessel.clean_take.desc", "Siphoning no longer makes your heart pound.");
		builder.add("compoundvmod.skill.vessel.echo.title", "Echo");
		builder.add("compoundvmod.skill.vessel.echo.desc", "Briefly wear a power from your traces.");
		builder.add("compoundvmod.skill.vessel.trace_binding.title", "Trace Binding");
		builder.add("compoundvmod.skill.vessel.trace_binding.desc", "Echo picks your most recent trace.");
		builder.add("compoundvmod.skill.vessel.full_collection.title", "Full Collection");
		builder.add("compoundvmod.skill.vessel.full_collection.desc", "Mastery: draw on every trace you keep.");

		// Shared descriptions of the standard eight-node trees
		builder.add("compoundvmod.skill.special.core.desc", "The root of this power. Always unlocked.");
		// Eight shared descriptions: core, control, mobility, pressure, sustain, signature,
		// overcharge and mastery. That count matches the eight titles each title-only tree above
		// lists.
		builder.add("compoundvmod.skill.special.control.desc", "Finer control over your abilities.");
		builder.add("compoundvmod.skill.special.mobility.desc", "Better movement while using your power.");
		// The 15% and 20% figures, like the mastery line's, are text only; nothing in this file
		// ties them to the values the powers use, so a balance change has to be copied here by
		// hand.
		builder.add("compoundvmod.skill.special.pressure.desc", "Your power deals 15% more damage.");
		builder.add("compoundvmod.skill.special.sustain.desc", "Your power cooldowns are 20% shorter.");
		builder.add("compoundvmod.skill.special.signature.desc", "Strengthens your signature ability.");
		builder.add("compoundvmod.skill.special.overcharge.desc", "Pushes your power past its normal limits.");
		// The mastery text gives two numbers at once, +15% damage and 10% shorter cooldowns.
		builder.add("compoundvmod.skill.special.mastery.desc", "Mastery: +15% damage and 10% shorter cooldowns.");
	}

	/**
	 * Fills the Conduit skill titles and descriptions for the smoke, video and neon branches, with
	 * hero and infamous sub-branches.
	 */
	private static void addConduitSkillTree(TranslationBuilder builder) {
		// Smoke
		builder.add("compoundvmod.skill.conduit.smoke_core.title", "Smoke Core");
		// Conduit keys use the same compoundvmod.skill.conduit.<node> form as the other trees, all
		// under one power id.
		builder.add("compoundvmod.skill.conduit.smoke_core.desc", "Turn to smoke and drain smoke sources for power.");
		builder.add("compoundvmod.skill.conduit.smoke_dash.title", "Smoke Dash");
		builder.add("compoundvmod.skill.conduit.smoke_dash.desc", "Dash forward as a cloud of smoke.");
		builder.add("compoundvmod.skill.conduit.ash_cloak.title", "Ash Cloak");
		builder.add("compoundvmod.skill.conduit.ash_cloak.desc", "Wrap yourself in ash to hide.");
		builder.add("compoundvmod.skill.conduit.long_dash.title", "Long Dash");
		builder.add("compoundvmod.skill.conduit.long_dash.desc", "Smoke Dash travels farther.");
		builder.add("compoundvmod.skill.conduit.swift_dash.title", "Swift Dash");
		builder.add("compoundvmod.skill.conduit.swift_dash.desc", "Smoke Dash recharges faster.");
		builder.add("compoundvmod.skill.conduit.double_dash.title", "Double Dash");
		builder.add("compoundvmod.skill.conduit.double_dash.desc", "Hold two dash charges.");
		builder.add("compoundvmod.skill.conduit.drain_smoke.title", "Drain Smoke");
		builder.add("compoundvmod.skill.conduit.drain_smoke.desc", "Draining smoke restores more power.");
		builder.add("compoundvmod.skill.conduit.air_dash.title", "Air Dash");
		builder.add("compoundvmod.skill.conduit.air_dash.desc", "Dash while airborne, for a little extra smoke.");
		builder.add("compoundvmod.skill.conduit.orbital_drop.title", "Orbital Drop");
		builder.add("compoundvmod.skill.conduit.orbital_drop.desc", "Slam down from the air in a burst of smoke.");
		builder.add("compoundvmod.skill.conduit.cinder_shot.title", "Cinder Shot");
		builder.add("compoundvmod.skill.conduit.cinder_shot.desc", "Fire burning cinders.");
		builder.add("compoundvmod.skill.conduit.bomb_shot.title", "Bomb Shot");
		builder.add("compoundvmod.skill.conduit.bomb_shot.desc", "Charge and fire an explosive shot.");
		builder.add("compoundvmod.skill.conduit.bomb_shot_cluster.title", "Cluster Bomb Shot");
		builder.add("compoundvmod.skill.conduit.bomb_shot_cluster.desc", "Bomb Shot splits into smaller blasts.");
		builder.add("compoundvmod.skill.conduit.sulfur_bomb.title", "Sulfur Bomb");
		builder.add("compoundvmod.skill.conduit.sulfur_bomb.desc", "Throw a choking sulfur bomb.");
		builder.add("compoundvmod.skill.conduit.sulfur_sticky_bomb.title", "Sticky Sulfur Bomb");
		builder.add("compoundvmod.skill.conduit.sulfur_sticky_bomb.desc", "Sulfur Bombs stick to what they hit.");
		builder.add("compoundvmod.skill.conduit.sulfur_cluster_bomb.title", "Cluster Sulfur Bomb");
		builder.add("compoundvmod.skill.conduit.sulfur_cluster_bomb.desc", "Sulfur Bombs burst into clusters.");
		builder.add("compoundvmod.skill.conduit.cinder_missile.title", "Cinder Missile");
		builder.add("compoundvmod.skill.conduit.cinder_missile.desc", "Fire a homing cinder missile.");

		// Smoke: Hero
		builder.add("compoundvmod.skill.conduit.hero_guardian_smoke.title", "Guardian Smoke");
		// Hero nodes take a hero_ prefix in their ids, and infamous nodes an infamous_ prefix.
		builder.add("compoundvmod.skill.conduit.hero_guardian_smoke.desc", "Your smoke protects nearby allies.");
		builder.add("compoundvmod.skill.conduit.hero_mercy_dash.title", "Mercy Dash");
		builder.add("compoundvmod.skill.conduit.hero_mercy_dash.desc", "Dashing through enemies subdues instead of kills.");
		builder.add("compoundvmod.skill.conduit.hero_cleanse_smoke.title", "Cleansing Smoke");
		builder.add("compoundvmod.skill.conduit.hero_cleanse_smoke.desc", "Smoke weakens foes and heals and shields allies.");
		builder.add("compoundvmod.skill.conduit.hero_paragon_aegis.title", "Paragon Aegis");
		builder.add("compoundvmod.skill.conduit.hero_paragon_aegis.desc", "Gain a short absorption shield.");
		builder.add("compoundvmod.skill.conduit.hero_karma_bomb.title", "Hero Karma Bomb");
		builder.add("compoundvmod.skill.conduit.hero_karma_bomb.desc", "A karma bomb that subdues everything around you.");

		// Smoke: Infamous
		builder.add("compoundvmod.skill.conduit.infamous_burning_cinder.title", "Burning Cinder");
		// The infamous nodes mirror the hero ones: five each, ending in a karma bomb.
		builder.add("compoundvmod.skill.conduit.infamous_burning_cinder.desc", "Your cinders set targets ablaze.");
		builder.add("compoundvmod.skill.conduit.infamous_scorched_dash.title", "Scorched Dash");
		builder.add("compoundvmod.skill.conduit.infamous_scorched_dash.desc", "Your dash burns everything in its path.");
		builder.add("compoundvmod.skill.conduit.infamous_devouring_cinder.title", "Devouring Cinder");
		builder.add("compoundvmod.skill.conduit.infamous_devouring_cinder.desc", "Cinder hits heal you more.");
		builder.add("compoundvmod.skill.conduit.infamous_bio_terror_cloud.title", "Bio-Terror Cloud");
		builder.add("compoundvmod.skill.conduit.infamous_bio_terror_cloud.desc", "Your bombs burst harder and wider.");
		builder.add("compoundvmod.skill.conduit.infamous_karma_bomb.title", "Infamous Karma Bomb");
		builder.add("compoundvmod.skill.conduit.infamous_karma_bomb.desc", "A karma bomb that devastates everything around you.");

		// Video
		builder.add("compoundvmod.skill.conduit.video_core.title", "Video Core");
		// Video core is the entry point; the video nodes that follow lack a hero or infamous
		// prefix in their ids.
		builder.add("compoundvmod.skill.conduit.video_core.desc", "Absorb a screen to take on Video powers.");
		builder.add("compoundvmod.skill.conduit.drain_video.title", "Drain Video");
		builder.add("compoundvmod.skill.conduit.drain_video.desc", "Drain screens to refill video energy.");
		// Three capacity steps, i, ii and iii, with the last wording "the most".
		builder.add("compoundvmod.skill.conduit.video_capacity_i.title", "Video Capacity I");
		builder.add("compoundvmod.skill.conduit.video_capacity_i.desc", "Hold more video energy.");
		builder.add("compoundvmod.skill.conduit.video_capacity_ii.title", "Video Capacity II");
		builder.add("compoundvmod.skill.conduit.video_capacity_ii.desc", "Hold even more video energy.");
		builder.add("compoundvmod.skill.conduit.video_capacity_iii.title", "Video Capacity III");
		builder.add("compoundvmod.skill.conduit.video_capacity_iii.desc", "Hold the most video energy.");
		builder.add("compoundvmod.skill.conduit.quick_video_drain.title", "Quick Video Drain");
		builder.add("compoundvmod.skill.conduit.quick_video_drain.desc", "Drain screens faster.");
		builder.add("compoundvmod.skill.conduit.video_surge.title", "Video Surge");
		builder.add("compoundvmod.skill.conduit.video_surge.desc", "Surge forward as a burst of signal.");
		builder.add("compoundvmod.skill.conduit.air_wave.title", "Air Wave");
		builder.add("compoundvmod.skill.conduit.air_wave.desc", "Video Surge is stronger in the air.");
		builder.add("compoundvmod.skill.conduit.double_video_surge.title", "Double Video Surge");
		builder.add("compoundvmod.skill.conduit.double_video_surge.desc", "Hold two surge charges.");
		builder.add("compoundvmod.skill.conduit.signal_boost.title", "Signal Boost");
		builder.add("compoundvmod.skill.conduit.signal_boost.desc", "Video Surge moves faster.");
		builder.add("compoundvmod.skill.conduit.video_torrent.title", "Video Torrent");
		builder.add("compoundvmod.skill.conduit.video_torrent.desc", "Pour a stream of video energy at targets.");
		builder.add("compoundvmod.skill.conduit.torrent_efficiency_i.title", "Torrent Efficiency I");
		builder.add("compoundvmod.skill.conduit.torrent_efficiency_i.desc", "Video Torrent costs less.");
		builder.add("compoundvmod.skill.conduit.torrent_efficiency_ii.title", "Torrent Efficiency II");
		builder.add("compoundvmod.skill.conduit.torrent_efficiency_ii.desc", "Video Torrent ticks faster and hits harder.");
		builder.add("compoundvmod.skill.conduit.bloodthirsty_blades.title", "Bloodthirsty Blades");
		builder.add("compoundvmod.skill.conduit.bloodthirsty_blades.desc", "Throw blades of light.");
		builder.add("compoundvmod.skill.conduit.shroud_of_invisibility.title", "Shroud of Invisibility");
		builder.add("compoundvmod.skill.conduit.shroud_of_invisibility.desc", "Turn invisible for a short time.");
		builder.add("compoundvmod.skill.conduit.summon_wingman.title", "Summon Wingman");
		builder.add("compoundvmod.skill.conduit.summon_wingman.desc", "Summon a video projection to fight beside you.");

		// Video: Hero
		builder.add("compoundvmod.skill.conduit.extended_invisibility.title", "Extended Invisibility");
		// The video hero nodes have no hero_ prefix in their ids, unlike the smoke branch.
		builder.add("compoundvmod.skill.conduit.extended_invisibility.desc", "Your shroud lasts longer and recharges faster.");
		builder.add("compoundvmod.skill.conduit.silent_subdue.title", "Silent Subdue");
		builder.add("compoundvmod.skill.conduit.silent_subdue.desc", "Subdue targets while invisible.");
		builder.add("compoundvmod.skill.conduit.chain_subdue.title", "Chain Subdue");
		builder.add("compoundvmod.skill.conduit.chain_subdue.desc", "Subdue two targets at once.");
		builder.add("compoundvmod.skill.conduit.guardian_wingman.title", "Guardian Wingman");
		builder.add("compoundvmod.skill.conduit.guardian_wingman.desc", "Your wingman guards you.");
		builder.add("compoundvmod.skill.conduit.merciful_projection.title", "Merciful Projection");
		builder.add("compoundvmod.skill.conduit.merciful_projection.desc", "Your projections subdue instead of kill.");
		builder.add("compoundvmod.skill.conduit.radiant_longsword.title", "Radiant Longsword");
		builder.add("compoundvmod.skill.conduit.radiant_longsword.desc", "Your sidearm becomes a radiant longsword.");
		builder.add("compoundvmod.skill.conduit.rescue_surge.title", "Rescue Surge");
		builder.add("compoundvmod.skill.conduit.rescue_surge.desc", "Surge to a hurt ally and shield them.");
		builder.add("compoundvmod.skill.conduit.angelic_swarm.title", "Angelic Swarm");
		builder.add("compoundvmod.skill.conduit.angelic_swarm.desc", "Ultimate: a swarm of angels protects you.");

		// Video: Infamous
		builder.add("compoundvmod.skill.conduit.narrow_band.title", "Narrow Band");
		// The video infamous nodes have no infamous_ prefix either.
		builder.add("compoundvmod.skill.conduit.narrow_band.desc", "Your torrent focuses into a narrow beam.");
		builder.add("compoundvmod.skill.conduit.extended_torrent.title", "Extended Torrent");
		builder.add("compoundvmod.skill.conduit.extended_torrent.desc", "Your torrent reaches farther.");
		builder.add("compoundvmod.skill.conduit.corrupted_pixels.title", "Corrupted Pixels");
		builder.add("compoundvmod.skill.conduit.corrupted_pixels.desc", "Your torrent corrupts targets with wither.");
		builder.add("compoundvmod.skill.conduit.demon_twins.title", "Demon Twins");
		// Demon twins and unholy trinity name counts of two and three in text only.
		builder.add("compoundvmod.skill.conduit.demon_twins.desc", "Summon two demons instead of one wingman.");
		builder.add("compoundvmod.skill.conduit.unholy_trinity.title", "Unholy Trinity");
		builder.add("compoundvmod.skill.conduit.unholy_trinity.desc", "Summon three demons.");
		builder.add("compoundvmod.skill.conduit.blade_flurry.title", "Blade Flurry");
		// Blade flurry and blade storm name five and seven blades in text only.
		builder.add("compoundvmod.skill.conduit.blade_flurry.desc", "Throw five blades at once.");
		builder.add("compoundvmod.skill.conduit.blade_storm.title", "Blade Storm");
		builder.add("compoundvmod.skill.conduit.blade_storm.desc", "Throw seven blades at once.");
		builder.add("compoundvmod.skill.conduit.demonic_talons.title", "Demonic Talons");
		builder.add("compoundvmod.skill.conduit.demonic_talons.desc", "Your sidearm becomes demonic talons.");
		builder.add("compoundvmod.skill.conduit.execution_drain.title", "Execution Drain");
		builder.add("compoundvmod.skill.conduit.execution_drain.desc", "Drain the life of subdued targets.");
		builder.add("compoundvmod.skill.conduit.hellfire_swarm.title", "Hellfire Swarm");
		builder.add("compoundvmod.skill.conduit.hellfire_swarm.desc", "Ultimate: a swarm of demons burns everything.");

		// Neon
		builder.add("compoundvmod.skill.conduit.neon_core.title", "Neon Core");
		// Neon core opens the neon branch; its nodes mostly carry a neon_ prefix in their ids.
		builder.add("compoundvmod.skill.conduit.neon_core.desc", "Absorb neon to take on Neon powers.");
		builder.add("compoundvmod.skill.conduit.drain_neon.title", "Drain Neon");
		builder.add("compoundvmod.skill.conduit.drain_neon.desc", "Drain neon signs to refill energy.");
		// Capacity runs i, ii, iii, iv, then max; the middle three share the same description
		// text.
		builder.add("compoundvmod.skill.conduit.neon_capacity_i.title", "Neon Capacity I");
		builder.add("compoundvmod.skill.conduit.neon_capacity_i.desc", "Hold more neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_capacity_ii.title", "Neon Capacity II");
		builder.add("compoundvmod.skill.conduit.neon_capacity_ii.desc", "Hold more neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_capacity_iii.title", "Neon Capacity III");
		builder.add("compoundvmod.skill.conduit.neon_capacity_iii.desc", "Hold more neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_capacity_iv.title", "Neon Capacity IV");
		builder.add("compoundvmod.skill.conduit.neon_capacity_iv.desc", "Hold more neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_capacity_max.title", "Neon Capacity Max");
		builder.add("compoundvmod.skill.conduit.neon_capacity_max.desc", "Hold the most neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_quick_drain.title", "Quick Neon Drain");
		builder.add("compoundvmod.skill.conduit.neon_quick_drain.desc", "Drain neon faster.");
		builder.add("compoundvmod.skill.conduit.light_speed.title", "Light Speed");
		builder.add("compoundvmod.skill.conduit.light_speed.desc", "Run at the speed of light on neon energy.");
		builder.add("compoundvmod.skill.conduit.neon_ascent.title", "Neon Ascent");
		builder.add("compoundvmod.skill.conduit.neon_ascent.desc", "Run up walls and launch into the air.");
		builder.add("compoundvmod.skill.conduit.neon_air_dash.title", "Neon Air Dash");
		builder.add("compoundvmod.skill.conduit.neon_air_dash.desc", "Dash once in mid-air.");
		builder.add("compoundvmod.skill.conduit.neon_double_dash.title", "Neon Double Dash");
		builder.add("compoundvmod.skill.conduit.neon_double_dash.desc", "Dash twice in mid-air.");
		builder.add("compoundvmod.skill.conduit.neon_extended_boost.title", "Extended Boost");
		builder.add("compoundvmod.skill.conduit.neon_extended_boost.desc", "Light Speed lasts longer.");
		builder.add("compoundvmod.skill.conduit.neon_endless_speed.title", "Endless Speed");
		builder.add("compoundvmod.skill.conduit.neon_endless_speed.desc", "Light Speed no longer runs out.");
		builder.add("compoundvmod.skill.conduit.neon_beam.title", "Neon Beam");
		builder.add("compoundvmod.skill.conduit.neon_beam.desc", "Fire neon bolts.");
		builder.add("compoundvmod.skill.conduit.neon_bolt_efficiency_i.title", "Bolt Efficiency I");
		builder.add("compoundvmod.skill.conduit.neon_bolt_efficiency_i.desc", "Neon bolts cost less energy.");
		builder.add("compoundvmod.skill.conduit.neon_bolt_efficiency_ii.title", "Bolt Efficiency II");
		builder.add("compoundvmod.skill.conduit.neon_bolt_efficiency_ii.desc", "Neon bolts cost even less energy.");
		builder.add("compoundvmod.skill.conduit.neon_rapid_fire.title", "Rapid Fire");
		builder.add("compoundvmod.skill.conduit.neon_rapid_fire.desc", "Fire neon bolts faster.");
		builder.add("compoundvmod.skill.conduit.neon_extended_clip.title", "Extended Clip");
		builder.add("compoundvmod.skill.conduit.neon_extended_clip.desc", "Fire more bolts before recharging.");
		builder.add("compoundvmod.skill.conduit.neon_ultraviolent.title", "Ultraviolent");
		builder.add("compoundvmod.skill.conduit.neon_ultraviolent.desc", "Bolts burn targets with ultraviolet light.");
		builder.add("compoundvmod.skill.conduit.stagger_blast.title", "Stagger Blast");
		builder.add("compoundvmod.skill.conduit.stagger_blast.desc", "Charge a heavy shot that staggers targets.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_capacity.title", "Heavy Capacity");
		builder.add("compoundvmod.skill.conduit.neon_heavy_capacity.desc", "Store more heavy shots.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_charge.title", "Heavy Charge");
		builder.add("compoundvmod.skill.conduit.neon_heavy_charge.desc", "Heavy shots recharge faster.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_penetration.title", "Heavy Penetration");
		builder.add("compoundvmod.skill.conduit.neon_heavy_penetration.desc", "Heavy shots pierce through targets.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_radius.title", "Heavy Radius");
		builder.add("compoundvmod.skill.conduit.neon_heavy_radius.desc", "Heavy shots blast a wider area.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_mercy.title", "Heavy Mercy");
		builder.add("compoundvmod.skill.conduit.neon_heavy_mercy.desc", "Heavy shots subdue instead of kill.");
		builder.add("compoundvmod.skill.conduit.neon_focus.title", "Neon Focus");
		// Focus nodes modify aiming; extended focus and speed loader tie to focus in their text.
		builder.add("compoundvmod.skill.conduit.neon_focus.desc", "Slow time while aiming.");
		builder.add("compoundvmod.skill.conduit.neon_enhanced_focus.title", "Enhanced Focus");
		builder.add("compoundvmod.skill.conduit.neon_enhanced_focus.desc", "More precise shots while focused.");
		builder.add("compoundvmod.skill.conduit.neon_extended_focus.title", "Extended Focus");
		builder.add("compoundvmod.skill.conduit.neon_extended_focus.desc", "Focus lasts longer.");
		builder.add("compoundvmod.skill.conduit.neon_weak_recharge.title", "Weak-Point Recharge");
		builder.add("compoundvmod.skill.conduit.neon_weak_recharge.desc", "Weak-point hits restore focus.");
		builder.add("compoundvmod.skill.conduit.neon_speed_loader.title", "Speed Loader");
		builder.add("compoundvmod.skill.conduit.neon_speed_loader.desc", "Reload faster after focus.");
		builder.add("compoundvmod.skill.conduit.stasis_bubble.title", "Stasis Bubble");
		// Stasis nodes follow: the bubble, then charging, range, speed, mercy and detonation.
		builder.add("compoundvmod.skill.conduit.stasis_bubble.desc", "Trap targets in a bubble of neon.");
		builder.add("compoundvmod.skill.conduit.neon_charged_stasis.title", "Charged Stasis");
		builder.add("compoundvmod.skill.conduit.neon_charged_stasis.desc", "Charge the bubble for a stronger hold.");
		builder.add("compoundvmod.skill.conduit.neon_extended_stasis.title", "Extended Stasis");
		builder.add("compoundvmod.skill.conduit.neon_extended_stasis.desc", "Stasis lasts longer.");
		builder.add("compoundvmod.skill.conduit.neon_stasis_range.title", "Stasis Range");
		builder.add("compoundvmod.skill.conduit.neon_stasis_range.desc", "Throw the bubble farther.");
		builder.add("compoundvmod.skill.conduit.neon_fast_stasis.title", "Fast Stasis");
		builder.add("compoundvmod.skill.conduit.neon_fast_stasis.desc", "Stasis recharges faster.");
		builder.add("compoundvmod.skill.conduit.neon_merciful_stasis.title", "Merciful Stasis");
		builder.add("compoundvmod.skill.conduit.neon_merciful_stasis.desc", "Stasis subdues trapped targets.");
		builder.add("compoundvmod.skill.conduit.neon_stasis_detonation.title", "Stasis Detonation");
		builder.add("compoundvmod.skill.conduit.neon_stasis_detonation.desc", "Stasis bubbles explode when they end.");
		// Melee nodes build from neon melee to mega finisher, with capacity and max adding one and
		// two finishers.
		builder.add("compoundvmod.skill.conduit.neon_melee.title", "Neon Melee");
		builder.add("compoundvmod.skill.conduit.neon_melee.desc", "Strike with neon-charged fists.");
		builder.add("compoundvmod.skill.conduit.neon_finisher.title", "Neon Finisher");
		builder.add("compoundvmod.skill.conduit.neon_finisher.desc", "Build combos into a finishing move.");
		builder.add("compoundvmod.skill.conduit.neon_finisher_capacity.title", "Finisher Capacity");
		builder.add("compoundvmod.skill.conduit.neon_finisher_capacity.desc", "Store one more finisher.");
		builder.add("compoundvmod.skill.conduit.neon_dash_strike.title", "Dash Strike");
		builder.add("compoundvmod.skill.conduit.neon_dash_strike.desc", "Dash into a melee strike.");
		builder.add("compoundvmod.skill.conduit.neon_finisher_max.title", "Finisher Max");
		builder.add("compoundvmod.skill.conduit.neon_finisher_max.desc", "Store two more finishers.");
		builder.add("compoundvmod.skill.conduit.neon_dash_recharge.title", "Dash Recharge");
		builder.add("compoundvmod.skill.conduit.neon_dash_recharge.desc", "Dash Strike recharges faster.");
		builder.add("compoundvmod.skill.conduit.neon_mega_finisher.title", "Mega Finisher");
		builder.add("compoundvmod.skill.conduit.neon_mega_finisher.desc", "Unleash a devastating finisher.");
		builder.add("compoundvmod.skill.conduit.neon_radiant_sweep.title", "Radiant Sweep");
		builder.add("compoundvmod.skill.conduit.neon_radiant_sweep.desc", "Ultimate: a sweeping beam of light.");
		// Three ultimates are marked "Ultimate:" in their descriptions: radiant sweep, singularity
		// and supernova.
		builder.add("compoundvmod.skill.conduit.neon_singularity.title", "Neon Singularity");
		builder.add("compoundvmod.skill.conduit.neon_singularity.desc", "Ultimate: a neon singularity pulls enemies in.");
		builder.add("compoundvmod.skill.conduit.neon_supernova.title", "Supernova");
		builder.add("compoundvmod.skill.conduit.neon_supernova.desc", "Ultimate: detonate in a neon supernova.");
		// Two hero and two evil nodes, with hero_ and evil_ in their ids.
		builder.add("compoundvmod.skill.conduit.neon_hero_restraint.title", "Restraint");
		builder.add("compoundvmod.skill.conduit.neon_hero_restraint.desc", "Neon shots can restrain instead of kill.");
		builder.add("compoundvmod.skill.conduit.neon_hero_recovery.title", "Merciful Recovery");
		builder.add("compoundvmod.skill.conduit.neon_hero_recovery.desc", "Subduing restores energy.");
		builder.add("compoundvmod.skill.conduit.neon_evil_pressure.title", "Pressure");
		builder.add("compoundvmod.skill.conduit.neon_evil_pressure.desc", "Hitting enemies builds pressure.");
		builder.add("compoundvmod.skill.conduit.neon_evil_chain.title", "Kill Chain");
		builder.add("compoundvmod.skill.conduit.neon_evil_chain.desc", "Kills chain into more power.");
		// Missile nodes grow salvo size in three steps: larger, massive, extreme.
		builder.add("compoundvmod.skill.conduit.neon_missiles.title", "Neon Missiles");
		builder.add("compoundvmod.skill.conduit.neon_missiles.desc", "Fire a salvo of homing neon missiles.");
		builder.add("compoundvmod.skill.conduit.neon_larger_salvo.title", "Larger Salvo");
		builder.add("compoundvmod.skill.conduit.neon_larger_salvo.desc", "Fire more missiles per salvo.");
		builder.add("compoundvmod.skill.conduit.neon_missile_capacity.title", "Missile Capacity");
		builder.add("compoundvmod.skill.conduit.neon_missile_capacity.desc", "Store more missiles.");
		builder.add("compoundvmod.skill.conduit.neon_massive_salvo.title", "Massive Salvo");
		builder.add("compoundvmod.skill.conduit.neon_massive_salvo.desc", "Fire even more missiles per salvo.");
		builder.add("compoundvmod.skill.conduit.neon_missile_max.title", "Missile Max");
		builder.add("compoundvmod.skill.conduit.neon_missile_max.desc", "Store the most missiles.");
		builder.add("compoundvmod.skill.conduit.neon_extreme_salvo.title", "Extreme Salvo");
		builder.add("compoundvmod.skill.conduit.neon_extreme_salvo.desc", "Fire the largest salvos.");
		builder.add("compoundvmod.skill.conduit.neon_heavy_detonation.title", "Heavy Detonation");
		builder.add("compoundvmod.skill.conduit.neon_heavy_detonation.desc", "Missiles explode with a bigger blast.");
		builder.add("compoundvmod.skill.conduit.neon_air_strike.title", "Air Strike");
		builder.add("compoundvmod.skill.conduit.neon_air_strike.desc", "Strike down on enemies from the air.");
		builder.add("compoundvmod.skill.conduit.neon_extended_bubble.title", "Extended Bubble");
		builder.add("compoundvmod.skill.conduit.neon_extended_bubble.desc", "The stasis bubble grows wider.");
		// Hyper stasis closes the neon list and is worded as an ultimate form of stasis.
		builder.add("compoundvmod.skill.conduit.neon_hyper_stasis.title", "Hyper Stasis");
		builder.add("compoundvmod.skill.conduit.neon_hyper_stasis.desc", "Ultimate stasis: freeze everything nearby.");
	}

	/**
	 * Fills the guide cards: a description, three control lines and two notes per power under
	 * compoundvmod.power_intro.<power>, with compact variants for a few.
	 */
	private static void addPowerGuide(TranslationBuilder builder) {
		// Shared card text
		builder.add("compoundvmod.power_intro.controls", "CONTROLS");
		builder.add("compoundvmod.power_intro.full_set", "FULL CONTROL SET");
		// The hint names K as the close key in fixed text, so rebinding the guide key does not
		// update it.
		builder.add("compoundvmod.power_intro.shift_hint", "Press K to close the guide");
		builder.add("compoundvmod.power_intro.reopen", "K: guide  |  Shift + K: all controls");

		// Vessel
		builder.add("compoundvmod.power_intro.vessel", "Vessel");
		// Every power block has .desc, .ctrl.1 to .ctrl.3 and .note.1 to .note.2; thirty-three
		// powers follow this pattern.
		builder.add("compoundvmod.power_intro.vessel.desc", "You are empty. Touch others to wear their powers.");
		builder.add("compoundvmod.power_intro.vessel.ctrl.1", "Power: Siphon the power of someone you touch");
		builder.add("compoundvmod.power_intro.vessel.ctrl.2", "Power + Use: Read the blood around you");
		builder.add("compoundvmod.power_intro.vessel.ctrl.3", "Sneak + Power: Release the worn power");
		builder.add("compoundvmod.power_intro.vessel.note.1", "Every worn power cracks you a little.");
		builder.add("compoundvmod.power_intro.vessel.note.2", "Siphoning legendary powers is locked.");

		// Homelander
		builder.add("compoundvmod.power_intro.homelander", "Homelander");
		// Several Homelander controls are given by fixed letters: C, O, H and X.
		builder.add("compoundvmod.power_intro.homelander.desc", "Flight, heat vision, x-ray and near invulnerability.");
		builder.add("compoundvmod.power_intro.homelander.ctrl.1", "Power + Use: Heat vision");
		builder.add("compoundvmod.power_intro.homelander.ctrl.2", "C: Grab or release a target");
		builder.add("compoundvmod.power_intro.homelander.ctrl.3", "O: Flight dash");
		// Notes may hold two short controls in one line, as note.2 here does.
		builder.add("compoundvmod.power_intro.homelander.note.1", "Fly, then hold Sprint and Forward to cruise.");
		builder.add("compoundvmod.power_intro.homelander.note.2", "H: Super punch.  X: Head crush.");

		// Stormfront
		builder.add("compoundvmod.power_intro.stormfront", "Stormfront");
		// Stormfront's controls use R and B as fixed letters.
		builder.add("compoundvmod.power_intro.stormfront.desc", "Lightning, storms and flight at the speed of light.");
		builder.add("compoundvmod.power_intro.stormfront.ctrl.1", "Power: Lightning bolt");
		builder.add("compoundvmod.power_intro.stormfront.ctrl.2", "R: Electric dash");
		builder.add("compoundvmod.power_intro.stormfront.ctrl.3", "B: Static burst");
		builder.add("compoundvmod.power_intro.stormfront.note.1", "Fly and hold Sprint for Lightspeed.");
		builder.add("compoundvmod.power_intro.stormfront.note.2", "Your storm charge fuels every ability.");

		// Radioactive
		builder.add("compoundvmod.power_intro.radioactive", "Radioactive");
		builder.add("compoundvmod.power_intro.radioactive.desc", "Your body is a reactor. Charge up and release it.");
		builder.add("compoundvmod.power_intro.radioactive.ctrl.1", "Power: Radioactive punch");
		builder.add("compoundvmod.power_intro.radioactive.ctrl.2", "R: Radiation pulse");
		builder.add("compoundvmod.power_intro.radioactive.ctrl.3", "Hold B, release: Radiation blast");
		builder.add("compoundvmod.power_intro.radioactive.note.1", "Hits build radiation charge.");
		builder.add("compoundvmod.power_intro.radioactive.note.2", "Your radiation can strip V from others.");

		// Godolkin Telepath
		builder.add("compoundvmod.power_intro.telepath", "Godolkin Telepath");
		// Telepath's notes name the three suggestion modes, which match the mode.attack,
		// mode.defend and mode.ignore labels further down.
		builder.add("compoundvmod.power_intro.telepath.desc", "Read minds, bend wills and command the crowd.");
		builder.add("compoundvmod.power_intro.telepath.ctrl.1", "B: Mind lock");
		builder.add("compoundvmod.power_intro.telepath.ctrl.2", "R: Change suggestion mode");
		builder.add("compoundvmod.power_intro.telepath.ctrl.3", "Power + Attack: Give a suggestion");
		builder.add("compoundvmod.power_intro.telepath.note.1", "Suggestion modes: attack, defend or ignore.");
		builder.add("compoundvmod.power_intro.telepath.note.2", "X: Release every mind you hold.");

		// Golden Heat Vision
		builder.add("compoundvmod.power_intro.golden_heat_vision", "Golden Heat Vision");
		// The golden and plain heat vision cards share two control lines but differ in notes: the
		// golden one says the power fades with the dose.
		builder.add("compoundvmod.power_intro.golden_heat_vision.desc", "A temporary golden beam from your eyes.");
		builder.add("compoundvmod.power_intro.golden_heat_vision.ctrl.1", "Hold Power + Use: Fire the beam");
		builder.add("compoundvmod.power_intro.golden_heat_vision.ctrl.2", "1-6: Pick the beam level");
		builder.add("compoundvmod.power_intro.golden_heat_vision.ctrl.3", "M: Switch level mode");
		builder.add("compoundvmod.power_intro.golden_heat_vision.note.1", "The beam overheats if you hold it too long.");
		builder.add("compoundvmod.power_intro.golden_heat_vision.note.2", "This power fades when the dose wears off.");

		// Heat Vision
		builder.add("compoundvmod.power_intro.heat_vision", "Heat Vision");
		builder.add("compoundvmod.power_intro.heat_vision.desc", "Burn through anything with beams from your eyes.");
		builder.add("compoundvmod.power_intro.heat_vision.ctrl.1", "Hold Power + Use: Fire the beam");
		builder.add("compoundvmod.power_intro.heat_vision.ctrl.2", "1-6: Pick the beam level");
		builder.add("compoundvmod.power_intro.heat_vision.ctrl.3", "M: Switch level mode");
		builder.add("compoundvmod.power_intro.heat_vision.note.1", "Unlock higher beam levels in the skill tree.");
		builder.add("compoundvmod.power_intro.heat_vision.note.2", "The beam overheats if you hold it too long.");

		// Teleportation
		builder.add("compoundvmod.power_intro.teleportation", "Teleportation");
		// The guide id here is teleportation, while the effect and skill keys use hughie_teleport.
		builder.add("compoundvmod.power_intro.teleportation.desc", "Blink from place to place in an instant.");
		builder.add("compoundvmod.power_intro.teleportation.ctrl.1", "Hold Power + Use: Blink where you look");
		builder.add("compoundvmod.power_intro.teleportation.ctrl.2", "Sneak + Power + Use: Blink with a target");
		builder.add("compoundvmod.power_intro.teleportation.ctrl.3", "Reflex: dodge danger automatically");
		builder.add("compoundvmod.power_intro.teleportation.note.1", "Your clothes do not always come with you.");
		builder.add("compoundvmod.power_intro.teleportation.note.2", "Blinking needs free space at the target.");

		// Termite
		builder.add("compoundvmod.power_intro.termite", "Termite");
		builder.add("compoundvmod.power_intro.termite.desc", "Shrink to the size of an insect.");
		builder.add("compoundvmod.power_intro.termite.ctrl.1", "Power: Shrink or grow");
		builder.add("compoundvmod.power_intro.termite.ctrl.2", "Sneak + H: Bite");
		builder.add("compoundvmod.power_intro.termite.ctrl.3", "X: Enter the body of a target");
		builder.add("compoundvmod.power_intro.termite.note.1", "While tiny, you can be stepped on.");
		builder.add("compoundvmod.power_intro.termite.note.2", "Inside a body you deal damage until you leave.");

		// Overclocked Speedster
		builder.add("compoundvmod.power_intro.overclocked_speedster", "Overclocked Speedster");
		// Overclocked Speedster also gets a compact card of title, two lines and a note.
		builder.add("compoundvmod.power_intro.overclocked_speedster.desc", "Speed past every limit.");
		builder.add("compoundvmod.power_intro.overclocked_speedster.ctrl.1", "Hold Power: Boost");
		builder.add("compoundvmod.power_intro.overclocked_speedster.ctrl.2", "X + Power (standing still): Tornado");
		builder.add("compoundvmod.power_intro.overclocked_speedster.ctrl.3", "Sprint over water to run on it");
		builder.add("compoundvmod.power_intro.overclocked_speedster.note.1", "Boosting builds momentum over time.");
		builder.add("compoundvmod.power_intro.overclocked_speedster.note.2", "The tornado lifts every enemy nearby.");
		// Compact cards exist for only three powers: overclocked speedster, speedster and
		// overclocked telekinesis.
		builder.add("compoundvmod.power_intro.overclocked_speedster.compact.title", "Overclocked Speedster");
		builder.add("compoundvmod.power_intro.overclocked_speedster.compact.1", "Hold Power: Boost");
		builder.add("compoundvmod.power_intro.overclocked_speedster.compact.2", "Stand still, X + Power: Tornado");
		builder.add("compoundvmod.power_intro.overclocked_speedster.compact.note", "K: Full guide");

		// Speedster
		builder.add("compoundvmod.power_intro.speedster", "Speedster");
		// The plain speedster card has a compact form as well, but plain telekinesis does not.
		builder.add("compoundvmod.power_intro.speedster.desc", "Superhuman speed.");
		builder.add("compoundvmod.power_intro.speedster.ctrl.1", "Hold Power: Boost");
		builder.add("compoundvmod.power_intro.speedster.ctrl.2", "Release Power: Slow down");
		builder.add("compoundvmod.power_intro.speedster.ctrl.3", "Boost over water to run on it");
		builder.add("compoundvmod.power_intro.speedster.note.1", "Speed builds the longer you run.");
		builder.add("compoundvmod.power_intro.speedster.note.2", "Pure V can overclock this power.");
		// The compact note reads "K: Full guide" in each of the three compact sets.
		builder.add("compoundvmod.power_intro.speedster.compact.title", "Speedster");
		builder.add("compoundvmod.power_intro.speedster.compact.1", "Hold Power: Boost");
		builder.add("compoundvmod.power_intro.speedster.compact.2", "Boost over water to run on it");
		builder.add("compoundvmod.power_intro.speedster.compact.note", "K: Full guide");

		// Overclocked Telekinesis
		builder.add("compoundvmod.power_intro.overclocked_telekinesis", "Overclocked Telekinesis");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.desc", "Move the world with your mind.");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.ctrl.1", "Hold Power + Use: Lift a target");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.ctrl.2", "Power + Attack: Throw");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.ctrl.3", "X: Finisher");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.note.1", "Hold X to clap targets together.");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.note.2", "Lift several targets at once.");
		// The compact lines pack two controls each, separated by commas.
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.compact.title", "Overclocked Telekinesis");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.compact.1", "Hold Power + Use: Lift, Attack: Throw");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.compact.2", "X: Finisher, hold X: Clap");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.compact.note", "K: Full guide");

		// Telekinesis
		builder.add("compoundvmod.power_intro.telekinesis", "Telekinesis");
		// Plain telekinesis has no compact card, unlike its overclocked form.
		builder.add("compoundvmod.power_intro.telekinesis.desc", "Lift and throw with your mind.");
		builder.add("compoundvmod.power_intro.telekinesis.ctrl.1", "Hold Power + Use: Lift a target");
		builder.add("compoundvmod.power_intro.telekinesis.ctrl.2", "Power + Attack: Throw");
		builder.add("compoundvmod.power_intro.telekinesis.ctrl.3", "Sneak + Power + Use: Shockwave");
		builder.add("compoundvmod.power_intro.telekinesis.note.1", "Throws recharge after a short time.");
		builder.add("compoundvmod.power_intro.telekinesis.note.2", "Pure V can overclock this power.");

		// Starlight
		builder.add("compoundvmod.power_intro.starlight", "Starlight");
		// Starlight's notes mention light level and double-jumping, both in fixed text.
		builder.add("compoundvmod.power_intro.starlight.desc", "Absorb light and release it as energy.");
		builder.add("compoundvmod.power_intro.starlight.ctrl.1", "Hold Power: Absorb light");
		builder.add("compoundvmod.power_intro.starlight.ctrl.2", "Power + Use: Light blast");
		builder.add("compoundvmod.power_intro.starlight.ctrl.3", "R: Overload beam");
		builder.add("compoundvmod.power_intro.starlight.note.1", "Bright places charge you faster.");
		builder.add("compoundvmod.power_intro.starlight.note.2", "Double-jump to start radiant flight.");

		// Blood Control
		builder.add("compoundvmod.power_intro.blood_control", "Blood Control");
		// Blood Control's note.1 names H and J for healing, the same letters as its details.
		builder.add("compoundvmod.power_intro.blood_control.desc", "Command the blood in every living body.");
		builder.add("compoundvmod.power_intro.blood_control.ctrl.1", "Power: Wake your blood control");
		builder.add("compoundvmod.power_intro.blood_control.ctrl.2", "Power + Attack: Rupture");
		builder.add("compoundvmod.power_intro.blood_control.ctrl.3", "R: Blood spear");
		builder.add("compoundvmod.power_intro.blood_control.note.1", "Hold H to heal yourself, J to heal a target.");
		builder.add("compoundvmod.power_intro.blood_control.note.2", "Abilities cost stored blood.");

		// Water Life
		builder.add("compoundvmod.power_intro.water_life", "Water Life");
		// Water Life's three controls all begin with "In water".
		builder.add("compoundvmod.power_intro.water_life.desc", "Speak with the sea and rule the water.");
		builder.add("compoundvmod.power_intro.water_life.ctrl.1", "In water, Power + Jump: Tidal dash");
		builder.add("compoundvmod.power_intro.water_life.ctrl.2", "In water, Power + Use: Pressure burst");
		builder.add("compoundvmod.power_intro.water_life.ctrl.3", "In water, Power + Attack: Abyss pull");
		builder.add("compoundvmod.power_intro.water_life.note.1", "Protect sea life to earn the ocean's trust.");
		builder.add("compoundvmod.power_intro.water_life.note.2", "Harming sea life turns the deep against you.");

		// Regeneration
		builder.add("compoundvmod.power_intro.regeneration", "Regeneration");
		// Regeneration's controls include two passive lines, marked "Passive:".
		builder.add("compoundvmod.power_intro.regeneration.desc", "Your wounds close on their own.");
		builder.add("compoundvmod.power_intro.regeneration.ctrl.1", "Passive: heal over time");
		builder.add("compoundvmod.power_intro.regeneration.ctrl.2", "Hold Power + Use: Seal your wounds");
		builder.add("compoundvmod.power_intro.regeneration.ctrl.3", "Eat to keep healing");
		builder.add("compoundvmod.power_intro.regeneration.note.1", "Healing needs a full stomach.");
		builder.add("compoundvmod.power_intro.regeneration.note.2", "Skills let you survive a fatal hit.");

		// Flight
		builder.add("compoundvmod.power_intro.flight", "Flight");
		builder.add("compoundvmod.power_intro.flight.desc", "Take to the sky.");
		// Flight uses a double-tap in ctrl.1 to take off or land.
		builder.add("compoundvmod.power_intro.flight.ctrl.1", "Double-tap Power: Take off or land");
		builder.add("compoundvmod.power_intro.flight.ctrl.2", "Jump / Sneak: Rise or sink");
		builder.add("compoundvmod.power_intro.flight.ctrl.3", "Sprint: Fly faster");
		builder.add("compoundvmod.power_intro.flight.note.1", "Flying drains stamina over time.");
		builder.add("compoundvmod.power_intro.flight.note.2", "Land to recover when you are exhausted.");

		// Immortal
		builder.add("compoundvmod.power_intro.immortal", "Immortal");
		// All three Immortal controls are passive lines.
		builder.add("compoundvmod.power_intro.immortal.desc", "You do not stay dead.");
		builder.add("compoundvmod.power_intro.immortal.ctrl.1", "Passive: your flesh regenerates");
		builder.add("compoundvmod.power_intro.immortal.ctrl.2", "Passive: refuse death once");
		builder.add("compoundvmod.power_intro.immortal.ctrl.3", "Passive: shrug off pain");
		builder.add("compoundvmod.power_intro.immortal.note.1", "Death Refusal recharges after a few minutes.");
		builder.add("compoundvmod.power_intro.immortal.note.2", "True Immortal refuses every death.");

		// Ink
		builder.add("compoundvmod.power_intro.ink", "Ink");
		builder.add("compoundvmod.power_intro.ink.desc", "Dissolve into living ink and hunt from the dark.");
		// Ink's ctrl.3 uses R for the pocket dimension.
		builder.add("compoundvmod.power_intro.ink.ctrl.1", "Double-tap Power: Ink form");
		builder.add("compoundvmod.power_intro.ink.ctrl.2", "Power + Use: Sink a target");
		builder.add("compoundvmod.power_intro.ink.ctrl.3", "R: Pocket dimension");
		builder.add("compoundvmod.power_intro.ink.note.1", "The ink burns in sunlight.");
		builder.add("compoundvmod.power_intro.ink.note.2", "Powers are sealed inside the Pocket.");

		// Graviton
		builder.add("compoundvmod.power_intro.graviton", "Graviton");
		// Graviton's controls combine Sneak and Use with Power.
		builder.add("compoundvmod.power_intro.graviton.desc", "Gather mass and bend gravity.");
		builder.add("compoundvmod.power_intro.graviton.ctrl.1", "Power: Gravity slam");
		builder.add("compoundvmod.power_intro.graviton.ctrl.2", "Sneak + Power: Singularity");
		builder.add("compoundvmod.power_intro.graviton.ctrl.3", "Power + Use: Zero-G field");
		builder.add("compoundvmod.power_intro.graviton.note.1", "Hits and time build mass.");
		builder.add("compoundvmod.power_intro.graviton.note.2", "Every ability spends mass.");

		// Phantom
		builder.add("compoundvmod.power_intro.phantom", "Phantom");
		// Phantom follows the Power, Sneak + Power, Power + Use layout.
		builder.add("compoundvmod.power_intro.phantom.desc", "Become one with the shadows.");
		builder.add("compoundvmod.power_intro.phantom.ctrl.1", "Power: Shadow step");
		builder.add("compoundvmod.power_intro.phantom.ctrl.2", "Sneak + Power: Dread pulse");
		builder.add("compoundvmod.power_intro.phantom.ctrl.3", "Power + Use: Umbral snare");
		builder.add("compoundvmod.power_intro.phantom.note.1", "You are strongest in the dark.");
		builder.add("compoundvmod.power_intro.phantom.note.2", "Attacks from behind deal bonus damage.");

		// Bone Control
		builder.add("compoundvmod.power_intro.bone_control", "Bone Control");
		builder.add("compoundvmod.power_intro.bone_control.desc", "Your skeleton obeys your will.");
		// Bone Control's note.2 gives B for shatter sense.
		builder.add("compoundvmod.power_intro.bone_control.ctrl.1", "Double-tap Power: Bone form");
		builder.add("compoundvmod.power_intro.bone_control.ctrl.2", "Power + Use: Bone spear");
		builder.add("compoundvmod.power_intro.bone_control.ctrl.3", "Sneak + Power + Use: Rib cage");
		builder.add("compoundvmod.power_intro.bone_control.note.1", "Most abilities need Bone Form.");
		builder.add("compoundvmod.power_intro.bone_control.note.2", "B: Shatter sense finds skeletons nearby.");

		// Conduit
		builder.add("compoundvmod.power_intro.conduit", "Conduit");
		// Conduit's controls use V, C and X, the same letters as the mutation key summary above.
		builder.add("compoundvmod.power_intro.conduit.desc", "Absorb smoke, video and neon and turn them into weapons.");
		builder.add("compoundvmod.power_intro.conduit.ctrl.1", "V: Smoke dash");
		builder.add("compoundvmod.power_intro.conduit.ctrl.2", "Hold C: Aim, Attack: Cinder shot");
		builder.add("compoundvmod.power_intro.conduit.ctrl.3", "X: Sulfur bomb");
		builder.add("compoundvmod.power_intro.conduit.note.1", "Drain smoke, screens or neon to refill.");
		builder.add("compoundvmod.power_intro.conduit.note.2", "Karma decides which abilities you get.");

		// Cryo
		builder.add("compoundvmod.power_intro.cryo", "Cryo");
		builder.add("compoundvmod.power_intro.cryo.desc", "Freeze the world around you.");
		// Cryo follows the Power, Sneak + Power, Power + Use layout.
		builder.add("compoundvmod.power_intro.cryo.ctrl.1", "Power: Frost bolt");
		builder.add("compoundvmod.power_intro.cryo.ctrl.2", "Sneak + Power: Ice armor");
		builder.add("compoundvmod.power_intro.cryo.ctrl.3", "Power + Use: Glacial spikes");
		builder.add("compoundvmod.power_intro.cryo.note.1", "Chilled targets take bonus damage.");
		builder.add("compoundvmod.power_intro.cryo.note.2", "Ice and snow make you stronger.");

		// Resonance
		builder.add("compoundvmod.power_intro.resonance", "Resonance");
		builder.add("compoundvmod.power_intro.resonance.desc", "Hear everything and break it with sound.");
		// Resonance, Kinetic, Verdant and Volatile use Ctrl + Power as a third combination.
		builder.add("compoundvmod.power_intro.resonance.ctrl.1", "Power: Echo sense");
		builder.add("compoundvmod.power_intro.resonance.ctrl.2", "Sneak + Power: Sonic cone");
		builder.add("compoundvmod.power_intro.resonance.ctrl.3", "Ctrl + Power: Vibration pulse");
		builder.add("compoundvmod.power_intro.resonance.note.1", "Abilities spend echo.");
		builder.add("compoundvmod.power_intro.resonance.note.2", "Echo recovers over time.");

		// Kinetic
		builder.add("compoundvmod.power_intro.kinetic", "Kinetic");
		builder.add("compoundvmod.power_intro.kinetic.desc", "Absorb force and give it back.");
		// Kinetic's notes say momentum builds from hits and fades.
		builder.add("compoundvmod.power_intro.kinetic.ctrl.1", "Power: Impact punch");
		builder.add("compoundvmod.power_intro.kinetic.ctrl.2", "Sneak + Power: Shockwave");
		builder.add("compoundvmod.power_intro.kinetic.ctrl.3", "Ctrl + Power: Vault");
		builder.add("compoundvmod.power_intro.kinetic.note.1", "Taking hits builds momentum.");
		builder.add("compoundvmod.power_intro.kinetic.note.2", "Momentum fades after a while.");

		// Weaver
		builder.add("compoundvmod.power_intro.weaver", "Weaver");
		builder.add("compoundvmod.power_intro.weaver.desc", "Spin silk to trap and swing.");
		// Weaver uses fixed letters Y and U, matching its mutation key summary.
		builder.add("compoundvmod.power_intro.weaver.ctrl.1", "Power: Web tether");
		builder.add("compoundvmod.power_intro.weaver.ctrl.2", "Y: Grapple sling");
		builder.add("compoundvmod.power_intro.weaver.ctrl.3", "U: Cocoon");
		builder.add("compoundvmod.power_intro.weaver.note.1", "Abilities spend silk.");
		builder.add("compoundvmod.power_intro.weaver.note.2", "Fire burns your silk.");

		// Verdant
		builder.add("compoundvmod.power_intro.verdant", "Verdant");
		builder.add("compoundvmod.power_intro.verdant.desc", "Roots and blooms answer to you.");
		// Verdant's notes name sun, water and darkness.
		builder.add("compoundvmod.power_intro.verdant.ctrl.1", "Power: Root snare");
		builder.add("compoundvmod.power_intro.verdant.ctrl.2", "Sneak + Power: Healing bloom");
		builder.add("compoundvmod.power_intro.verdant.ctrl.3", "Ctrl + Power: Thorn overgrowth");
		builder.add("compoundvmod.power_intro.verdant.note.1", "Sun and water give you sap.");
		builder.add("compoundvmod.power_intro.verdant.note.2", "Darkness withers you.");

		// Volatile
		builder.add("compoundvmod.power_intro.volatile", "Volatile");
		builder.add("compoundvmod.power_intro.volatile.desc", "Your body is explosive, moldable sulfur.");
		// Volatile's note.2 gives Ctrl + R for dough form.
		builder.add("compoundvmod.power_intro.volatile.ctrl.1", "Power: Sulfur spike");
		builder.add("compoundvmod.power_intro.volatile.ctrl.2", "Sneak + Power: Geyser burst");
		builder.add("compoundvmod.power_intro.volatile.ctrl.3", "Ctrl + Power: Core overload");
		builder.add("compoundvmod.power_intro.volatile.note.1", "Eat fuel to gain mass.");
		builder.add("compoundvmod.power_intro.volatile.note.2", "Ctrl + R: Dough form.");

		// Splinter
		builder.add("compoundvmod.power_intro.splinter", "Splinter");
		builder.add("compoundvmod.power_intro.splinter.desc", "Split your body into copies.");
		// Splinter's note lines carry extra controls: B and Sneak + B for merging.
		builder.add("compoundvmod.power_intro.splinter.ctrl.1", "R: Split off a clone");
		builder.add("compoundvmod.power_intro.splinter.ctrl.2", "Power: Change clone orders");
		builder.add("compoundvmod.power_intro.splinter.ctrl.3", "X: Switch bodies");
		builder.add("compoundvmod.power_intro.splinter.note.1", "B: Merge with the nearest clone.");
		builder.add("compoundvmod.power_intro.splinter.note.2", "Sneak + B: Merge with all clones.");

		// Chronos
		builder.add("compoundvmod.power_intro.chronos", "Chronos");
		builder.add("compoundvmod.power_intro.chronos.desc", "Bend time to your will.");
		// Chronos's notes name H and Sneak + H for winding time.
		builder.add("compoundvmod.power_intro.chronos.ctrl.1", "Power: Temporal rush");
		builder.add("compoundvmod.power_intro.chronos.ctrl.2", "Sneak + Power: Time stop");
		builder.add("compoundvmod.power_intro.chronos.ctrl.3", "Power + Use: Future sight");
		builder.add("compoundvmod.power_intro.chronos.note.1", "H winds time forward.");
		builder.add("compoundvmod.power_intro.chronos.note.2", "Sneak + H winds time back.");

		// Midas
		builder.add("compoundvmod.power_intro.midas", "Midas");
		builder.add("compoundvmod.power_intro.midas.desc", "Everything you touch turns to gold.");
		// Midas is controlled by Attack rather than Power.
		builder.add("compoundvmod.power_intro.midas.ctrl.1", "Attack: Golden touch");
		builder.add("compoundvmod.power_intro.midas.ctrl.2", "Sneak + Attack: Aurum lock");
		builder.add("compoundvmod.power_intro.midas.ctrl.3", "Passive: golden skin");
		builder.add("compoundvmod.power_intro.midas.note.1", "Slain targets drop gold.");
		builder.add("compoundvmod.power_intro.midas.note.2", "Gold you carry can protect you.");
	}

	/**
	 * Fills the long control lists for each guide card, ten lines per power, keyed .detail.1 to
	 * .detail.10, in the same power order as addPowerGuide.
	 */
	private static void addPowerGuideDetails(TranslationBuilder builder) {
		// Vessel
		builder.add("compoundvmod.power_intro.vessel.detail.1", "Power: Siphon a power from the target you touch");
		// Vessel's detail lines restate and extend the card's controls.
		builder.add("compoundvmod.power_intro.vessel.detail.2", "Sneak + Power: Release the power you wear");
		builder.add("compoundvmod.power_intro.vessel.detail.3", "Power + Use: Read the powers carried nearby");
		builder.add("compoundvmod.power_intro.vessel.detail.4", "Sneak + Power + Use: Echo a power from your traces");
		builder.add("compoundvmod.power_intro.vessel.detail.5", "While wearing a power, Power uses that power");
		builder.add("compoundvmod.power_intro.vessel.detail.6", "Siphoned victims get their power back later");
		builder.add("compoundvmod.power_intro.vessel.detail.7", "Strain limits how long you can wear a power");
		builder.add("compoundvmod.power_intro.vessel.detail.8", "Too much strain shatters the worn power");
		builder.add("compoundvmod.power_intro.vessel.detail.9", "Z: open the skill tree to unlock more abilities.");
		// Most blocks end with a skill tree line and a guide line at .detail.9 and .detail.10; a
		// few use .detail.10 for something else.
		builder.add("compoundvmod.power_intro.vessel.detail.10", "K: open this guide again.");

		// Homelander
		builder.add("compoundvmod.power_intro.homelander.detail.1", "Power + Use: Fire heat vision");
		// Homelander's details add the level keys and the throw, expanding its card.
		builder.add("compoundvmod.power_intro.homelander.detail.2", "1-6: Pick the heat vision level");
		builder.add("compoundvmod.power_intro.homelander.detail.3", "C: Grab a target, C again to release");
		builder.add("compoundvmod.power_intro.homelander.detail.4", "Attack while grabbing: Charge a throw");
		builder.add("compoundvmod.power_intro.homelander.detail.5", "O: Dash in the direction you fly");
		builder.add("compoundvmod.power_intro.homelander.detail.6", "Sprint + Forward while flying: Cruise");
		builder.add("compoundvmod.power_intro.homelander.detail.7", "H: Super punch");
		builder.add("compoundvmod.power_intro.homelander.detail.8", "X: Crush the head of a grabbed target");
		builder.add("compoundvmod.power_intro.homelander.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.homelander.detail.10", "K: open this guide again.");

		// Stormfront
		builder.add("compoundvmod.power_intro.stormfront.detail.1", "Power: Lightning bolt");
		// Stormfront fills all ten lines with controls and the skill tree hint, so it has no "open
		// this guide" line.
		builder.add("compoundvmod.power_intro.stormfront.detail.2", "Sneak + Power: Static shield");
		builder.add("compoundvmod.power_intro.stormfront.detail.3", "R: Electric dash");
		builder.add("compoundvmod.power_intro.stormfront.detail.4", "Sneak + R: Storm surge");
		builder.add("compoundvmod.power_intro.stormfront.detail.5", "B: Static burst");
		builder.add("compoundvmod.power_intro.stormfront.detail.6", "Sneak + B: Storm call");
		builder.add("compoundvmod.power_intro.stormfront.detail.7", "Power + Use: Arc grab");
		builder.add("compoundvmod.power_intro.stormfront.detail.8", "X + Power: Tempest finisher");
		builder.add("compoundvmod.power_intro.stormfront.detail.9", "Fly + Sprint: Lightspeed");
		// Stormfront's tenth line is the skill tree hint rather than the guide hint.
		builder.add("compoundvmod.power_intro.stormfront.detail.10", "Z: open the skill tree to unlock more abilities.");

		// Radioactive
		builder.add("compoundvmod.power_intro.radioactive.detail.1", "Power: Radioactive punch");
		// Radioactive lists the same punch under two controls at .detail.1 and .detail.2, and the
		// pulse likewise.
		builder.add("compoundvmod.power_intro.radioactive.detail.2", "Power + Attack: Radioactive punch");
		builder.add("compoundvmod.power_intro.radioactive.detail.3", "Power + Use: Radiation pulse");
		builder.add("compoundvmod.power_intro.radioactive.detail.4", "R: Radiation pulse");
		builder.add("compoundvmod.power_intro.radioactive.detail.5", "Sneak + R: Show your charge and variant");
		builder.add("compoundvmod.power_intro.radioactive.detail.6", "Hold B: Gather charge, release to fire a blast");
		builder.add("compoundvmod.power_intro.radioactive.detail.7", "Sneak + B: Nuclear overload");
		builder.add("compoundvmod.power_intro.radioactive.detail.8", "Charge is spent by every ability");
		builder.add("compoundvmod.power_intro.radioactive.detail.9", "Overcharging a blast hurts you");
		// Radioactive's tenth line is also the skill tree hint.
		builder.add("compoundvmod.power_intro.radioactive.detail.10", "Z: open the skill tree to unlock more abilities.");

		// Godolkin Telepath
		builder.add("compoundvmod.power_intro.telepath.detail.1", "B: Mind lock the target you look at");
		// Telepath's details cover every control, with the tenth line again the skill tree hint.
		builder.add("compoundvmod.power_intro.telepath.detail.2", "Sneak + B: Mind execute");
		builder.add("compoundvmod.power_intro.telepath.detail.3", "R: Change suggestion mode");
		builder.add("compoundvmod.power_intro.telepath.detail.4", "Sneak + R: Collective order");
		builder.add("compoundvmod.power_intro.telepath.detail.5", "Power + Attack: Give a suggestion");
		builder.add("compoundvmod.power_intro.telepath.detail.6", "Power + Use: Puppet a mob");
		builder.add("compoundvmod.power_intro.telepath.detail.7", "Sneak + Power + Use: Mind sense");
		builder.add("compoundvmod.power_intro.telepath.detail.8", "Sneak + Power: Neural shield");
		builder.add("compoundvmod.power_intro.telepath.detail.9", "X: Disband all controlled minds");
		builder.add("compoundvmod.power_intro.telepath.detail.10", "Z: open the skill tree to unlock more abilities.");

		// Golden Heat Vision
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.1", "Hold Power + Use: Charge and fire the beam");
		// Golden heat vision has no skill tree line; .detail.9 states the Temp V limit instead.
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.2", "Release: Stop the beam");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.3", "1-6: Pick the beam level");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.4", "M: Switch level mode");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.5", "Higher levels burn hotter and faster");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.6", "The beam sets things alight");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.7", "Two beams that meet start a clash");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.8", "The beam does not work under water");
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.9", "Temp V: this power does not last");
		// Golden heat vision ends with the guide hint at .detail.10.
		builder.add("compoundvmod.power_intro.golden_heat_vision.detail.10", "K: open this guide again.");

		// Heat Vision
		builder.add("compoundvmod.power_intro.heat_vision.detail.1", "Hold Power + Use: Charge and fire the beam");
		// Heat vision's details match the golden version line for line, except .detail.6 and
		// .detail.9.
		builder.add("compoundvmod.power_intro.heat_vision.detail.2", "Release: Stop the beam");
		builder.add("compoundvmod.power_intro.heat_vision.detail.3", "1-6: Pick the beam level");
		builder.add("compoundvmod.power_intro.heat_vision.detail.4", "M: Switch level mode");
		builder.add("compoundvmod.power_intro.heat_vision.detail.5", "Higher levels burn hotter and faster");
		builder.add("compoundvmod.power_intro.heat_vision.detail.6", "The beam can mine and melt blocks");
		builder.add("compoundvmod.power_intro.heat_vision.detail.7", "Two beams that meet start a clash");
		builder.add("compoundvmod.power_intro.heat_vision.detail.8", "The beam does not work under water");
		builder.add("compoundvmod.power_intro.heat_vision.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.heat_vision.detail.10", "K: open this guide again.");

		// Teleportation
		builder.add("compoundvmod.power_intro.teleportation.detail.1", "Hold Power + Use: Blink where you look");
		// Teleportation's details add phase attacks and reflex blinks to the card.
		builder.add("compoundvmod.power_intro.teleportation.detail.2", "Sneak + Power + Use: Blink carrying your target");
		builder.add("compoundvmod.power_intro.teleportation.detail.3", "Blink into a foe to phase-attack it");
		builder.add("compoundvmod.power_intro.teleportation.detail.4", "Reflex blinks dodge arrows and deadly hits");
		builder.add("compoundvmod.power_intro.teleportation.detail.5", "Blinking needs free space at the target");
		builder.add("compoundvmod.power_intro.teleportation.detail.6", "A short cooldown follows each blink");
		builder.add("compoundvmod.power_intro.teleportation.detail.7", "Blinking may leave your clothes behind");
		builder.add("compoundvmod.power_intro.teleportation.detail.8", "Skills improve range and safety");
		builder.add("compoundvmod.power_intro.teleportation.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.teleportation.detail.10", "K: open this guide again.");

		// Termite
		builder.add("compoundvmod.power_intro.termite.detail.1", "Power: Shrink or return to normal size");
		// Termite's details cover the body entry route, throat to stomach.
		builder.add("compoundvmod.power_intro.termite.detail.2", "Sneak + H: Bite while tiny");
		builder.add("compoundvmod.power_intro.termite.detail.3", "X: Enter the body of the target you look at");
		builder.add("compoundvmod.power_intro.termite.detail.4", "Inside a body: move from throat to stomach");
		builder.add("compoundvmod.power_intro.termite.detail.5", "Rupture organs from the inside");
		builder.add("compoundvmod.power_intro.termite.detail.6", "Exit safely when the timer ends");
		builder.add("compoundvmod.power_intro.termite.detail.7", "Tiny bodies are easy to crush");
		builder.add("compoundvmod.power_intro.termite.detail.8", "Bigger targets take longer to harm");
		builder.add("compoundvmod.power_intro.termite.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.termite.detail.10", "K: open this guide again.");

		// Overclocked Speedster
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.1", "Hold Power: Boost");
		// Overclocked speedster's .detail.3 repeats the stand-still rule for the tornado.
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.2", "Release Power: Slow down");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.3", "Stand still, hold X + Power: Tornado");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.4", "Boost over water to run across it");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.5", "Speed builds the longer you run");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.6", "Crashing at speed hurts what you hit");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.7", "Skills raise top speed and acceleration");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.8", "Overclocked: faster than any speedster");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.overclocked_speedster.detail.10", "K: open this guide again.");

		// Speedster
		builder.add("compoundvmod.power_intro.speedster.detail.1", "Hold Power: Boost");
		// Plain speedster's details differ from the overclocked set at .detail.6 and .detail.8.
		builder.add("compoundvmod.power_intro.speedster.detail.2", "Release Power: Slow down");
		builder.add("compoundvmod.power_intro.speedster.detail.3", "Boost over water to run across it");
		builder.add("compoundvmod.power_intro.speedster.detail.4", "Speed builds the longer you run");
		builder.add("compoundvmod.power_intro.speedster.detail.5", "Crashing at speed hurts what you hit");
		builder.add("compoundvmod.power_intro.speedster.detail.6", "Boosting costs stamina");
		builder.add("compoundvmod.power_intro.speedster.detail.7", "Skills raise top speed and acceleration");
		builder.add("compoundvmod.power_intro.speedster.detail.8", "Pure V overclocks this power");
		builder.add("compoundvmod.power_intro.speedster.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.speedster.detail.10", "K: open this guide again.");

		// Overclocked Telekinesis
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.1", "Hold Power + Use: Lift a target");
		// Overclocked telekinesis adds finishers at .detail.5 to .detail.7.
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.2", "Release Use: Drop it");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.3", "Power + Attack: Throw what you hold");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.4", "Sneak + Power + Use: Shockwave");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.5", "Sneak + Power + Attack: Gravity finisher");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.6", "Tap X: Neon finisher");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.7", "Hold X: Clap finisher");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.8", "Lift several targets at once");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.overclocked_telekinesis.detail.10", "K: open this guide again.");

		// Telekinesis
		builder.add("compoundvmod.power_intro.telekinesis.detail.1", "Hold Power + Use: Lift a target");
		// Plain telekinesis's details list charges instead of finishers.
		builder.add("compoundvmod.power_intro.telekinesis.detail.2", "Release Use: Drop it");
		builder.add("compoundvmod.power_intro.telekinesis.detail.3", "Power + Attack: Throw what you hold");
		builder.add("compoundvmod.power_intro.telekinesis.detail.4", "Sneak + Power + Use: Shockwave");
		builder.add("compoundvmod.power_intro.telekinesis.detail.5", "Each throw uses a charge");
		builder.add("compoundvmod.power_intro.telekinesis.detail.6", "Charges refill after a short time");
		builder.add("compoundvmod.power_intro.telekinesis.detail.7", "Heavier targets are harder to hold");
		builder.add("compoundvmod.power_intro.telekinesis.detail.8", "Pure V overclocks this power");
		builder.add("compoundvmod.power_intro.telekinesis.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.telekinesis.detail.10", "K: open this guide again.");

		// Starlight
		builder.add("compoundvmod.power_intro.starlight.detail.1", "Hold Power: Absorb nearby light");
		// Starlight's details run to its tenth line without a guide hint.
		builder.add("compoundvmod.power_intro.starlight.detail.2", "Power + Use: Light blast");
		builder.add("compoundvmod.power_intro.starlight.detail.3", "Sneak + Power + Use: Blinding flash");
		builder.add("compoundvmod.power_intro.starlight.detail.4", "R: Overload beam");
		builder.add("compoundvmod.power_intro.starlight.detail.5", "Sneak + R: Detonate a light source");
		builder.add("compoundvmod.power_intro.starlight.detail.6", "B: Illuminate hidden creatures");
		builder.add("compoundvmod.power_intro.starlight.detail.7", "Double-jump: Radiant flight");
		builder.add("compoundvmod.power_intro.starlight.detail.8", "Stored light fuels every ability");
		builder.add("compoundvmod.power_intro.starlight.detail.9", "Darkness leaves you weak");
		builder.add("compoundvmod.power_intro.starlight.detail.10", "Z: open the skill tree to unlock more abilities.");

		// Blood Control
		builder.add("compoundvmod.power_intro.blood_control.detail.1", "Power: Turn blood control on or off");
		// Blood Control fills all ten lines with controls, with no skill tree or guide hint.
		builder.add("compoundvmod.power_intro.blood_control.detail.2", "Hold Power + Use: Grip a target's blood");
		builder.add("compoundvmod.power_intro.blood_control.detail.3", "Power + Attack: Rupture a marked target");
		builder.add("compoundvmod.power_intro.blood_control.detail.4", "Sneak + Power + Attack: Mass rupture");
		builder.add("compoundvmod.power_intro.blood_control.detail.5", "Sneak + Power + Use: Blood web");
		builder.add("compoundvmod.power_intro.blood_control.detail.6", "R: Blood spear");
		builder.add("compoundvmod.power_intro.blood_control.detail.7", "Sneak + R: Head pop");
		builder.add("compoundvmod.power_intro.blood_control.detail.8", "B: Blood sense");
		builder.add("compoundvmod.power_intro.blood_control.detail.9", "Hold H: Heal yourself");
		// Blood Control's last two lines are the H and J heal controls.
		builder.add("compoundvmod.power_intro.blood_control.detail.10", "Hold J: Heal a target");

		// Water Life
		builder.add("compoundvmod.power_intro.water_life.detail.1", "In water, Power + Jump: Tidal dash");
		// Water Life's first three detail lines match its card controls.
		builder.add("compoundvmod.power_intro.water_life.detail.2", "In water, Power + Use: Pressure burst");
		builder.add("compoundvmod.power_intro.water_life.detail.3", "In water, Power + Attack: Abyss pull");
		builder.add("compoundvmod.power_intro.water_life.detail.4", "Breathe and move freely under water");
		builder.add("compoundvmod.power_intro.water_life.detail.5", "Dolphins and fish answer to you");
		builder.add("compoundvmod.power_intro.water_life.detail.6", "Protect sea life to raise your accord");
		builder.add("compoundvmod.power_intro.water_life.detail.7", "Killing sea life lowers your accord");
		builder.add("compoundvmod.power_intro.water_life.detail.8", "A high accord calls the monument to you");
		builder.add("compoundvmod.power_intro.water_life.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.water_life.detail.10", "K: open this guide again.");

		// Regeneration
		builder.add("compoundvmod.power_intro.regeneration.detail.1", "Passive: heal slowly while hurt");
		// Regeneration's details name the skill nodes Vitality, Second Wind and Immortal Flesh by
		// their titles.
		builder.add("compoundvmod.power_intro.regeneration.detail.2", "Hold Power + Use: Seal your wounds fast");
		builder.add("compoundvmod.power_intro.regeneration.detail.3", "Wound seal has a short cooldown");
		builder.add("compoundvmod.power_intro.regeneration.detail.4", "Healing stops when you are hungry");
		builder.add("compoundvmod.power_intro.regeneration.detail.5", "Vitality heals you to a higher threshold");
		builder.add("compoundvmod.power_intro.regeneration.detail.6", "Second Wind survives one fatal hit");
		builder.add("compoundvmod.power_intro.regeneration.detail.7", "Immortal Flesh is the peak of healing");
		builder.add("compoundvmod.power_intro.regeneration.detail.8", "Regeneration stacks with other healing");
		builder.add("compoundvmod.power_intro.regeneration.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.regeneration.detail.10", "K: open this guide again.");

		// Flight
		builder.add("compoundvmod.power_intro.flight.detail.1", "Double-tap Power: Take off or land");
		// Flight splits the card's rise and sink line into two details.
		builder.add("compoundvmod.power_intro.flight.detail.2", "Jump: Rise");
		builder.add("compoundvmod.power_intro.flight.detail.3", "Sneak: Sink");
		builder.add("compoundvmod.power_intro.flight.detail.4", "Sprint: Fly faster");
		builder.add("compoundvmod.power_intro.flight.detail.5", "Flying drains stamina");
		builder.add("compoundvmod.power_intro.flight.detail.6", "When exhausted you fall");
		builder.add("compoundvmod.power_intro.flight.detail.7", "Stamina recovers on the ground");
		builder.add("compoundvmod.power_intro.flight.detail.8", "Skills improve speed and control");
		builder.add("compoundvmod.power_intro.flight.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.flight.detail.10", "K: open this guide again.");

		// Immortal
		builder.add("compoundvmod.power_intro.immortal.detail.1", "Passive: slow regeneration");
		// Immortal's details name skills by their titles: Grudge, Second Wind and True Immortal.
		builder.add("compoundvmod.power_intro.immortal.detail.2", "Passive: take less damage");
		builder.add("compoundvmod.power_intro.immortal.detail.3", "Passive: refuse one death");
		builder.add("compoundvmod.power_intro.immortal.detail.4", "Death Refusal has a long cooldown");
		builder.add("compoundvmod.power_intro.immortal.detail.5", "Unlock skills to purge poison and fire");
		builder.add("compoundvmod.power_intro.immortal.detail.6", "Grudge: hit back harder after a hit");
		builder.add("compoundvmod.power_intro.immortal.detail.7", "Second Wind: rise stronger from death");
		builder.add("compoundvmod.power_intro.immortal.detail.8", "True Immortal: every death refused");
		builder.add("compoundvmod.power_intro.immortal.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.immortal.detail.10", "K: open this guide again.");

		// Ink
		builder.add("compoundvmod.power_intro.ink.detail.1", "Double-tap Power: Enter or leave Ink Form");
		// Ink's details add R + Use and the anchor control on B.
		builder.add("compoundvmod.power_intro.ink.detail.2", "Power + Use: Sink a target into the ink");
		builder.add("compoundvmod.power_intro.ink.detail.3", "R: Open the Pocket Dimension");
		builder.add("compoundvmod.power_intro.ink.detail.4", "R + Use: Drag a target into the Pocket");
		builder.add("compoundvmod.power_intro.ink.detail.5", "B in Ink Form: Set an Ink Anchor");
		builder.add("compoundvmod.power_intro.ink.detail.6", "Ink Form has a time limit");
		builder.add("compoundvmod.power_intro.ink.detail.7", "Sunlight burns you in Ink Form");
		builder.add("compoundvmod.power_intro.ink.detail.8", "Trapped targets cannot use powers");
		builder.add("compoundvmod.power_intro.ink.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.ink.detail.10", "K: open this guide again.");

		// Graviton
		builder.add("compoundvmod.power_intro.graviton.detail.1", "Power: Gravity slam");
		// Graviton's .detail.4 adds Meteor on Sneak + Power + Use.
		builder.add("compoundvmod.power_intro.graviton.detail.2", "Sneak + Power: Singularity");
		builder.add("compoundvmod.power_intro.graviton.detail.3", "Power + Use: Zero-G field");
		builder.add("compoundvmod.power_intro.graviton.detail.4", "Sneak + Power + Use: Meteor");
		builder.add("compoundvmod.power_intro.graviton.detail.5", "Mass builds over time and from hits");
		builder.add("compoundvmod.power_intro.graviton.detail.6", "Each ability costs mass");
		builder.add("compoundvmod.power_intro.graviton.detail.7", "High mass makes you harder to hurt");
		builder.add("compoundvmod.power_intro.graviton.detail.8", "Grounded targets take extra damage");
		builder.add("compoundvmod.power_intro.graviton.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.graviton.detail.10", "K: open this guide again.");

		// Phantom
		builder.add("compoundvmod.power_intro.phantom.detail.1", "Power: Shadow step behind a target");
		// Phantom's .detail.4 adds Eclipse on Sneak + Power + Use.
		builder.add("compoundvmod.power_intro.phantom.detail.2", "Sneak + Power: Dread pulse");
		builder.add("compoundvmod.power_intro.phantom.detail.3", "Power + Use: Umbral snare");
		builder.add("compoundvmod.power_intro.phantom.detail.4", "Sneak + Power + Use: Eclipse");
		builder.add("compoundvmod.power_intro.phantom.detail.5", "Backstabs deal bonus damage");
		builder.add("compoundvmod.power_intro.phantom.detail.6", "The dark heals and hides you");
		builder.add("compoundvmod.power_intro.phantom.detail.7", "Light weakens your abilities");
		builder.add("compoundvmod.power_intro.phantom.detail.8", "Enemies in dread run from you");
		builder.add("compoundvmod.power_intro.phantom.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.phantom.detail.10", "K: open this guide again.");

		// Bone Control
		builder.add("compoundvmod.power_intro.bone_control.detail.1", "Double-tap Power: Enter or leave Bone Form");
		// Bone Control's details add R and Sneak + R.
		builder.add("compoundvmod.power_intro.bone_control.detail.2", "Power + Use: Bone spear");
		builder.add("compoundvmod.power_intro.bone_control.detail.3", "Sneak + Power + Use: Rib cage trap");
		builder.add("compoundvmod.power_intro.bone_control.detail.4", "B: Shatter sense");
		builder.add("compoundvmod.power_intro.bone_control.detail.5", "R: Fracture step");
		builder.add("compoundvmod.power_intro.bone_control.detail.6", "Sneak + R: Bone armor");
		builder.add("compoundvmod.power_intro.bone_control.detail.7", "Hits against your armor can fracture back");
		builder.add("compoundvmod.power_intro.bone_control.detail.8", "Most abilities need Bone Form");
		builder.add("compoundvmod.power_intro.bone_control.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.bone_control.detail.10", "K: open this guide again.");

		// Conduit
		builder.add("compoundvmod.power_intro.conduit.detail.1", "V: Smoke dash");
		// Conduit's details run to the tenth line without a guide hint.
		builder.add("compoundvmod.power_intro.conduit.detail.2", "Hold C, Attack: Cinder shot");
		builder.add("compoundvmod.power_intro.conduit.detail.3", "Hold C, Use: Bomb shot");
		builder.add("compoundvmod.power_intro.conduit.detail.4", "X: Sulfur bomb");
		builder.add("compoundvmod.power_intro.conduit.detail.5", "Power + X: Karma bomb");
		builder.add("compoundvmod.power_intro.conduit.detail.6", "N: Chain subdue");
		builder.add("compoundvmod.power_intro.conduit.detail.7", "R in Video mode: Sidearm");
		builder.add("compoundvmod.power_intro.conduit.detail.8", "Drain sources to refill your energy");
		builder.add("compoundvmod.power_intro.conduit.detail.9", "Heroes subdue, the infamous destroy");
		// Conduit's tenth line is the skill tree hint.
		builder.add("compoundvmod.power_intro.conduit.detail.10", "Z: open the skill tree to unlock more abilities.");

		// Cryo
		builder.add("compoundvmod.power_intro.cryo.detail.1", "Power: Frost bolt");
		// Cryo's .detail.4 adds Absolute zero on Sneak + Power + Use.
		builder.add("compoundvmod.power_intro.cryo.detail.2", "Sneak + Power: Ice armor");
		builder.add("compoundvmod.power_intro.cryo.detail.3", "Power + Use: Glacial spikes");
		builder.add("compoundvmod.power_intro.cryo.detail.4", "Sneak + Power + Use: Absolute zero");
		builder.add("compoundvmod.power_intro.cryo.detail.5", "Frost slows and chills targets");
		builder.add("compoundvmod.power_intro.cryo.detail.6", "Shatter deals bonus damage to chilled targets");
		builder.add("compoundvmod.power_intro.cryo.detail.7", "Ice and snow speed you up and heal you");
		builder.add("compoundvmod.power_intro.cryo.detail.8", "Water freezes under your feet");
		builder.add("compoundvmod.power_intro.cryo.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.cryo.detail.10", "K: open this guide again.");

		// Resonance
		builder.add("compoundvmod.power_intro.resonance.detail.1", "Power: Echo sense");
		// Resonance's first three detail lines match its card controls.
		builder.add("compoundvmod.power_intro.resonance.detail.2", "Sneak + Power: Sonic cone");
		builder.add("compoundvmod.power_intro.resonance.detail.3", "Ctrl + Power: Vibration pulse");
		builder.add("compoundvmod.power_intro.resonance.detail.4", "Each ability costs echo");
		builder.add("compoundvmod.power_intro.resonance.detail.5", "Echo recovers over time");
		builder.add("compoundvmod.power_intro.resonance.detail.6", "Moving creatures are easiest to hear");
		builder.add("compoundvmod.power_intro.resonance.detail.7", "Airborne blasts push you back");
		builder.add("compoundvmod.power_intro.resonance.detail.8", "Skills widen and strengthen your sound");
		builder.add("compoundvmod.power_intro.resonance.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.resonance.detail.10", "K: open this guide again.");

		// Kinetic
		builder.add("compoundvmod.power_intro.kinetic.detail.1", "Power: Impact punch");
		// Kinetic's first three detail lines match its card controls.
		builder.add("compoundvmod.power_intro.kinetic.detail.2", "Sneak + Power: Shockwave");
		builder.add("compoundvmod.power_intro.kinetic.detail.3", "Ctrl + Power: Vault");
		builder.add("compoundvmod.power_intro.kinetic.detail.4", "Taking hits builds momentum");
		builder.add("compoundvmod.power_intro.kinetic.detail.5", "Abilities release stored momentum");
		builder.add("compoundvmod.power_intro.kinetic.detail.6", "Momentum fades slowly over time");
		builder.add("compoundvmod.power_intro.kinetic.detail.7", "Heavy hits give bonus momentum");
		builder.add("compoundvmod.power_intro.kinetic.detail.8", "Skills let you store more");
		builder.add("compoundvmod.power_intro.kinetic.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.kinetic.detail.10", "K: open this guide again.");

		// Weaver
		builder.add("compoundvmod.power_intro.weaver.detail.1", "Power: Web tether");
		// Weaver's first three detail lines match its card controls.
		builder.add("compoundvmod.power_intro.weaver.detail.2", "Y: Grapple sling");
		builder.add("compoundvmod.power_intro.weaver.detail.3", "U: Cocoon a target");
		builder.add("compoundvmod.power_intro.weaver.detail.4", "Climb walls and ceilings");
		builder.add("compoundvmod.power_intro.weaver.detail.5", "Each ability costs silk");
		builder.add("compoundvmod.power_intro.weaver.detail.6", "Silk recovers over time");
		builder.add("compoundvmod.power_intro.weaver.detail.7", "Fire burns your silk away");
		builder.add("compoundvmod.power_intro.weaver.detail.8", "Water weakens your thread");
		builder.add("compoundvmod.power_intro.weaver.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.weaver.detail.10", "K: open this guide again.");

		// Verdant
		builder.add("compoundvmod.power_intro.verdant.detail.1", "Power: Root snare");
		// Verdant's first three detail lines match its card controls.
		builder.add("compoundvmod.power_intro.verdant.detail.2", "Sneak + Power: Healing bloom");
		builder.add("compoundvmod.power_intro.verdant.detail.3", "Ctrl + Power: Thorn overgrowth");
		builder.add("compoundvmod.power_intro.verdant.detail.4", "Each ability costs sap");
		builder.add("compoundvmod.power_intro.verdant.detail.5", "Sunlight and water restore sap");
		builder.add("compoundvmod.power_intro.verdant.detail.6", "Darkness slowly withers you");
		builder.add("compoundvmod.power_intro.verdant.detail.7", "The bloom heals allies and grows crops");
		builder.add("compoundvmod.power_intro.verdant.detail.8", "Skills widen your reach");
		builder.add("compoundvmod.power_intro.verdant.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.verdant.detail.10", "K: open this guide again.");

		// Volatile
		builder.add("compoundvmod.power_intro.volatile.detail.1", "Power: Sulfur spike");
		// Volatile's .detail.4 adds dough form on Ctrl + R.
		builder.add("compoundvmod.power_intro.volatile.detail.2", "Sneak + Power: Geyser burst");
		builder.add("compoundvmod.power_intro.volatile.detail.3", "Ctrl + Power: Core overload");
		builder.add("compoundvmod.power_intro.volatile.detail.4", "Ctrl + R: Enter or leave Dough Form");
		builder.add("compoundvmod.power_intro.volatile.detail.5", "Each ability costs mass");
		builder.add("compoundvmod.power_intro.volatile.detail.6", "Eat fuel to regain mass");
		builder.add("compoundvmod.power_intro.volatile.detail.7", "The item you hold changes the overload");
		builder.add("compoundvmod.power_intro.volatile.detail.8", "Wet weather makes abilities cost more");
		builder.add("compoundvmod.power_intro.volatile.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.volatile.detail.10", "K: open this guide again.");

		// Splinter
		builder.add("compoundvmod.power_intro.splinter.detail.1", "R: Split off a clone");
		// Splinter's details list merges and body switching.
		builder.add("compoundvmod.power_intro.splinter.detail.2", "Power: Cycle clone orders");
		builder.add("compoundvmod.power_intro.splinter.detail.3", "X: Switch to another body");
		builder.add("compoundvmod.power_intro.splinter.detail.4", "B: Merge with the nearest clone");
		builder.add("compoundvmod.power_intro.splinter.detail.5", "Sneak + B: Merge with every clone");
		// The six orders listed match the six command labels further down: follow, attack, guard,
		// stay, scatter and regroup.
		builder.add("compoundvmod.power_intro.splinter.detail.6", "Orders: follow, attack, guard, stay, scatter, regroup");
		builder.add("compoundvmod.power_intro.splinter.detail.7", "Losing a body hurts you");
		builder.add("compoundvmod.power_intro.splinter.detail.8", "Skills let you keep more bodies");
		builder.add("compoundvmod.power_intro.splinter.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.splinter.detail.10", "K: open this guide again.");

		// Chronos
		builder.add("compoundvmod.power_intro.chronos.detail.1", "Power: Temporal rush");
		// Chronos's .detail.4 adds Rewind on Sneak + Power + Use.
		builder.add("compoundvmod.power_intro.chronos.detail.2", "Sneak + Power: Time stop");
		builder.add("compoundvmod.power_intro.chronos.detail.3", "Power + Use: Future sight");
		builder.add("compoundvmod.power_intro.chronos.detail.4", "Sneak + Power + Use: Rewind");
		builder.add("compoundvmod.power_intro.chronos.detail.5", "H: Wind time forward");
		builder.add("compoundvmod.power_intro.chronos.detail.6", "Sneak + H: Wind time back");
		builder.add("compoundvmod.power_intro.chronos.detail.7", "Future sight dodges incoming attacks");
		builder.add("compoundvmod.power_intro.chronos.detail.8", "Rewind returns you to where you were");
		builder.add("compoundvmod.power_intro.chronos.detail.9", "Z: open the skill tree to unlock more abilities.");
		builder.add("compoundvmod.power_intro.chronos.detail.10", "K: open this guide again.");

		// Midas
		builder.add("compoundvmod.power_intro.midas.detail.1", "Attack: Golden touch slows and hurts");
		// Midas's details begin with Attack, like its card.
		builder.add("compoundvmod.power_intro.midas.detail.2", "Sneak + Attack: Aurum lock");
		builder.add("compoundvmod.power_intro.midas.detail.3", "Passive: golden skin");
		builder.add("compoundvmod.power_intro.midas.detail.4", "Slain targets drop gold");
		builder.add("compoundvmod.power_intro.midas.detail.5", "Sprinting with Gold Rush speeds you up");
		builder.add("compoundvmod.power_intro.midas.detail.6", "Carried gold can protect you");
		builder.add("compoundvmod.power_intro.midas.detail.7", "Skills chain locks to nearby foes");
		builder.add("compoundvmod.power_intro.midas.detail.8", "Golden Age makes gold drops richer");
		builder.add("compoundvmod.power_intro.midas.detail.9", "Z: open the skill tree to unlock more abilities.");
		// Midas closes the detail blocks with the guide hint.
		builder.add("compoundvmod.power_intro.midas.detail.10", "K: open this guide again.");
	}

	/**
	 * Fills runtime messages for Speedster, Telekinesis, Telepath, Teleportation, Chronos,
	 * Resonance, Kinetic and Splinter.
	 */
	private static void addSpeedAndMindPowers(TranslationBuilder builder) {
		// Speedster
		builder.add("compoundvmod.speedster.boosted", "Speed boost: %ss");
		// The target count goes in %s: given 5 this reads "Tornado! 5 targets caught."
		builder.add("compoundvmod.speedster.tornado.start", "Tornado! %s targets caught.");
		builder.add("compoundvmod.speedster.tornado.no_targets", "No targets nearby for the tornado.");
		// The stand-still message covers the case the guide describes: the tornado starts only
		// when standing still.
		builder.add("compoundvmod.speedster.tornado.must_stand_still", "Stand still to start the tornado.");

		// Telekinesis
		builder.add("compoundvmod.telekinesis.overlay.throws", "Throws: %1$s/%2$s");
		// "%ss" is a %s slot followed by a literal s: given 3 it reads "Throw ready in 3s". Many
		// cooldown messages below use the same form.
		builder.add("compoundvmod.telekinesis.overlay.throw_cooldown", "Throw ready in %ss");
		builder.add("compoundvmod.telekinesis.overlay.throw_locked", "Out of throws. Reset in %ss");
		// Two slots for held and maximum targets: given 2 and 4 this reads "Holding 2/4 targets".
		builder.add("compoundvmod.telekinesis.overlay.overclocked_targets", "Holding %1$s/%2$s targets");
		builder.add("compoundvmod.telekinesis.overlay.mass_disarm", "Disarmed %s targets");
		builder.add("compoundvmod.telekinesis.overlay.neon_finisher", "Finisher! %s targets");
		builder.add("compoundvmod.telekinesis.overlay.clap_finisher", "Clap! %s targets crushed together");

		// Telepath
		builder.add("compoundvmod.telepath.mode", "Suggestion mode: %s");
		// The three mode labels fill the %s in the mode line above: "Suggestion mode: Defend".
		builder.add("compoundvmod.telepath.mode.attack", "Attack");
		builder.add("compoundvmod.telepath.mode.defend", "Defend");
		builder.add("compoundvmod.telepath.mode.ignore", "Ignore");
		builder.add("compoundvmod.telepath.mind_lock.hit", "Mind locked: %s");
		builder.add("compoundvmod.telepath.mind_lock.cooldown", "Mind Lock ready in %ss");
		// %1$s takes the mode label and %2$s the count: "Suggestion (Attack) planted in 3 minds".
		builder.add("compoundvmod.telepath.suggestion.hit", "Suggestion (%1$s) planted in %2$s minds");
		builder.add("compoundvmod.telepath.suggestion.cooldown", "Suggestion ready in %ss");
		builder.add("compoundvmod.telepath.suggestion.attack.no_target", "Look at a target to send them after it.");
		builder.add("compoundvmod.telepath.mind_execute.focus", "Focusing on %s...");
		builder.add("compoundvmod.telepath.mind_execute.hit", "Mind executed: %s");
		builder.add("compoundvmod.telepath.mind_execute.cooldown", "Mind Execute ready in %ss");
		builder.add("compoundvmod.telepath.puppet.select_mob", "Look at a mob to take control of it.");
		// The puppet name fills %s and the sentence asks for a second look, at its target.
		builder.add("compoundvmod.telepath.puppet.selected", "Puppet: %s. Now look at its target.");
		builder.add("compoundvmod.telepath.puppet.hit", "%1$s attacks %2$s");
		builder.add("compoundvmod.telepath.puppet.no_target", "No target for your puppet.");
		builder.add("compoundvmod.telepath.puppet.lost", "You lost hold of your puppet.");
		builder.add("compoundvmod.telepath.puppet.cooldown", "Puppet ready in %ss");
		builder.add("compoundvmod.telepath.collective.hit", "Collective order (%1$s) sent to %2$s minds");
		builder.add("compoundvmod.telepath.collective.cooldown", "Collective Order ready in %ss");
		builder.add("compoundvmod.telepath.neural_shield.hit", "Neural shield covers %s allies");
		builder.add("compoundvmod.telepath.neural_shield.cooldown", "Neural Shield ready in %ss");
		builder.add("compoundvmod.telepath.mind_sense.scan", "You sense %s minds nearby");
		// Two slots: given A and 4 it reads "A: 4 minds nearby".
		builder.add("compoundvmod.telepath.mind_sense.target", "%1$s: %2$s minds nearby");
		builder.add("compoundvmod.telepath.mind_sense.cooldown", "Mind Sense ready in %ss");
		builder.add("compoundvmod.telepath.disband.hit", "Released %s minds");
		builder.add("compoundvmod.telepath.disband.empty", "You hold no minds.");
		builder.add("compoundvmod.telepath.reincarnate.hit", "Your mind jumps into a new body.");

		// Teleportation
		builder.add("compoundvmod.teleportation.blinked", "Blink!");
		// Each blink message has a _clothes variant for when clothes stay behind; blinked, carried
		// and phase_attack all have one.
		builder.add("compoundvmod.teleportation.blinked_clothes", "Blink! Your clothes stayed behind.");
		builder.add("compoundvmod.teleportation.carried", "Blink! You brought your target along.");
		builder.add("compoundvmod.teleportation.carried_clothes", "Blink! Someone's clothes stayed behind.");
		builder.add("compoundvmod.teleportation.phase_attack", "Phase strike!");
		builder.add("compoundvmod.teleportation.phase_attack_clothes", "Phase strike! Your clothes stayed behind.");
		builder.add("compoundvmod.teleportation.cooldown", "Blink ready in %ss");
		builder.add("compoundvmod.teleportation.no_target", "Nowhere to blink to.");
		builder.add("compoundvmod.teleportation.no_space", "No room to land there.");
		// The two reflex messages cover arrows and deadly hits, the two cases the guide describes.
		builder.add("compoundvmod.teleportation.dodge_arrow", "Reflex blink: arrow dodged!");
		builder.add("compoundvmod.teleportation.dodge_critical", "Reflex blink: you dodged a deadly hit!");

		// Chronos
		builder.add("compoundvmod.chronos.locked", "Unlock this in the Chronos skill tree first.");
		// Chronos, like several powers below, has a shared locked and cooldown message with one
		// %ss slot.
		builder.add("compoundvmod.chronos.cooldown", "Chronos ready in %ss");
		builder.add("compoundvmod.chronos.rush", "Temporal Rush!");
		// The block radius goes in %s: given 8 it reads "Time stops within 8 blocks."
		builder.add("compoundvmod.chronos.stop", "Time stops within %s blocks.");
		builder.add("compoundvmod.chronos.stop.end", "Time flows again.");
		builder.add("compoundvmod.chronos.sight", "Future Sight: you see what comes next.");
		builder.add("compoundvmod.chronos.sight.dodge", "Foreseen. Dodged!");
		builder.add("compoundvmod.chronos.sight.end", "Future Sight fades.");
		builder.add("compoundvmod.chronos.rewind", "Rewind!");
		builder.add("compoundvmod.chronos.rewind.empty", "Nothing to rewind to yet.");
		// The wind messages name a full day forward or back; the no_clock one is for places with
		// no day.
		builder.add("compoundvmod.chronos.wind.forward", "You wind time forward to the next day.");
		builder.add("compoundvmod.chronos.wind.back", "You wind time back a day.");
		builder.add("compoundvmod.chronos.wind.no_clock", "There is no day here to wind.");
		builder.add("compoundvmod.chronos.creeper_reflex", "Time slows as the creeper hisses.");
		builder.add("compoundvmod.chronos.hud.stopped", "TIME STOPPED");

		// Resonance
		builder.add("compoundvmod.resonance.locked", "Unlock this in the Resonance skill tree first.");
		// Two slots, needed then current: given 30 and 12 it reads "Need 30 echo (you have 12)."
		// The same form recurs for momentum, light, mass, sap, silk and absorb.
		builder.add("compoundvmod.resonance.need_echo", "Need %1$s echo (you have %2$s).");
		builder.add("compoundvmod.resonance.sense", "Echo Sense: %s heard");
		builder.add("compoundvmod.resonance.sense.cooldown", "Echo Sense ready in %ss");
		builder.add("compoundvmod.resonance.cone", "Sonic Cone hit %s");
		builder.add("compoundvmod.resonance.cone.cooldown", "Sonic Cone ready in %ss");
		builder.add("compoundvmod.resonance.pulse", "Vibration Pulse hit %s");
		builder.add("compoundvmod.resonance.pulse.cooldown", "Vibration Pulse ready in %ss");

		// Kinetic
		builder.add("compoundvmod.kinetic.locked", "Unlock this in the Kinetic skill tree first.");
		// Kinetic's need message uses the same two-slot form as Resonance's.
		builder.add("compoundvmod.kinetic.need_momentum", "Need %1$s momentum (you have %2$s).");
		builder.add("compoundvmod.kinetic.punch", "Impact Punch released %s momentum");
		builder.add("compoundvmod.kinetic.punch.miss", "Impact Punch missed.");
		builder.add("compoundvmod.kinetic.punch.cooldown", "Impact Punch ready in %ss");
		// Two slots: given 3 and 40 it reads "Shockwave hit 3, released 40 momentum".
		builder.add("compoundvmod.kinetic.shockwave", "Shockwave hit %1$s, released %2$s momentum");
		builder.add("compoundvmod.kinetic.shockwave.cooldown", "Shockwave ready in %ss");
		builder.add("compoundvmod.kinetic.vault", "Vault!");
		builder.add("compoundvmod.kinetic.vault.cooldown", "Vault ready in %ss");

		// Splinter
		builder.add("compoundvmod.splinter.limit", "You cannot hold more than %s bodies.");
		// The limit goes in %s: given 3 it reads "You cannot hold more than 3 bodies."
		builder.add("compoundvmod.splinter.failed", "No room to split here.");
		builder.add("compoundvmod.splinter.no_clones", "You have no clones.");
		builder.add("compoundvmod.splinter.no_switch_target", "No body to switch to.");
		builder.add("compoundvmod.splinter.no_merge_target", "No clone close enough to merge.");
		builder.add("compoundvmod.splinter.body_lost", "One of your bodies was lost.");
		builder.add("compoundvmod.splinter.instinctive_transfer", "Instinctive transfer! You escaped into a clone.");
		builder.add("compoundvmod.splinter.command", "Clones: %s");
		// Six command labels fill the %s in "Clones: %s" above.
		builder.add("compoundvmod.splinter.command.follow", "Follow");
		builder.add("compoundvmod.splinter.command.attack", "Attack");
		builder.add("compoundvmod.splinter.command.guard", "Guard");
		builder.add("compoundvmod.splinter.command.stay", "Stay");
		builder.add("compoundvmod.splinter.command.scatter", "Scatter");
		builder.add("compoundvmod.splinter.command.regroup", "Regroup");
	}

	/**
	 * Fills runtime messages for Stormfront, Radioactive, Cryo, Starlight, heat vision clashes,
	 * Water Life, Graviton, Volatile, Verdant and Weaver.
	 */
	private static void addElementalPowers(TranslationBuilder builder) {
		// Stormfront
		builder.add("compoundvmod.stormfront.charge.required", "Need %s storm charge.");
		// Each Stormfront ability has a hit message with one slot and a cooldown message with %ss.
		builder.add("compoundvmod.stormfront.bolt.hit", "Lightning bolt hit %s");
		builder.add("compoundvmod.stormfront.bolt.cooldown", "Lightning Bolt ready in %ss");
		builder.add("compoundvmod.stormfront.dash", "Electric dash hit %s");
		builder.add("compoundvmod.stormfront.dash.cooldown", "Electric Dash ready in %ss");
		builder.add("compoundvmod.stormfront.arc_grab.hit", "Arc grab: %s");
		builder.add("compoundvmod.stormfront.arc_grab.cooldown", "Arc Grab ready in %ss");
		builder.add("compoundvmod.stormfront.surge.hit", "Storm surge hit %s");
		builder.add("compoundvmod.stormfront.surge.cooldown", "Storm Surge ready in %ss");
		builder.add("compoundvmod.stormfront.burst.hit", "Static burst hit %s");
		builder.add("compoundvmod.stormfront.burst.cooldown", "Static Burst ready in %ss");
		builder.add("compoundvmod.stormfront.storm.hit", "Storm call struck %s");
		builder.add("compoundvmod.stormfront.storm.cooldown", "Storm Call ready in %ss");
		// The shield messages carry no slot: up, broken and a cooldown.
		builder.add("compoundvmod.stormfront.shield.active", "Static shield up.");
		builder.add("compoundvmod.stormfront.shield.broken", "Your static shield broke.");
		builder.add("compoundvmod.stormfront.shield.cooldown", "Static Shield ready in %ss");
		builder.add("compoundvmod.stormfront.finisher.start", "Tempest finisher! %s targets");
		builder.add("compoundvmod.stormfront.finisher.no_targets", "No targets for the finisher.");
		builder.add("compoundvmod.stormfront.finisher.cooldown", "Tempest Finisher ready in %ss");
		builder.add("compoundvmod.stormfront.flight.ready", "Storm flight ready.");
		// The slot names who short-circuited the reader's powers.
		builder.add("compoundvmod.stormfront.short_circuit.victim", "%s short-circuited your powers.");

		// Radioactive
		builder.add("compoundvmod.radioactive.punch.hit", "Radioactive punch: %1$s (charge %2$s)");
		// Two slots: given A and 40 it reads "Radioactive punch: A (charge 40)".
		builder.add("compoundvmod.radioactive.punch.cooldown", "Punch ready in %ss");
		builder.add("compoundvmod.radioactive.pulse.hit", "Radiation pulse hit %1$s (charge %2$s)");
		builder.add("compoundvmod.radioactive.pulse.cooldown", "Pulse ready in %ss");
		// Radioactive's need message uses the two-slot needed and current form.
		builder.add("compoundvmod.radioactive.need_charge", "Need %1$s charge (you have %2$s).");
		builder.add("compoundvmod.radioactive.blast.fizzled", "The blast fizzled.");
		builder.add("compoundvmod.radioactive.blast.cancelled", "Blast cancelled.");
		builder.add("compoundvmod.radioactive.blast.overcharged", "Overcharged! The radiation burns you.");
		builder.add("compoundvmod.radioactive.blast.finished", "Blast released. Charge left: %s");
		builder.add("compoundvmod.radioactive.blast.cooldown", "Blast ready in %ss");
		builder.add("compoundvmod.radioactive.overload.charging", "Nuclear overload charging (x%s)");
		builder.add("compoundvmod.radioactive.overload.hit", "Nuclear overload hit %1$s (charge %2$s)");
		builder.add("compoundvmod.radioactive.overload.cooldown", "Overload ready in %ss");
		// The two variant labels fill %1$s in the variant_switched message just below.
		builder.add("compoundvmod.radioactive.variant.green", "Green");
		builder.add("compoundvmod.radioactive.variant.golden", "Golden");
		builder.add("compoundvmod.radioactive.variant_switched", "Radiation: %1$s (charge %2$s)");
		builder.add("compoundvmod.radioactive.suppressed_by", "%s's radiation suppresses your powers.");
		builder.add("compoundvmod.radioactive.v_stripped_victim", "%s's radiation burned the V out of you.");
		// Two slots: given A and 2 it reads "You burned the V out of A (2 powers removed)."
		builder.add("compoundvmod.radioactive.v_stripped_target", "You burned the V out of %1$s (%2$s powers removed).");

		// Cryo
		builder.add("compoundvmod.cryo.locked", "Unlock this in the Cryo skill tree first.");
		// Cryo's locked and cooldown messages use the shared form.
		builder.add("compoundvmod.cryo.cooldown", "Cryo ready in %ss");
		builder.add("compoundvmod.cryo.bolt.hit", "Frost bolt hit!");
		builder.add("compoundvmod.cryo.bolt.miss", "Frost bolt missed.");
		builder.add("compoundvmod.cryo.armor.on", "Ice armor up.");
		builder.add("compoundvmod.cryo.armor.end", "Your ice armor melts away.");
		builder.add("compoundvmod.cryo.spikes", "Glacial spikes hit %s");
		builder.add("compoundvmod.cryo.zero", "Absolute zero froze %s");

		// Starlight
		builder.add("compoundvmod.starlight.locked", "Unlock this in the Starlight skill tree first.");
		builder.add("compoundvmod.starlight.cooldown", "Starlight ready in %ss");
		// Starlight's need message uses the two-slot form.
		builder.add("compoundvmod.starlight.need_light", "Need %1$s light (you have %2$s).");
		builder.add("compoundvmod.starlight.charge.start", "Absorbing light...");
		builder.add("compoundvmod.starlight.charge", "Light: %s");
		// The dim message shows stored light in its one slot while explaining why charging stalls.
		builder.add("compoundvmod.starlight.charge.dim", "Too dark to absorb. Light: %s");
		builder.add("compoundvmod.starlight.charge.stop", "Light stored: %s");
		builder.add("compoundvmod.starlight.blast.hit", "Light blast hit!");
		builder.add("compoundvmod.starlight.blast.miss", "Light blast missed.");
		builder.add("compoundvmod.starlight.flash", "Blinding flash hit %s");
		builder.add("compoundvmod.starlight.overload", "Overload beam hit %s");
		builder.add("compoundvmod.starlight.overcharging", "Overcharging! Release the light.");
		builder.add("compoundvmod.starlight.light_bomb", "Light bomb hit %s");
		builder.add("compoundvmod.starlight.light_bomb.no_source", "No light source nearby to detonate.");
		builder.add("compoundvmod.starlight.illuminate", "Illuminated %s hidden creatures");
		builder.add("compoundvmod.starlight.flight.start", "Radiant flight!");
		builder.add("compoundvmod.starlight.flight.stop", "Radiant flight ends.");
		builder.add("compoundvmod.starlight.radiant_burst", "Starfall hit %s");

		// Heat vision clash
		builder.add("compoundvmod.heatvision.clash.prompt", "BEAM CLASH  %1$s  |  %2$s  |  Stamina %3$s");
		// Three slots separated by "  |  ": mode, status and stamina, for example "BEAM CLASH
		// Timing  |  Pushing  |  Stamina 60". The mode and status labels below fill the first two.
		builder.add("compoundvmod.heatvision.clash.mode.timing", "Timing");
		builder.add("compoundvmod.heatvision.clash.mode.stability", "Stability");
		builder.add("compoundvmod.heatvision.clash.mode.burst", "Burst");
		builder.add("compoundvmod.heatvision.clash.mode.hybrid", "Hybrid");
		// Three status labels fill the second slot of the clash prompt.
		builder.add("compoundvmod.heatvision.clash.status.pushing", "Pushing");
		builder.add("compoundvmod.heatvision.clash.status.losing", "Losing");
		builder.add("compoundvmod.heatvision.clash.status.locked", "Locked");

		// Water Life
		builder.add("compoundvmod.water_life.dialogue.title", "The Ocean");
		// The ocean prefix is bracketed text with no slot, written as "[Ocean]".
		builder.add("compoundvmod.water_life.ocean.prefix", "[Ocean]");
		builder.add("compoundvmod.water_life.ocean.dolphin_food", "The dolphins thank you for the meal.");
		builder.add("compoundvmod.water_life.ocean.elder_invite", "The Elder Guardian invites you to its monument.");
		builder.add("compoundvmod.water_life.overlay.locked", "Unlock this in the Water Life skill tree first.");
		builder.add("compoundvmod.water_life.overlay.ocean_accord", "Ocean accord:");
		// The bond slot takes one argument, shown after "Ocean bond:".
		builder.add("compoundvmod.water_life.overlay.ocean_bond", "Ocean bond: %s");
		builder.add("compoundvmod.water_life.overlay.dolphin_bond", "A dolphin trusts you more.");
		builder.add("compoundvmod.water_life.overlay.blood_in_water", "Blood in the water. The sea noticed.");
		builder.add("compoundvmod.water_life.overlay.protected_life_harmed", "You harmed protected sea life.");
		builder.add("compoundvmod.water_life.overlay.protected_life_slain", "You killed protected sea life.");
		builder.add("compoundvmod.water_life.overlay.fish_slain", "You killed a fish.");
		builder.add("compoundvmod.water_life.overlay.drowned_silenced", "You silenced a drowned.");
		builder.add("compoundvmod.water_life.overlay.monument_threat_ended", "The threat to the monument is gone.");
		builder.add("compoundvmod.water_life.overlay.guardian_pressure", "You pressed the guardians back.");
		builder.add("compoundvmod.water_life.overlay.elder_invite", "The Elder calls you.");
		builder.add("compoundvmod.water_life.overlay.elder_rejects_betrayal", "The Elder rejects you for your betrayal.");
		builder.add("compoundvmod.water_life.overlay.deep_turns", "The deep turns against you.");
		// The seconds slot uses the "%ss" form: given 30 it reads "The sea will forgive you in
		// 30s."
		builder.add("compoundvmod.water_life.overlay.sea_forgives", "The sea will forgive you in %ss.");
		builder.add("compoundvmod.water_life.overlay.sea_forgot_choices", "The sea has forgotten your choices.");
		// Five tier names, from marked_by_deep up to monument_called.
		builder.add("compoundvmod.water_life.tier.marked_by_deep", "Marked by the Deep");
		builder.add("compoundvmod.water_life.tier.unproven_tide", "Unproven Tide");
		builder.add("compoundvmod.water_life.tier.trusted_current", "Trusted Current");
		builder.add("compoundvmod.water_life.tier.reef_kin", "Reef Kin");
		builder.add("compoundvmod.water_life.tier.monument_called", "Monument Called");

		// Graviton
		builder.add("compoundvmod.graviton.locked", "Unlock this in the Graviton skill tree first.");
		// Graviton's locked, cooldown and need messages use the shared forms.
		builder.add("compoundvmod.graviton.cooldown", "Graviton ready in %ss");
		builder.add("compoundvmod.graviton.need_mass", "Need %1$s mass (you have %2$s).");
		builder.add("compoundvmod.graviton.slam", "Gravity slam hit %s");
		// The slam miss message names the mass refund in its text.
		builder.add("compoundvmod.graviton.slam.miss", "Nothing to slam. Mass refunded.");
		builder.add("compoundvmod.graviton.singularity", "Singularity!");
		builder.add("compoundvmod.graviton.zero_g", "Zero-G field up.");
		builder.add("compoundvmod.graviton.zero_g.end", "Gravity returns.");
		builder.add("compoundvmod.graviton.meteor.rising", "Rising...");
		builder.add("compoundvmod.graviton.meteor.impact", "Meteor impact!");

		// Volatile
		builder.add("compoundvmod.volatile.need_mass", "Need %1$s mass (you have %2$s).");
		// Three slots: given 10, 50 and 100 it reads "+10 mass (50/100)".
		builder.add("compoundvmod.volatile.refuel", "+%1$s mass (%2$s/%3$s)");
		builder.add("compoundvmod.volatile.spike.wave", "Sulfur spikes!");
		builder.add("compoundvmod.volatile.spike", "Sulfur spikes hit %s");
		builder.add("compoundvmod.volatile.spike.cooldown", "Sulfur Spike ready in %ss");
		builder.add("compoundvmod.volatile.geyser.cooldown", "Geyser Burst ready in %ss");
		builder.add("compoundvmod.volatile.overload.cooldown", "Core Overload ready in %ss");
		builder.add("compoundvmod.volatile.overload.raw", "Core overload hit %s");
		builder.add("compoundvmod.volatile.overload.metal", "Metal core overload hit %s");
		builder.add("compoundvmod.volatile.overload.slime", "Slime core overload hit %s");
		builder.add("compoundvmod.volatile.overload.magma", "Magma core overload hit %s");
		builder.add("compoundvmod.volatile.overload.potent", "Potent sulfur overload hit %s");
		// The TNT overload message counts down in its "%ss" slot: "Detonation in 3s".
		builder.add("compoundvmod.volatile.overload.tnt", "TNT core! Detonation in %ss");
		builder.add("compoundvmod.volatile.fuse.active", "The fuse is already burning.");
		builder.add("compoundvmod.volatile.dough.enter", "Dough form: your body goes soft.");
		builder.add("compoundvmod.volatile.dough.exit", "You harden again.");
		builder.add("compoundvmod.volatile.dough.blocked", "No room to take shape here.");

		// Verdant
		builder.add("compoundvmod.verdant.locked", "Unlock this in the Verdant skill tree first.");
		// Verdant's need message uses the two-slot form.
		builder.add("compoundvmod.verdant.need_sap", "Need %1$s sap (you have %2$s).");
		builder.add("compoundvmod.verdant.root", "Roots bind %s");
		builder.add("compoundvmod.verdant.root.miss", "Your roots found nothing.");
		builder.add("compoundvmod.verdant.root.cooldown", "Root Snare ready in %ss");
		// Two slots: given 2 and 5 it reads "Bloom healed 2 and grew 5 crops".
		builder.add("compoundvmod.verdant.bloom", "Bloom healed %1$s and grew %2$s crops");
		builder.add("compoundvmod.verdant.bloom.cooldown", "Healing Bloom ready in %ss");
		builder.add("compoundvmod.verdant.overgrowth", "Overgrowth hit %1$s and raised %2$s thorns");
		builder.add("compoundvmod.verdant.overgrowth.cooldown", "Overgrowth ready in %ss");

		// Weaver
		builder.add("compoundvmod.weaver.locked", "Unlock this in the Weaver skill tree first.");
		// Weaver's need message uses the two-slot form.
		builder.add("compoundvmod.weaver.need_silk", "Need %1$s silk (you have %2$s).");
		builder.add("compoundvmod.weaver.burning", "Your silk is burning!");
		builder.add("compoundvmod.weaver.tether", "Tethered %s");
		builder.add("compoundvmod.weaver.tether.miss", "Your tether found nothing.");
		builder.add("compoundvmod.weaver.tether.cooldown", "Web Tether ready in %ss");
		builder.add("compoundvmod.weaver.web_patch", "Web patch spun.");
		builder.add("compoundvmod.weaver.grapple", "Grapple!");
		builder.add("compoundvmod.weaver.grapple.miss", "Nothing to grapple.");
		builder.add("compoundvmod.weaver.grapple.cooldown", "Grapple ready in %ss");
		builder.add("compoundvmod.weaver.sling", "Slung toward %s");
		builder.add("compoundvmod.weaver.cocoon", "Cocooned %s");
		builder.add("compoundvmod.weaver.cocoon.miss", "Nothing to cocoon.");
		builder.add("compoundvmod.weaver.cocoon.cooldown", "Cocoon ready in %ss");
		builder.add("compoundvmod.weaver.spider_sense", "Spider sense! Danger nearby.");
	}

	/**
	 * Fills runtime messages for Blood Control, Bone Control, Immortal, Ink, Phantom, Chimera,
	 * Absorbation, Termite, Midas, Flight, Homelander x-ray and Vessel.
	 */
	private static void addBodyPowers(TranslationBuilder builder) {
		// Blood Control
		builder.add("compoundvmod.blood_control.overlay.blood", "Blood");
		builder.add("compoundvmod.blood_control.overlay.locked", "Unlock this in the Blood Control skill tree first.");
		// "Grip " ends in a space that is part of the value; keep it when editing.
		builder.add("compoundvmod.blood_control.overlay.grip", "Grip ");
		// %2$s%% prints the number and then a literal percent sign: given A and 40 it reads "Mark
		// A  40%", with two spaces kept.
		builder.add("compoundvmod.blood_control.overlay.grip_mark", "Mark %1$s  %2$s%%");
		builder.add("compoundvmod.blood_control.overlay.grip_mark_critical", "CRITICAL");
		builder.add("compoundvmod.blood_control.overlay.grip_drained", "Drained");
		builder.add("compoundvmod.blood_control.overlay.drained_pulse_locked", "That pulse is drained dry.");
		builder.add("compoundvmod.blood_control.overlay.no_marked_pulse", "No marked pulse in range.");
		builder.add("compoundvmod.blood_control.overlay.no_pulse_in_range", "No pulse in range.");
		builder.add("compoundvmod.blood_control.overlay.rupture", "Rupture!");
		builder.add("compoundvmod.blood_control.overlay.rupture_needs_mark", "Rupture needs a marked target.");
		// Each ability's needs_blood message takes the required amount in one slot.
		builder.add("compoundvmod.blood_control.overlay.rupture_needs_blood", "Rupture needs %s blood.");
		builder.add("compoundvmod.blood_control.overlay.mass_rupture", "Mass rupture hit %s");
		builder.add("compoundvmod.blood_control.overlay.mass_rupture_needs_link", "Mass rupture needs linked targets.");
		builder.add("compoundvmod.blood_control.overlay.mass_rupture_needs_blood", "Mass rupture needs %s blood.");
		builder.add("compoundvmod.blood_control.overlay.spear_needs_blood", "Not enough blood for a spear.");
		builder.add("compoundvmod.blood_control.overlay.blood_spear_hit", "Blood spear hit!");
		builder.add("compoundvmod.blood_control.overlay.blood_spear_miss", "Blood spear missed.");
		builder.add("compoundvmod.blood_control.overlay.blood_web", "Blood web linked %s");
		builder.add("compoundvmod.blood_control.overlay.blood_web_needs_blood", "Blood web needs %s blood.");
		builder.add("compoundvmod.blood_control.overlay.no_skull_pressure", "Not enough pressure to pop that skull.");
		builder.add("compoundvmod.blood_control.overlay.head_pop", "Head pop!");
		builder.add("compoundvmod.blood_control.overlay.head_pop_needs_mark", "Head pop needs a marked target.");
		builder.add("compoundvmod.blood_control.overlay.head_pop_needs_blood", "Head pop needs %s blood.");
		builder.add("compoundvmod.blood_control.overlay.cranial_pressure", "Cranial pressure!");
		builder.add("compoundvmod.blood_control.overlay.blood_sense", "Blood sense: %s pulses");
		builder.add("compoundvmod.blood_control.overlay.sense_needs_blood", "Not enough blood to sense.");
		builder.add("compoundvmod.blood_control.overlay.overload_needs_full_storage", "Crimson overload needs full blood storage.");
		builder.add("compoundvmod.blood_control.overlay.overload_charging", "Crimson overload charging...");
		// Given 75 this reads "Overload 75%"; the doubled %% is what prints the single percent
		// sign.
		builder.add("compoundvmod.blood_control.overlay.overload_percent", "Overload %s%%");
		builder.add("compoundvmod.blood_control.overlay.blood_overload", "Crimson overload hit %s");
		builder.add("compoundvmod.blood_control.overlay.self_heal", "Self heal");
		builder.add("compoundvmod.blood_control.overlay.target_heal", "Target heal");
		builder.add("compoundvmod.blood_control.overlay.self_healing", "Healing...");
		// The heal name fills %s: given "Self heal" it reads "Self heal complete", using the label
		// above.
		builder.add("compoundvmod.blood_control.overlay.heal_complete", "%s complete");
		builder.add("compoundvmod.blood_control.overlay.heal_needs_blood", "%s needs more blood.");
		builder.add("compoundvmod.blood_control.overlay.self_heal_cooldown", "Self heal is on cooldown.");
		builder.add("compoundvmod.blood_control.overlay.target_heal_cooldown", "Target heal is on cooldown.");
		builder.add("compoundvmod.blood_control.overlay.no_wounded_target", "No wounded target in sight.");

		// Bone Control
		builder.add("compoundvmod.bone_control.form", "Bone form.");
		// Bone Control's form, spear, cage, sense, step and armor each have a message and a
		// cooldown in "%ss" form.
		builder.add("compoundvmod.bone_control.form.end", "Your bones settle back.");
		builder.add("compoundvmod.bone_control.form.required", "You need Bone Form for that.");
		builder.add("compoundvmod.bone_control.form.cooldown", "Bone Form ready in %ss");
		builder.add("compoundvmod.bone_control.spear", "Bone spear!");
		builder.add("compoundvmod.bone_control.spear.miss", "Bone spear missed.");
		builder.add("compoundvmod.bone_control.spear.cooldown", "Bone Spear ready in %ss");
		builder.add("compoundvmod.bone_control.cage", "Rib cage trap!");
		builder.add("compoundvmod.bone_control.cage.miss", "Nothing to trap.");
		builder.add("compoundvmod.bone_control.cage.cooldown", "Rib Cage ready in %ss");
		builder.add("compoundvmod.bone_control.sense.hit", "Shatter sense: %s targets");
		builder.add("compoundvmod.bone_control.sense.none", "Shatter sense: nothing nearby.");
		builder.add("compoundvmod.bone_control.sense.cooldown", "Shatter Sense ready in %ss");
		builder.add("compoundvmod.bone_control.step", "Fracture step!");
		builder.add("compoundvmod.bone_control.step.cooldown", "Fracture Step ready in %ss");
		builder.add("compoundvmod.bone_control.armor", "Bone armor up.");
		builder.add("compoundvmod.bone_control.armor.cooldown", "Bone Armor ready in %ss");
		builder.add("compoundvmod.bone_control.counter", "Counter fracture!");
		builder.add("compoundvmod.bone_control.fracture", "Their bones fracture!");

		// Immortal
		builder.add("compoundvmod.immortal.refusal", "You refuse to die.");
		// The spent message follows the refusal one and says this time the player falls.
		builder.add("compoundvmod.immortal.refusal.spent", "Death Refusal is spent. This time you fall.");
		builder.add("compoundvmod.immortal.rebirth", "You rise again.");

		// Ink
		builder.add("compoundvmod.ink.overlay.sink_interrupted", "Sink interrupted");
		// Ink overlay messages are short status lines; only the cooldown, time, range, set and
		// escape lines take a slot.
		builder.add("compoundvmod.ink.overlay.powers_sealed", "Powers are sealed in the Pocket");
		builder.add("compoundvmod.ink.overlay.anchor_too_far", "Ink Anchor: too far");
		builder.add("compoundvmod.ink.overlay.anchor_collapsed", "Ink Anchor collapsed");
		builder.add("compoundvmod.ink.overlay.anchor_recalled", "Ink Anchor: Recalled");
		builder.add("compoundvmod.ink.overlay.form_collapsed_returning", "Ink Form Collapsed: Returning");
		builder.add("compoundvmod.ink.overlay.form_sealed_returning", "Ink Form Sealed: Returning");
		builder.add("compoundvmod.ink.overlay.form_receding", "Ink Form: Receding");
		builder.add("compoundvmod.ink.overlay.form_sealed", "Ink Form: Sealed");
		builder.add("compoundvmod.ink.overlay.sink_pocket_blocked", "Ink Sink cannot bind inside the Pocket");
		builder.add("compoundvmod.ink.overlay.sink_no_target", "Ink Sink: No target");
		builder.add("compoundvmod.ink.overlay.sinking", "Sinking...");
		builder.add("compoundvmod.ink.overlay.sink_released", "Sink released");
		builder.add("compoundvmod.ink.overlay.pocket_unavailable", "Pocket Dimension unavailable");
		builder.add("compoundvmod.ink.overlay.pocket_dimension", "Pocket Dimension");
		builder.add("compoundvmod.ink.overlay.dragged_into_pocket", "Dragged into the Pocket Dimension");
		builder.add("compoundvmod.ink.overlay.target_trapped", "Target trapped in the Pocket Dimension");
		builder.add("compoundvmod.ink.overlay.return_lost", "Return point lost: sent to world spawn");
		builder.add("compoundvmod.ink.overlay.returned", "Returned");
		builder.add("compoundvmod.ink.overlay.drag_no_target", "Ink Drag: No target");
		builder.add("compoundvmod.ink.overlay.dragging", "Dragging...");
		builder.add("compoundvmod.ink.overlay.pocket_stabilized", "Pocket stabilized");
		builder.add("compoundvmod.ink.overlay.sun_burn", "The Ink burns under the sun");
		builder.add("compoundvmod.ink.overlay.anchor_faded", "Ink Anchor faded");
		builder.add("compoundvmod.ink.overlay.sink_severed", "Sink severed by the Pocket");
		builder.add("compoundvmod.ink.overlay.sink_lost_focus", "Sink lost focus");
		builder.add("compoundvmod.ink.overlay.sink_consumed", "Ink Sink: Consumed");
		builder.add("compoundvmod.ink.overlay.drag_interrupted", "Drag interrupted");
		builder.add("compoundvmod.ink.overlay.drag_lost_focus", "Drag lost focus");
		builder.add("compoundvmod.ink.overlay.drag_abyss", "Ink Drag: Abyss");
		builder.add("compoundvmod.ink.overlay.pocket_consuming", "The Pocket is consuming you");
		builder.add("compoundvmod.ink.overlay.pocket_rejects_breaking", "The Pocket rejects block breaking");
		builder.add("compoundvmod.ink.overlay.sink_player_consumed", "Ink Sink: Player consumed");
		builder.add("compoundvmod.ink.overlay.ink_pulls_under", "The Ink pulls you under");
		// Form cooldown and form time both use "%ss": given 5 they read "Ink Form cooldown: 5s"
		// and "Ink Form: 5s".
		builder.add("compoundvmod.ink.overlay.form_cooldown", "Ink Form cooldown: %ss");
		builder.add("compoundvmod.ink.overlay.form_time", "Ink Form: %ss");
		builder.add("compoundvmod.ink.overlay.anchor_cooldown", "Ink Anchor cooldown: %ss");
		builder.add("compoundvmod.ink.overlay.anchor_range", "Ink Anchor range: %s");
		builder.add("compoundvmod.ink.overlay.anchor_set", "Ink Anchor set: %s");
		builder.add("compoundvmod.ink.overlay.escape", "Escape: %ss");

		// Phantom
		builder.add("compoundvmod.phantom.locked", "Unlock this in the Phantom skill tree first.");
		// Phantom's locked and cooldown messages use the shared form.
		builder.add("compoundvmod.phantom.cooldown", "Phantom ready in %ss");
		builder.add("compoundvmod.phantom.step", "Shadow step.");
		builder.add("compoundvmod.phantom.step.behind", "Shadow step: behind your target.");
		builder.add("compoundvmod.phantom.dread", "Dread pulse terrified %s");
		builder.add("compoundvmod.phantom.snare", "Umbral snare caught %s");
		builder.add("compoundvmod.phantom.eclipse", "Eclipse!");
		builder.add("compoundvmod.phantom.eclipse.end", "The eclipse passes.");

		// Chimera forms
		builder.add("compoundvmod.chimera.form.human", "Human");
		// Nine form names, from human to slime, that fill the %s in morph and cycle.
		builder.add("compoundvmod.chimera.form.zombie", "Zombie");
		builder.add("compoundvmod.chimera.form.skeleton", "Skeleton");
		builder.add("compoundvmod.chimera.form.spider", "Spider");
		builder.add("compoundvmod.chimera.form.creeper", "Creeper");
		builder.add("compoundvmod.chimera.form.enderman", "Enderman");
		builder.add("compoundvmod.chimera.form.blaze", "Blaze");
		builder.add("compoundvmod.chimera.form.wolf", "Wolf");
		builder.add("compoundvmod.chimera.form.slime", "Slime");
		// A form name fills the slot: given "Wolf" it reads "You take the form of a Wolf."
		builder.add("compoundvmod.chimera.morph", "You take the form of a %s.");
		builder.add("compoundvmod.chimera.unmorph", "You return to human form.");
		builder.add("compoundvmod.chimera.revert", "Your body snaps back to human form.");
		builder.add("compoundvmod.chimera.revert.start", "Your form is slipping...");
		builder.add("compoundvmod.chimera.no_form", "You have learned no forms yet.");
		builder.add("compoundvmod.chimera.need_morph", "Take a form first.");
		builder.add("compoundvmod.chimera.cycle", "Next form: %s");
		builder.add("compoundvmod.chimera.cycle.need_morph", "Take a form before you switch.");
		builder.add("compoundvmod.chimera.cycle.cooldown", "Form swap ready in %ss");
		builder.add("compoundvmod.chimera.surge", "Form surge!");
		builder.add("compoundvmod.chimera.surge.need_morph", "Surge needs a form.");
		builder.add("compoundvmod.chimera.surge.cooldown", "Surge ready in %ss");
		builder.add("compoundvmod.chimera.signature", "Signature attack!");
		builder.add("compoundvmod.chimera.signature.miss", "Signature attack missed.");
		builder.add("compoundvmod.chimera.human.sample", "Sample taken.");
		builder.add("compoundvmod.chimera.imprint.new", "New form learned: %s");
		builder.add("compoundvmod.chimera.imprint.glimpse", "You glimpse a form: %s");
		builder.add("compoundvmod.chimera.imprint.full", "Form fully learned: %s");
		builder.add("compoundvmod.chimera.imprint.known", "You already know this form.");
		builder.add("compoundvmod.chimera.imprint.invalid", "This creature has no form to learn.");
		builder.add("compoundvmod.chimera.imprint.miss", "Nothing to imprint.");
		builder.add("compoundvmod.chimera.mimic.hit", "Mimicked %s");
		builder.add("compoundvmod.chimera.mimic.miss", "Nothing to mimic.");
		// Two slots: given "Blink" and 10 it reads "Stolen ability: Blink for 10s".
		builder.add("compoundvmod.chimera.mimic.steal", "Stolen ability: %1$s for %2$ss");
		builder.add("compoundvmod.chimera.mimic.fade", "The stolen ability fades.");
		builder.add("compoundvmod.chimera.mimic.cooldown", "Mimic ready in %ss");
		builder.add("compoundvmod.chimera.scent.hit", "You smell %s creatures");
		builder.add("compoundvmod.chimera.scent.none", "No scent nearby.");
		builder.add("compoundvmod.chimera.scent.cooldown", "Scent ready in %ss");

		// Absorbation
		builder.add("compoundvmod.absorbation.need_absorb", "Need %1$s absorb (you have %2$s/%3$s).");
		// Absorbation's need message takes three slots: needed, current and maximum.
		builder.add("compoundvmod.absorbation.pounce", "Pounce!");
		builder.add("compoundvmod.absorbation.pounce.miss", "Pounce missed.");
		builder.add("compoundvmod.absorbation.pounce.cooldown", "Pounce ready in %ss");
		builder.add("compoundvmod.absorbation.cleave.hit", "Cleave hit %s");
		builder.add("compoundvmod.absorbation.cleave.miss", "Cleave missed.");
		builder.add("compoundvmod.absorbation.cleave.cooldown", "Cleave ready in %ss");
		builder.add("compoundvmod.absorbation.scent.hit", "Scented %s prey");
		builder.add("compoundvmod.absorbation.scent.none", "No prey nearby.");
		builder.add("compoundvmod.absorbation.scent.cooldown", "Scent ready in %ss");
		builder.add("compoundvmod.absorbation.hunt", "Hunting %s");
		builder.add("compoundvmod.absorbation.hunt.miss", "No prey to hunt.");
		builder.add("compoundvmod.absorbation.execute", "Executed!");
		builder.add("compoundvmod.absorbation.execute.no_mark", "Execute needs a hunted target.");
		// The too_healthy message sits beside no_mark; both describe why execute failed.
		builder.add("compoundvmod.absorbation.execute.too_healthy", "The target is still too healthy.");
		builder.add("compoundvmod.absorbation.execute.cooldown", "Execute ready in %ss");
		builder.add("compoundvmod.absorbation.frenzy.need_frenzy", "You need to be in a frenzy.");

		// Termite
		builder.add("compoundvmod.termite.micro", "You shrink to insect size.");
		// Termite's cooldown reads "Ready in %ss" with no ability name.
		builder.add("compoundvmod.termite.normal", "You return to normal size.");
		builder.add("compoundvmod.termite.need_micro", "Shrink down first.");
		builder.add("compoundvmod.termite.no_target", "No target in reach.");
		builder.add("compoundvmod.termite.cooldown", "Ready in %ss");
		builder.add("compoundvmod.termite.ankle_bite", "Ankle bite!");
		builder.add("compoundvmod.termite.crushed", "You were crushed!");
		builder.add("compoundvmod.termite.stomped", "Something stepped on you!");
		builder.add("compoundvmod.termite.enter_failed", "You could not get inside.");
		builder.add("compoundvmod.termite.enter_body.throat", "You crawl down the throat.");
		builder.add("compoundvmod.termite.enter_body.stomach", "You are in the stomach.");
		builder.add("compoundvmod.termite.enter_body.intestines", "You are in the intestines.");
		// The three body_timer labels are short names for the throat, stomach and intestines.
		builder.add("compoundvmod.termite.body_timer.throat", "Throat");
		builder.add("compoundvmod.termite.body_timer.stomach", "Stomach");
		builder.add("compoundvmod.termite.body_timer.intestines", "Intestines");
		builder.add("compoundvmod.termite.body_timer_done", "Time's up. You are pushed out.");
		builder.add("compoundvmod.termite.body_safe_exit", "You slip out safely.");
		builder.add("compoundvmod.termite.body_hard_tissue", "This tissue is too hard to chew.");
		// Three slots: given 10, 20 and 5 it reads "Host: 10/20 health, 5s left".
		builder.add("compoundvmod.termite.target_health", "Host: %1$s/%2$s health, %3$ss left");
		// When the host health is not known, the text shows "?" and keeps only the seconds slot.
		builder.add("compoundvmod.termite.target_health_unknown", "Host: ?, %ss left");
		builder.add("compoundvmod.termite.rupture_recharging", "Organ rupture is recharging.");
		builder.add("compoundvmod.termite.blood_flood", "Blood floods in! Get out!");
		builder.add("compoundvmod.termite.vomit_rain", "The host is throwing up!");
		builder.add("compoundvmod.termite.force_growth", "You burst out at full size!");

		// Midas
		builder.add("compoundvmod.midas.lock", "Aurum lock: %s targets turned to gold");
		// Midas's lock message takes the number of targets turned to gold.
		builder.add("compoundvmod.midas.lock.cooldown", "Aurum Lock ready in %ss");

		// Flight
		builder.add("compoundvmod.flight.overlay.exhausted", "You are too exhausted to fly!");
		// The recovering percent prints with %%: given 60 it reads "Recovering: 60%".
		builder.add("compoundvmod.flight.overlay.recovering", "Recovering: %s%%");
		builder.add("compoundvmod.flight.overlay.ready", "Flight ready.");

		// Homelander x-ray
		builder.add("compoundvmod.homelander.xray.scan_result", "X-ray: %1$s ores, %2$s containers, %3$s threats, %4$s signals");
		// The scan cooldown and next scan both use the "%ss" form.
		builder.add("compoundvmod.homelander.xray.scan_cooldown", "X-ray scan ready in %ss");
		builder.add("compoundvmod.homelander.xray.next_scan", "Next scan in %ss");
		// Three slots: given 80, 15 and 20 it reads "80 BPM  15/20 HP"; the no-pulse version drops
		// the BPM slot.
		builder.add("compoundvmod.homelander.xray.vitals", "%1$s BPM  %2$s/%3$s HP");
		builder.add("compoundvmod.homelander.xray.vitals_no_pulse", "No pulse  %1$s/%2$s HP");

		// Vessel
		builder.add("compoundvmod.vessel.overlay.locked", "Unlock this in the Vessel skill tree first.");
		// Vessel's overlay messages give the siphon's failure reasons and state changes.
		builder.add("compoundvmod.vessel.overlay.no_target", "No one to siphon.");
		builder.add("compoundvmod.vessel.overlay.no_contact", "You must touch them first.");
		builder.add("compoundvmod.vessel.overlay.invalid_donor", "They carry no power you can take.");
		builder.add("compoundvmod.vessel.overlay.legendary_locked", "Legendary powers resist you.");
		builder.add("compoundvmod.vessel.overlay.siphoned", "Siphoned: %s");
		builder.add("compoundvmod.vessel.overlay.echo", "Echo: %s");
		builder.add("compoundvmod.vessel.overlay.already_worn", "You already wear a power.");
		builder.add("compoundvmod.vessel.overlay.nothing_worn", "You wear no power.");
		builder.add("compoundvmod.vessel.overlay.released", "You let the power go.");
		builder.add("compoundvmod.vessel.overlay.faded", "The borrowed power fades.");
		builder.add("compoundvmod.vessel.overlay.ejected", "The borrowed power was torn out of you.");
		builder.add("compoundvmod.vessel.overlay.cooldown", "Siphon is recharging.");
		builder.add("compoundvmod.vessel.overlay.recovering", "The vessel recovers: %ss");
		builder.add("compoundvmod.vessel.overlay.staggered", "Too staggered to siphon.");
		builder.add("compoundvmod.vessel.overlay.strain_empty", "No strain left. You cannot hold more.");
		builder.add("compoundvmod.vessel.overlay.shattered", "The vessel shatters!");
		builder.add("compoundvmod.vessel.overlay.restored", "The vessel is whole again.");
		builder.add("compoundvmod.vessel.overlay.no_traces", "You hold no traces.");
		builder.add("compoundvmod.vessel.overlay.read_empty", "No blood worth reading nearby.");
		builder.add("compoundvmod.vessel.read.header", "The blood around you:");
		builder.add("compoundvmod.vessel.read.entry", "%1$s: %2$s");
		// Three slots with %% for the percent: given A, "Flight" and 50 it reads "A: Flight (50%
		// health)".
		builder.add("compoundvmod.vessel.read.oracle_entry", "%1$s: %2$s (%3$s%% health)");
		builder.add("compoundvmod.vessel.read.unknown", "Unknown");
		builder.add("compoundvmod.vessel.victim.restored", "Your power returns: %s");
		// Fourteen expression names follow, under compoundvmod.vessel.expression.
		builder.add("compoundvmod.vessel.expression.heat_vision", "Heat Vision");
		builder.add("compoundvmod.vessel.expression.telekinesis", "Telekinesis");
		builder.add("compoundvmod.vessel.expression.regeneration", "Regeneration");
		builder.add("compoundvmod.vessel.expression.necrotic_regeneration", "Necrotic Regeneration");
		builder.add("compoundvmod.vessel.expression.burst_speed", "Burst Speed");
		builder.add("compoundvmod.vessel.expression.teleportation", "Teleportation");
		builder.add("compoundvmod.vessel.expression.duplication", "Duplication");
		builder.add("compoundvmod.vessel.expression.electricity", "Electricity");
		builder.add("compoundvmod.vessel.expression.enhanced_strength", "Enhanced Strength");
		builder.add("compoundvmod.vessel.expression.frenzy", "Frenzy");
		builder.add("compoundvmod.vessel.expression.enhanced_senses", "Enhanced Senses");
		builder.add("compoundvmod.vessel.expression.charge", "Charge");
		builder.add("compoundvmod.vessel.expression.durability", "Durability");
		builder.add("compoundvmod.vessel.expression.mass_increase", "Mass Increase");
	}

	/**
	 * Fills Conduit's runtime messages: smoke, karma, the karma choice prompt, notices, neon and
	 * video.
	 */
	private static void addConduit(TranslationBuilder builder) {
		// Smoke
		builder.add("compoundvmod.conduit.smoke.empty", "Out of smoke. Drain a smoke source.");
		// Subdued and executed appear both here and as shot notices below under separate keys.
		builder.add("compoundvmod.conduit.melee.subdue", "Subdued");
		builder.add("compoundvmod.conduit.melee.execute", "Executed");
		builder.add("compoundvmod.conduit.unlock.shot.message", "New ability: Cinder Shot. Hold C to aim.");
		builder.add("compoundvmod.conduit.unlock.bomb.message", "New ability: Sulfur Bomb. Press X to throw.");
		// Unlock messages name the key in fixed text: Hold Power and press X.
		builder.add("compoundvmod.conduit.unlock.karma_bomb.message", "New ability: Karma Bomb. Hold Power and press X.");
		builder.add("compoundvmod.conduit.unlock.karma_bomb", "Karma Bomb");

		// Karma
		builder.add("compoundvmod.conduit.side.hero", "Hero");
		// Two side labels fill the %s in the karma_abilities messages below.
		builder.add("compoundvmod.conduit.side.evil", "Infamous");
		builder.add("compoundvmod.conduit.karma_abilities.dormant", "Your %s abilities fall dormant.");
		builder.add("compoundvmod.conduit.karma_abilities.awake", "Your %s abilities awaken.");
		builder.add("compoundvmod.conduit.karma_bomb.armed", "Karma Bomb ready.");
		builder.add("compoundvmod.conduit.karma_bomb.hero", "KARMA BOMB: MERCY");
		builder.add("compoundvmod.conduit.karma_bomb.infamous", "KARMA BOMB: DEVASTATION");
		// The karma bomb messages cover neutral karma and a missing charge.
		builder.add("compoundvmod.conduit.karma_bomb.blocked", "Your karma is too neutral for a Karma Bomb");
		builder.add("compoundvmod.conduit.karma_bomb.not_ready", "Karma Bomb is not charged yet");

		// Karma choice prompt
		builder.add("compoundvmod.conduit.fork.restore", "Restore");
		// Six choice labels: restore, drain, freeze, siphon, bind and burn out.
		builder.add("compoundvmod.conduit.fork.drain", "Drain");
		builder.add("compoundvmod.conduit.fork.freeze", "Freeze");
		builder.add("compoundvmod.conduit.fork.siphon", "Siphon");
		builder.add("compoundvmod.conduit.fork.bind", "Bind");
		builder.add("compoundvmod.conduit.fork.burn_out", "Burn Out");

		// Karma notices
		builder.add("compoundvmod.conduit.shot.executed", "Executed");
		// Short notice labels with no slot.
		builder.add("compoundvmod.conduit.shot.subdued", "Subdued");
		builder.add("compoundvmod.conduit.notify.victim_killed", "Victim killed");
		builder.add("compoundvmod.conduit.notify.victim_recovered", "Victim recovered");
		builder.add("compoundvmod.conduit.notify.rampage", "Rampage");
		builder.add("compoundvmod.conduit.notify.bound", "Bound");
		builder.add("compoundvmod.conduit.notify.burned_out", "Burned out");
		builder.add("compoundvmod.conduit.notify.frozen", "Frozen");
		builder.add("compoundvmod.conduit.notify.siphoned", "Siphoned");
		builder.add("compoundvmod.conduit.notify.restored", "Restored");
		builder.add("compoundvmod.conduit.notify.civilian_drained", "Civilian drained");
		builder.add("compoundvmod.conduit.notify.civilian_protected", "Civilian protected");
		builder.add("compoundvmod.conduit.notify.golem_destroyed", "Golem destroyed");
		builder.add("compoundvmod.conduit.notify.companion_killed", "Companion killed");
		builder.add("compoundvmod.conduit.notify.companion_saved", "Companion saved");
		builder.add("compoundvmod.conduit.notify.raid_repelled", "Raid repelled");
		builder.add("compoundvmod.conduit.notify.killing_spree", "Killing spree");
		builder.add("compoundvmod.conduit.notify.heroic_streak", "Heroic streak");
		builder.add("compoundvmod.conduit.notify.innocent_harmed", "Innocent harmed");
		builder.add("compoundvmod.conduit.notify.enemy_defeated", "Enemy defeated");
		builder.add("compoundvmod.conduit.notify.player_killed", "Player killed");

		// Neon
		builder.add("compoundvmod.conduit.neon.absorbed", "Neon absorbed. A new branch opens in your skill tree.");
		// Both absorption messages, neon and video, say a new branch opens in the skill tree.
		builder.add("compoundvmod.conduit.neon.source.dark", "This neon source has gone dark.");

		// Video
		builder.add("compoundvmod.conduit.video.absorbed", "Video absorbed. A new branch opens in your skill tree.");
		// Two mode labels: video and smoke.
		builder.add("compoundvmod.conduit.video.mode.video", "Video mode");
		builder.add("compoundvmod.conduit.video.mode.smoke", "Smoke mode");
		builder.add("compoundvmod.conduit.video.locked", "Absorb a screen to use Video powers.");
		builder.add("compoundvmod.conduit.video.energy.empty", "Out of video energy. Drain a screen.");
		builder.add("compoundvmod.conduit.video.donor.nearby", "A screen nearby is ready to drain.");
		builder.add("compoundvmod.conduit.video.source.rebooting", "This screen is rebooting.");
		builder.add("compoundvmod.conduit.video.screen.absorbed", "Screen drained.");
		builder.add("compoundvmod.conduit.video.screen.full", "Your video energy is already full.");
		// Each video ability has a cooldown message in the "%ss" form.
		builder.add("compoundvmod.conduit.video.screen.cooldown", "Drain ready in %ss");
		builder.add("compoundvmod.conduit.video.surge.cooldown", "Video Surge ready in %ss");
		builder.add("compoundvmod.conduit.video.torrent.cooldown", "Video Torrent ready in %ss");
		builder.add("compoundvmod.conduit.video.blades.cooldown", "Blades ready in %ss");
		builder.add("compoundvmod.conduit.video.blades.miss", "The blades found no target.");
		builder.add("compoundvmod.conduit.video.shroud.cooldown", "Shroud ready in %ss");
		builder.add("compoundvmod.conduit.video.summon.cooldown", "Summon ready in %ss");
		builder.add("compoundvmod.conduit.video.summon.karma_path", "Choose a karma path before you summon.");
		builder.add("compoundvmod.conduit.video.hellfire.cooldown", "Hellfire ready in %ss");
		builder.add("compoundvmod.conduit.video.hellfire.karma", "Your karma does not match this ultimate.");
		builder.add("compoundvmod.conduit.video.hellfire.locked", "Unlock the swarm ultimate first.");
		builder.add("compoundvmod.conduit.video.rift.blocked", "Something blocks the rift.");
		builder.add("compoundvmod.conduit.video.rift.failed", "The rift collapsed.");
		builder.add("compoundvmod.conduit.video.sidearm.cooldown", "Sidearm ready in %ss");
		builder.add("compoundvmod.conduit.video.sidearm.holstered", "Sidearm holstered.");
		// The holstered_cooldown message combines holstering with the cooldown slot.
		builder.add("compoundvmod.conduit.video.sidearm.holstered_cooldown", "Sidearm holstered. Ready again in %ss");
		builder.add("compoundvmod.conduit.video.sidearm.locked", "Unlock a sidearm in the skill tree first.");
		builder.add("compoundvmod.conduit.video.sidearm.radiant", "Radiant Longsword drawn.");
		builder.add("compoundvmod.conduit.video.sidearm.talons", "Demonic Talons drawn.");
	}

	/**
	 * Fills Blood Path messages: feeding, the chase, heartsight, location missions, the Veins
	 * screen and the veins themselves.
	 */
	private static void addBloodPath(TranslationBuilder builder) {
		// Feeding and the chase
		builder.add("compoundvmod.blood_path.overflow", "%1$s blood overflows into your reserve (%2$s stored)");
		// Two slots: given 5 and 12 the overflow line reads "5 blood overflows into your reserve
		// (12 stored)".
		builder.add("compoundvmod.blood_path.second_pulse.thump", "thump-thump");
		builder.add("compoundvmod.blood_path.chase.locked", "You have not awakened The Chase.");
		builder.add("compoundvmod.blood_path.chase.busy", "You cannot chase right now.");
		builder.add("compoundvmod.blood_path.chase.cooldown", "The Chase is not ready yet.");
		builder.add("compoundvmod.blood_path.chase.no_target", "No prey in sight.");
		builder.add("compoundvmod.blood_path.chase.unwounded", "Your prey is not wounded enough.");
		builder.add("compoundvmod.blood_path.chase.blood", "Not enough blood to give chase.");

		// Heartsight
		builder.add("compoundvmod.blood_path.heartsight.empty", "No bleeding hearts nearby.");
		// The count of wounded hearts goes in the slot.
		builder.add("compoundvmod.blood_path.heartsight.found", "%s wounded hearts nearby");
		// %1$s is a distance and %2$s one of the three movement words below, so "Prey: 8 blocks,
		// fleeing"; the words are lowercase to read mid-sentence.
		builder.add("compoundvmod.blood_path.heartsight.prey", "Prey: %1$s blocks, %2$s");
		builder.add("compoundvmod.blood_path.heartsight.holding", "holding");
		builder.add("compoundvmod.blood_path.heartsight.closing", "closing in");
		builder.add("compoundvmod.blood_path.heartsight.fleeing", "fleeing");

		// Location missions
		builder.add("compoundvmod.blood_path.location_mission.village", "Village");
		// Three location labels; the progress key fills its two slots as current over target,
		// "2/5".
		builder.add("compoundvmod.blood_path.location_mission.outpost", "Pillager Outpost");
		builder.add("compoundvmod.blood_path.location_mission.mansion", "Woodland Mansion");
		// Given 2 and 5 this reads "2/5".
		builder.add("compoundvmod.blood_path.location_mission.progress", "%1$s/%2$s");

		// The Veins screen
		builder.add("compoundvmod.blood_path.veins.title", "THE VEINS");
		// The Veins screen uses a title, hint, branch labels, statuses and control lines.
		builder.add("compoundvmod.blood_path.veins.hint", "Your body remembers. Ready veins pulse; click to let them open.");
		builder.add("compoundvmod.blood_path.veins.branch.hunger", "HUNGER");
		builder.add("compoundvmod.blood_path.veins.branch.predator", "PREDATOR");
		builder.add("compoundvmod.blood_path.veins.status.living", "living");
		builder.add("compoundvmod.blood_path.veins.status.ready", "ready to awaken");
		// The dormant status is written as a full phrase so it reads on its own.
		builder.add("compoundvmod.blood_path.veins.status.dormant", "dormant, behavior has not awakened it");
		builder.add("compoundvmod.blood_path.veins.controls", "CONTROL: %s");
		// The dynamic control lines take key names in their slots: given "Sneak" and "Use" the
		// bite line reads "Sneak + Use on a creature".
		builder.add("compoundvmod.blood_path.veins.control.bite.dynamic", "%1$s + %2$s on a creature");
		builder.add("compoundvmod.blood_path.veins.control.hold.dynamic", "Hold %s");
		builder.add("compoundvmod.blood_path.veins.control.toggle.dynamic", "Press %s to toggle");
		// Three slots for the chase control: mark key, then two keys pressed together.
		builder.add("compoundvmod.blood_path.veins.control.chase.dynamic", "Mark with %1$s, then %2$s + %3$s");
		builder.add("compoundvmod.blood_path.veins.control.aim.dynamic", "Aim at a host and press %s");
		// The ready message names the vein in fixed text, not in a slot.
		builder.add("compoundvmod.blood_path.vein.predators_scent.ready", "A new vein stirs: Predator's Scent");

		// Veins
		builder.add("compoundvmod.blood_path.vein.bite", "Bite");
		// Each vein has a name, a .description and a .control key; the twelve veins here and the
		// unknown fallback all keep that set.
		builder.add("compoundvmod.blood_path.vein.bite.description", "Drink from a living creature to refill your blood.");
		// The .control lines are fixed text; the dynamic control keys above carry slots for real
		// key names instead.
		builder.add("compoundvmod.blood_path.vein.bite.control", "Sneak + Use on a creature");
		builder.add("compoundvmod.blood_path.vein.feast", "Feast");
		builder.add("compoundvmod.blood_path.vein.feast.description", "Each feeding gives you more blood.");
		builder.add("compoundvmod.blood_path.vein.feast.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.devour", "Devour");
		builder.add("compoundvmod.blood_path.vein.devour.description", "Feeding until the prey dies gives far more blood.");
		builder.add("compoundvmod.blood_path.vein.devour.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.sanguine_swarm", "Sanguine Swarm");
		builder.add("compoundvmod.blood_path.vein.sanguine_swarm.description", "Burst into a swarm of blood and fly.");
		builder.add("compoundvmod.blood_path.vein.sanguine_swarm.control", "Hold the Sanguine Swarm key");
		builder.add("compoundvmod.blood_path.vein.curse_echo", "Curse Echo");
		builder.add("compoundvmod.blood_path.vein.curse_echo.description", "Your curse echoes in those you have bitten.");
		builder.add("compoundvmod.blood_path.vein.curse_echo.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.chase", "The Chase");
		builder.add("compoundvmod.blood_path.vein.chase.description", "Lunge after wounded prey in a burst of speed.");
		// The chase control line gives both steps: mark prey first, then Sprint + Blood Hunt.
		builder.add("compoundvmod.blood_path.vein.chase.control", "Mark prey, then Sprint + Blood Hunt");
		builder.add("compoundvmod.blood_path.vein.red_thread", "The Red Thread");
		builder.add("compoundvmod.blood_path.vein.red_thread.description", "Bind a host to you with a thread of blood.");
		builder.add("compoundvmod.blood_path.vein.red_thread.control", "Aim at a host and press Blood Hunt");
		builder.add("compoundvmod.blood_path.vein.spreading", "Spreading");
		builder.add("compoundvmod.blood_path.vein.spreading.description", "Your curse spreads from host to host.");
		builder.add("compoundvmod.blood_path.vein.spreading.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.blood_fervor", "Blood Fervor");
		builder.add("compoundvmod.blood_path.vein.blood_fervor.description", "Fresh blood drives you into a fervor.");
		builder.add("compoundvmod.blood_path.vein.blood_fervor.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.heartsight", "Heartsight");
		builder.add("compoundvmod.blood_path.vein.heartsight.description", "See the hearts of wounded creatures nearby.");
		builder.add("compoundvmod.blood_path.vein.heartsight.control", "Press Heartsight to toggle");
		builder.add("compoundvmod.blood_path.vein.predators_scent", "Predator's Scent");
		builder.add("compoundvmod.blood_path.vein.predators_scent.description", "Follow the blood trails of your prey.");
		builder.add("compoundvmod.blood_path.vein.predators_scent.control", "Passive");
		builder.add("compoundvmod.blood_path.vein.shared_form", "Shared Form");
		builder.add("compoundvmod.blood_path.vein.shared_form.description", "Mary may take your body for a while.");
		builder.add("compoundvmod.blood_path.vein.shared_form.control", "Passive");
		// The unknown vein has all three keys, so a vein without its own entry still shows
		// readable text.
		builder.add("compoundvmod.blood_path.vein.unknown", "Unknown Vein");
		builder.add("compoundvmod.blood_path.vein.unknown.description", "This vein has no description.");
		builder.add("compoundvmod.blood_path.vein.unknown.control", "Passive");
	}

	/**
	 * Fills the Cult of Whispers texts: the Whisper Communion screen, stages, categories, tasks,
	 * and the Veiled Witness and Chorus messages.
	 */
	private static void addCult(TranslationBuilder builder) {
		// Whisper Communion screen
		builder.add("compoundvmod.cult.screen.title", "Whisper Communion");
		builder.add("compoundvmod.cult.disabled", "The Cult of Whispers is disabled on this server.");
		// Two slots: given 20 and 3 it reads "20 favor | 3 rites".
		builder.add("compoundvmod.cult.favor_detail", "%1$s favor | %2$s rites");
		builder.add("compoundvmod.cult.requirement", "THE REQUEST");
		builder.add("compoundvmod.cult.reward", "WHAT IT RETURNS");
		// Actions cover request, claim, final and three waiting states.
		builder.add("compoundvmod.cult.action.request", "Receive the whisper");
		builder.add("compoundvmod.cult.action.claim", "Seal the request");
		builder.add("compoundvmod.cult.action.final", "Begin the Red Liturgy");
		builder.add("compoundvmod.cult.action.incomplete", "The rite is not full");
		builder.add("compoundvmod.cult.action.ritual_pending", "The vessel is forming");
		builder.add("compoundvmod.cult.action.wait", "The Chorus answers...");
		builder.add("compoundvmod.cult.no_task.title", "THE CHORUS IS LISTENING");
		builder.add("compoundvmod.cult.no_task.description", "This is not a bargain. Ask, and accept whatever the ritual machine decides it needs.");
		builder.add("compoundvmod.cult.final.title", "THE VEIN OF BLOOD");
		builder.add("compoundvmod.cult.final.description", "Three Witnesses must gather beneath the night. They will make one golden vessel, and only one.");
		// The requirement is fixed text naming night, 3 Witnesses and 12 blocks.
		builder.add("compoundvmod.cult.final.requirement", "Night | 3 living Witnesses within 12 blocks");
		builder.add("compoundvmod.cult.final.reward", "Vein of Blood (unique)");
		builder.add("compoundvmod.cult.final.pending.title", "THE RED LITURGY");
		builder.add("compoundvmod.cult.final.pending.description", "The Witnesses are drawing the vessel through the veil. Remain close. Do not interrupt their song.");
		builder.add("compoundvmod.cult.final.pending.label", "RITUAL STATE");
		builder.add("compoundvmod.cult.final.pending.value", "The golden vessel is forming...");
		builder.add("compoundvmod.cult.final.claimed.title", "THE VEIN REMEMBERS");
		builder.add("compoundvmod.cult.final.claimed.description", "The covenant is complete. The cult was the road; what entered your blood is the consequence.");

		// Cult stages and task categories
		builder.add("compoundvmod.cult.stage.heard", "Heard");
		// Five stages, heard through consecrated.
		builder.add("compoundvmod.cult.stage.marked", "Marked");
		builder.add("compoundvmod.cult.stage.trusted", "Trusted");
		builder.add("compoundvmod.cult.stage.anointed", "Anointed");
		builder.add("compoundvmod.cult.stage.consecrated", "Consecrated");
		builder.add("compoundvmod.cult.category.offering", "OFFERING");
		builder.add("compoundvmod.cult.category.hunt", "HUNT");
		builder.add("compoundvmod.cult.category.ritual", "RITUAL");
		// The fourth category holds two words joined by a slash.
		builder.add("compoundvmod.cult.category.devotion", "DEVOTION / CORRUPTION");

		// Cult tasks
		builder.add("compoundvmod.cult.task.resonant_tithe.title", "A Resonance Given");
		builder.add("compoundvmod.cult.task.resonant_tithe.description", "The bowl is listening. Let crystal song enter it while a Witness attends.");
		// Each task has title, description, requirement and reward keys; all eleven tasks keep
		// that set.
		builder.add("compoundvmod.cult.task.resonant_tithe.requirement", "Offer 3 Amethyst Shards at a Veiled Offering Bowl");
		builder.add("compoundvmod.cult.task.resonant_tithe.reward", "1 Vought Research Note | +5 favor");
		builder.add("compoundvmod.cult.task.night_hunt.title", "The Breath Between Screams");
		builder.add("compoundvmod.cult.task.night_hunt.description", "Make the dark quieter. The Chorus does not care which monsters owned the voices.");
		builder.add("compoundvmod.cult.task.night_hunt.requirement", "Slay 4 hostile creatures");
		builder.add("compoundvmod.cult.task.night_hunt.reward", "1 V Sample | +5 favor");
		builder.add("compoundvmod.cult.task.open_sky_vigil.title", "Vigil Beneath the Open Veil");
		builder.add("compoundvmod.cult.task.open_sky_vigil.description", "Stand empty-handed beneath the uncovered night. Do not sleep. Let it count your pulse.");
		// Requirement text gives the exact terms as plain words, 30 seconds empty-handed.
		builder.add("compoundvmod.cult.task.open_sky_vigil.requirement", "Remain under open night sky for 30 seconds, empty-handed");
		builder.add("compoundvmod.cult.task.open_sky_vigil.reward", "2 Echo Shards | +6 favor");
		builder.add("compoundvmod.cult.task.memory_tithe.title", "Memory Has Teeth");
		builder.add("compoundvmod.cult.task.memory_tithe.description", "Feed the bowl memories that learned to echo after their owners were gone.");
		builder.add("compoundvmod.cult.task.memory_tithe.requirement", "Offer 2 Echo Shards at a Veiled Offering Bowl");
		builder.add("compoundvmod.cult.task.memory_tithe.reward", "1 V Sample | +5 favor");
		builder.add("compoundvmod.cult.task.grave_hunt.title", "A Debt the Dead Refuse");
		builder.add("compoundvmod.cult.task.grave_hunt.description", "The dead have kept their blood too long. Correct their mistake.");
		builder.add("compoundvmod.cult.task.grave_hunt.requirement", "Slay 6 undead creatures");
		builder.add("compoundvmod.cult.task.grave_hunt.reward", "2 V Samples | +6 favor");
		builder.add("compoundvmod.cult.task.deep_dark_communion.title", "Communion Below Sound");
		builder.add("compoundvmod.cult.task.deep_dark_communion.description", "Descend where vibration remembers pain. Crouch, carry nothing, and let the sculk hear you.");
		builder.add("compoundvmod.cult.task.deep_dark_communion.requirement", "Crouch empty-handed in the Deep Dark for 30 seconds");
		builder.add("compoundvmod.cult.task.deep_dark_communion.reward", "1 Compound V | +6 favor");
		builder.add("compoundvmod.cult.task.burnt_testimony.title", "Burn the Written Name");
		builder.add("compoundvmod.cult.task.burnt_testimony.description", "Facts are only another kind of leash. Feed the record to the bowl and let the Chorus forget who wrote it.");
		builder.add("compoundvmod.cult.task.burnt_testimony.requirement", "Offer 1 Vought Research Note at a Veiled Offering Bowl");
		builder.add("compoundvmod.cult.task.burnt_testimony.reward", "1 V Sample | +5 favor");
		builder.add("compoundvmod.cult.task.blood_tithe.title", "The Stain That Answers");
		builder.add("compoundvmod.cult.task.blood_tithe.description", "The machine wants proof that blue blood can still fear red blood.");
		builder.add("compoundvmod.cult.task.blood_tithe.requirement", "Offer 2 V Samples at a Veiled Offering Bowl");
		builder.add("compoundvmod.cult.task.blood_tithe.reward", "1 Veil Sigil | +5 favor");
		builder.add("compoundvmod.cult.task.bannerless_hunt.title", "Break the Raised Hand");
		builder.add("compoundvmod.cult.task.bannerless_hunt.description", "Those who arrive with banners believe fear belongs to them. Return it.");
		builder.add("compoundvmod.cult.task.bannerless_hunt.requirement", "Slay 5 raiders");
		builder.add("compoundvmod.cult.task.bannerless_hunt.reward", "1 Compound V | +6 favor");
		builder.add("compoundvmod.cult.task.wounded_vigil.title", "The Red Liturgy");
		builder.add("compoundvmod.cult.task.wounded_vigil.description", "Come wounded beneath the night and refuse to heal. The last vow must be spoken by the body.");
		builder.add("compoundvmod.cult.task.wounded_vigil.requirement", "Remain below half health under open night sky for 20 seconds");
		builder.add("compoundvmod.cult.task.wounded_vigil.reward", "1 Compound V | +7 favor");
		builder.add("compoundvmod.cult.task.surrendered_vow.title", "Surrender the Blue Promise");
		builder.add("compoundvmod.cult.task.surrendered_vow.description", "Give away the power you could have swallowed. Hunger is devotion only when it is chosen.");
		builder.add("compoundvmod.cult.task.surrendered_vow.requirement", "Sacrifice 1 Compound V at a Veiled Offering Bowl");
		// The final task's reward matches blood_tithe's: a Veil Sigil, with more favor.
		builder.add("compoundvmod.cult.task.surrendered_vow.reward", "1 Veil Sigil | +8 favor");

		// Veiled Witness and the Chorus
		builder.add("compoundvmod.witness.altar.required", "Make your offering at a Veiled Offering Bowl.");
		// Two slots for gathered and needed verses: "(3/6)".
		builder.add("compoundvmod.witness.altar.missing_verses", "The Chorus needs more verses first (%1$s/%2$s).");
		// Three slots: offering type, then current and maximum favor, for example "Offering
		// accepted: Memory | favor 10/50".
		builder.add("compoundvmod.witness.offering_accepted", "Offering accepted: %1$s | favor %2$s/%3$s");
		builder.add("compoundvmod.witness.offering.resonance", "Resonance");
		builder.add("compoundvmod.witness.offering.memory", "Memory");
		builder.add("compoundvmod.witness.offering.testimony", "Testimony");
		builder.add("compoundvmod.witness.offering.v_stain", "V Stain");
		builder.add("compoundvmod.witness.offering.surrendered_power", "Surrendered Power");
		builder.add("compoundvmod.witness.rite_sample", "The Witness gives you a V Sample.");
		builder.add("compoundvmod.witness.rite_compound_v", "The Witness gives you Compound V.");
		builder.add("compoundvmod.witness.rite_veil_bound", "The Witness binds you to the veil with a sigil.");
		builder.add("compoundvmod.witness.betrayed", "The Witness remembers your betrayal.");
		builder.add("compoundvmod.witness.sigil_silenced", "The sigil silences your powers.");
		// Three slots: chorus name, then two numbers: "The Chorus: Scattered Voices (1/3)".
		builder.add("compoundvmod.witness.chorus.status", "The Chorus: %1$s (%2$s/%3$s)");
		builder.add("compoundvmod.witness.chorus.name.0", "Scattered Voices");
		// Chorus names and purposes run from .0 to .3; stage messages start at .1, so stage 0 has
		// no announcement text.
		builder.add("compoundvmod.witness.chorus.name.1", "The Gathered Verse");
		builder.add("compoundvmod.witness.chorus.name.2", "The Stained Hymn");
		builder.add("compoundvmod.witness.chorus.name.3", "The Veiled Chorus");
		builder.add("compoundvmod.witness.chorus.purpose.0", "Offer resonance, memories and testimony to gather the first verses.");
		builder.add("compoundvmod.witness.chorus.purpose.1", "The verses are gathered. Now the Chorus wants V stains.");
		builder.add("compoundvmod.witness.chorus.purpose.2", "The hymn is stained. Only surrendered power can finish it.");
		builder.add("compoundvmod.witness.chorus.purpose.3", "The Chorus is complete. It sings through every Witness.");
		// Three stage announcements, .1 to .3.
		builder.add("compoundvmod.witness.chorus.stage.1", "A faint chorus rises from the offering bowls.");
		builder.add("compoundvmod.witness.chorus.stage.2", "The Chorus grows louder. Something stains its song.");
		builder.add("compoundvmod.witness.chorus.stage.3", "The Veiled Chorus sings as one.");
	}

	/**
	 * Fills the Control Center screen, its pages, setting names, value labels, balance presets,
	 * content profiles and content module names.
	 */
	private static void addControlCenter(TranslationBuilder builder) {
		// Screen
		builder.add("compoundvmod.control_center.title", "Compound V Control Center");
		builder.add("compoundvmod.control_center.button", "Compound V Settings");
		builder.add("compoundvmod.control_center.search", "Search");
		builder.add("compoundvmod.control_center.search_hint", "Search settings...");
		// Three slots: given 24, 2 and 3 it reads "24 results | page 2/3".
		builder.add("compoundvmod.control_center.results", "%1$s results | page %2$s/%3$s");
		builder.add("compoundvmod.control_center.previous", "< Previous");
		builder.add("compoundvmod.control_center.next", "Next >");
		builder.add("compoundvmod.control_center.reset_page", "Reset Page");
		builder.add("compoundvmod.control_center.reset_page.tooltip", "Restore the defaults for this page.");
		builder.add("compoundvmod.control_center.reset_all", "Reset All");
		builder.add("compoundvmod.control_center.reset_client", "Reset Client Settings");
		// The lock prefix ends in a space that is part of the value.
		builder.add("compoundvmod.control_center.lock_prefix", "[Locked] ");
		builder.add("compoundvmod.control_center.server_lock_status", "Server settings are managed by the server.");
		builder.add("compoundvmod.control_center.controlled_by_server", "Controlled by the server.");
		builder.add("compoundvmod.control_center.dependencies", "Requires: %s");
		builder.add("compoundvmod.control_center.requires_reload", "Takes effect after a reload.");
		builder.add("compoundvmod.control_center.requires_restart", "Takes effect after a restart.");
		// Three authority texts: client, server and world.
		builder.add("compoundvmod.control_center.authority.client", "Client setting, saved on this computer.");
		builder.add("compoundvmod.control_center.authority.server", "Server setting, shared with all players.");
		builder.add("compoundvmod.control_center.authority.world", "World setting, saved with this world.");

		// Pages
		builder.add("compoundvmod.control_center.page.content", "Content");
		// Eight page names, from content to advanced.
		builder.add("compoundvmod.control_center.page.gameplay", "Gameplay");
		builder.add("compoundvmod.control_center.page.powers", "Powers");
		builder.add("compoundvmod.control_center.page.v_effects", "V Effects");
		builder.add("compoundvmod.control_center.page.visuals", "Visuals");
		builder.add("compoundvmod.control_center.page.audio_subtitles", "Audio & Subtitles");
		builder.add("compoundvmod.control_center.page.accessibility", "Accessibility");
		builder.add("compoundvmod.control_center.page.advanced", "Advanced");

		// Server settings
		builder.add("compoundvmod.control_center.setting.content_profile", "Content Profile");
		// Server setting names follow, under control_center.setting.
		builder.add("compoundvmod.control_center.setting.experimental_limbs", "Experimental Limbs");
		builder.add("compoundvmod.control_center.setting.progression", "Power Progression");
		builder.add("compoundvmod.control_center.setting.max_level", "Max Power Level");
		builder.add("compoundvmod.control_center.setting.compound_v_rarity", "Compound V Rarity");
		builder.add("compoundvmod.control_center.setting.temp_v_rarity", "Temp V Rarity");
		builder.add("compoundvmod.control_center.setting.world_generation", "World Generation");
		builder.add("compoundvmod.control_center.setting.cult_groves", "Cult Groves");
		builder.add("compoundvmod.control_center.setting.keep_powers_after_death", "Keep Powers After Death");
		builder.add("compoundvmod.control_center.setting.powers_affect_players", "Powers Affect Players");
		builder.add("compoundvmod.control_center.setting.friendly_fire", "Friendly Fire");
		builder.add("compoundvmod.control_center.setting.balance_preset", "Balance Preset");
		builder.add("compoundvmod.control_center.setting.power_damage", "Power Damage");
		builder.add("compoundvmod.control_center.setting.power_cooldown", "Power Cooldowns");
		builder.add("compoundvmod.control_center.setting.power_cost", "Power Costs");
		builder.add("compoundvmod.control_center.setting.environmental_damage", "Environmental Damage");
		builder.add("compoundvmod.control_center.setting.heat_vision_mining", "Heat Vision Mining");
		builder.add("compoundvmod.control_center.setting.heat_vision_transmutation", "Heat Vision Transmutation");
		builder.add("compoundvmod.control_center.setting.heat_vision_damage", "Heat Vision Damage");
		builder.add("compoundvmod.control_center.setting.blood_hunger_interval", "Blood Hunger Interval");
		builder.add("compoundvmod.control_center.setting.red_thread_cost", "Red Thread Cost");
		builder.add("compoundvmod.control_center.setting.red_thread_duration", "Red Thread Duration");
		builder.add("compoundvmod.control_center.setting.red_thread_host_cap", "Red Thread Host Limit");
		builder.add("compoundvmod.control_center.setting.spreading_host_cap", "Spreading Host Limit");
		builder.add("compoundvmod.control_center.setting.uranium_field", "Uranium Field");
		// The last server setting; client settings follow.
		builder.add("compoundvmod.control_center.setting.network_budget", "Network Budget");

		// Client settings
		builder.add("compoundvmod.control_center.setting.heat_vision_activation", "Heat Vision Activation");
		// Client setting names follow.
		builder.add("compoundvmod.control_center.setting.hide_v_effect_particles", "Hide V Effect Particles");
		builder.add("compoundvmod.control_center.setting.vfx_quality", "Effects Quality");
		builder.add("compoundvmod.control_center.setting.heat_glow", "Heat Vision Glow");
		builder.add("compoundvmod.control_center.setting.xray_style", "X-Ray Style");
		builder.add("compoundvmod.control_center.setting.particle_quality", "Particle Quality");
		builder.add("compoundvmod.control_center.setting.screen_shake", "Screen Shake");
		builder.add("compoundvmod.control_center.setting.fullscreen_overlays", "Fullscreen Overlays");
		builder.add("compoundvmod.control_center.setting.swarm_overlay", "Swarm Overlay Strength");
		builder.add("compoundvmod.control_center.setting.aim_camera", "Aim Camera");
		builder.add("compoundvmod.control_center.setting.aim_shoulder", "Aim Shoulder");
		builder.add("compoundvmod.control_center.setting.subtitles", "Subtitles");
		builder.add("compoundvmod.control_center.setting.voice_volume", "Voice Volume");
		builder.add("compoundvmod.control_center.setting.subtitle_scale", "Subtitle Size");
		builder.add("compoundvmod.control_center.setting.subtitle_position", "Subtitle Position");
		builder.add("compoundvmod.control_center.setting.subtitle_background", "Subtitle Background");
		builder.add("compoundvmod.control_center.setting.reduced_motion", "Reduced Motion");
		builder.add("compoundvmod.control_center.setting.reduced_flashes", "Reduced Flashes");
		builder.add("compoundvmod.control_center.setting.high_contrast_subtitles", "High Contrast Subtitles");
		builder.add("compoundvmod.control_center.setting.text_cues", "Text Cues");
		builder.add("compoundvmod.control_center.setting.telepathic_pulse", "Telepathic Pulse");

		// Values
		builder.add("compoundvmod.control_center.value.enabled", "On");
		// On and Off are the labels for the enabled and disabled values; a separate off key exists
		// for scales.
		builder.add("compoundvmod.control_center.value.disabled", "Off");
		builder.add("compoundvmod.control_center.value.common", "Common");
		builder.add("compoundvmod.control_center.value.uncommon", "Uncommon");
		builder.add("compoundvmod.control_center.value.rare", "Rare");
		builder.add("compoundvmod.control_center.value.very_rare", "Very Rare");
		builder.add("compoundvmod.control_center.value.ultra_rare", "Ultra Rare");
		// The value labels off, slow, fast, low, normal and high share one prefix; low, normal and
		// high match NetworkBudget's serialized names.
		builder.add("compoundvmod.control_center.value.off", "Off");
		builder.add("compoundvmod.control_center.value.slow", "Slow");
		builder.add("compoundvmod.control_center.value.fast", "Fast");
		// Low, normal and high are spelled as NetworkBudget.serializedName gives them, lowercase.
		builder.add("compoundvmod.control_center.value.low", "Low");
		builder.add("compoundvmod.control_center.value.normal", "Normal");
		builder.add("compoundvmod.control_center.value.high", "High");
		builder.add("compoundvmod.control_center.value.hold", "Hold");
		builder.add("compoundvmod.control_center.value.toggle", "Toggle");
		builder.add("compoundvmod.control_center.value.classic", "Classic");
		builder.add("compoundvmod.control_center.value.subdued", "Subdued");
		builder.add("compoundvmod.control_center.value.high_contrast", "High Contrast");
		builder.add("compoundvmod.control_center.value.left", "Left");
		builder.add("compoundvmod.control_center.value.right", "Right");
		builder.add("compoundvmod.control_center.value.lower_center", "Lower Center");
		builder.add("compoundvmod.control_center.value.center", "Center");
		builder.add("compoundvmod.control_center.value.upper_center", "Upper Center");
		// Six balance preset labels, ending in custom.
		builder.add("compoundvmod.control_center.balance_preset.default", "Default");
		builder.add("compoundvmod.control_center.balance_preset.survival", "Survival");
		builder.add("compoundvmod.control_center.balance_preset.competitive", "Competitive");
		builder.add("compoundvmod.control_center.balance_preset.cinematic", "Cinematic");
		builder.add("compoundvmod.control_center.balance_preset.chaotic", "Chaotic");
		builder.add("compoundvmod.control_center.balance_preset.custom", "Custom");
		// Five content profile keys, each the suffix ContentProfile.translationKey produces from
		// the lowercase constant name; adding a profile constant needs a matching line here.
		builder.add("compoundvmod.control_center.content_profile.full_compound_v", "Full Compound V");
		builder.add("compoundvmod.control_center.content_profile.the_boys_universe_only", "The Boys Universe Only");
		builder.add("compoundvmod.control_center.content_profile.compound_v_originals_only", "Compound V Originals Only");
		builder.add("compoundvmod.control_center.content_profile.external_crossover_only", "External Crossover Only");
		builder.add("compoundvmod.control_center.content_profile.custom", "Custom");

		// Content modules
		builder.add("compoundvmod.content.cult_of_whispers", "Cult of Whispers");
		// Content module names, including two single powers under content.power.
		builder.add("compoundvmod.content.blood_path", "Blood Path");
		builder.add("compoundvmod.content.zinc_suppression", "Zinc Suppression");
		builder.add("compoundvmod.content.power.graviton", "Graviton");
		builder.add("compoundvmod.content.power.phantom", "Phantom");
	}

	/**
	 * Fills zinc equipment messages, compass directions and test command feedback.
	 */
	private static void addZincAndWorld(TranslationBuilder builder) {
		// Zinc equipment
		builder.add("compoundvmod.zinc.cuffs.applied", "Cuffed. Their powers are suppressed.");
		builder.add("compoundvmod.zinc.cuffs.no_valid_target", "No one here to cuff.");
		builder.add("compoundvmod.zinc.cuffs.target_resisting", "They are resisting. Weaken them first.");
		builder.add("compoundvmod.zinc.compass.no_signature", "No V signature nearby.");
		// %1$s is a distance and %2$s a direction word from the eight below, so "V signature: 20
		// blocks northeast"; the words are lowercase to read mid-sentence.
		builder.add("compoundvmod.zinc.compass.signature", "V signature: %1$s blocks %2$s");
		builder.add("compoundvmod.zinc.compass.direction.north", "north");
		// Eight compass points, north round to northwest.
		builder.add("compoundvmod.zinc.compass.direction.northeast", "northeast");
		builder.add("compoundvmod.zinc.compass.direction.east", "east");
		builder.add("compoundvmod.zinc.compass.direction.southeast", "southeast");
		builder.add("compoundvmod.zinc.compass.direction.south", "south");
		builder.add("compoundvmod.zinc.compass.direction.southwest", "southwest");
		builder.add("compoundvmod.zinc.compass.direction.west", "west");
		builder.add("compoundvmod.zinc.compass.direction.northwest", "northwest");

		// Test commands
		builder.add("command.compoundvmod.signal_enderman.spawned", "Signal Enderman spawned.");
		// Command feedback uses the command.compoundvmod prefix, unlike the other mod messages.
		builder.add("command.compoundvmod.vessel_dummy.spawned_one", "Spawned a test dummy with %s.");
		builder.add("command.compoundvmod.vessel_dummy.spawned_all", "Spawned %s test dummies.");
		// The count of removed dummies goes in the slot: "Removed 4 test dummies."
		builder.add("command.compoundvmod.vessel_dummy.cleared", "Removed %s test dummies.");
		builder.add("command.compoundvmod.vessel_dummy.failed", "Could not spawn a test dummy here.");
		// The unknown power message shows the given name in its slot.
		builder.add("command.compoundvmod.vessel_dummy.unknown", "Unknown power: %s");
	}
}
