// Stand-in for Minecraft's StructureStart: a generated structure instance; only the invalid one exists here.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(new BoundingBox(0, 0, 0, 0, 0, 0));

    private final BoundingBox boundingBox;

    private StructureStart(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public boolean isValid() {
        return this != INVALID_START;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
