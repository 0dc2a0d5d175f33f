/* Stand-in for Minecraft's packet type: packets travel as objects over an in-VM channel. */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
