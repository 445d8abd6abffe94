/*
 * Builds a fixed, ordered registry of content modules when the class loads, checks its dependency
 * graph, and answers lookups by id, category, power id and content profile. build() fills the map
 * once and validate() checks it before it is wrapped read-only. A second index keyed by power id
 * is then built from that map. profile() turns a universe filter into an enable map, then
 * closeDependencies() switches on every dependency of an enabled module. dependenciesOf() and
 * dependentsOf() walk the same graph down and up.
 */
package net.lorvaren.compoundvmod.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Central registry for the optional content hierarchy and its default selection.
 */
public final class ContentModuleCatalog {
    public enum Category { SERUMS, POWER, STORY, WORLD, SYSTEM }
    public enum Universe { THE_BOYS, COMPOUND_V_ORIGINAL, EXTERNAL_CROSSOVER }
    public enum Side { COMMON, SERVER }

    /**
     * One content module entry. System modules carry an empty powerId, while power modules carry
     * the bare power id that isPower() and the power index rely on.
     */
    public record Module(
            String id,
            String displayKey,
            Category category,
            Universe universe,
            List<String> dependencies,
            boolean defaultEnabled,
            Side side,
            ConfigAuthority authority,
            boolean requiresReload,
            boolean requiresRestart,
            String powerId) {
        public Module {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(displayKey, "displayKey");
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(universe, "universe");
            // List.copyOf fixes the dependency list, so later changes to the caller's list do not
            // alter the graph. It also rejects a null list or a null element with
            // NullPointerException.
            dependencies = List.copyOf(dependencies);
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(authority, "authority");
            // A null powerId is stored as the empty string, so isPower() can call isEmpty()
            // without a null check.
            powerId = powerId == null ? "" : powerId;
        }

        public boolean isPower() {
            return category == Category.POWER && !powerId.isEmpty();
        }
    }

    /**
     * An insertion-ordered, read-only map from module id to module. Its order is the order that
     * every listing and selection map in this class follows.
     */
    private static final Map<String, Module> MODULES = build();
    /**
     * This field must stay declared after MODULES. Static fields initialize in order, and
     * buildPowerIndex() reads MODULES, which is still null before its own initializer runs.
     */
    private static final Map<String, Module> POWER_MODULES = buildPowerIndex();

    private ContentModuleCatalog() {}

    public static List<Module> modules() {
        return List.copyOf(MODULES.values());
    }

    public static List<Module> modules(Category category) {
        return MODULES.values().stream().filter(module -> module.category() == category).toList();
    }

    public static Optional<Module> find(String id) {
        return Optional.ofNullable(MODULES.get(id));
    }

    /**
     * The id is canonicalized first, so aliases resolve: forPower("chimera") looks up "phantom"
     * and returns the module "power.phantom". A null id becomes the empty string, which no power
     * key uses, so the result is empty.
     */
    public static Optional<Module> forPower(String powerId) {
        return Optional.ofNullable(POWER_MODULES.get(canonicalPowerId(powerId)));
    }

