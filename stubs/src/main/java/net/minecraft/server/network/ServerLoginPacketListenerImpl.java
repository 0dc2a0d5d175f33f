/* Stand-in for the server's login listener, offline mode: the profile is the name and UUID the
   client gives (as behind a forwarding proxy). The fields reached by reflection keep their names. */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;
import net.minecraft.server.MinecraftServer;

public class ServerLoginPacketListenerImpl implements PacketListener {
    private enum State { HELLO, NEGOTIATING, VERIFYING, PROTOCOL_SWITCHING, ACCEPTED }

    private final MinecraftServer server;
    private final Connection connection;
    private volatile State state = State.HELLO;
    private volatile GameProfile authenticatedProfile;
    private int tick;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /**
     * Sends login finished without the ban, whitelist and duplicate-player checks Minecraft makes
     * first.
     */
    public synchronized void tick() {
        if (state == State.VERIFYING) {
            state = State.PROTOCOL_SWITCHING;
            connection.send(new ClientboundLoginFinishedPacket(authenticatedProfile));
        }
        if (tick++ == 600) {
            disconnect(Component.literal("Took too long to log in"));
        }
    }

    @Override
    public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundHelloPacket hello) {
            // Takes the client's UUID when given and checks neither the name nor the state,
            // whereas Minecraft's offline login builds the UUID from the name alone and takes a
            // hello only first.
            UUID id = hello.profileId() != null ? hello.profileId()
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + hello.name()).getBytes(StandardCharsets.UTF_8));
            authenticatedProfile = new GameProfile(id, hello.name());
            state = State.VERIFYING;
        } else if (packet instanceof ServerboundCustomQueryAnswerPacket) {
            disconnect(Component.literal("Unexpected custom data from client"));
        } else if (packet instanceof ServerboundLoginAcknowledgedPacket && state == State.PROTOCOL_SWITCHING) {
            state = State.ACCEPTED;
            server.execute(() -> {
                ServerGamePacketListenerImpl game = new ServerGamePacketListenerImpl(server, connection, authenticatedProfile);
                connection.setListener(game);
                server.getPlayerList().placeNewPlayer(game.player);
            });
        }
    }

    public void disconnect(Component reason) {
        connection.send(new ClientboundLoginDisconnectPacket(reason));
        connection.disconnect(reason);
    }
}
