package net.lorvaren.compoundvmod.client;

/**
 * Render semantics for a VFX source.
 */
public enum PowerVfxRenderMode {
    /** Entity-translucent geometry with ordinary depth testing. */
    DEPTH_TESTED_WORLD(100),

    /** Entity-translucent emissive geometry. */
    EMISSIVE_WORLD(200),

    /** Lit translucent blending with depth testing, drawn past translucent terrain. */
    EMISSIVE_OVER_TRANSLUCENT(205),

    /** Lit translucent blending that always passes the depth test. */
    EMISSIVE_THROUGH_TRANSLUCENT(210),

    /** Translucent blending that always passes the depth test and writes no depth. */
    THROUGH_WALL(300),

    /** Additive blending with depth testing. */
    ADDITIVE_TRANSLUCENT(250),

    /** Additive blending with depth testing, drawn past translucent terrain. */
    ADDITIVE_OVER_TRANSLUCENT(255),

    /** Additive blending that bypasses the depth test. */
    ADDITIVE_THROUGH_TRANSLUCENT(260),

    /** Not usable for world geometry. */
    HUD_FULLSCREEN_OVERLAY(400);

    /**
     * This value is not what places a mode past translucent terrain; that is
     * pastTranslucentTerrain.
     */
    private final int defaultOrder;

    PowerVfxRenderMode(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public int defaultOrder() {
        return defaultOrder;
    }

    /**
     * Modes drawn after translucent terrain.
     */
    public boolean pastTranslucentTerrain() {
        // THROUGH_WALL is in this set, but ADDITIVE_TRANSLUCENT and EMISSIVE_WORLD are not.
        return this == ADDITIVE_OVER_TRANSLUCENT
                || this == ADDITIVE_THROUGH_TRANSLUCENT
                || this == EMISSIVE_OVER_TRANSLUCENT
                || this == EMISSIVE_THROUGH_TRANSLUCENT
                || this == THROUGH_WALL;
    }
}
