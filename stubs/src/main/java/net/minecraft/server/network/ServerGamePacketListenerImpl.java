/* Stand-in for the server's play-phase listener of one player. */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, GameProfile profile) {
        this.server = server;
        this.connection = connection;
        this.player = new ServerPlayer(server, this, profile);
    }

    @Override
    public void handle(Packet<?> packet) {
        // The stand-in client sends no play packets: its player lines run on the server side.
    }

    /**
     * Only removes the player from the list on the server thread; Minecraft also announces the
     * leave to the other players.
     */
    @Override
    public void onDisconnect(Component reason) {
        server.execute(() -> server.getPlayerList().remove(player));
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
    }
}
