/* Stand-in for Minecraft's disconnect packet. */
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft, typed to any PacketListener, with no codec or handle.
 */
public record ClientboundDisconnectPacket(Component reason) implements Packet<PacketListener> {
}
