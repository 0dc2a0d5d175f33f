/* Stand-in for packetevents' packet event: the packet, its type and user, and whether it is dropped. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent extends PacketEvent {
    private final User user;
    private final PacketTypeCommon packetType;
    private final Object packet;
    private boolean cancelled;
    private PacketWrapper<?> lastUsedWrapper;

    protected ProtocolPacketEvent(User user, PacketTypeCommon packetType, Object packet) {
        this.user = user;
        this.packetType = packetType;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    public Object getChannel() {
        return user.getChannel();
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    /** The packet as the last wrapper made from this event left it. */
    public Object getPacket() {
        return lastUsedWrapper != null ? lastUsedWrapper.getPacket() : packet;
    }
}
