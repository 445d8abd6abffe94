/*
 * Keeps a single world-wide chorus state and updates and reports it. Whatever level is passed in,
 * the state is read from and written to the overworld's CHORUS attachment, so all dimensions share
 * one state. contribute applies an offering, stores the result and announces each rise in stage to
 * every player; showStatus describes the current stage to one player.
 */
package net.lorvaren.compoundvmod.entity.witness;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class VeiledChorus {
	private VeiledChorus() {
	}

	public static VeiledChorusState state(ServerLevel level) {
		VeiledChorusState state = level.getServer().overworld().getAttached(VeiledWitnessAttachments.CHORUS);
		// A missing attachment is read as EMPTY, so callers never receive null.
		return state == null ? VeiledChorusState.EMPTY : state;
	}

	public static VeiledChorusState contribute(ServerLevel level, VeiledOffering offering) {
		var memoryLevel = level.getServer().overworld();
		// The old state is read before writing so the stage can be compared afterwards.
		VeiledChorusState before = state(level);
		VeiledChorusState after = before.contribute(offering);
		memoryLevel.setAttached(VeiledWitnessAttachments.CHORUS, after);

		// Announces only when the stage goes up. If one offering skips a stage, only the verse for
		// the final stage is sent.
		if (after.stage() > before.stage()) {
			Component verse = Component.translatable("compoundvmod.witness.chorus.stage." + after.stage())
					.withStyle(after.stage() == 3 ? ChatFormatting.AQUA : ChatFormatting.GRAY);
			level.getServer().getPlayerList().broadcastSystemMessage(verse, false);
		}

		return after;
	}

	public static void showStatus(ServerPlayer player) {
		VeiledChorusState state = state(player.level());
		// Sent with the overlay flag, so it shows above the hotbar. For example, at stage 1 with a
		// total of 20 it reads as progress 20 out of a goal of 36.
		player.sendSystemMessage(Component.translatable("compoundvmod.witness.chorus.status",
				Component.translatable("compoundvmod.witness.chorus.name." + state.stage()),
				state.nextStageProgress(),
				state.nextStageGoal()).withStyle(ChatFormatting.GRAY), true);
		player.sendSystemMessage(Component.translatable("compoundvmod.witness.chorus.purpose." + state.stage())
				.withStyle(state.stage() >= 2 ? ChatFormatting.DARK_AQUA : ChatFormatting.DARK_GRAY));
	}
}
