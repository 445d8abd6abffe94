// Stand-in for Minecraft's ClientInformation: the options a client reports to the server, plain values.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
