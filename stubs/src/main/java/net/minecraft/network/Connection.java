/* Stand-in for Minecraft's Connection: the pipeline handler "packet_handler" on both ends of an
   in-VM Netty channel; it hands each packet to its current listener. */
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.SocketAddress;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final DefaultEventLoopGroup CLIENT_GROUP = new DefaultEventLoopGroup(0, new DefaultThreadFactory("client", true));

    /** What the client mixins make of each packet sent; the host sets it as the mixin runtime would. */
    public UnaryOperator<Packet<?>> sendMixin = UnaryOperator.identity();
    /** Server side: the host name the client gave in its handshake. */
    public String hostName;
    private Channel channel;
    private volatile PacketListener packetListener;
    private volatile Component disconnectedReason;

    /** Client side: connects to the server at the given in-VM address. */
    public void connect(SocketAddress address) throws InterruptedException {
        new Bootstrap().group(CLIENT_GROUP).channel(LocalChannel.class).handler(this).connect(address).sync();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        packetListener.handle(packet);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        packetListener.onDisconnect(disconnectedReason != null ? disconnectedReason : Component.literal("Connection closed"));
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public Channel channel() {
        return channel;
    }

    public void send(Packet<?> packet) {
        sendPacket(packet, null, true);
    }

    private void sendPacket(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        Packet<?> sent = sendMixin.apply(packet);
        ChannelFuture future = flush ? channel.writeAndFlush(sent) : channel.write(sent);
        if (listener != null) {
            future.addListener(listener);
        }
    }

    public void disconnect(Component reason) {
        disconnectedReason = reason;
        channel.close();
    }
}
