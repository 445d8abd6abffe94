/*
 * Registers operator-only /compoundv v commands that read and edit the Universal V state of living
 * entities through UniversalVSystem. Every targeted subcommand resolves its entity through
 * livingTarget, so a non-living target fails before any V call. Inspect, profile and active_count
 * reply only to the caller, while inject, set and clear echo their success to other operators.
 * Handlers return 1 or 0, except active_count, which returns the loaded entity count.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.lorvaren.compoundvmod.v.VCompatibilityProfile;
import net.lorvaren.compoundvmod.v.VExpressions;
import net.lorvaren.compoundvmod.v.VPowerMobAi;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** /compoundv v inspect/profile/inject/set/clear/active_count. */
public final class UniversalVCommands {
    private UniversalVCommands() {}

    /**
     * Inject without a dose uses 1.0, and an explicit dose must lie between 0.05 and 4.0, which
     * Brigadier checks. The set path can run at two depths, power alone or power plus mutation,
     * and both land in set. The suggestion lists put none ahead of the known ids, but they only
     * guide typing; forcePhenotype decides what is valid.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> {
            dispatcher.register(Commands.literal("compoundv")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("v")
                            .then(Commands.literal("inspect")
                                    .then(Commands.argument("target", EntityArgument.entity())
                                            .executes(UniversalVCommands::inspect)))
                            .then(Commands.literal("profile")
                                    .then(Commands.argument("target", EntityArgument.entity())
                                            .executes(UniversalVCommands::profile)))
                            .then(Commands.literal("inject")
                                    .then(Commands.argument("target", EntityArgument.entity())
                                            .executes(ctx -> inject(ctx, 1.0F))
                                            .then(Commands.argument("dose", FloatArgumentType.floatArg(0.05F, 4.0F))
                                                    .executes(ctx -> inject(ctx, FloatArgumentType.getFloat(ctx, "dose"))))))
                            .then(Commands.literal("set")
                                    .then(Commands.argument("target", EntityArgument.entity())
                                            .then(Commands.argument("power", StringArgumentType.word())
                                                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                            withNone(VExpressions.powerIds()), b))
                                                    // Power only: the mutation defaults to "none"
                                                    .executes(ctx -> set(ctx, "none"))
                                                    .then(Commands.argument("mutation", StringArgumentType.word())
                                                            .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                                    withNone(VExpressions.mutationIds()), b))
                                                            .executes(ctx -> set(ctx,
                                                                    StringArgumentType.getString(ctx, "mutation")))))))
                            .then(Commands.literal("clear")
                                    .then(Commands.argument("target", EntityArgument.entity())
                                            .executes(UniversalVCommands::clear)))
                            .then(Commands.literal("active_count")
                                    .executes(UniversalVCommands::activeCount))));
        });
    }

    private static int inspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        LivingEntity target = livingTarget(ctx);
        // The Optional is unwrapped to null so that a target without data gets a failure message
        // and result 0 instead of the three report lines.
        CompoundVData data = UniversalVSystem.data(target).orElse(null);
        if (data == null) {
            ctx.getSource().sendFailure(Component.literal(target.getName().getString()
                    + " has no Universal V data."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Universal V: "
                + target.getName().getString()).withStyle(ChatFormatting.AQUA), false);
        ctx.getSource().sendSuccess(() -> Component.literal("outcome=" + data.outcome().serializedName()
                + " power=" + data.power()
                + " mutation=" + data.mutation()
                + " mutationLevel=" + data.mutationLevel()).withStyle(ChatFormatting.GRAY), false);
        // Locale.ROOT keeps a dot as the decimal separator. Dose prints with two decimals and the
        // other fractions with three, so a stability of 0.5 shows as 0.500.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "dose=%.2f saturation=%.3f compatibility=%.3f stability=%.3f control=%.3f schema=%d",
                data.vDose(), data.vSaturation(), data.vCompatibility(), data.vStability(),
                data.powerControl(), data.schemaVersion())).withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int profile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        LivingEntity target = livingTarget(ctx);
        // Unlike inspect, this does not check for existing V data before asking for the profile.
        VCompatibilityProfile profile = UniversalVSystem.profile(target);
        // The %+.2f pattern always shows a sign on the mutation bias, so 0.1 prints as +0.10 and
        // -0.25 as -0.25.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "V profile %s: compatibility=%.2f stability=%.2f survival=%.2f mutationBias=%+.2f",
                        profile.id(), profile.compatibility(), profile.stability(),
                        profile.survivalChance(), profile.mutationBias()))
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int inject(CommandContext<CommandSourceStack> ctx, float dose) throws CommandSyntaxException {
        LivingEntity target = livingTarget(ctx);
        UniversalVSystem.InjectionResult result = UniversalVSystem.inject(target, dose);
        // When the injection is not applied, the status enum name is lower-cased for display, so a
        // constant named SOME_STATUS would print as some_status, and the command returns 0.
        if (!result.applied()) {
            ctx.getSource().sendFailure(Component.literal("V injection blocked: "
                    + result.status().name().toLowerCase(Locale.ROOT)));
            return 0;
        }
        // copy() gives a fresh component before it is styled white. withStyle changes a mutable
        // component in place, so the styling lands on the copy rather than on the component
        // UniversalVSystem returned.
        ctx.getSource().sendSuccess(() -> Component.literal("Injected " + target.getName().getString() + ": ")
                .withStyle(ChatFormatting.AQUA)
                .append(UniversalVSystem.coarseStatus(result.data()).copy()
                        .withStyle(ChatFormatting.WHITE)), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        LivingEntity target = livingTarget(ctx);
        // A false from UniversalVSystem.clear is reported as the entity having had no data, and
        // the command returns 0.
        if (!UniversalVSystem.clear(target)) {
            ctx.getSource().sendFailure(Component.literal(target.getName().getString()
                    + " had no Universal V data."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared Universal V data from "
                + target.getName().getString()).withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, String mutation) throws CommandSyntaxException {
        LivingEntity target = livingTarget(ctx);
        // Both ids are lower-cased with Locale.ROOT before forcePhenotype, so upper- or mixed-case
        // input reaches it in lower case whatever the server locale.
        String power = StringArgumentType.getString(ctx, "power").toLowerCase(Locale.ROOT);
        mutation = mutation.toLowerCase(Locale.ROOT);
        CompoundVData result = UniversalVSystem.forcePhenotype(target, power, mutation).orElse(null);
        // An empty result means the power/mutation pair was refused. The success line prints the
        // values from the returned data rather than the typed text.
        if (result == null) {
            ctx.getSource().sendFailure(Component.literal("Invalid Universal V power/mutation assignment."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Set V phenotype on "
                + target.getName().getString() + ": power=" + result.power()
                + " mutation=" + result.mutation()).withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    private static int activeCount(CommandContext<CommandSourceStack> ctx) {
        // The two counts come from separate sources, UniversalVSystem and VPowerMobAi, and are
        // reported side by side; only count becomes the command result.
        int count = UniversalVSystem.activeEntityCount();
        int aiCount = VPowerMobAi.trackedMobCount();
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Loaded Universal V entities: " + count + " (mob AI tracked: " + aiCount + ")")
                .withStyle(ChatFormatting.AQUA), false);
        return count;
    }

    /**
     * Returns the entity only if it is a LivingEntity; otherwise it throws EntityArgument's
     * single-entity error, so the command aborts before any V call.
     */
    private static LivingEntity livingTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(ctx, "target");
        if (entity instanceof LivingEntity living) return living;
        throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
    }

    /**
     * Builds a new list sized one larger up front, with none first and the given ids after it; the
     * input list is left unchanged.
     */
    private static List<String> withNone(List<String> ids) {
        ArrayList<String> out = new ArrayList<>(ids.size() + 1);
        out.add("none");
        out.addAll(ids);
        return out;
    }
}
