/* Stand-in for packetevents' configuration keep-alive wrapper. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;

public class WrapperConfigServerKeepAlive extends PacketWrapper<WrapperConfigServerKeepAlive> {
    public WrapperConfigServerKeepAlive(long id) {
        super(PacketType.Configuration.Server.KEEP_ALIVE);
        packet = new ClientboundKeepAlivePacket(id);
    }
}
