// Stand-in for Minecraft's ClientPacketListener: the client's connection, inert (payloads go through the loopback).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
