/* Stand-in for packetevents' user disconnect event. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public class UserDisconnectEvent extends PacketEvent {
    private final User user;

    public UserDisconnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    void call(PacketListenerAbstract listener) {
        listener.onUserDisconnect(this);
    }
}
