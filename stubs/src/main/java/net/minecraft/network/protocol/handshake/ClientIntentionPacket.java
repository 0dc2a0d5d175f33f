/* Stand-in for Minecraft's handshake (intention) packet. */
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft types this to the handshake listener; here any PacketListener.
 */
public record ClientIntentionPacket(int protocolVersion, String hostName, int port, ClientIntent intention) implements Packet<PacketListener> {
}
