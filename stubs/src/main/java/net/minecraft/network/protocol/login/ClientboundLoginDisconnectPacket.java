/* Stand-in for Minecraft's login-phase disconnect packet. */
package net.minecraft.network.protocol.login;

import net.minecraft.network.chat.Component;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft types this to the login listener; here any PacketListener.
 */
public record ClientboundLoginDisconnectPacket(Component reason) implements Packet<PacketListener> {
}
