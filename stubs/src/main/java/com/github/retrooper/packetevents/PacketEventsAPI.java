/* Stand-in for packetevents' API: init() puts a handler in front of "packet_handler" on each new
   server channel; it fires the events and drops cancelled packets. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.event.UserConnectEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.function.Consumer;

import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final ProtocolManager protocolManager = new ProtocolManager();
    private Consumer<Channel> injector;

    public EventManager getEventManager() {
        return eventManager;
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    public synchronized void init() {
        if (injector == null) {
            // Unlike packetevents, which hooks in at the byte-level decoder and encoder, this stub
            // adds its handler just ahead of packet_handler, so listeners get packet objects that
            // are already decoded.
            injector = channel -> channel.pipeline().addBefore("packet_handler", "packetevents", new Handler(new User(channel)));
            MinecraftServer.CHANNEL_INITIALIZERS.add(injector);
        }
    }

    public synchronized void terminate() {
        MinecraftServer.CHANNEL_INITIALIZERS.remove(injector);
        injector = null;
    }

    private final class Handler extends ChannelDuplexHandler {
        private final User user;

        Handler(User user) {
            this.user = user;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            eventManager.callEvent(new UserConnectEvent(user));
            ctx.fireChannelActive();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            eventManager.callEvent(new UserDisconnectEvent(user));
            ctx.fireChannelInactive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            PacketTypeCommon type = PacketType.of(msg);
            if (type == null) {
                ctx.fireChannelRead(msg);
                return;
            }
            if (msg instanceof ServerboundHelloPacket hello) {
                user.setUUID(hello.profileId());
            }
            ProtocolPacketEvent event = new PacketReceiveEvent(user, type, msg);
            eventManager.callEvent(event);
            if (!event.isCancelled()) {
                ctx.fireChannelRead(event.getPacket());
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            PacketTypeCommon type = PacketType.of(msg);
            if (type == null) {
                ctx.write(msg, promise);
                return;
            }
            ProtocolPacketEvent event = new PacketSendEvent(user, type, msg);
            eventManager.callEvent(event);
            if (event.isCancelled()) {
                promise.setSuccess();
            } else {
                ctx.write(event.getPacket(), promise);
            }
        }
    }
}
