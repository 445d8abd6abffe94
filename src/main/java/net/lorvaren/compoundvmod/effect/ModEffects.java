/*
 * Registers every mod effect into the built-in mob effect registry as static holders when the
 * class is first initialised. All of them except ELECTRIFIED and INK_FORM are grouped into an
 * immutable power list used for membership tests. registerModEffects only logs, but calling it
 * triggers class initialisation, which runs every registration in declaration order before the
 * list is built. The two holders left out of the list count only as related effects.
 */
package net.lorvaren.compoundvmod.effect;

import java.util.List;

import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public class ModEffects {
	/**
	 * Each field registers at class initialisation; the string is the registry path under the
	 * compoundvmod namespace and need not match the field name, as with graviton and phantom
	 * below.
	 */
	public static final Holder<MobEffect> SPEEDSTER = registerEffect("speedster", new SpeedsterEffect());
	public static final Holder<MobEffect> OVERCLOCKED_SPEEDSTER = registerEffect("overclocked_speedster", new OverclockedSpeedsterEffect());
	public static final Holder<MobEffect> REGENARATION = registerEffect("regenaration", new RegenarationEffect());

	public static final Holder<MobEffect> TELEKINESIS = registerEffect("telekinesis", new TelekinesisEffect());
	public static final Holder<MobEffect> OVERCLOCKED_TELEKINESIS = registerEffect("overclocked_telekinesis", new OverclockedTelekinesisEffect());

	public static final Holder<MobEffect> TELEPATH = registerEffect("telepath", new TelepathEffect());

	public static final Holder<MobEffect> RADIOACTIVE = registerEffect("radioactive", new RadioactiveEffect());

	public static final Holder<MobEffect> STORMFRONT = registerEffect("stormfront", new StormfrontEffect());
	public static final Holder<MobEffect> HOMELANDER = registerEffect("homelander", new HomelanderEffect());
	public static final Holder<MobEffect> IMMORTAL = registerEffect("immortal", new ImmortalEffect());
	public static final Holder<MobEffect> HUGHIE_TELEPORT = registerEffect("hughie_teleport", new HughieTeleportEffect());
	public static final Holder<MobEffect> TERMITE = registerEffect("termite", new TermiteEffect());
	public static final Holder<MobEffect> ELECTRIFIED = registerEffect("electrified", new ElectrifiedEffect());
	public static final Holder<MobEffect> BLOOD_CONTROL = registerEffect("blood_control", new BloodControlEffect());
	public static final Holder<MobEffect> HEAT_VISION = registerEffect("heat_vision", new HeatVisionEffect());
	public static final Holder<MobEffect> GOLDEN_HEAT_VISION = registerEffect("golden_heat_vision", new GoldenHeatVisionEffect());
	public static final Holder<MobEffect> WATER_LIFE = registerEffect("water_life", new WaterLifeEffect());
	public static final Holder<MobEffect> FLIGHT = registerEffect("flight", new FlightEffect());
	public static final Holder<MobEffect> INK = registerEffect("ink", new InkEffect());
	/**
	 * Reuses the InkEffect class under a second id, giving a separate holder with the same
	 * behaviour.
	 */
	public static final Holder<MobEffect> INK_FORM = registerEffect("ink_form", new InkEffect());
	public static final Holder<MobEffect> ABSORBATION = registerEffect("graviton", new AbsorbationEffect());
	public static final Holder<MobEffect> CHIMERA = registerEffect("phantom", new ChimeraEffect());
	public static final Holder<MobEffect> BONE_CONTROL = registerEffect("bone_control", new BoneControlEffect());
	public static final Holder<MobEffect> STARLIGHT = registerEffect("starlight", new StarlightEffect());
	public static final Holder<MobEffect> CONDUIT = registerEffect("conduit", new ConduitEffect());
	public static final Holder<MobEffect> CRYO = registerEffect("cryo", new CryoEffect());
	public static final Holder<MobEffect> CHRONOS = registerEffect("chronos", new ChronosEffect());
	public static final Holder<MobEffect> MIDAS = registerEffect("midas", new MidasEffect());
	public static final Holder<MobEffect> RESONANCE = registerEffect("resonance", new ResonanceEffect());
	public static final Holder<MobEffect> KINETIC = registerEffect("kinetic", new KineticEffect());
	public static final Holder<MobEffect> WEAVER = registerEffect("weaver", new WeaverEffect());
	public static final Holder<MobEffect> VERDANT = registerEffect("verdant", new VerdantEffect());
	public static final Holder<MobEffect> VOLATILE = registerEffect("volatile", new VolatileEffect());
	public static final Holder<MobEffect> SPLINTER = registerEffect("splinter", new SplinterEffect());
	public static final Holder<MobEffect> VESSEL = registerEffect("vessel", new VesselEffect());

	/**
	 * List.of is immutable and rejects null elements, so every holder must be registered before
	 * this line runs, which textual order guarantees.
	 */
	private static final List<Holder<MobEffect>> V_POWER_EFFECTS = List.of(
			SPEEDSTER,
			OVERCLOCKED_SPEEDSTER,
			REGENARATION,
			TELEKINESIS,
			OVERCLOCKED_TELEKINESIS,
			TELEPATH,
			RADIOACTIVE,
			STORMFRONT,
			HOMELANDER,
			IMMORTAL,
			HUGHIE_TELEPORT,
			TERMITE,
			BLOOD_CONTROL,
			HEAT_VISION,
			GOLDEN_HEAT_VISION,
			WATER_LIFE,
			FLIGHT,
			INK,
			ABSORBATION,
			CHIMERA,
			BONE_CONTROL,
			STARLIGHT,
			CONDUIT,
			CRYO,
			CHRONOS,
			MIDAS,
			RESONANCE,
			KINETIC,
			WEAVER,
			VERDANT,
			VOLATILE,
			SPLINTER,
			VESSEL
	);

	/**
	 * The real work happens in static initialisation, which the first call triggers; later calls
	 * only log again.
	 */
	public static void registerModEffects() {
		CompoundvMod.LOGGER.info("Registering Mod Effects for compoundvmod");
	}

	/**
	 * Returns the shared immutable list itself, so callers cannot modify it.
	 */
	public static List<Holder<MobEffect>> vPowerEffects() {
		return V_POWER_EFFECTS;
	}

	/**
	 * Linear scan over the 33 power holders that stops at the first one the entity has; null
	 * yields false, and electrified or ink form alone does not count.
	 */
	public static boolean hasVPower(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		for (Holder<MobEffect> effect : V_POWER_EFFECTS) {
			if (entity.hasEffect(effect)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVPowerEffect(Holder<MobEffect> effect) {
		// The null check matters because lists from List.of throw on contains(null) instead of
		// returning false.
		return effect != null && V_POWER_EFFECTS.contains(effect);
	}

	public static boolean isVRelatedEffect(Holder<MobEffect> effect) {
		// Compares by reference against the two extra holders; a null effect fails every test and
		// returns false.
		return isVPowerEffect(effect) || effect == ELECTRIFIED || effect == INK_FORM;
	}

	private static Holder<MobEffect> registerEffect(String name, MobEffect effect) {
		// Example: the name cryo becomes the id compoundvmod:cryo, and the returned holder is what
		// the public fields expose.
		Identifier id = Identifier.fromNamespaceAndPath("compoundvmod", name);
		return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceKey.create(Registries.MOB_EFFECT, id), effect);
	}
}
