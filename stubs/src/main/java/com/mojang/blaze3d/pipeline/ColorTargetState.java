// Stand-in for Minecraft's blaze3d ColorTargetState: holds the blend function, inert.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
