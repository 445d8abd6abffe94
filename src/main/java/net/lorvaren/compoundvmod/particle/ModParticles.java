/*
 * Registers six simple particle types under the compoundvmod namespace through static field
 * initializers, which run when the class is first loaded. registerModParticles only logs, but
 * calling it forces that load, so it must be called during mod initialization for the types to
 * exist.
 */
package net.lorvaren.compoundvmod.particle;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ModParticles {
    // Particle Types
    public static final SimpleParticleType SONIC_WAVE = register("sonic_wave", false);
    public static final SimpleParticleType CONDUIT_SMOKE = register("conduit_smoke", true);
    public static final SimpleParticleType CONDUIT_EMBER = register("conduit_ember", true);
    public static final SimpleParticleType CONDUIT_HERO_EMBER = register("conduit_hero_ember", true);
    public static final SimpleParticleType CONDUIT_INFAMOUS_EMBER = register("conduit_infamous_ember", true);
    public static final SimpleParticleType CONDUIT_HAND_EMBER = register("conduit_hand_ember", true);

    public static void registerModParticles() {
        CompoundvMod.LOGGER.info("Registering Mod Particles for compoundvmod");
    }

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        // overrideLimiter is passed to FabricParticleTypes.simple as the flag letting the particle
        // bypass the client's particle limit; it is true for every type here except SONIC_WAVE.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("compoundvmod", name), FabricParticleTypes.simple(overrideLimiter));
    }
}
