// Stand-in for the few vanilla commands that set a scene: /summon, /give, /effect give, /gamemode, /time set, /tp, /setblock, /kill and /damage.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Registers reduced forms of vanilla commands, all at permission level 2: coordinates are plain
 * absolute doubles, without the game's ~ and ^ notation, and ids take no block state, NBT or
 * component suffix.
 */
final class VanillaCommands {
    private VanillaCommands() {
    }

    /** A namespaced id such as zombie or compoundvmod:zinc_ingot; the namespace defaults to minecraft. */
    private static final ArgumentType<Identifier> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        Identifier id;
        try {
            id = Identifier.parse(reader.getString().substring(start, reader.getCursor()));
        } catch (RuntimeException e) {
            id = null;
        }
        if (id == null) {
            reader.setCursor(start);
            throw reader.error("Invalid id");
        }
        return id;
    };

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Any registered entity type is created here and no NBT is read, unlike the game's
        // /summon, which refuses types that cannot be summoned.
        dispatcher.register(Commands.literal("summon").requires(Commands.hasPermission(2))
                .then(Commands.argument("type", ID)
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition()))
                        .then(xyz(ctx -> summon(ctx, pos(ctx))))));
        // Each target gets one stack of the whole count, and nothing is dropped when the inventory
        // is full, unlike the game, which splits the count into stacks and drops what does not
        // fit.
        dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ID)
                                .executes(ctx -> give(ctx, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        dispatcher.register(Commands.literal("effect").requires(Commands.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("effect", ID)
                                        .executes(ctx -> effect(ctx, 30, 0))
                                        .then(Commands.literal("infinite").executes(ctx -> effect(ctx, -1, 0)))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                                .executes(ctx -> effect(ctx, IntegerArgumentType.getInteger(ctx, "seconds"), 0))
                                                .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                        .executes(ctx -> effect(ctx, IntegerArgumentType.getInteger(ctx, "seconds"),
                                                                IntegerArgumentType.getInteger(ctx, "amplifier")))))))));
        // Only the sender's own game mode changes; the game also takes target players.
        var gamemode = Commands.literal("gamemode").requires(Commands.hasPermission(2));
        for (String mode : new String[] {"survival", "creative", "adventure", "spectator"}) {
            gamemode.then(Commands.literal(mode).executes(ctx -> {
                ctx.getSource().getPlayerOrException().setGameMode(mode);
                ctx.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
                return 1;
            }));
        }
        dispatcher.register(gamemode);
        // Only a tick count is taken; the game also accepts day, noon, night, midnight and unit
        // suffixes such as 1d.
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    int time = IntegerArgumentType.getInteger(ctx, "time");
                                    ctx.getSource().getServer().getAllLevels().forEach(level -> level.setDayTime(time));
                                    ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                                    return time;
                                }))));
        dispatcher.register(Commands.literal("tp").requires(Commands.hasPermission(2))
                .then(xyz(ctx -> {
                    Entity entity = ctx.getSource().getEntity();
                    Vec3 pos = pos(ctx);
                    // A source with no entity gets a plain exception here, where the game fails
                    // with a command error; the game's targets, destination entity and rotation
                    // forms are absent.
                    if (entity == null) throw new IllegalStateException("Only an entity can be teleported");
                    entity.teleportTo(pos.x, pos.y, pos.z);
                    ctx.getSource().sendSuccess(() -> Component.literal("Teleported to " + pos), true);
                    return 1;
                })));
        dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(2))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("block", ID).executes(VanillaCommands::setblock))))));
        dispatcher.register(Commands.literal("kill").requires(Commands.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(ctx -> {
                    Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                    // A living entity takes the generic kill damage, so the death events run; others are removed.
                    for (Entity target : targets) {
                        if (target instanceof LivingEntity) target.hurtServer((ServerLevel) target.level(), target.damageSources().genericKill(), Float.MAX_VALUE);
                        else target.remove(Entity.RemovalReason.KILLED);
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("Killed " + targets.size() + " target(s)"), true);
                    return targets.size();
                })));
        // The game's at and from forms are absent, and the damage type id is not checked against
        // the registry here as the game does.
        dispatcher.register(Commands.literal("damage").requires(Commands.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F, Float.MAX_VALUE))
                                .executes(ctx -> damage(ctx, DamageTypes.GENERIC, null))
                                .then(Commands.argument("damageType", ID)
                                        .executes(ctx -> damage(ctx, damageType(ctx), null))
                                        .then(Commands.literal("by")
                                                .then(Commands.argument("entity", EntityArgument.entity())
                                                        .executes(ctx -> damage(ctx, damageType(ctx), EntityArgument.getEntity(ctx, "entity")))))))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Double> xyz(com.mojang.brigadier.Command<CommandSourceStack> command) {
        return Commands.argument("x", DoubleArgumentType.doubleArg())
                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(command)));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> ctx) {
        return new Vec3(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z"));
    }

    private static <T> T lookup(Registry<T> registry, CommandContext<CommandSourceStack> ctx, String argument, String what)
            throws CommandSyntaxException {
        Identifier id = ctx.getArgument(argument, Identifier.class);
        T value = registry.getValue(id);
        if (value == null) throw new StringReader(ctx.getInput()).error("Unknown " + what + ": " + id);
        return value;
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, ctx, "type", "entity type");
        Entity entity = type.create(ctx.getSource().getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) throw new StringReader(ctx.getInput()).error("Unable to summon entity");
        entity.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        ctx.getSource().getLevel().addFreshEntity(entity);
        ctx.getSource().sendSuccess(() -> Component.literal("Summoned new " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " (id " + entity.getId() + ")"), true);
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Block block = lookup(BuiltInRegistries.BLOCK, ctx, "block", "block");
        BlockPos pos = BlockPos.containing(pos(ctx));
        if (!ctx.getSource().getLevel().setBlock(pos, block.defaultBlockState(), 2)) {
            ctx.getSource().sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static ResourceKey<DamageType> damageType(CommandContext<CommandSourceStack> ctx) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ctx.getArgument("damageType", Identifier.class));
    }

    /** Hurts the target through its normal hurt path, with the attacker as the direct and causing entity when given. */
    private static int damage(CommandContext<CommandSourceStack> ctx, ResourceKey<DamageType> type, Entity by) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        float amount = FloatArgumentType.getFloat(ctx, "amount");
        if (!target.hurtServer((ServerLevel) target.level(), target.damageSources().source(type, by), amount)) {
            ctx.getSource().sendFailure(Component.literal("The target was not damaged"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        var item = lookup(BuiltInRegistries.ITEM, ctx, "item", "item");
        for (ServerPlayer target : EntityArgument.getPlayers(ctx, "targets")) {
            target.getInventory().add(new ItemStack(item, count));
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " " + BuiltInRegistries.ITEM.getKey(item)), true);
        return count;
    }

    private static int effect(CommandContext<CommandSourceStack> ctx, int seconds, int amplifier) throws CommandSyntaxException {
        Identifier id = ctx.getArgument("effect", Identifier.class);
        lookup(BuiltInRegistries.MOB_EFFECT, ctx, "effect", "effect");
        var holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT.getValue(id));
        int applied = 0;
        for (Entity target : EntityArgument.getEntities(ctx, "targets")) {
            if (target instanceof LivingEntity living && living.addEffect(new MobEffectInstance(holder,
                    seconds < 0 ? MobEffectInstance.INFINITE_DURATION : seconds * 20, amplifier))) {
                applied++;
            }
        }
        int count = applied;
        ctx.getSource().sendSuccess(() -> Component.literal("Applied effect " + id + " to " + count + " target(s)"), true);
        return count;
    }
}
