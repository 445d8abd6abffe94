// Stand-in for Minecraft's EntityArgument: parses @s, @p, @a, @e, @n (with [type=<id>,limit=<n>]) or a player name into an EntitySelector and resolves it for the command.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY =
            new SimpleCommandExceptionType("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED =
            new SimpleCommandExceptionType("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType("No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType("No player was found");
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType("Unknown selector type, expected @s, @p, @a, @e or @n");
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_OPTION = new SimpleCommandExceptionType("Unknown option or entity type, expected type=<id> or limit=<n>");
    private static final SimpleCommandExceptionType ERROR_EXPECTED_NAME =
            new SimpleCommandExceptionType("Expected a player name or selector");

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.peek() : ' ';
            // Only @s, @p, @a, @e and @n are known here, while Minecraft also accepts @r, which
            // picks a random player.
            if ("spaen".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            reader.skip();
            EntityType<?> type = null;
            int limit = kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
            if (reader.canRead() && reader.peek() == '[') {
                do {
                    reader.skip();
                    String option = reader.readUnquotedString();
                    if (!reader.canRead() || reader.peek() != '=') throw ERROR_UNKNOWN_OPTION.createWithContext(reader);
                    reader.skip();
                    int from = reader.getCursor();
                    while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_.-:/".indexOf(reader.peek()) >= 0) reader.skip();
                    String value = reader.getString().substring(from, reader.getCursor());
                    // Only the type and limit options are read, while Minecraft's selectors also
                    // take options such as distance, tag, name and sort.
                    if (option.equals("limit")) {
                        // Any integer is taken here, while Minecraft rejects a limit below 1.
                        limit = new StringReader(value).readInt();
                    } else if (option.equals("type") && BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(value))) {
                        type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(value));
                    } else {
                        reader.setCursor(from);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader);
                    }
                } while (reader.canRead() && reader.peek() == ',');
                if (!reader.canRead() || reader.peek() != ']') throw reader.error("Expected end of options");
                reader.skip();
            }
            if (single && limit > 1) {
                reader.setCursor(start);
                throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
            }
            // @e is refused even with type=minecraft:player, which Minecraft accepts for a player
            // argument.
            if (playersOnly && (kind == 'e' || kind == 'n')) {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
            return new EntitySelector(kind, null, playersOnly, type, limit);
        }
        // A UUID is read as a name here and matched only against player names, while Minecraft
        // resolves a UUID to any entity.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw ERROR_EXPECTED_NAME.createWithContext(reader);
        return new EntitySelector((char) 0, name, true, null, 1);
    }
}
