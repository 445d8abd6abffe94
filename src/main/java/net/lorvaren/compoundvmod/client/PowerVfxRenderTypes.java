/*
 * Builds and caches one RenderType per VFX mode and texture, and records which mode each created
 * type belongs to. Five custom pipelines are registered when the class loads. forMode looks up or
 * creates a type through create, which maps a mode either to a vanilla entity type or to custom.
 * remember stores the mode so semanticOf can answer for that exact instance later. The fullscreen
 * HUD mode is rejected in both forMode and create.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Cached render types for VFX, per mode and texture. */
public final class PowerVfxRenderTypes {
    /**
     * Ignores depth entirely: ALWAYS_PASS with depth writes off, translucent blending and no
     * culling, so both faces of the geometry show through blocks.
     */
    private static final RenderPipeline THROUGH_WALL_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath(
                            "compoundvmod",
                            "pipeline/power_vfx_through_wall"
                    ))
                    .withShaderDefine("ALPHA_CUTOUT", 0.01F)
                    .withShaderDefine("NO_OVERLAY")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build()
    );

    // Additive blending via vanilla's LIGHTNING blend function.
    private static final RenderPipeline ADDITIVE_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath(
                            "compoundvmod",
                            "pipeline/power_vfx_additive"
                    ))
                    .withShaderDefine("ALPHA_CUTOUT", 0.01F)
                    .withShaderDefine("NO_OVERLAY")
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Same as the additive pipeline above except that the depth compare always passes, so the
     * additive glow is drawn over whatever is already in the scene.
     */
    private static final RenderPipeline ADDITIVE_THROUGH_TRANSLUCENT_PIPELINE =
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath(
                                    "compoundvmod",
                                    "pipeline/power_vfx_additive_through_translucent"
                            ))
                            .withShaderDefine("ALPHA_CUTOUT", 0.01F)
                            .withShaderDefine("NO_OVERLAY")
                            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                            .withCull(false)
                            .withDepthStencilState(
                                    new DepthStencilState(CompareOp.ALWAYS_PASS, false)
                            )
                            .build()
            );

    /**
     * The two blended pipelines add PER_FACE_LIGHTING and pass 0.1 to ALPHA_CUTOUT where the
     * others pass 0.01. This one keeps the GREATER_THAN_OR_EQUAL depth compare without writing
     * depth.
     */
    private static final RenderPipeline BLENDED_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath(
                            "compoundvmod",
                            "pipeline/power_vfx_blended_over_translucent"
                    ))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                    .withShaderDefine("PER_FACE_LIGHTING")
                    .withShaderDefine("NO_OVERLAY")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(
                            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)
                    )
                    .build()
    );

    /**
     * Differs from BLENDED_PIPELINE only in its location and its ALWAYS_PASS depth compare.
     */
    private static final RenderPipeline BLENDED_THROUGH_TRANSLUCENT_PIPELINE =
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath(
                                    "compoundvmod",
                                    "pipeline/power_vfx_blended_through_translucent"
                            ))
                            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                            .withShaderDefine("PER_FACE_LIGHTING")
                            .withShaderDefine("NO_OVERLAY")
                            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                            .withCull(false)
                            .withDepthStencilState(
                                    new DepthStencilState(CompareOp.ALWAYS_PASS, false)
                            )
                            .build()
            );

    /**
     * The static block fills this with an empty concurrent map for every mode, and it is never
     * restructured afterwards, so concurrent get calls on the EnumMap only read.
     */
    private static final Map<PowerVfxRenderMode, Map<Identifier, RenderType>> TYPES
            = new EnumMap<>(PowerVfxRenderMode.class);
    /**
     * Keyed by identity because a type is recognised only as the exact instance this class handed
     * out. Guarded by synchronizing on the map itself.
     */
    private static final Map<RenderType, PowerVfxRenderMode> SEMANTICS
            = new IdentityHashMap<>();

    static {
        for (PowerVfxRenderMode mode : PowerVfxRenderMode.values()) {
            TYPES.put(mode, new ConcurrentHashMap<>());
        }
    }

    private PowerVfxRenderTypes() {
    }

    public static RenderType forMode(PowerVfxRenderMode mode, Identifier texture) {
        // Rejected before the cache lookup, so no render type is ever created for this mode.
        if (mode == PowerVfxRenderMode.HUD_FULLSCREEN_OVERLAY) {
            throw new IllegalArgumentException(
                    "HUD_FULLSCREEN_OVERLAY cannot render world geometry"
            );
        }
        // computeIfAbsent builds at most one type per mode and texture; a second call with the
        // same pair returns the cached instance. The new type is registered in SEMANTICS before it
        // becomes visible to other callers.
        return TYPES.get(mode).computeIfAbsent(
                texture,
                id -> remember(create(mode, id), mode)
        );
    }

    /** Mode a render type was created for; {@code DEPTH_TESTED_WORLD} if unknown. */
    public static PowerVfxRenderMode semanticOf(RenderType renderType) {
        // Locked because remember writes from inside computeIfAbsent on whichever thread asks
        // first, and IdentityHashMap has no thread safety of its own.
        synchronized (SEMANTICS) {
            return SEMANTICS.getOrDefault(renderType, PowerVfxRenderMode.DEPTH_TESTED_WORLD);
        }
    }

    /**
     * Shorthand for {@link PowerVfxRenderMode#DEPTH_TESTED_WORLD}. New callers
     * should pass an explicit {@link PowerVfxRenderMode} to {@link #forMode}.
     */
    @Deprecated
    public static RenderType depthAware(Identifier texture) {
        return forMode(PowerVfxRenderMode.DEPTH_TESTED_WORLD, texture);
    }

    private static RenderType create(PowerVfxRenderMode mode, Identifier texture) {
        return switch (mode) {
            // The first two modes reuse vanilla entity types; every other world mode goes through
            // custom with one of the pipelines above.
            case DEPTH_TESTED_WORLD -> RenderTypes.entityTranslucent(texture, false);
            case EMISSIVE_WORLD -> RenderTypes.entityTranslucentEmissive(texture, false);
            case EMISSIVE_OVER_TRANSLUCENT -> custom(
                    "power_vfx_blended_over_translucent",
                    BLENDED_PIPELINE,
                    texture,
                    true
            );
            case EMISSIVE_THROUGH_TRANSLUCENT -> custom(
                    "power_vfx_blended_through_translucent",
                    BLENDED_THROUGH_TRANSLUCENT_PIPELINE,
                    texture,
                    true
            );
            case THROUGH_WALL -> custom(
                    "power_vfx_through_wall",
                    THROUGH_WALL_PIPELINE,
                    texture,
                    true
            );
            // Additive modes pass false for sortOnUpload, while the blended and through-wall modes
            // pass true.
            case ADDITIVE_TRANSLUCENT -> custom(
                    "power_vfx_additive",
                    ADDITIVE_PIPELINE,
                    texture,
                    false
            );
            // Shares ADDITIVE_PIPELINE with ADDITIVE_TRANSLUCENT, but each create call makes its
            // own RenderType. The two modes therefore get separate instances, cache entries and
            // SEMANTICS mappings.
            case ADDITIVE_OVER_TRANSLUCENT -> custom(
                    "power_vfx_additive_over_translucent",
                    ADDITIVE_PIPELINE,
                    texture,
                    false
            );
            case ADDITIVE_THROUGH_TRANSLUCENT -> custom(
                    "power_vfx_additive_through_translucent",
                    ADDITIVE_THROUGH_TRANSLUCENT_PIPELINE,
                    texture,
                    false
            );
            // Reached only when create is called with this mode directly, since forMode throws
            // first. The switch expression has to cover every constant to compile.
            case HUD_FULLSCREEN_OVERLAY -> throw new IllegalArgumentException(
                    "HUD_FULLSCREEN_OVERLAY cannot render world geometry"
            );
        };
    }

    /**
     * Binds the texture to the Sampler0 slot of the given pipeline. When sortOnUpload is set, the
     * setup asks for its geometry to be sorted on upload.
     */
    private static RenderType custom(
            String name,
            RenderPipeline pipeline,
            Identifier texture,
            boolean sortOnUpload
    ) {
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", texture);
        if (sortOnUpload) {
            setup.sortOnUpload();
        }
        return RenderType.create(name, setup.createRenderSetup());
    }

    /**
     * Returns the instance it was given, so it can wrap create inside the computeIfAbsent mapping
     * function.
     */
    private static RenderType remember(RenderType renderType, PowerVfxRenderMode mode) {
        synchronized (SEMANTICS) {
            // Keep the first mode registered for a render type.
            SEMANTICS.putIfAbsent(renderType, mode);
        }
        return renderType;
    }
}
