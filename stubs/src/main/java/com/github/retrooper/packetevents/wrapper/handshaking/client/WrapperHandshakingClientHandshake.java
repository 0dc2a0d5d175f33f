/* Stand-in for packetevents' handshake wrapper. */
package com.github.retrooper.packetevents.wrapper.handshaking.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

public class WrapperHandshakingClientHandshake extends PacketWrapper<WrapperHandshakingClientHandshake> {
    public WrapperHandshakingClientHandshake(PacketReceiveEvent event) {
        super(event);
    }

    public String getServerAddress() {
        return ((ClientIntentionPacket) packet).hostName();
    }

    public void setServerAddress(String address) {
        ClientIntentionPacket intention = (ClientIntentionPacket) packet;
        packet = new ClientIntentionPacket(intention.protocolVersion(), address, intention.port(), intention.intention());
    }
}
