/* Stand-in for packetevents' login plugin response wrapper. */
package com.github.retrooper.packetevents.wrapper.login.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;

public class WrapperLoginClientPluginResponse extends PacketWrapper<WrapperLoginClientPluginResponse> {
    public WrapperLoginClientPluginResponse(PacketReceiveEvent event) {
        super(event);
    }

    public int getMessageId() {
        return ((ServerboundCustomQueryAnswerPacket) packet).transactionId();
    }

    public boolean isSuccessful() {
        return getData() != null;
    }

    public byte[] getData() {
        return ((ServerboundCustomQueryAnswerPacket) packet).payload();
    }
}
