/*
 * Registers the operator-only /compoundv config command tree and routes each subcommand to a
 * handler that works on the shared ModConfig.get() instance. The handlers that change settings
 * (reset, content preset, module, balance preset, set) first edit the in-memory config. They then
 * call persist, which saves it, sends it to connected clients through ConfigNetworking and reports
 * success. Reload calls ModConfig.reload and broadcasts without saving, while show only reads.
 * Each handler returns 1 on success and 0 through failure, so execute chains and command blocks
 * can see the outcome.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.config.BalancePreset;
import net.lorvaren.compoundvmod.config.ContentModuleCatalog;
import net.lorvaren.compoundvmod.config.ContentProfile;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.ServerSettingCatalog;
import net.lorvaren.compoundvmod.network.ConfigNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public final class ConfigCommands {
    private ConfigCommands() {}

    /**
     * Hooks into Fabric's registration callback so the tree is added each time a dispatcher is
     * built. The permission check sits on the compoundv root, so every subcommand below needs
     * gamemaster level, and a bare config runs show. Module, balance and set hang off config, not
     * off content, which gives paths such as /compoundv config set <setting> <value>. Preset
     * suggestions leave out CUSTOM because the handlers reject it. The value argument is a greedy
     * string, so it takes the rest of the line, spaces included. Its suggestions are only hints;
     * setSettingFromString does the checking.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(Commands.literal("compoundv")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("config")
                        .executes(ConfigCommands::show)
                        .then(Commands.literal("show").executes(ConfigCommands::show))
                        .then(Commands.literal("reload").executes(ConfigCommands::reload))
                        .then(Commands.literal("reset").executes(ConfigCommands::reset))
                        .then(Commands.literal("content")
                                .then(Commands.literal("preset")
                                        .then(Commands.argument("profile", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(ContentProfile.values())
                                                        .filter(p -> p != ContentProfile.CUSTOM)
                                                        .map(ContentProfile::serializedName), builder))
                                                .executes(ConfigCommands::contentPreset))))
                        .then(Commands.literal("module")
                                .then(Commands.argument("module", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ContentModuleCatalog.modules().stream()
                                                .map(ContentModuleCatalog.Module::id), builder))
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(ConfigCommands::module))))
                        .then(Commands.literal("balance")
                                .then(Commands.literal("preset")
                                        .then(Commands.argument("preset", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(BalancePreset.values())
                                                        .filter(p -> p != BalancePreset.CUSTOM)
                                                        .map(BalancePreset::serializedName), builder))
                                                .executes(ConfigCommands::balancePreset))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("setting", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ServerSettingCatalog.settings().stream()
                                                .map(ServerSettingCatalog.Setting::id), builder))
                                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {
                                                        "true", "false", "default", "normal", "common", "uncommon",
                                                        "rare", "very_rare", "ultra_rare", "1.0", "100%"
                                                }, builder))
                                                .executes(ConfigCommands::set)))))));
    }

    /**
     * Prints three lines from one ModConfig instance captured by the lambdas: a header, the named
     * presets and rarities, and the multipliers as whole percents. The false flag keeps the output
     * with the caller instead of echoing it to other operators.
     */
    private static int show(CommandContext<CommandSourceStack> ctx) {
        ModConfig config = ModConfig.get();
        ctx.getSource().sendSuccess(() -> Component.literal("Compound V configuration")
                .withStyle(ChatFormatting.AQUA), false);
        ctx.getSource().sendSuccess(() -> Component.literal("content=" + config.contentProfile().serializedName()
                + " balance=" + config.balancePreset().serializedName()
                + " compound_v=" + config.compoundVRarity().serializedName()
                + " temp_v=" + config.tempVRarity().serializedName()
                + " budget=" + config.networkBudget().serializedName()).withStyle(ChatFormatting.GRAY), false);
        ctx.getSource().sendSuccess(() -> Component.literal("damage=" + percent(config.damageMultiplier())
                + " cooldown=" + percent(config.cooldownMultiplier())
                + " cost=" + percent(config.resourceCostMultiplier())
                + " blood_environment=" + percent(config.environmentalDamageMultiplier())).withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        ModConfig.reload();
        // Broadcasting after the reload pushes the newly loaded values to clients; unlike persist,
        // nothing is saved here.
        ConfigNetworking.broadcast(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Compound V configuration reloaded.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        // resetAll only changes memory; persist is what saves and broadcasts the defaults.
        ModConfig.get().resetAll();
        return persist(ctx, "Reset server gameplay configuration to defaults.");
    }

    private static int contentPreset(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "profile");
        // A null fallback turns an unknown name into null instead of some default, so a typo fails
        // rather than applying a profile. CUSTOM is refused as well; going by the module handler's
        // message, the profile becomes custom after a module toggle rather than being picked here.
        ContentProfile profile = ContentProfile.parse(raw, null);
        if (profile == null || profile == ContentProfile.CUSTOM) return failure(ctx, "Unknown content preset: " + raw);
        ModConfig.get().applyContentProfile(profile);
        return persist(ctx, "Content preset: " + profile.serializedName());
    }

    private static int module(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "module");
        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
        // setModuleEnabled returns false for an unknown id, and then persist is never reached, so
        // nothing is saved or broadcast.
        if (!ModConfig.get().setModuleEnabled(id, enabled)) return failure(ctx, "Unknown content module: " + id);
        return persist(ctx, id + " = " + enabled + " (profile is now custom)");
    }

    private static int balancePreset(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "preset");
        // Same rule as for content presets: unknown names parse to null and CUSTOM is refused.
        BalancePreset preset = BalancePreset.parse(raw, null);
        if (preset == null || preset == BalancePreset.CUSTOM) return failure(ctx, "Unknown balance preset: " + raw);
        ModConfig.get().applyBalancePreset(preset);
        return persist(ctx, "Balance preset: " + preset.serializedName());
    }

    private static int set(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "setting");
        String value = StringArgumentType.getString(ctx, "value");
        // Checking the catalog first gives its own message for ids that are unknown or
        // unavailable. A false from setSettingFromString then covers a rejected value.
        if (ServerSettingCatalog.find(id).isEmpty()) return failure(ctx, "Unknown or unavailable setting: " + id);
        if (!ModConfig.get().setSettingFromString(id, value)) {
            return failure(ctx, "Unknown setting or invalid value: " + id + " = " + value);
        }
        // The confirmation reads the value back from ModConfig, so it shows what was stored, which
        // may differ in form from the raw text typed.
        return persist(ctx, id + " = " + ModConfig.get().value(id));
    }

    private static int persist(CommandContext<CommandSourceStack> ctx, String message) {
        // Saving comes first. If it fails, the command returns 0 and no broadcast happens, but the
        // in-memory change the caller already made stays in place. The true flag on success echoes
        // the message to other operators.
        if (!ModConfig.get().save()) return failure(ctx, "Could not save Compound V configuration; see server log.");
        ConfigNetworking.broadcast(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sends the message as an error and returns 0, the result that every failing handler passes
     * back.
     */
    private static int failure(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Scales a multiplier to a rounded whole percent, so 1.5 becomes 150% and 0.75 becomes 75%.
     */
    private static String percent(float value) {
        return Math.round(value * 100.0F) + "%";
    }
}
