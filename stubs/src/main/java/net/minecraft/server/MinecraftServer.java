/* Stand-in for the Minecraft dedicated server: players connect in-VM over Netty's LocalChannel, and
   the server thread runs queued tasks and ticks every 50 ms. */
package net.minecraft.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements Executor {
    public static final LocalAddress ADDRESS = new LocalAddress("minecraft");
    /** Run on each new player channel once "packet_handler" is in place (where packetevents hooks in). */
    public static final List<Consumer<Channel>> CHANNEL_INITIALIZERS = new CopyOnWriteArrayList<>();
    /** Run at the end of every tick (the platform's scheduler and tick events). */
    public final List<Runnable> tickHooks = new CopyOnWriteArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final DefaultEventLoopGroup group = new DefaultEventLoopGroup();
    private volatile boolean running;

    public void start() throws InterruptedException {
        new ServerBootstrap().group(group).channel(LocalServerChannel.class).childHandler(new ChannelInitializer<LocalChannel>() {
            @Override
            protected void initChannel(LocalChannel channel) {
                Connection connection = new Connection();
                connection.setListener(new ServerHandshakePacketListenerImpl(MinecraftServer.this, connection));
                channel.pipeline().addLast("packet_handler", connection);
                CHANNEL_INITIALIZERS.forEach(initializer -> initializer.accept(channel));
                connections.add(connection);
            }
        }).bind(ADDRESS).sync();
        running = true;
        Thread thread = new Thread(() -> {
            while (running) {
                tickServer();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes no time budget and ticks no levels, unlike Minecraft's tickServer, which takes a
     * BooleanSupplier and ticks every level; here only queued tasks, login listeners of open
     * connections and tick hooks run.
     */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            run(task);
        }
        connections.removeIf(connection -> !connection.channel().isOpen());
        for (Connection connection : connections) {
            if (connection.getPacketListener() instanceof ServerLoginPacketListenerImpl login) {
                run(login::tick);
            }
        }
        tickHooks.forEach(this::run);
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always queues the task, even when called on the server thread, where Minecraft runs it at
     * once.
     */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
        group.shutdownGracefully();
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayers().stream().map(player -> player.getGameProfile().name()).toArray(String[]::new);
    }
}
