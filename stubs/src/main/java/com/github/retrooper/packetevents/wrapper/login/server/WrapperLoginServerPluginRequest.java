/* Stand-in for packetevents' login plugin request wrapper. */
package com.github.retrooper.packetevents.wrapper.login.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.resources.Identifier;

public class WrapperLoginServerPluginRequest extends PacketWrapper<WrapperLoginServerPluginRequest> {
    public WrapperLoginServerPluginRequest(int messageId, String channelName, byte[] data) {
        super(PacketType.Login.Server.LOGIN_PLUGIN_REQUEST);
        packet = new ClientboundCustomQueryPacket(messageId, Identifier.parse(channelName), data);
    }
}
