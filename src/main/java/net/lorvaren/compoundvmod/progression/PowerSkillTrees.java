/*
 * Resolves a power's effect key to its skill tree. forPower walks a fixed chain of key checks,
 * each pairing a hand-built tree class with its default-unlocked ids. It then consults the
 * DEDICATED table, and finally builds a generic eight-node tree that is cached per key. nodeId
 * mirrors the same chain to turn a role name such as "core" or "mastery" into a concrete node id,
 * so the two methods must be changed together when a power is added.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class PowerSkillTrees {
	/**
	 * Holds only the generic fallback trees, one per power key; every other branch of forPower
	 * builds a new record on each call. ConcurrentHashMap.computeIfAbsent runs fallbackTree at
	 * most once per key, even across threads.
	 */
	private static final Map<String, PowerSkillTree> CACHE = new ConcurrentHashMap<>();

	/**
	 * Pairs the slug used for a power's default core id with a supplier of its nodes, so the node
	 * list is only fetched when forPower asks for it.
	 */
	private record DedicatedTree(String slug, Supplier<List<SkillNode>> nodes) {
	}

	private static DedicatedTree tree(String slug, Supplier<List<SkillNode>> nodes) {
		return new DedicatedTree(slug, nodes);
	}

	/**
	 * Powers with their own tree classes that still take a generic-style default of
	 * generic.<slug>.core. Both telekinesis keys share the telekinesis slug and node supplier, so
	 * they get the same default id.
	 */
	private static final java.util.Map<String, DedicatedTree> DEDICATED = java.util.Map.ofEntries(
			java.util.Map.entry("effect.compoundvmod.telekinesis", tree("telekinesis", TelekinesisSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.overclocked_telekinesis", tree("telekinesis", TelekinesisSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.telepath", tree("telepath", TelepathSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.radioactive", tree("radioactive", RadioactiveSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.stormfront", tree("stormfront", StormfrontSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.flight", tree("flight", FlightSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.homelander", tree("homelander", HomelanderSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.hughie_teleport", tree("hughie_teleport", HughieTeleportSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.termite", tree("termite", TermiteSkillTree::nodes)),
			java.util.Map.entry("effect.compoundvmod.bone_control", tree("bone_control", BoneControlSkillTree::nodes))
	);

	private static final Set<String> SPEEDSTER_KEYS = Set.of(
			"effect.compoundvmod.speedster",
			"effect.compoundvmod.overclocked_speedster"
	);
	private static final Set<String> TELEKINESIS_KEYS = Set.of(
			"effect.compoundvmod.telekinesis",
			"effect.compoundvmod.overclocked_telekinesis"
	);
	private static final Set<String> HEAT_VISION_KEYS = Set.of(
			"effect.compoundvmod.heat_vision",
			"effect.compoundvmod.golden_heat_vision"
	);

	private PowerSkillTrees() {
	}

	/**
	 * Returns a non-null tree for any input. Explicit key checks run before the DEDICATED lookup,
	 * so a key listed in both takes the explicit branch. Example: effect.compoundvmod.cryo gets
	 * CryoSkillTree.nodes() with cryo.frost_core unlocked, while an unlisted
	 * effect.compoundvmod.acid gets the generic tree with generic.acid.core.
	 */
	public static PowerSkillTree forPower(String powerKey) {
		// Null or blank keys give an empty tree with an empty key and are never cached, so slug()
		// never sees them.
		if (powerKey == null || powerKey.isBlank()) return new PowerSkillTree("", List.of(), List.of());
		if ("effect.compoundvmod.conduit".equals(powerKey)) {
			// Conduit is the only power here that starts with three unlocked nodes rather than
			// one.
			return new PowerSkillTree(powerKey, ConduitSkillTree.nodes(), List.of("conduit.smoke_core", "conduit.smoke_dash", "conduit.cinder_shot"));
		}
		if (SPEEDSTER_KEYS.contains(powerKey)) {
			return new PowerSkillTree(powerKey, SpeedsterSkillTree.nodes(), List.of(SpeedsterSkillTree.CORE));
		}
		if ("effect.compoundvmod.regenaration".equals(powerKey)) {
			return new PowerSkillTree(powerKey, RegenerationSkillTree.nodes(), List.of(RegenerationSkillTree.CORE));
		}
		if ("effect.compoundvmod.ink".equals(powerKey)) {
			return new PowerSkillTree(powerKey, InkSkillTree.nodes(), List.of("ink.ink_form"));
		}
		if (HeatVisionSkillTree.isHeatVisionPower(powerKey)) {
			return new PowerSkillTree(powerKey, HeatVisionSkillTree.nodes(), List.of("heat_vision.thermal_core"));
		}
		if ("effect.compoundvmod.water_life".equals(powerKey)) {
			return new PowerSkillTree(powerKey, WaterLifeSkillTree.nodes(), List.of("water_life.ocean_core"));
		}
		if ("effect.compoundvmod.starlight".equals(powerKey)) {
			return new PowerSkillTree(powerKey, StarlightSkillTree.nodes(), List.of("starlight.light_core"));
		}
		if ("effect.compoundvmod.blood_control".equals(powerKey)) {
			return new PowerSkillTree(powerKey, BloodControlSkillTree.nodes(), List.of("blood_control.hematic_core"));
		}
		if ("effect.compoundvmod.cryo".equals(powerKey)) {
			return new PowerSkillTree(powerKey, CryoSkillTree.nodes(), List.of("cryo.frost_core"));
		}
		if ("effect.compoundvmod.chronos".equals(powerKey)) {
			return new PowerSkillTree(powerKey, ChronosSkillTree.nodes(), List.of("chronos.time_sense"));
		}
		if ("effect.compoundvmod.midas".equals(powerKey)) {
			return new PowerSkillTree(powerKey, MidasSkillTree.nodes(), List.of("midas.golden_touch"));
		}
		if ("effect.compoundvmod.vessel".equals(powerKey)) {
			return new PowerSkillTree(powerKey, VesselSkillTree.nodes(), List.of("vessel.hollow_core"));
		}
		if ("effect.compoundvmod.graviton".equals(powerKey)) {
			return new PowerSkillTree(powerKey, GravitonSkillTree.nodes(), List.of("graviton.mass_core"));
		}
		if ("effect.compoundvmod.phantom".equals(powerKey)) {
			return new PowerSkillTree(powerKey, PhantomSkillTree.nodes(), List.of("phantom.shade_core"));
		}
		if ("effect.compoundvmod.immortal".equals(powerKey)) {
			return new PowerSkillTree(powerKey, ImmortalSkillTree.nodes(), List.of("immortal.undying_core"));
		}
		if ("effect.compoundvmod.resonance".equals(powerKey)) {
			return new PowerSkillTree(powerKey, ResonanceSkillTree.nodes(), List.of(ResonanceSkillTree.CORE));
		}
		if ("effect.compoundvmod.kinetic".equals(powerKey)) {
			return new PowerSkillTree(powerKey, KineticSkillTree.nodes(), List.of("kinetic.impact_reservoir"));
		}
		if ("effect.compoundvmod.weaver".equals(powerKey)) {
			return new PowerSkillTree(powerKey, WeaverSkillTree.nodes(), List.of("weaver.silk_gland"));
		}
		if ("effect.compoundvmod.verdant".equals(powerKey)) {
			return new PowerSkillTree(powerKey, VerdantSkillTree.nodes(), List.of("verdant.sapling_heart"));
		}
		if ("effect.compoundvmod.volatile".equals(powerKey)) {
			return new PowerSkillTree(powerKey, VolatileSkillTree.nodes(), List.of("volatile.living_sulfur"));
		}
		if ("effect.compoundvmod.splinter".equals(powerKey)) {
			return new PowerSkillTree(powerKey, SplinterSkillTree.nodes(), List.of(SplinterSkillTree.CORE));
		}
		DedicatedTree dedicated = DEDICATED.get(powerKey);
		if (dedicated != null) {
			// The supplier is invoked on every call, and the default comes from the slug, not the
			// key, so overclocked_telekinesis still defaults to generic.telekinesis.core.
			return new PowerSkillTree(powerKey, dedicated.nodes().get(), List.of(id(dedicated.slug(), "core")));
		}
		return CACHE.computeIfAbsent(powerKey, PowerSkillTrees::fallbackTree);
	}

	private static PowerSkillTree fallbackTree(String powerKey) {
		String slug = slug(powerKey);
		// The role names double as title suffixes, so each generic title key is
		// compoundvmod.skill.<slug>.<role>.title.
		TreeSpec spec = spec(slug, "core", "control", "mobility", "pressure", "sustain", "signature", "overcharge", "mastery");
		return new PowerSkillTree(powerKey, nodes(spec), List.of(id(slug, "core")));
	}

	/**
	 * Lays out a fixed diamond of eight nodes. The core at x 0 splits into an upper chain control
	 * → pressure → signature at negative y and a mirrored lower chain mobility → sustain →
	 * overcharge at positive y. The two chains meet again at mastery.
	 */
	private static List<SkillNode> nodes(TreeSpec spec) {
		String slug = spec.slug();
		String root = id(slug, "core");
		String control = id(slug, "control");
		String mobility = id(slug, "mobility");
		String pressure = id(slug, "pressure");
		String sustain = id(slug, "sustain");
		String signature = id(slug, "signature");
		String overcharge = id(slug, "overcharge");
		String mastery = id(slug, "mastery");
		// Required level climbs 1, 1, 2, 3, 4 along each chain, and every node after the core
		// costs 1.
		return List.of(
				node(root, spec.key(0), "core", 0, 0, 1, 0, KarmaRequirement.ANY),
				node(control, spec.key(1), "control", 155, -120, 1, 1, KarmaRequirement.ANY, root),
				node(mobility, spec.key(2), "mobility", 155, 120, 1, 1, KarmaRequirement.ANY, root),
				node(pressure, spec.key(3), "pressure", 340, -180, 2, 1, KarmaRequirement.ANY, control),
				node(sustain, spec.key(4), "sustain", 340, 180, 2, 1, KarmaRequirement.ANY, mobility),
				node(signature, spec.key(5), "signature", 520, -60, 3, 1, KarmaRequirement.ANY, pressure),
				node(overcharge, spec.key(6), "overcharge", 520, 60, 3, 1, KarmaRequirement.ANY, sustain),
				node(mastery, spec.key(7), "mastery", 710, 0, 4, 1, KarmaRequirement.ANY, signature, overcharge)
		);
	}

	/**
	 * The kind maps to a node id the same way forPower names nodes. Speedster, conduit and
	 * regeneration map only the core kind, to their default core; their trees have no node for
	 * the other kinds.
	 */
	public static String nodeId(String powerKey, String kind) {
		if (powerKey == null || powerKey.isBlank()) return "";
		if ("effect.compoundvmod.conduit".equals(powerKey)) return "core".equals(kind) ? ConduitSkillTree.SMOKE_CORE : "";
		if (SPEEDSTER_KEYS.contains(powerKey)) return "core".equals(kind) ? SpeedsterSkillTree.CORE : "";
		if ("effect.compoundvmod.regenaration".equals(powerKey)) return "core".equals(kind) ? RegenerationSkillTree.CORE : "";
		// From here each per-power nodeId decides what an unknown kind yields; ResonanceSkillTree
		// returns an empty string.
		if ("effect.compoundvmod.ink".equals(powerKey)) return InkSkillTree.nodeId(kind);
		if (HeatVisionSkillTree.isHeatVisionPower(powerKey)) return HeatVisionSkillTree.nodeId(kind);
		if ("effect.compoundvmod.water_life".equals(powerKey)) return WaterLifeSkillTree.nodeId(kind);
		if ("effect.compoundvmod.starlight".equals(powerKey)) return StarlightSkillTree.nodeId(kind);
		if ("effect.compoundvmod.blood_control".equals(powerKey)) return BloodControlSkillTree.nodeId(kind);
		if ("effect.compoundvmod.cryo".equals(powerKey)) return CryoSkillTree.nodeId(kind);
		if ("effect.compoundvmod.chronos".equals(powerKey)) return ChronosSkillTree.nodeId(kind);
		if ("effect.compoundvmod.midas".equals(powerKey)) return MidasSkillTree.nodeId(kind);
		if ("effect.compoundvmod.vessel".equals(powerKey)) return VesselSkillTree.nodeId(kind);
		if ("effect.compoundvmod.graviton".equals(powerKey)) return GravitonSkillTree.nodeId(kind);
		if ("effect.compoundvmod.phantom".equals(powerKey)) return PhantomSkillTree.nodeId(kind);
		if ("effect.compoundvmod.immortal".equals(powerKey)) return ImmortalSkillTree.nodeId(kind);
		if ("effect.compoundvmod.resonance".equals(powerKey)) return ResonanceSkillTree.nodeId(kind);
		if ("effect.compoundvmod.kinetic".equals(powerKey)) return KineticSkillTree.nodeId(kind);
		if ("effect.compoundvmod.weaver".equals(powerKey)) return WeaverSkillTree.nodeId(kind);
		if ("effect.compoundvmod.verdant".equals(powerKey)) return VerdantSkillTree.nodeId(kind);
		if ("effect.compoundvmod.volatile".equals(powerKey)) return VolatileSkillTree.nodeId(kind);
		// The kind is prefixed directly, so "core" gives splinter.core, which equals
		// SplinterSkillTree.CORE.
		if ("effect.compoundvmod.splinter".equals(powerKey)) return "splinter." + kind;
		DedicatedTree dedicated = DEDICATED.get(powerKey);
		// Dedicated and fallback powers both use generic.<slug>.<kind>, with no check that the
		// kind names a real node; an unlisted effect.compoundvmod.Acid-Rain with kind mastery
		// gives generic.acid_rain.mastery.
		return id(dedicated == null ? slug(powerKey) : dedicated.slug(), kind);
	}

	/**
	 * descKind is a role name, so the description key lands in the shared special namespace and
	 * all generic powers share one description per role. The varargs parents become an immutable
	 * list, which is empty for the core.
	 */
	private static SkillNode node(String id, String titleKey, String descKind, int x, int y, int level, int cost, KarmaRequirement karma, String... parents) {
		return new SkillNode(id, "compoundvmod.skill." + titleKey + ".title", "compoundvmod.skill.special." + descKind + ".desc", x, y, level, cost, karma, List.of(parents));
	}

	private static String id(String slug, String kind) {
		return "generic." + slug + "." + kind;
	}

	/**
	 * Keeps the text after the last dot, or the whole key if there is none. It lower-cases with
	 * the root locale so the result does not vary by system language, then collapses each run of
	 * other characters to one underscore: effect.compoundvmod.Heat Ray! becomes heat_ray_.
	 */
	private static String slug(String powerKey) {
		int dot = powerKey.lastIndexOf('.');
		String raw = dot >= 0 ? powerKey.substring(dot + 1) : powerKey;
		return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
	}

	private static TreeSpec spec(String slug, String core, String control, String mobility, String pressure, String sustain, String signature, String overcharge, String mastery) {
		return new TreeSpec(slug, List.of(core, control, mobility, pressure, sustain, signature, overcharge, mastery));
	}

	/**
	 * Holds the slug and the eight role names in layout order; key(0) for slug acid is acid.core.
	 */
	private record TreeSpec(String slug, List<String> keys) {
		String key(int index) {
			return slug + "." + keys.get(index);
		}
	}
}
