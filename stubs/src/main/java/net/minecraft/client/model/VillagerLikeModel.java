// Stand-in for Minecraft's VillagerLikeModel: a marker interface, only used in instanceof checks.
package net.minecraft.client.model;

public interface VillagerLikeModel<S> {
}
