/* Stand-in for packetevents' packet wrapper: a typed view of one Minecraft packet object. Packets
   travel as objects here, so read, write and copy have no bytes to work on. */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper<T extends PacketWrapper<T>> {
    protected Object packet;
    private final PacketTypeCommon packetType;

    public PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.packet = event.getPacket();
        event.setLastUsedWrapper(this);
    }

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public void read() {
    }

    public void write() {
    }

    public void copy(T wrapper) {
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Object getPacket() {
        return packet;
    }
}
