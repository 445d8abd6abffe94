/*
 * Registers gamemaster-only test commands under /compoundv conduit that act on the command
 * source's own player: setting or adding karma, granting or revoking every Neon skill node, and
 * spawning a marked Enderman in front of the player. Karma writes go through ConduitPowerHandler,
 * and reportKarma turns the value it returns into colored chat feedback and a result count. Neon
 * changes go node by node through PowerProgression under ModEffects.CONDUIT. Every success message
 * is broadcast to other operators.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.entity.VTouchedMobHandler;
import net.lorvaren.compoundvmod.neon.NeonSkills;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.progression.SkillNode;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.Vec3;

/** Debug commands for exercising Conduit systems; requires gamemaster permission. */
public final class ConduitTestCommands {

  private ConduitTestCommands() {}

  public static void register() {
    // Karma arguments are bounded to -2100..2100, the same values the hero and infamous branches
    // pin; signal_enderman and video_enderman run the same handler.
    CommandRegistrationCallback.EVENT.register(
        (dispatcher, registryAccess, environment) ->
            dispatcher.register(
                Commands.literal("compoundv")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(
                        Commands.literal("conduit")
                            .then(
                                Commands.literal("karma")
                                    .then(
                                        Commands.literal("set")
                                            .then(
                                                Commands.argument(
                                                        "value",
                                                        IntegerArgumentType.integer(
                                                            -2100, 2100))
                                                    .executes(
                                                        ctx ->
                                                            setKarma(
                                                                ctx, IntegerArgumentType.getInteger(ctx, "value")))))
                                    .then(
                                        Commands.literal("add")
                                            .then(
                                                Commands.argument(
                                                        "amount",
                                                        IntegerArgumentType.integer(
                                                            -2100, 2100))
                                                    .executes(
                                                        ctx ->
                                                            addKarma(
                                                                ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                            .then(
                                Commands.literal("neon")
                                    .then(
                                        Commands.literal("all")
                                            .executes(ctx -> grantNeon(ctx, null))
                                            .then(
                                                Commands.literal("hero")
                                                    .executes(ctx -> grantNeon(ctx, 2100)))
                                            .then(
                                                Commands.literal("infamous")
                                                    .executes(ctx -> grantNeon(ctx, -2100))))
                                    .then(Commands.literal("clear").executes(ConduitTestCommands::clearNeon)))
                            .then(
                                Commands.literal("spawn")
                                    .then(
                                        Commands.literal("signal_enderman")
                                            .executes(ConduitTestCommands::spawnSignalEnderman))
                                    .then(
                                        Commands.literal("video_enderman")
                                            .executes(ConduitTestCommands::spawnSignalEnderman))))));
  }

  private static int setKarma(CommandContext<CommandSourceStack> ctx, int value)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // The handler's return value is reported rather than the argument, so the reply shows the
    // karma actually applied.
    return reportKarma(ctx, ConduitPowerHandler.setKarmaForCommand(player, value));
  }

  private static int addKarma(CommandContext<CommandSourceStack> ctx, int delta)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // The reply shows the resulting total as "Karma set to", not the delta that was added.
    return reportKarma(ctx, ConduitPowerHandler.addKarmaForCommand(player, delta));
  }

  private static int reportKarma(CommandContext<CommandSourceStack> ctx, int applied) {
    // Integer.MIN_VALUE means the player lacks the Conduit power.
    if (applied == Integer.MIN_VALUE) {
      ctx.getSource().sendFailure(Component.literal("You do not have the Conduit power."));
      return 0;
    }
    // The rank derived from the applied karma supplies the translated name and its chat color in
    // the reply.
    KarmaRank rank = KarmaRank.of(applied);
    ctx.getSource()
        .sendSuccess(
            () ->
                Component.literal("Karma set to " + applied + " (")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable(rank.nameKey()).withStyle(rank.chatColor()))
                    .append(Component.literal(")").withStyle(ChatFormatting.GOLD)),
            true);
    // The result count shifts karma from -2100..2100 to 0..4200: -2100 gives 0, 0 gives 2100, 2100
    // gives 4200; Math.max holds anything lower at 0.
    return Math.max(0, applied + 2100);
  }

  /** Grants every Neon node, raises the level to its maximum and optionally pins karma. */
  private static int grantNeon(CommandContext<CommandSourceStack> ctx, Integer karma)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    int granted = 0;
    // Counts the nodes for which grantNode returns true; the reply reports these as newly
    // unlocked.
    for (SkillNode node : NeonSkills.nodes()) {
      if (net.lorvaren.compoundvmod.progression.PowerProgression.grantNode(
          player, ModEffects.CONDUIT, node.id())) {
        granted++;
      }
    }
    // Zero grants happens both without the power and when every node is already owned, so owning
    // the first Neon node is what tells the two apart; nodes() must not be empty here, since
    // getFirst throws on an empty list.
    if (granted == 0
        && !net.lorvaren.compoundvmod.progression.PowerProgression.hasNode(
            player, NeonSkills.nodes().getFirst().id())) {
      ctx.getSource()
          .sendFailure(Component.literal("You do not have the Conduit power."));
      return 0;
    }
    // The level is raised to maxLevelFor even when no node was new, so rerunning the command also
    // restores a lowered level.
    net.lorvaren.compoundvmod.progression.PowerProgression.setLevel(
        player,
        net.lorvaren.compoundvmod.progression.PowerProgression.maxLevelFor(
            player, ModEffects.CONDUIT));
    // The karma handler's return value is ignored here; hero passes 2100 and infamous -2100, the
    // two ends of the karma argument range.
    if (karma != null) {
      ConduitPowerHandler.setKarmaForCommand(player, karma);
    }
    final int total = NeonSkills.nodes().size();
    final int newly = granted;
    // Any positive pin reads as Hero and anything else as Infamous; only the fixed 2100 and -2100
    // reach this.
    final String side =
        karma == null ? "karma untouched" : karma > 0 ? "karma pinned to Hero" : "karma pinned to Infamous";
    ctx.getSource()
        .sendSuccess(
            () ->
                Component.literal("Neon: " + newly + " of " + total + " nodes newly unlocked, " + side + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE),
            true);
    // Returns the full node count rather than the newly granted number, so a repeat run still
    // returns a positive result.
    return total;
  }

  private static int clearNeon(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    int removed = 0;
    // There is no power check here; the result is the number of nodes for which revokeNode
    // returned true, and 0 still produces the success text.
    for (SkillNode node : NeonSkills.nodes()) {
      if (net.lorvaren.compoundvmod.progression.PowerProgression.revokeNode(
          player, ModEffects.CONDUIT, node.id())) {
        removed++;
      }
    }
    final int count = removed;
    ctx.getSource()
        .sendSuccess(
            () -> Component.literal("Neon: " + count + " nodes locked again.")
                .withStyle(ChatFormatting.LIGHT_PURPLE),
            true);
    return count;
  }

  private static int spawnSignalEnderman(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    ServerLevel level = player.level();
    EnderMan enderman = EntityTypes.ENDERMAN.create(level, EntitySpawnReason.COMMAND);
    // create may yield null, which is reported before anything is positioned or added.
    if (enderman == null) {
      ctx.getSource().sendFailure(Component.literal("Signal Enderman could not be created."));
      return 0;
    }

    Vec3 look = player.getLookAngle();
    // Only the horizontal part of the look vector is used, rescaled to length 1, so the spawn
    // point is 3 blocks ahead whatever the pitch: look (0.6, -0.8, 0) gives length 0.6 and an x
    // offset of 3. The 0.001 floor avoids dividing by zero when looking straight up or down, where
    // both offsets come out near 0.
    double horizontalLength = Math.max(0.001D, Math.sqrt(look.x * look.x + look.z * look.z));
    double x = player.getX() + (look.x / horizontalLength) * 3.0D;
    // Height is the player's feet, with no ground or collision check.
    double y = player.getY();
    double z = player.getZ() + (look.z / horizontalLength) * 3.0D;
    enderman.setPos(x, y, z);
    // Yaw is the player's plus 180 degrees, so it faces the player; pitch 0 keeps its gaze level.
    enderman.setYRot(player.getYRot() + 180.0F);
    enderman.setXRot(0.0F);
    // Marked before addFreshEntity, so the flag is already set when the entity joins the level.
    VTouchedMobHandler.markAsSignalEnderman(enderman, true);

    // addFreshEntity can refuse the entity; that is reported as failure with 0.
    if (!level.addFreshEntity(enderman)) {
      ctx.getSource().sendFailure(Component.literal("Signal Enderman could not be spawned here."));
      return 0;
    }

    ctx.getSource()
        .sendSuccess(
            () ->
                Component.translatable("command.compoundvmod.signal_enderman.spawned")
                    .withStyle(ChatFormatting.AQUA),
            true);
    return 1;
  }
}
