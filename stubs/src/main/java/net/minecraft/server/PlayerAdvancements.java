// Stand-in for Minecraft's PlayerAdvancements: the criteria a player has been awarded, per advancement id; an
// advancement done by the award is announced to every player, as the game's chat line (the mod's are all tasks).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> awarded = new LinkedHashMap<>();
    private final ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Returns whether the criterion was newly awarded. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> done = awarded.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>());
        if (!advancement.criteria().contains(criterion) || !done.add(criterion)) return false;
        // No rewards are given and no game rule is checked here, unlike Minecraft.
        if (done.containsAll(advancement.criteria()) && advancement.announcedTitle() != null) {
            player.server.getPlayerList().broadcastSystemMessage(Component.literal(player.getScoreboardName()
                    + " has made the advancement [" + advancement.announcedTitle().getString() + "]"), false);
        }
        return true;
    }
}
