// Stand-in for Minecraft's ServerPlayer: the server's player; its connection, advancements, stats, client input, and the messages it is sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    /**
     * Always en_us here; Minecraft holds the options the client reported.
     */
    private final ClientInformation clientInformation = new ClientInformation("en_us");
    private Input lastClientInput = new Input(false, false, false, false, false, false, false);
    private boolean disconnected;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Moving to another level also enters the player into that level's entities. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
        boolean changed = level != level();
        super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (changed) {
            level.addFreshEntity(this);
        }
        return true;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        deliver(overlay ? "[action bar] " : "[chat] ", message);
    }

    public void sendOverlayMessage(Component message) {
        deliver("[action bar] ", message);
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    // The movement keys the client last reported; the launcher sets them from the held keys.
    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** The client's held keys, as its input packet brings them; holding sneak makes the player sneak. */
    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
        setShiftKeyDown(input.shift());
        if (getPose() == Pose.STANDING || getPose() == Pose.CROUCHING) setPose(input.shift() ? Pose.CROUCHING : Pose.STANDING);
    }

    /** The horizontal direction the held movement keys point to, in world space (unit length, or zero). */
    public Vec3 getLastClientMoveIntent() {
        Input in = lastClientInput;
        double forward = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        double strafe = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        if (forward == 0 && strafe == 0) {
            return Vec3.ZERO;
        }
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        Vec3 intent = new Vec3(strafe * cos - forward * sin, 0.0, forward * cos + strafe * sin);
        return intent.normalize();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    // Operator level 0-4; the command source made for this player carries it.
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), server, permissionLevel);
    }
}
