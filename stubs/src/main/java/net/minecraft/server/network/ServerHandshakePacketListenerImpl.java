/* Stand-in for the server's handshake listener: keeps the host name and hands a login on. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;

public class ServerHandshakePacketListenerImpl implements PacketListener {
    private final MinecraftServer server;
    private final Connection connection;

    public ServerHandshakePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    @Override
    public void handle(Packet<?> packet) {
        if (packet instanceof ClientIntentionPacket intention) {
            connection.hostName = intention.hostName();
            // Ignores the protocol version, and STATUS or TRANSFER leave this listener in place,
            // unlike Minecraft, which rejects mismatched versions and serves status.
            if (intention.intention() == ClientIntent.LOGIN) {
                connection.setListener(new ServerLoginPacketListenerImpl(server, connection));
            }
        }
    }
}
