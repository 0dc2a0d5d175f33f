/* Stand-in for Minecraft's login plugin request packet. */
package net.minecraft.network.protocol.login;

import net.minecraft.resources.Identifier;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundCustomQueryPacket(int transactionId, Identifier id, byte[] data) implements Packet<PacketListener> {
}
