/* Stand-in for packetevents' packet type. */
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
