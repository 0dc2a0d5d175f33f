/* Stand-in for Minecraft's login plugin answer (payload null when the query was not understood) packet. */
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundCustomQueryAnswerPacket(int transactionId, byte[] payload) implements Packet<PacketListener> {
}
