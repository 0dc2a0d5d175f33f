/* Stand-in for packetevents' listener base: every callback does nothing unless overridden. */
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    /**
     * Unlike packetevents, there is no constructor without arguments that defaults to NORMAL.
     */
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }

    public void onUserConnect(UserConnectEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }
}
