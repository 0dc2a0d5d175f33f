/* Stand-in for packetevents' user connect event. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public class UserConnectEvent extends PacketEvent {
    private final User user;

    public UserConnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    void call(PacketListenerAbstract listener) {
        listener.onUserConnect(this);
    }
}
