/* Stand-in for Minecraft's login start packet. */
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundHelloPacket(String name, java.util.UUID profileId) implements Packet<PacketListener> {
}
