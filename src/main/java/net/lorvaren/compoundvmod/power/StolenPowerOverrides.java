/*
 * Maps each power effect to hooks that run when a thief gains the power (onStolen) and when it
 * goes back (onReturned). The static block registers the built-in powers, most through seeded,
 * which wraps one consumer for each side. forEffect falls back to DEFAULT, whose hooks do nothing
 * and whose two suppress flags return true. applyStolen and applyReturned ignore null arguments
 * and dispatch to whichever override is found.
 */
package net.lorvaren.compoundvmod.power;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

public final class StolenPowerOverrides {
    /**
     * Every method has a default; no override registered here changes the suppress flags, so they
     * stay true for every effect.
     */
    public interface Override {
        default void onStolen(ServerPlayer thief, Holder<MobEffect> effect) {
        }

        default void onReturned(ServerPlayer thief, Holder<MobEffect> effect) {
        }

        default boolean suppressIntro() {
            return true;
        }

        default boolean suppressOnboardingPenalties() {
            return true;
        }
    }

    private static final Override DEFAULT = new Override() {
    };
    /**
     * Identity keys mean a lookup finds an override only with the very same Holder instance that
     * was registered, not merely an equal one.
     */
    private static final Map<Holder<MobEffect>, Override> OVERRIDES = new IdentityHashMap<>();

    static {
        // Conduit does nothing when stolen and only resets its persistent state when returned.
        register(ModEffects.CONDUIT, new Override() {
            @java.lang.Override
            public void onReturned(ServerPlayer thief, Holder<MobEffect> effect) {
                ConduitPowerHandler.resetPersistentState(thief);
            }
        });
        // A stolen resonance power starts at the starting echo, overwriting any echo left over;
        // returning it wipes echo and cooldowns.
        register(ModEffects.RESONANCE, seeded(
                ResonancePowerHandler::grantStartingEcho,
                ResonancePowerHandler::clear));
        register(ModEffects.WEAVER, seeded(WeaverPowerHandler::grantStartingSilk, WeaverPowerHandler::clear));
        register(ModEffects.VERDANT, seeded(VerdantPowerHandler::grantStartingSap, VerdantPowerHandler::clear));
        register(ModEffects.ABSORBATION,
                seeded(GravitonPowerHandler::grantStartingMass, player -> { }));
        register(ModEffects.VOLATILE, seeded(VolatilePowerHandler::initialize, player -> { }));
        register(ModEffects.WATER_LIFE,
                seeded(player -> WaterLifePowerHandler.initializeReputation(player, false), player -> { }));
        // Termite and Splinter run the same clear on both sides, so the thief starts and ends with
        // empty state.
        register(ModEffects.TERMITE, seeded(TermitePowerHandler::clear, TermitePowerHandler::clear));
        register(ModEffects.SPLINTER, seeded(
                player -> SplinterPowerHandler.clear(player, false),
                player -> SplinterPowerHandler.clear(player, false)));
        // The last four seed nothing and only clear their state when the power goes back.
        register(ModEffects.KINETIC, seeded(player -> { }, KineticPowerHandler::clear));
        register(ModEffects.MIDAS, seeded(player -> { }, MidasPowerHandler::clear));
        register(ModEffects.HOMELANDER, seeded(player -> { }, HomelanderPowerHandler::clear));
        register(ModEffects.RADIOACTIVE, seeded(player -> { }, RadioactivePowerHandler::clear));
    }

    private StolenPowerOverrides() {
    }

    /**
     * Null arguments are ignored; registering the same holder again replaces its earlier override.
     */
    public static void register(Holder<MobEffect> effect, Override override) {
        if (effect == null || override == null) {
            return;
        }
        OVERRIDES.put(effect, override);
    }

    public static Override forEffect(Holder<MobEffect> effect) {
        Override override = effect == null ? null : OVERRIDES.get(effect);
        return override == null ? DEFAULT : override;
    }

    public static void applyStolen(ServerPlayer thief, Holder<MobEffect> effect) {
        if (thief == null || effect == null) {
            return;
        }
        forEffect(effect).onStolen(thief, effect);
    }

    public static void applyReturned(ServerPlayer thief, Holder<MobEffect> effect) {
        if (thief == null || effect == null) {
            return;
        }
        forEffect(effect).onReturned(thief, effect);
    }

    /**
     * Gives an Override whose onStolen runs seed and whose onReturned runs teardown, both with the
     * thief, while the suppress flags keep their defaults.
     */
    private static Override seeded(Consumer<ServerPlayer> seed, Consumer<ServerPlayer> teardown) {
        return new Override() {
            @java.lang.Override
            public void onStolen(ServerPlayer thief, Holder<MobEffect> effect) {
                seed.accept(thief);
            }

            @java.lang.Override
            public void onReturned(ServerPlayer thief, Holder<MobEffect> effect) {
                teardown.accept(thief);
            }
        };
    }
}
