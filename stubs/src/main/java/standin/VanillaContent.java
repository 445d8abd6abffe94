// Stand-in for the game's bootstrap: loads the vanilla content classes, which register their blocks, items,
// entity types and effects under minecraft: ids, as the game does before any mod starts.
package standin;

final class VanillaContent {
    private VanillaContent() {
    }

    static void register() {
        for (String name : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.effect.MobEffects"}) {
            try {
                Class.forName(name, true, VanillaContent.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
