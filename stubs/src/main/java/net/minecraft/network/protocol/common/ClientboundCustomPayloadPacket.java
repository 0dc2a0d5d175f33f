/* Stand-in for Minecraft's plugin message packet. */
package net.minecraft.network.protocol.common;

import net.minecraft.resources.Identifier;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Carries an id and raw bytes, while Minecraft's holds a CustomPacketPayload.
 */
public record ClientboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<PacketListener> {
}
