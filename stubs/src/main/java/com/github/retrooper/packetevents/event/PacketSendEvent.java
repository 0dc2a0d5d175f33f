/* Stand-in for packetevents' packet send event. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(User user, PacketTypeCommon packetType, Object packet) {
        super(user, packetType, packet);
    }

    @Override
    void call(PacketListenerAbstract listener) {
        listener.onPacketSend(this);
    }
}
