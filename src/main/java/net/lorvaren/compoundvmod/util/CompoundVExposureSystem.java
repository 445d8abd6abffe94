/*
 * Keeps a server-side exposure value per player in static maps keyed by UUID, raised by
 * addExposure and worn down once per second. register hooks three Fabric events: a tick handler
 * that decays each tracked value, sends it to the client, announces rising stages and plays sounds
 * and darkness; a disconnect handler that drops the player's entries; and a death handler that
 * clears a dying player or purges a player who kills a TheThingEntity. Until register runs, values
 * only grow and are never decayed or sent.
 */
package net.lorvaren.compoundvmod.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.lorvaren.compoundvmod.network.ExposureSyncPayload;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** Tracks exposure to The Thing and applies horror effects as it builds. */
public final class CompoundVExposureSystem {
    /**
     * Exposure is on a 0 to 100 scale; the three thresholds below split it into stages 1, 2 and 3.
     */
    public static final float MAX_EXPOSURE = 100.0F;
    private static final float THRESHOLD_UNEASY = 25.0F;
    private static final float THRESHOLD_WATCHED = 50.0F;
    private static final float THRESHOLD_TERROR = 80.0F;
    /**
     * Both decay rates are subtracted once per tick pass, which runs once a second.
     */
    private static final float DECAY_DARK_PER_SECOND = 0.35F;
    private static final float DECAY_LIT_PER_SECOND = 1.4F;
    /**
     * Block light at or above this level counts as lit, whatever the sky.
     */
    private static final int LIT_LIGHT_LEVEL = 10;
    /**
     * A missing entry means zero exposure; entries are removed rather than stored as zero.
     */
    private static final Map<UUID, Float> EXPOSURE = new HashMap<>();
    /**
     * Holds the stage from the previous pass and is overwritten each pass, so dropping below a
     * threshold and rising again announces that stage a second time.
     */
    private static final Map<UUID, Integer> LAST_STAGE = new HashMap<>();
    private static final RandomSource RNG = RandomSource.create();
    private static boolean registered;

    private CompoundVExposureSystem() {
    }

