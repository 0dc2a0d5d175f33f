/* Stand-in for packetevents' packet receive event. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    /**
     * Carries the packet object itself, not the byte buffer that packetevents gives listeners.
     */
    public PacketReceiveEvent(User user, PacketTypeCommon packetType, Object packet) {
        super(user, packetType, packet);
    }

    @Override
    void call(PacketListenerAbstract listener) {
        listener.onPacketReceive(this);
    }
}
