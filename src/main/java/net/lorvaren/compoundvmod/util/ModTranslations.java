/*
 * Builds translatable chat components and sends them to a player's overlay, colouring the text by
 * which ability segment the translation key contains. The message methods return unstyled
 * components; only the overlay methods apply formatForKey.
 */
package net.lorvaren.compoundvmod.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ModTranslations {

	private ModTranslations() {
	}

	public static void overlay(ServerPlayer player, String key) {
		player.sendOverlayMessage(Component.translatable(key).withStyle(formatForKey(key)));
	}

	public static void overlay(ServerPlayer player, String key, Object... args) {
		player.sendOverlayMessage(Component.translatable(key, args).withStyle(formatForKey(key)));
	}

	public static Component message(String key) {
		return Component.translatable(key);
	}

	public static Component message(String key, Object... args) {
		return Component.translatable(key, args);
	}

	/**
	 * Substring tests run in order and the first match wins, so a key containing both ".graviton"
	 * and ".ink" is light purple; keys matching none fall back to white. Because matching is on
	 * substrings, ".ink" also matches any segment that merely begins with ink.
	 */
	private static net.minecraft.ChatFormatting formatForKey(String key) {
		if (key.contains(".blood_control")) {
			return net.minecraft.ChatFormatting.RED;
		}

		if (key.contains(".graviton")) {
			return net.minecraft.ChatFormatting.LIGHT_PURPLE;
		}

		if (key.contains(".bone_control")) {
			return net.minecraft.ChatFormatting.YELLOW;
		}

		if (key.contains(".phantom")) {
			return net.minecraft.ChatFormatting.GREEN;
		}

		if (key.contains(".ink")) {
			return net.minecraft.ChatFormatting.DARK_GRAY;
		}

		if (key.contains(".heat_vision")) {
			return net.minecraft.ChatFormatting.GOLD;
		}

		if (key.contains(".water_life")) {
			return net.minecraft.ChatFormatting.AQUA;
		}

		if (key.contains(".speedster")) {
			return net.minecraft.ChatFormatting.AQUA;
		}

		if (key.contains(".telekinesis")) {
			return net.minecraft.ChatFormatting.LIGHT_PURPLE;
		}

		if (key.contains(".regenaration")) {
			return net.minecraft.ChatFormatting.DARK_RED;
		}

		if (key.contains(".flight")) {
			return net.minecraft.ChatFormatting.BLUE;
		}

		return net.minecraft.ChatFormatting.WHITE;
	}
}