    public static void register() {
        // Registering twice would attach duplicate handlers and decay and announce twice per
        // second.
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(CompoundVExposureSystem::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player.getUUID()));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                clear(player.getUUID());
                // Sends zero so the client's display resets along with the server entry.
                syncExposure(player, 0F);
            } else if (entity instanceof TheThingEntity) {
                Entity sourceEntity = source.getEntity();
                // A killer with no exposure gets no purge and no message.
                if (sourceEntity instanceof ServerPlayer killer && getExposure(killer) > 0F) {
                    clear(killer.getUUID());
                    syncExposure(killer, 0F);
                    killer.sendSystemMessage(Component.translatable("compoundvmod.exposure.purged")
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
        });
    }

    /** Raise exposure, clamped to the maximum. */
    public static void addExposure(Player player, float amount) {
        // Client-side calls are ignored so only the server map holds values; zero or negative
        // amounts change nothing.
        if (player == null || amount <= 0F || player.level().isClientSide()) {
            return;
        }
        UUID id = player.getUUID();
        // The clamp applies only when an entry already exists, e.g. 95 followed by 10 stores 100.
        EXPOSURE.merge(id, amount, (a, b) -> Math.min(MAX_EXPOSURE, a + b));
    }

    public static float getExposure(Player player) {
        if (player == null) {
            return 0F;
        }
        return EXPOSURE.getOrDefault(player.getUUID(), 0F);
    }

    /**
     * Clearing the stage too makes the next rise announce from stage 1 again.
     */
    private static void clear(UUID id) {
        EXPOSURE.remove(id);
        LAST_STAGE.remove(id);
    }

    private static void syncExposure(ServerPlayer player, float exposure) {
        // Skips the send when the client has no receiver for this payload.
        if (ServerPlayNetworking.canSend(player, ExposureSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ExposureSyncPayload(exposure));
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs every 20th tick, about once a second, and does nothing while no player is tracked.
        if (server.getTickCount() % 20 != 0 || EXPOSURE.isEmpty()) {
            return;
        }
        // Loops over a copy because clear removes entries from the live map during the loop.
        for (UUID id : Map.copyOf(EXPOSURE).keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                clear(id);
                continue;
            }
            float exposure = EXPOSURE.getOrDefault(id, 0F);
            // The && binds tighter than ||: lit means strong block light, or bright outside with
            // the sky visible.
            boolean lit = player.level().getBrightness(LightLayer.BLOCK, player.blockPosition()) >= LIT_LIGHT_LEVEL
                    || player.level().isBrightOutside() && player.level().canSeeSky(player.blockPosition());
            float decay = lit ? DECAY_LIT_PER_SECOND : DECAY_DARK_PER_SECOND;
            // Sneaking multiplies decay, e.g. lit 1.4 becomes 3.5 and dark 0.35 becomes 0.875 per
            // second.
            if (player.isShiftKeyDown()) {
                decay *= 2.5F;
            }
            exposure -= decay;
            // Reaching zero removes the entry rather than storing a negative value.
            if (exposure <= 0F) {
                clear(id);
                syncExposure(player, 0F);
                continue;
            }
            EXPOSURE.put(id, exposure);
            syncExposure(player, exposure);
            announceStage(player, exposure);
            playDreadEffects(server, player, exposure);
        }
    }

    private static void announceStage(ServerPlayer player, float exposure) {
        // Picks the highest threshold met, e.g. 60 gives stage 2 and 20 gives stage 0.
        int stage = exposure >= THRESHOLD_TERROR ? 3 : exposure >= THRESHOLD_WATCHED ? 2 : exposure >= THRESHOLD_UNEASY ? 1 : 0;
        int last = LAST_STAGE.getOrDefault(player.getUUID(), 0);
        // Only a rise sends a message; the true flag shows it as an overlay instead of in chat.
        if (stage > last) {
            String s;
            switch (stage) {
                case 2:
                    s = "compoundvmod.exposure.watched";
                    break;
                case 3:
                    s = "compoundvmod.exposure.terror";
                    break;
                // Handles stage 1; stage 0 never gets here because stage must exceed last, which
                // is at least 0.
                default:
                    s = "compoundvmod.exposure.uneasy";
                    break;
            }
            String key = s;
            ChatFormatting color = stage == 3 ? ChatFormatting.DARK_RED
                    : stage == 2 ? ChatFormatting.RED : ChatFormatting.GRAY;
            player.sendSystemMessage(Component.translatable(key)
                    .withStyle(color, ChatFormatting.ITALIC), true);
        }
        LAST_STAGE.put(player.getUUID(), stage);
    }

    private static void playDreadEffects(MinecraftServer server, ServerPlayer player, float exposure) {
        // Counts seconds offset by the entity id times 7, so different players' effects fall on
        // different beats.
        long beat = (server.getTickCount() / 20) + player.getId() * 7L;
        if (exposure >= THRESHOLD_UNEASY) {
            // Higher exposure plays breathing more often, e.g. 85 gives every 4 seconds and 30
            // every 11.
            int interval = exposure >= THRESHOLD_TERROR ? 4 : exposure >= THRESHOLD_WATCHED ? 7 : 11;
            if (beat % interval == 0L) {
                // Pitch goes from 0.6 to 1.1 and volume from 0.5 to 1.1 as exposure rises; at 50
                // they are 0.85 and 0.8.
                float pitch = 0.6F + (exposure / MAX_EXPOSURE) * 0.5F;
                float volume = 0.5F + (exposure / MAX_EXPOSURE) * 0.6F;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.THE_THING_BREATH, SoundSource.AMBIENT, volume, pitch);
            }
        }
        if (exposure >= THRESHOLD_WATCHED) {
            if (beat % 12L == 0L) {
                // Gives 45 ticks of Darkness every 12 beats, with no particles but with the effect
                // icon shown.
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 45, 0, false, false, true));
            }
            // On every 9th beat, with a 55% chance, plays a click or crawl at a random bearing 4
            // to 8 blocks away and 1 to 3 blocks above the feet.
            if (beat % 9L == 0L && RNG.nextFloat() < 0.55F) {
                double angle = RNG.nextDouble() * Math.PI * 2.0D;
                double dist = 4 + RNG.nextInt(5);
                player.level().playSound(null, player.getX() + Math.cos(angle) * dist,
                        player.getY() + 1.0D + RNG.nextInt(3), player.getZ() + Math.sin(angle) * dist,
                        RNG.nextBoolean() ? ModSounds.THE_THING_CLICK : ModSounds.THE_THING_CRAWL,
                        SoundSource.AMBIENT, 0.6F, 0.55F + RNG.nextFloat() * 0.3F);
            }
        }
        if (exposure >= THRESHOLD_TERROR && beat % 15L == 0L && RNG.nextFloat() < 0.6F) {
            // Steps back 1.5 blocks against the look direction so the growl comes from behind; it
            // is then raised 1.4 blocks.
            Vec3 behind = player.position().subtract(player.getLookAngle().scale(1.5D));
            player.level().playSound(null, behind.x, behind.y + 1.4D, behind.z,
                    ModSounds.THE_THING_GROWL, SoundSource.AMBIENT, 0.75F, 0.65F + RNG.nextFloat() * 0.15F);
            // Darkness lasts a random 60 to 89 ticks.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, Mth.floor(60 + RNG.nextInt(30)), 0, false, false, true));
        }
    }
}
