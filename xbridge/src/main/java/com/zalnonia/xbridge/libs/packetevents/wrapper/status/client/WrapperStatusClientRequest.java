/*
 * Wraps the status-phase client request packet, which has no body, so read, write and copy are
 * empty and the wrapper only carries the packet type.
 */
package com.zalnonia.xbridge.libs.packetevents.wrapper.status.client;

import com.zalnonia.xbridge.libs.packetevents.event.PacketReceiveEvent;
import com.zalnonia.xbridge.libs.packetevents.protocol.packettype.PacketType;
import com.zalnonia.xbridge.libs.packetevents.wrapper.PacketWrapper;

public class WrapperStatusClientRequest extends PacketWrapper<WrapperStatusClientRequest> {
    /**
     * Wraps a received request; with no fields, nothing is decoded.
     */
    public WrapperStatusClientRequest(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperStatusClientRequest() {
        super(PacketType.Status.Client.REQUEST);
    }

    @Override
    public void read() {
    }

    @Override
    public void write() {
    }

    @Override
    public void copy(WrapperStatusClientRequest wrapper) {
    }
}
