/* Stand-in for packetevents' protocol manager. */
package com.github.retrooper.packetevents.manager.protocol;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.channel.Channel;

public class ProtocolManager {
    /**
     * Writes the packet object as it is, where packetevents first encodes the wrapper to bytes.
     */
    public void sendPacket(Object channel, PacketWrapper<?> wrapper) {
        ((Channel) channel).writeAndFlush(wrapper.getPacket());
    }
}
