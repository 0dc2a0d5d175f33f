/* Stand-in for the client's play-phase listener: prints and keeps what the server tells the player. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class ClientPacketListener implements PacketListener {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final Connection connection;
    private final String name;

    public ClientPacketListener(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            show(chat.content().getString());
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket info) {
            // Only records a line, while Minecraft updates its player list.
            show("(player info update: " + info.player().getName().getString() + ", " + info.action() + ")");
        } else if (packet instanceof ClientboundDisconnectPacket disconnect) {
            // Only records the reason, while Minecraft's listener also disconnects and shows the
            // disconnect screen.
            show("Kicked: " + disconnect.reason().getString());
        }
    }

    private void show(String text) {
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
