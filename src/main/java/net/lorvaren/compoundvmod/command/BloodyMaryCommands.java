/*
 * Registers gamemaster-only debug subcommands under /compoundv mary and turns each one into a read
 * or write on BloodPathHandler, followed by a chat reply. Only start, dialogue and play accept an
 * explicit target player; every other branch acts on the command source's own player and fails for
 * a non-player source. Setters re-run the matching getter, so the reply shows the value read back
 * after the write. Dialogue ids pass through MaryDialogueCatalog.resolveId before
 * BloodPathHandler.forceMaryDialogue sends them. Handlers return 1 on success and 0 on a reported
 * failure.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.StringJoiner;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.blood.BloodPathState;
import net.lorvaren.compoundvmod.blood.BloodProgressionState;
import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BloodyMaryCommands {
  /**
   * Fixed id played by the start branch; it is still resolved through the catalog like a typed id,
   * so start reports an unknown dialogue if resolveId rejects it.
   */
  private static final String FIRST_ENCOUNTER =
      "mary.story.intro.first_encounter";

  private BloodyMaryCommands() {}

  public static void register() {
    // The result is discarded; the call is made for its effect of initializing the
    // MaryDialogueCatalog class at registration time rather than at the first suggestion or
    // lookup.
    MaryDialogueCatalog.ids();
    // The tree is built inside the registration callback and guarded by permission level 2
    // (gamemasters); ConduitTestCommands registers the same compoundv root, and Brigadier merges
    // the children of same-named literals, so mary and conduit sit side by side.
    CommandRegistrationCallback.EVENT.register(
        (dispatcher, registryAccess, environment) ->
            dispatcher.register(
                Commands.literal("compoundv")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("mary")
                        .then(Commands.literal("start")
                            .executes(context -> playFirstEncounter(
                                context,
                                context.getSource().getPlayerOrException()))
                            .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> playFirstEncounter(
                                    context,
                                    EntityArgument.getPlayer(context, "target")))))
                        .then(Commands.literal("bond")
                            .then(Commands.literal("get")
                                .executes(context -> getBond(
                                    context,
                                    context.getSource().getPlayerOrException())))
                            .then(Commands.literal("set")
                                .then(Commands.argument("value", IntegerArgumentType.integer(-100, 100))
                                    .executes(context -> setBond(
                                        context,
                                        context.getSource().getPlayerOrException())))))
                        .then(Commands.literal("hunger")
                            .then(Commands.literal("get")
                                .executes(context -> getBlood(
                                    context, context.getSource().getPlayerOrException())))
                            .then(Commands.literal("set")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                    .executes(context -> setBlood(
                                        context, context.getSource().getPlayerOrException())))))
                        .then(Commands.literal("memory")
                            .then(Commands.literal("list")
                                .executes(context -> listMemory(
                                    context, context.getSource().getPlayerOrException())))
                            .then(Commands.literal("set")
                                .then(Commands.argument("key", StringArgumentType.word())
                                    .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(context -> setMemory(
                                            context, context.getSource().getPlayerOrException()))))))
                        .then(Commands.literal("veins")
                            .then(Commands.literal("open")
                                .then(Commands.argument("vein", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(BloodProgressionState.ORDERED, builder))
                                    .executes(context -> openVein(
                                        context, context.getSource().getPlayerOrException())))))
                        .then(Commands.literal("unlock")
                            .then(Commands.argument("power", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(BloodProgressionState.ORDERED, builder))
                                .executes(context -> openVein(
                                    context, context.getSource().getPlayerOrException()))))
                        .then(Commands.literal("reset")
                            .executes(context -> reset(
                                context, context.getSource().getPlayerOrException())))
                        .then(Commands.literal("dialogue")
                            .then(Commands.argument("dialogue_id", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider
                                    .suggest(MaryDialogueCatalog.ids(), builder))
                                .executes(context -> play(
                                    context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                    .executes(context -> play(
                                        context,
                                        EntityArgument.getPlayer(context, "target"))))))
                        .then(Commands.literal("play")
                            .then(Commands.argument("dialogue_id", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider
                                    .suggest(MaryDialogueCatalog.ids(), builder))
                                .executes(context -> play(
                                    context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                    .executes(context -> play(
                                        context,
                                        EntityArgument.getPlayer(context, "target")))))))));
  }

  /**
   * Skips the dialogue_id argument and goes through the three-argument play, so start gets the
   * same resolve and delivery checks as a typed id.
   */
  private static int playFirstEncounter(
      CommandContext<CommandSourceStack> context,
      ServerPlayer target) {
    return play(context, target, FIRST_ENCOUNTER);
  }

  private static int getBond(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    // Broadcast is false, so only the command source sees this reply; the supplier reads the bond
    // when the message is built.
    context.getSource().sendSuccess(() -> Component.literal("Mary Bond (debug): " + BloodPathHandler.bond(target)), false);
    return 1;
  }

  private static int setBond(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    int value = IntegerArgumentType.getInteger(context, "value");
    BloodPathHandler.setBond(target, value);
    // Echoes the bond read back through getBond rather than the argument, so the reply shows what
    // BloodPathHandler kept.
    return getBond(context, target);
  }

  /**
   * Backs the hunger get branch: the tree calls the value hunger while the handler calls it blood,
   * and it is shown against a fixed 100 that matches the 0..100 range of hunger set.
   */
  private static int getBlood(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    context.getSource().sendSuccess(
        () -> Component.literal("Blood (debug): " + BloodPathHandler.blood(target) + "/100"),
        false);
    return 1;
  }

  private static int setBlood(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    // Out-of-range input never reaches here because the argument type limits it to 0..100; the
    // reply again reads the value back via getBlood.
    BloodPathHandler.setBlood(target, IntegerArgumentType.getInteger(context, "value"));
    return getBlood(context, target);
  }

  private static int listMemory(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    StringJoiner values = new StringJoiner(", ");
    BloodPathHandler.state(target).memory().memories().forEach(values::add);
    context.getSource().sendSuccess(
        () -> Component.literal("Mary memories: " + (values.length() == 0 ? "<none>" : values)),
        false);
    return 1;
  }

  private static int setMemory(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    String key = StringArgumentType.getString(context, "key");
    boolean value = BoolArgumentType.getBool(context, "value");
    // A false result from the handler is reported with the key and returns 0 without listing
    // memories; on success the reply is the full memory list.
    if (!BloodPathHandler.setMemory(target, key, value)) {
      context.getSource().sendFailure(Component.literal("Memory was unchanged or invalid: " + key));
      return 0;
    }

    return listMemory(context, target);
  }

  private static int openVein(
      CommandContext<CommandSourceStack> context,
      ServerPlayer target) {
    // Shared by "veins open <vein>" and "unlock <power>", which name the argument differently.
    String id;
    // Brigadier throws IllegalArgumentException when the context has no argument of that name, so
    // a missing vein argument means the call came through the unlock branch, and the id is read
    // from power instead.
    try {
      id = StringArgumentType.getString(context, "vein");
    } catch (IllegalArgumentException ignored) {
      id = StringArgumentType.getString(context, "power");
    }

    // The id's position in BloodProgressionState.ORDERED serves both as the validity check and as
    // the index passed to openVein; the third entry gives 2, and an id not in the list gives -1
    // and fails here.
    int index = BloodProgressionState.ORDERED.indexOf(id);
    if (index < 0) {
      context.getSource().sendFailure(Component.literal("Unknown vein: " + id));
      return 0;
    }

    // State is read once, its progression is replaced with makeReady(id) and stored, and only then
    // is the vein opened by index.
    BloodPathState current = BloodPathHandler.state(target);
    BloodPathHandler.setProgression(target, current.progression().makeReady(id));
    BloodPathHandler.openVein(target, index);
    // id is assigned in two branches, so it is not effectively final; this copy lets the message
    // lambda capture it.
    String openedId = id;
    context.getSource().sendSuccess(
        () -> Component.literal("Opened vein: " + openedId), false);
    return 1;
  }

  private static int reset(CommandContext<CommandSourceStack> context, ServerPlayer target) {
    BloodPathHandler.resetMary(target);
    // Unlike the other Mary replies, this one is broadcast (true), so other operators also see the
    // reset.
    context.getSource().sendSuccess(
        () -> Component.literal("Reset Blood Path and Mary state for " + target.getName().getString()),
        true);
    return 1;
  }

  /**
   * Used by the dialogue and play branches: reads the raw dialogue_id text and hands it to the
   * three-argument play.
   */
  private static int play(
      CommandContext<CommandSourceStack> context,
      ServerPlayer target)
      throws CommandSyntaxException {
    return play(
        context,
        target,
        StringArgumentType.getString(context, "dialogue_id"));
  }

  private static int play(
      CommandContext<CommandSourceStack> context,
      ServerPlayer target,
      String dialogueId) {
    // resolveId maps the typed text to the catalog's canonical id, and null means no match; the
    // canonical form is what gets sent and shown, which can differ from what was typed.
    String canonicalId = MaryDialogueCatalog.resolveId(dialogueId);
    if (canonicalId == null) {
      context.getSource().sendFailure(
          Component.literal("Unknown Bloody Mary dialogue: " + dialogueId));
      return 0;
    }

    // A false result from forceMaryDialogue is reported as the target being unable to receive the
    // dialogue packets and returns 0.
    if (!BloodPathHandler.forceMaryDialogue(target, canonicalId)) {
      context.getSource().sendFailure(
          Component.literal(
              target.getName().getString()
                  + " cannot receive Bloody Mary dialogue packets."));
      return 0;
    }

    // The success reply is dark red with the canonical id in red and is not broadcast.
    context.getSource().sendSuccess(
        () -> Component.literal("Started Bloody Mary dialogue '")
            .withStyle(ChatFormatting.DARK_RED)
            .append(Component.literal(canonicalId).withStyle(ChatFormatting.RED))
            .append(Component.literal(
                "' for " + target.getName().getString())
                .withStyle(ChatFormatting.DARK_RED)),
        false);
    return 1;
  }
}