    /**
     * Returns a new mutable map on each call, mapping id to defaultEnabled in registration order.
     * Every module registered by build() passes true, so each entry is currently true.
     */
    public static Map<String, Boolean> defaults() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        MODULES.values().forEach(module -> result.put(module.id(), module.defaultEnabled()));
        return result;
    }

    /**
     * CUSTOM throws IllegalArgumentException. Any other ContentProfile constant not named in the
     * switch falls to default and enables no module before dependency closure.
     */
    public static Map<String, Boolean> profile(ContentProfile profile) {
        if (profile == ContentProfile.CUSTOM) {
            throw new IllegalArgumentException("CUSTOM has no static module selection");
        }
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Module module : MODULES.values()) {
            boolean enabled = switch (profile) {
                case FULL_COMPOUND_V -> true;
                case THE_BOYS_UNIVERSE_ONLY -> module.universe() == Universe.THE_BOYS;
                case COMPOUND_V_ORIGINALS_ONLY -> module.universe() == Universe.COMPOUND_V_ORIGINAL;
                case EXTERNAL_CROSSOVER_ONLY -> module.universe() == Universe.EXTERNAL_CROSSOVER;
                default -> false;
            };
            result.put(module.id(), enabled);
        }
        // This enables dependencies that the universe filter left off. For example, an enabled
        // blood_path forces cult_of_whispers to true whatever its universe.
        closeDependencies(result);
        return result;
    }

    /**
     * Returns the transitive dependencies of one module in depth-first order, without the module
     * itself, and an empty set for an unknown id. Example: blood_path gives {cult_of_whispers}.
     */
    public static Set<String> dependenciesOf(String id) {
        Module root = MODULES.get(id);
        if (root == null) {
            return Set.of();
        }

        Set<String> result = new LinkedHashSet<>();
        collectDependencies(root, result);
        result.remove(id);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Each pass over the registry adds modules whose dependency list names id or an already
     * collected module. Passes repeat until one adds nothing, so a dependent registered before its
     * own dependency is found on a later pass. Example: cult_of_whispers gives {blood_path}.
     */
    public static Set<String> dependentsOf(String id) {
        if (!MODULES.containsKey(id)) {
            return Set.of();
        }

        Set<String> result = new LinkedHashSet<>();
        boolean changed;
        do {
            changed = false;
            for (Module module : MODULES.values()) {
                if (result.contains(module.id())) {
                    continue;
                }
                boolean dependsOnTarget = module.dependencies().stream()
                        .anyMatch(dependency -> dependency.equals(id) || result.contains(dependency));
                if (dependsOnTarget) {
                    changed |= result.add(module.id());
                }
            }
        } while (changed);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Maps four alternative power ids onto ids registered by power(). Any other id, including an
     * unknown one, is returned unchanged, and null becomes the empty string.
     */
    public static String canonicalPowerId(String id) {
        if (id == null) {
            return "";
        }
        return switch (id) {
            case "regenaration" -> "regeneration";
            case "hughie_teleport" -> "teleportation";
            case "absorbation" -> "graviton";
            case "chimera" -> "phantom";
            default -> id;
        };
    }

    /**
     * Registration order here sets the order of every listing, default map and profile map.
     * Because add() and validate() run before the map is wrapped, a repeated id or a bad graph
     * makes class initialization fail.
     */
    private static Map<String, Module> build() {
        Map<String, Module> modules = new LinkedHashMap<>();

        add(modules, system("cult_of_whispers", "compoundvmod.content.cult_of_whispers", Category.STORY, Universe.COMPOUND_V_ORIGINAL,
                List.of(), ConfigAuthority.WORLD_GAMEPLAY, false, false));
        add(modules, system("blood_path", "compoundvmod.content.blood_path", Category.STORY, Universe.COMPOUND_V_ORIGINAL,
                List.of("cult_of_whispers"), ConfigAuthority.SERVER_GAMEPLAY, false, false));
        add(modules, system("zinc_suppression", "compoundvmod.content.zinc_suppression", Category.SYSTEM, Universe.COMPOUND_V_ORIGINAL,
                List.of(), ConfigAuthority.SERVER_GAMEPLAY, false, true));

        power(modules, "speedster", "effect.compoundvmod.speedster", Universe.THE_BOYS);
        power(modules, "regeneration", "effect.compoundvmod.regenaration", Universe.THE_BOYS);
        power(modules, "telekinesis", "effect.compoundvmod.telekinesis", Universe.THE_BOYS);
        power(modules, "blood_control", "effect.compoundvmod.blood_control", Universe.THE_BOYS);
        power(modules, "heat_vision", "effect.compoundvmod.heat_vision", Universe.THE_BOYS);
        power(modules, "water_life", "effect.compoundvmod.water_life", Universe.THE_BOYS);
        power(modules, "flight", "effect.compoundvmod.flight", Universe.THE_BOYS);
        power(modules, "starlight", "effect.compoundvmod.starlight", Universe.THE_BOYS);
        power(modules, "teleportation", "effect.compoundvmod.hughie_teleport", Universe.THE_BOYS);
        power(modules, "termite", "effect.compoundvmod.termite", Universe.THE_BOYS);
        power(modules, "homelander", "effect.compoundvmod.homelander", Universe.THE_BOYS);
        power(modules, "stormfront", "effect.compoundvmod.stormfront", Universe.THE_BOYS);
        power(modules, "telepath", "effect.compoundvmod.telepath", Universe.THE_BOYS);
        power(modules, "radioactive", "effect.compoundvmod.radioactive", Universe.THE_BOYS);
        power(modules, "immortal", "effect.compoundvmod.immortal", Universe.THE_BOYS);

        power(modules, "cryo", "effect.compoundvmod.cryo", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "chronos", "effect.compoundvmod.chronos", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "midas", "effect.compoundvmod.midas", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "vessel", "effect.compoundvmod.vessel", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "volatile", "effect.compoundvmod.volatile", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "resonance", "effect.compoundvmod.resonance", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "kinetic", "effect.compoundvmod.kinetic", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "splinter", "effect.compoundvmod.splinter", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "graviton", "compoundvmod.content.power.graviton", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "ink", "effect.compoundvmod.ink", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "phantom", "compoundvmod.content.power.phantom", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "bone_control", "effect.compoundvmod.bone_control", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "weaver", "effect.compoundvmod.weaver", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "verdant", "effect.compoundvmod.verdant", Universe.COMPOUND_V_ORIGINAL);
        power(modules, "conduit", "effect.compoundvmod.conduit", Universe.EXTERNAL_CROSSOVER);

        validate(modules);
        return Collections.unmodifiableMap(modules);
    }

    /**
     * Builds a non-power module that is enabled by default, on the COMMON side, with an empty
     * powerId, so isPower() is false for it.
     */
    private static Module system(
            String id,
            String key,
            Category category,
            Universe universe,
            List<String> dependencies,
            ConfigAuthority authority,
            boolean reload,
            boolean restart) {
        return new Module(
                id,
                key,
                category,
                universe,
                dependencies,
                true,
                Side.COMMON,
                authority,
                reload,
                restart,
                "");
    }

    /**
     * Registers a power with a prefixed id and the bare id as powerId. For example, power(modules,
     * "cryo", ...) yields id "power.cryo" and powerId "cryo", with SERVER_GAMEPLAY authority, no
     * dependencies, and no reload or restart.
     */
    private static void power(Map<String, Module> modules, String id, String key, Universe universe) {
        add(modules, new Module(
                "power." + id,
                key,
                Category.POWER,
                universe,
                List.of(),
                true,
                Side.COMMON,
                ConfigAuthority.SERVER_GAMEPLAY,
                false,
                false,
                id));
    }

    /**
     * putIfAbsent keeps the first module, and a non-null previous value turns a repeated id into
     * an IllegalStateException instead of a silent overwrite.
     */
    private static void add(Map<String, Module> modules, Module module) {
        Module previous = modules.putIfAbsent(module.id(), module);
        if (previous != null) {
            throw new IllegalStateException("Duplicate content module: " + module.id());
        }
    }

    /**
     * Runs on the map under construction, before MODULES is assigned, so each walk here passes
     * that map explicitly. Each dependency must name a registered module other than the module
     * itself.
     */
    private static void validate(Map<String, Module> modules) {
        for (Module module : modules.values()) {
            for (String dependency : module.dependencies()) {
                if (!modules.containsKey(dependency)) {
                    throw new IllegalStateException("Unknown dependency " + dependency + " for " + module.id());
                }
                if (dependency.equals(module.id())) {
                    throw new IllegalStateException("Content module depends on itself: " + module.id());
                }
            }
            collectDependencies(module, new LinkedHashSet<>(), modules);
        }
    }

    private static void collectDependencies(Module module, Set<String> result) {
        collectDependencies(module, result, MODULES);
    }

    /**
     * A depth-first walk that records ids in result. The set is shared across the whole walk, so
     * the check fires whenever an id is reached twice, whether through a cycle or through two
     * paths to one module.
     */
    private static void collectDependencies(Module module, Set<String> result, Map<String, Module> modules) {
        if (!result.add(module.id())) {
            throw new IllegalStateException("Cyclic content module dependency at " + module.id());
        }
        for (String dependency : module.dependencies()) {
            collectDependencies(modules.get(dependency), result, modules);
        }
    }

    /**
     * put() returns the old value, so a dependency that was absent or false marks a change and
     * forces another full pass. That pass then enables the dependencies of anything newly enabled,
     * and passes stop once nothing changes.
     */
    private static void closeDependencies(Map<String, Boolean> selection) {
        boolean changed;
        do {
            changed = false;
            for (Module module : MODULES.values()) {
                if (Boolean.TRUE.equals(selection.get(module.id()))) {
                    for (String dependency : module.dependencies()) {
                        if (!Boolean.TRUE.equals(selection.put(dependency, true))) {
                            changed = true;
                        }
                    }
                }
            }
        } while (changed);
    }

    /**
     * Indexes only modules that pass isPower(), keyed by bare powerId such as "cryo", which is the
     * form canonicalPowerId() returns.
     */
    private static Map<String, Module> buildPowerIndex() {
        Map<String, Module> result = new LinkedHashMap<>();
        for (Module module : MODULES.values()) {
            if (module.isPower()) {
                result.put(module.powerId(), module);
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
