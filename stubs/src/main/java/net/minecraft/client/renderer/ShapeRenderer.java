// Stand-in for Minecraft's ShapeRenderer: outline drawing of a voxel shape, inert.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.shapes.VoxelShape;

public class ShapeRenderer {
    public static void renderShape(PoseStack poseStack, VertexConsumer consumer, VoxelShape shape,
            double x, double y, double z, int color, float lineWidth) {
    }
}
