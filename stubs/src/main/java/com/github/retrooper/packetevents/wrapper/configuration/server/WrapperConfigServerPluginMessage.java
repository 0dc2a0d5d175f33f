/* Stand-in for packetevents' configuration plugin message wrapper. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;

public class WrapperConfigServerPluginMessage extends PacketWrapper<WrapperConfigServerPluginMessage> {
    public WrapperConfigServerPluginMessage(String channelName, byte[] data) {
        super(PacketType.Configuration.Server.PLUGIN_MESSAGE);
        packet = new ClientboundCustomPayloadPacket(Identifier.parse(channelName), data);
    }
}
