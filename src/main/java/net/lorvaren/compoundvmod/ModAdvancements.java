/*
 * Holds fixed advancement grants for the blood path and V progression. Each one pairs an
 * advancement id in the mod namespace with a single criterion name and can award that criterion to
 * a server player.
 */
package net.lorvaren.compoundvmod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Short-form grants for mod-bundled advancements (advancement id + criterion). */
public final class ModAdvancements {
    private ModAdvancements() {}

    public static final Grant FIRST_TASTE    = of("blood_path/the_first_taste", "blood_path_first_feed");
    public static final Grant MARKED_KILL    = of("blood_path/you_were_chosen", "blood_path_marked_kill");
    public static final Grant SWARM_DISTANCE = of("blood_path/i_become_the_swarm", "blood_path_swarm_distance");
    public static final Grant SWARM_IMPACT   = of("blood_path/blood_moves_differently", "blood_path_swarm_impact");
    public static final Grant OVERFLOW_FULL  = of("blood_path/more_than_enough", "blood_path_overflow_full");
    public static final Grant FIRST_NODE = of("v/vought_certified", "v_first_node");
    public static final Grant SEVEN_NODES = of("v/the_seven", "v_seven_nodes");

    /**
     * Prefixes the path with the mod namespace: of("v/the_seven", "v_seven_nodes") yields the id
     * compoundvmod:v/the_seven with criterion v_seven_nodes.
     */
    private static Grant of(String path, String criterion) {
        return new Grant(Identifier.fromNamespaceAndPath(CompoundvMod.MOD_ID, path), criterion);
    }

    public record Grant(Identifier id, String criterion) {
        /** No-op if there is no server or the advancement is missing. */
        public void award(ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            // The lookup runs on every award, so the id must name an advancement loaded on the
            // server at that moment.
            AdvancementHolder holder = server.getAdvancements().get(id);
            if (holder == null) {
                return;
            }
            // Only the one named criterion is granted; an advancement that needs several criteria
            // stays incomplete until the others are met too.
            player.getAdvancements().award(holder, criterion);
        }
    }
}
