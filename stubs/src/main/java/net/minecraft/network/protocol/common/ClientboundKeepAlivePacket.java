/* Stand-in for Minecraft's keep-alive packet. */
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft, typed to any PacketListener, with no codec or handle.
 */
public record ClientboundKeepAlivePacket(long id) implements Packet<PacketListener> {
}
