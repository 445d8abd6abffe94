// Stand-in for Minecraft's blaze3d BlendFunction: named blend presets as plain values, inert.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
}
