// Stand-in for Minecraft's blaze3d DepthStencilState: holds the depth test and write flag, inert.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
