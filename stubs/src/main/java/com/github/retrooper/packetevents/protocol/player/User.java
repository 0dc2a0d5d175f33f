/* Stand-in for packetevents' user: one per server channel. */
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.UUID;

public class User {
    private final Channel channel;
    private volatile UUID uuid;

    public User(Channel channel) {
        this.channel = channel;
    }

    public Object getChannel() {
        return channel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SocketAddress getAddress() {
        return channel.remoteAddress();
    }

    public void sendPacket(PacketWrapper<?> wrapper) {
        channel.writeAndFlush(wrapper.getPacket());
    }

    public void closeConnection() {
        channel.close();
    }
}
