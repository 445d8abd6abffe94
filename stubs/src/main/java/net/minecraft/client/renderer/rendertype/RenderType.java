// Stand-in for Minecraft's RenderType: a named render setup, compared by identity; draws nothing.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
